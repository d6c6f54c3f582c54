/*
 * Accepts or rejects Red5 client connections for the chat and routes the remote calls clients make
 * afterwards. appStart must run first: it loads the XML and database settings, fetches the shared
 * singletons the other methods use, has VisiChatApp reset online status and user rooms, and
 * schedules the cleanup job and the optional log save job. appConnect checks in a fixed order (IP
 * ban, SWF origin, user limit, parameters, username, guest rules), seeds the client's attributes
 * and hands off to LoginHandler. The command methods act on the caller from
 * Red5.getConnectionLocal() and rely on the username and room attributes set at connect.
 */
package com.prirera.visichat;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.exception.ClientRejectedException;

public class Application extends ApplicationAdapter {

	private ChatApplication userRegistry;
	private DatabaseConfig config;
	private SettingsManager settings;
	private ModerationHandler adminCommands;
	private CommandDispatcher userCommands;
	private ChatHandler roomCommands;
	private IScope scope = null;

	@Override
	public boolean appStart(final IScope app) {
		if (!super.appStart(app)) {
			return false;
		}
		this.setClientTTL(20);
		this.setGhostConnsCleanupPeriod(30);
		// Stored in seconds, not milliseconds, so anything compared against it must use seconds as
		// well.
		SettingsManager.lastRefresh = (System.currentTimeMillis() / 1000);
		this.config = DatabaseConfig.getInstance();
		// appName must be set before load(), which builds the path
		// webapps/<appName>/WEB-INF/visichat2.xml from it.
		this.config.appName = this.getName();
		this.config.load();
		this.settings = SettingsManager.getInstance();
		this.userRegistry = ChatApplication.getInstance();
		this.userRegistry.verifyLicense();
		this.adminCommands = ModerationHandler.getInstance();
		this.userCommands = CommandDispatcher.getInstance();
		this.roomCommands = ChatHandler.getInstance();
		this.scope = app;
		VisiChatApp.getInstance().resetOnlineStatus();
		VisiChatApp.getInstance().deleteUserRooms();
		this.settings.deleteStaleStreams();
		// 3600000 ms is one hour; each run of CleanupJob only asks SettingsManager to refresh if
		// its settings are stale.
		addScheduledJob(3600000, new CleanupJob());
		// log_save_time is in minutes and must parse as an integer, or appStart fails with
		// NumberFormatException; e.g. 5 schedules LogSaveJob every 300000 ms, while 0 or less
		// schedules nothing.
		final int logSaveTime = Integer.parseInt(this.settings.getSetting("log_save_time"));
		if (logSaveTime > 0) {
			addScheduledJob(logSaveTime * 60000, new LogSaveJob());
		}
		return true;
	}

	@Override
	public void appStop(final IScope app) {
		super.appStop(this.scope);
	}

	@Override
	public boolean appConnect(final IConnection conn, final Object[] params) {
		if (conn instanceof IServiceCapableConnection) {
			final IServiceCapableConnection srvConn = (IServiceCapableConnection) conn;
			VisiChatApp.setCountryFromIp(srvConn);
			if (VisiChatApp.isBanned(srvConn)) {
				rejectClient("ipban");
				return false;
			}
			String swfUrl = "";
			// A missing or null swfUrl stays empty, which fails the origin check below whenever a
			// SWF path is configured.
			if (conn.getConnectParams().containsKey("swfUrl") && conn.getConnectParams().get("swfUrl") != null) {
				swfUrl = conn.getConnectParams().get("swfUrl").toString();
			}
			// only accept clients loaded from the configured swf location
			if (this.settings.getSetting("visichat_swf_path").trim().length() > 0) {
				String validSwfPath = this.settings.getSetting("visichat_swf_path").trim();
				if (validSwfPath.indexOf("http://www.") == 0) {
					validSwfPath = validSwfPath.substring(11);
				}
				if (validSwfPath.indexOf("http://") == 0) {
					validSwfPath = validSwfPath.substring(7);
				}
				if (swfUrl.indexOf("http://" + validSwfPath) != 0 && swfUrl.indexOf("http://www." + validSwfPath) != 0) {
					rejectClient("chat_access_denied");
					return false;
				}
			}
			// Clients still mid-login count toward the limit, because appConnect gives every
			// client reaching login an empty username attribute, and hasAttribute is true for it.
			int currentUsers = 0;
			for (final IClient client : conn.getScope().getClients()) {
				if (client.hasAttribute("username")) {
					++currentUsers;
				}
			}
			// A user_limit of 0 or below disables the cap; with a limit of 50, the 51st arrival
			// finds 50 counted and is refused.
			if (currentUsers >= this.settings.getIntSetting("user_limit") && this.settings.getIntSetting("user_limit") > 0) {
				this.rejectClient("chat_full");
				return false;
			}
			// Username, password, user id, has_movie and votes are required. The rate at index 5 is
			// optional.
			if (params.length < 5) {
				this.rejectClient("invalid_userpass");
				return false;
			}
			String username = "";
			String password = "";
			String hasMovie = "no";
			if (params[0] != null) {
				username = params[0].toString();
				// Cut to 40 characters before the reserved-name checks, so those checks see the
				// truncated name.
				if (username.length() > 40) {
					username = username.substring(0, 40);
				}
				if (username.indexOf("_level") == 0 || username.equals("_parent") || username.equals("_root") || username.equals("undefined")) {
					this.rejectClient("username_not_allowed");
					return false;
				}
			}
			final String usernameTrimmed = username.trim();
			// reject names containing numeric character references
			final Pattern pattern = Pattern.compile("(&#\\d*;)");
			// Matches sequences such as &#65; and also &#;, because the digit run may be empty.
			final Matcher matcher = pattern.matcher(usernameTrimmed);
			if (matcher.find()) {
				this.rejectClient("username_not_allowed");
				return false;
			}
			if (params[1] != null) {
				password = params[1].toString();
			}
			// A user id, votes or rate that does not parse silently stays 0.
			int userId = 0;
			if (params[2] != null) {
				try {
					userId = Integer.valueOf(params[2].toString());
				} catch (NumberFormatException ex) {}
			}
			if (params[3] != null) {
				hasMovie = params[3].toString();
			}
			int votes = 0;
			float rate = 0.0f;
			if (params.length > 4 && params[4] != null) {
				try {
					votes = Integer.valueOf(params[4].toString());
				} catch (NumberFormatException ex) {}
			}
			if (params.length > 5 && params[5] != null) {
				try {
					rate = Float.valueOf(params[5].toString());
				} catch (NumberFormatException ex) {}
			}
			// An empty password marks a guest. This moderator-presence check runs before the
			// allow_guest and name-taken checks, so a guest can get no_mod_loggedin even when
			// guests are disabled.
			if (password.length() == 0 && this.settings.getSetting("allow_guest_no_moderator").equals("no") && !this.userRegistry.hasVisibleStaff(srvConn)) {
				this.rejectClient("no_mod_loggedin");
				return false;
			}
			if (password.length() == 0) {
				if (!this.settings.isEnabled("allow_guest")) {
					this.rejectClient("allow_guest");
					return false;
				}
				if (this.userRegistry.isOnline(usernameTrimmed)) {
					this.rejectClient("already_taken");
					return false;
				}
			}
			// nextInt(9999999) yields 0 to 9999998, kept per connection as the salt attribute
			// before LoginHandler runs.
			final Random generator = new SecureRandom();
			final String salt = String.valueOf(generator.nextInt(9999999));
			conn.getClient().setAttribute("salt", salt);
			// user_cmd, room_cmd and userStatus call toString on username and room, which would
			// fail on a missing attribute; they treat the empty string as not logged in or not in
			// a room.
			conn.getClient().setAttribute("username", "");
			conn.getClient().setAttribute("invisible", "no");
			conn.getClient().setAttribute("room", "");
			conn.getClient().setAttribute("moderator", "0");
			conn.getClient().setAttribute("gender", "");
			conn.getClient().setAttribute("mode", "chat");
			try {
				// The constructor performs the login: its outcome is read from loginSucceeded, and
				// it may throw LoginException to give a rejection reason.
				final LoginHandler login = new LoginHandler(srvConn, usernameTrimmed, password, userId, hasMovie, votes, rate);
				if (login.loginSucceeded) {
					// If the client dropped during login, onLogin and the connect broadcast are
					// skipped, but the connection is still passed to super.appConnect.
					if (srvConn.isConnected()) {
						srvConn.invoke("onLogin", new Object[] { this.userRegistry.getProfileById(conn.getClient().getId().toString()), conn.getClient().getId().toString() });
						if (this.userRegistry.isStaffConnection(srvConn)) {
							srvConn.invoke("onModerator", new Object[] { "yes" });
						}
						ChatApplication.broadcastUserConnect(usernameTrimmed);
					}
					return super.appConnect(conn, params);
				}
				this.rejectClient("invalid_userpass");
				return false;
			} catch (LoginException ex) {
				// message format: "timeBan <duration>"
				if (ex.getMessage().indexOf("timeBan ") == 0) {
					final String[] msgParts = ex.getMessage().split(" ");
					int banTime = 0;
					try {
						// E.g. the message "timeBan 30" rejects with the arguments ["timeBan",
						// 30]; a non-numeric duration returns false with no reason sent.
						banTime = Integer.valueOf(msgParts[1]);
						this.rejectClient(new Object[] { "timeBan", banTime });
						return false;
					} catch (NumberFormatException nfe) {
						return false;
					}
				}
				this.rejectClient(ex.getMessage());
				return false;
			} catch (ClientRejectedException ex) {
				// rejectClient throws this; handing it on keeps the reason for the client
				throw ex;
			}
		}
		return false;
	}

	@Override
	public void appLeave(final IClient client, final IScope app) {
		super.appLeave(client, app);
		if (client != null) {
			final String clientId = client.getId();
			if (this.userRegistry.connectionsById.containsKey(clientId)) {
				this.userRegistry.handleDisconnect((IConnection) this.userRegistry.connectionsById.get(clientId));
			}
			if (client.hasAttribute("username")) {
				final String uName = client.getAttribute("username").toString();
				// Every client in the application's scope is told, not just those in the user's room.
				for (final IClient other : app.getClients()) {
					ChatApplication.invokeOnClient(other, "userDisconnect", new Object[] { uName });
				}
			}
			// Runs for every leaving client, whether or not the registry held its connection, with
			// "dc" as the reason.
			this.userRegistry.leaveRoom(client, "dc");
		}
	}

	/**
	 * Replies only to the caller through its isOnline callback, with a map of username, status
	 * (yes or no) and profile.
	 */
	public void is_online(final String username) {
		final IServiceCapableConnection conn = (IServiceCapableConnection) Red5.getConnectionLocal();
		final Map<String, Object> ret = new HashMap<>();
		ret.put("username", username);
		if (this.userRegistry.isOnline(username)) {
			ret.put("status", "yes");
		} else {
			ret.put("status", "no");
		}
		ret.put("profile", this.userRegistry.getProfileByName(username));
		conn.invoke("isOnline", new Object[] { ret });
	}

	public void admin_cmd(final Object[] params) {
		final IServiceCapableConnection conn = (IServiceCapableConnection) Red5.getConnectionLocal();
		if (this.userRegistry.isStaffConnection(conn)) {
			this.adminCommands.handleCommand(conn, params);
		} else {
			String cmd = "";
			if (params.length > 0) {
				cmd = params[0].toString();
			}
			// Non-staff callers get onError with no_access; the first parameter, if any, is echoed
			// as the command name.
			conn.invoke("onError", new Object[] { ChatUtils.buildError(cmd, "no_access", cmd) });
		}
	}

	public void user_cmd(final Object[] params) {
		final IServiceCapableConnection conn = (IServiceCapableConnection) Red5.getConnectionLocal();
		// Calls from clients whose username is still the empty default from appConnect are dropped
		// without any reply, unlike room_cmd.
		if (conn.isConnected() && conn.getClient().getAttribute("username").toString() != "") {
			this.userCommands.handleCommand(conn, params);
		}
	}

	public void room_cmd(final Object[] params) {
		final IServiceCapableConnection conn = (IServiceCapableConnection) Red5.getConnectionLocal();
		// A client still holding the empty default room gets a must_join error naming params[0],
		// so room commands need a joined room first.
		if (conn.isConnected() && conn.getClient().getAttribute("room").toString() != "") {
			this.roomCommands.handleCommand(conn, params);
		} else {
			String roomName = "";
			if (params.length > 0) {
				roomName = params[0].toString();
			}
			conn.invoke("onError", new Object[] { ChatUtils.buildError(roomName, "must_join", roomName) });
		}
	}

	public void ping() {
		final IServiceCapableConnection conn = (IServiceCapableConnection) Red5.getConnectionLocal();
		if (conn.isConnected()) {
			conn.invoke("pong", new Object[0]);
		}
	}

	public void userStatus(final String status, final String bstatus) {
		boolean sendBroadcast = false;
		// Only these four values are relayed, the empty string among them; any other status is
		// ignored without a reply.
		if (status.equals("typing") || status.equals("") || status.equals("talk") || status.equals("hand")) {
			sendBroadcast = true;
		}
		if (sendBroadcast) {
			final IServiceCapableConnection conn = (IServiceCapableConnection) Red5.getConnectionLocal();
			final String username = conn.getClient().getAttribute("username").toString();
			if (conn.getClient().getAttribute("room") == null) {
				return;
			}
			final String room = conn.getClient().getAttribute("room").toString();
			if (room.equals("")) {
				return;
			}
			if (status.equals("talk")) {
				conn.getClient().setAttribute("talk", bstatus);
			}
			// Sends to every client in the caller's scope whose room matches, which includes the
			// caller itself.
			for (final IClient client : conn.getScope().getClients()) {
				if (client.getAttribute("room").toString().equals(room)) {
					ChatApplication.invokeOnClient(client, "onUserStatus", new Object[] { username, status, bstatus });
				}
			}
		}
	}
}
