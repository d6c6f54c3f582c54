/*
 * Carries out moderation commands: kicks, timed and IP bans, gags, closing a user's camera or
 * microphone, IP lookup, invisibility, taking a microphone, clearing room screens, global
 * messages, text blocking and listing online users. Most commands check the target's role through
 * ChatApplication (online, staff, admin online, premium) and the caller's user_type permissions
 * through SettingsManager. Refusals go back to the caller as onError maps built by
 * ChatUtils.buildError. Bans and reports are written through VisiChatApp, and kickUser is the
 * shared path that notifies the room before disconnecting a target.
 */
package com.prirera.visichat;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.service.IServiceCapableConnection;

public final class ModerationHandler {

	private ChatApplication roomManager;
	private VisiChatApp database;
	private SettingsManager settings;
	private static ModerationHandler instance;
	
	public ModerationHandler() {
		this.roomManager = ChatApplication.getInstance();
		this.database = VisiChatApp.getInstance();
		this.settings = SettingsManager.getInstance();
	}
	
	/**
	 * params[0] is the command; arg1 and arg2 take params[1] and params[2] when present. Each if
	 * tests a distinct name, so at most one branch runs.
	 */
	public void handleCommand(IServiceCapableConnection conn, Object[] params) {
		String cmd = params[0].toString(), arg1 = "", arg2 = "";
		
		if (params.length > 1) arg1 = params[1].toString();
		if (params.length > 2) arg2 = params[2].toString();
		
		// A plain kick never bans, and the name is passed to kickUser exactly as given.
		if (cmd.equals("kick") && !arg1.equals("")) kickUser(conn, arg1, false);
		
		// kick_id finds the target by connection id among the caller's scope clients. When arg2 is
		// yes, it also bans the target's address.
		if (cmd.equals("kick_id") && !arg1.equals("") && !arg2.equals("")) {
			String uname = arg1;
			Boolean ban = false;
			if (arg2.equals("yes")) ban = true;
			
			IClient user = null;
			
			@SuppressWarnings("unchecked")
			Set<IClient> clients = conn.getScope().getClients();
			for (IClient client : clients) {
				if (client.getId().equals(uname)) {
					user = client;
					break; // first client with this id
				}
			}
			
			if (user == null) { // no user found, not online
				conn.invoke("onError", new Object[]{ChatUtils.buildError("kick", "not_online", uname)});
			} else { // kick target user
				String targetName = ChatApplication.getLowerUsername(user);
				
				// ban target user if requested
				if (ban) {
					String ip = ChatApplication.getRemoteAddress(user);
					// The address is not banned if it equals the caller's own or is empty, but the
					// kick below still follows.
					if (conn.getRemoteAddress().toString().equals(ip)) {
						conn.invoke("onError", new Object[]{ChatUtils.buildError("ban", "kick_self_ip", targetName)});
					} else if (!ip.equals("")) {
						this.database.banIp(ip);
					}
				}
				
				// kick target user
				if (ChatApplication.getLowerUsername(user) != "") {
					// The IP ban above is already written before kickUser runs its online, premium
					// and staff checks.
					this.kickUser(conn, ChatApplication.getLowerUsername(user), ban);
				} else {			
					// not a proper logged in user, just disconnect
					if (ban) {
						ChatApplication.invokeOnClient(user, "onDisconnect", new Object[]{"dc_kick_ban"});
					} else {
						ChatApplication.invokeOnClient(user, "onDisconnect", new Object[]{"dc_kick"});
					}
					// A client without a username gets the disconnect reason and is dropped
					// directly, with no role checks and no report.
					user.disconnect();
				}
			}
		}
		
		if (cmd.equals("gag") && !arg1.equals("") && !arg2.equals("")) {
			String uname = arg1;
			
			int seconds = 0;
			// The gag only proceeds once arg2 parses as an int. For example, "abc" sends
			// invalid_time and nothing else happens.
			boolean parsed = true;
			try {
				seconds = Integer.parseInt(arg2);
			} catch (NumberFormatException e) {
				conn.invoke("onError", new Object[]{ChatUtils.buildError("ban", "invalid_time", uname)});
				parsed = false;
			}
			if (parsed) {
				// Checks run in order: the target must be online; a premium target needs the
				// caller's allow_kick_premium; a staff target may be gagged only by an admin and
				// only if it is not an online admin. Anyone else is gagged for the given seconds.
				if (!roomManager.isOnline(uname)) {
					conn.invoke("onError", new Object[]{ChatUtils.buildError("kick", "not_online", uname)});
				} else {
					// check if target user a premium user
					if (this.roomManager.isPremiumByName(uname) && !SettingsManager.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_kick_premium")) {
						conn.invoke("onError", new Object[]{ChatUtils.buildError("kick", "kick_premium", uname)});
					} else if (roomManager.isStaffByName(uname)) { // check if target user is moderator
						if (roomManager.isAdmin(conn) && !roomManager.isAdminOnline(uname)) { // requesting user is admin and target user is not an admin
							roomManager.gagUser(uname, seconds);
						} else { // not allowed
							conn.invoke("onError", new Object[]{ChatUtils.buildError("kick", "kick_moderator", uname)});
						}
					} else {
						roomManager.gagUser(uname, seconds);
					}
				}
			}
		}
		
		// arg2 is the ban length in minutes. Staff targets need an admin caller, online admins are
		// always refused, and premium targets need allow_kick_premium.
		if (cmd.equals("ban") && !arg1.equals("") && !arg2.equals("")) {
			String uname = arg1;
			
			if (this.roomManager.isStaffByName(uname) && !roomManager.isAdmin(conn)) {
				conn.invoke("onError", new Object[]{ChatUtils.buildError("ban", "kick_moderator", uname)});
			} else {
				if (!roomManager.isAdminOnline(uname)) {
					// check if target user a premium user
					if (this.roomManager.isPremiumByName(uname) && !SettingsManager.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_kick_premium")) {
						conn.invoke("onError", new Object[]{ChatUtils.buildError("kick", "kick_premium", uname)});
					} else { // ban and kick					
						try {
							// The duration is parsed before anything is written, so an invalid
							// time leaves no ban. If the target is offline, the time ban is still
							// stored and kickUser then reports not_online.
							int minutes = Integer.parseInt(arg2);
							
							// ban target user
							this.database.timeBanUser(uname, minutes);
							
							// kick target user
							this.kickUser(conn, uname, false);
							
						} catch (NumberFormatException e) {
							// duration parsing failed, invalid time
							conn.invoke("onError", new Object[]{ChatUtils.buildError("ban", "invalid_time", uname)});
						}
					}
				} else { // target user is an admin
					conn.invoke("onError", new Object[]{ChatUtils.buildError("ban", "kick_moderator", uname)});
				}
			}
		}
		
		if (cmd.equals("banip") && !arg1.equals("")) {
			String uname = arg1;
			// The address is looked up by name before the checks. When it matches the caller's own
			// address no ban is written, yet the target is still kicked with the ban flag.
			String ip = ChatApplication.getInstance().getIpByName(uname);
			
			// check moderator & staff
			if (this.roomManager.isStaffByName(uname) && !roomManager.isAdmin(conn)) {
				conn.invoke("onError", new Object[]{ChatUtils.buildError("ban", "kick_moderator", uname)});
			} else {
				// check if target user is admin
				if (!roomManager.isAdminOnline(uname)) {
					// don't ban the requesting user's own ip
					if (conn.getRemoteAddress().toString().equals(ip)) {
						conn.invoke("onError", new Object[]{ChatUtils.buildError("ban", "kick_self_ip", uname)});
					} else {
						// ban target user
						this.database.banIp(ip);
					}
					
					// kick target user
					this.kickUser(conn, uname, true);
				} else { // target user is an admin
					conn.invoke("onError", new Object[]{ChatUtils.buildError("ban", "kick_moderator", uname)});
				}
			}
		}
		
		if (cmd.equals("closecam") && !arg1.equals("")) {
			String uname = arg1;
			
			// check if target user is online
			if (this.roomManager.isOnline(uname)) {
				// A staff target's camera can be closed only by an admin, and never when the
				// target is an online admin. Anyone else is allowed.
				Boolean allowed = false;
				
				IClient user = ChatApplication.findClientByName(uname);
				
				// check moderator & staff
				if (this.roomManager.isStaffByName(uname) && (!roomManager.isAdmin(conn) || this.roomManager.isAdminOnline(uname))) {
					conn.invoke("onError", new Object[]{ChatUtils.buildError("kick", "closecam_moderator", uname)});
				} else allowed = true;
				
				// dispatch closecam signal
				if (allowed) {
			    	@SuppressWarnings("unchecked")
					Set<IConnection> connections = user.getConnections();
			    	// onCamClose goes to every service-capable connection of the target client, so
			    	// all of its open connections are told.
			    	for (IConnection cn : connections) {
			    		if (cn instanceof IServiceCapableConnection) {
			    			((IServiceCapableConnection) cn).invoke("onCamClose");
			    		}
			    	}
				}
			} else {
				// target user not online
				conn.invoke("onError", new Object[]{ChatUtils.buildError("kick", "not_online", uname)});
			}
		}
		
		if (cmd.equals("closemic") && !arg1.equals("")) {
			String uname = arg1;
			
			// check if target user is online
			if (this.roomManager.isOnline(uname)) {
				Boolean allowed = false;
				
				IClient user = ChatApplication.findClientByName(uname);
				
				// check moderator & staff
				if (this.roomManager.isStaffByName(uname) && (!roomManager.isAdmin(conn) || this.roomManager.isAdminOnline(uname))) {
					// Same rule as closecam, and it reports the same closecam_moderator code.
					conn.invoke("onError", new Object[]{ChatUtils.buildError("kick", "closecam_moderator", uname)});
				} else allowed = true;
				
				// dispatch closemic signal
				if (allowed) {
			    	@SuppressWarnings("unchecked")
					Set<IConnection> connections = user.getConnections();
			    	for (IConnection cn : connections) {
			    		if (cn instanceof IServiceCapableConnection) {
			    			((IServiceCapableConnection) cn).invoke("onMicClose");
			    		}
			    	}
				}
			} else {
				// target user not online
				conn.invoke("onError", new Object[]{ChatUtils.buildError("kick", "not_online", uname)});
			}
		}
		
		if (cmd.equals("getip") && !arg1.equals("")) {
			String uname = arg1;
			
			// check permission, only user types with show_ip get the ip
			if (SettingsManager.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "show_ip")) {
				IClient user = ChatApplication.findClientByName(uname);
				if (user == null) {
					// target user not online
					conn.invoke("onError", new Object[]{ChatUtils.buildError("getip", "not_online", uname)});
				} else {
					// The reply carries the name, the IP and the target's country_name attribute.
					// Callers without show_ip get no reply at all, not even an error.
					conn.invoke("onIP", new Object[]{uname, ChatApplication.getInstance().getIpByName(uname), user.getAttribute("country_name").toString()});
				}
			}
		}
		
		if (cmd.equals("invisible") && !arg1.equals("")) {			
			// arg1 is the wanted state. Only no makes the user visible; any other value is handled
			// as going invisible.
			String invisible = arg1; // requested setting
			String current = conn.getClient().getAttribute("invisible").toString(); // current setting
			
			String room = conn.getClient().getAttribute("room").toString();
			String roomID = conn.getClient().getAttribute("room_id").toString();
			String username = conn.getClient().getAttribute("username").toString();
			String user_id = conn.getClient().getAttribute("user_id").toString();
			String salt = conn.getClient().getAttribute("salt").toString();
			// uid stays -1 when user_id is not numeric, and that -1 is then passed to setInvisible
			// and the login or logout call.
			int uid = -1;
			try {
				uid = Integer.valueOf(user_id);
			} catch (NumberFormatException e) { }

			// check if state equals
			if (!current.equals(invisible)) {
				// The room name and room_id were read before the room attribute is cleared, so
				// joinRoom receives the room the user was in. The user is then announced and
				// logged in again with the stored salt.
				if (invisible.equals("no")) {
					conn.getClient().setAttribute("invisible", "no");
					conn.getClient().setAttribute("room", "");
					roomManager.joinRoom(conn, room, "yes", roomID, "");
					this.roomManager.broadcastUserConnect(username);
					VisiChatApp.getInstance().setInvisible(uid, 0);
					VisiChatApp.getInstance().loginUser(conn, salt, username, uid);
				} else {
					// Going invisible leaves the room, refreshes its count, and sends the caller
					// the now-updated user list. It then marks the user invisible and logs them
					// out, passing -1L.
					conn.getClient().setAttribute("invisible", "yes");
					roomManager.leaveRoom(conn.getClient(), "dc");
					
					// update room count
					this.roomManager.updateRoomCount(room);
					
					// send new user list to user
					ChatHandler.getInstance().sendUserList(conn);
					
					VisiChatApp.getInstance().setInvisible(uid, 1);
					VisiChatApp.getInstance().logoutUser(conn.getClient().getId(), uid, -1L);
				}
			} else {
				conn.invoke("onError", new Object[]{ChatUtils.buildError("invisible", "already", invisible)});
			}
		}
		
		// arg1 is the target name and arg2 is handed to handleMicAction. Staff targets need an
		// admin caller, and online admins are always refused with no_access.
		if (cmd.equals("takeMic") && !arg1.equals("") && !arg2.equals("")) {
			
			// check if target user is a staff member
			if (roomManager.isStaffByName(arg1) && !roomManager.isAdmin(conn)) {
				conn.invoke("onError", new Object[]{ChatUtils.buildError("ban", "no_access", arg1)});
			} else {
				// check if target user is admin
				if (!roomManager.isAdminOnline(arg1)) {
					this.roomManager.handleMicAction(conn, arg1, arg2);
				} else {
					// target user is an admin
					conn.invoke("onError", new Object[]{ChatUtils.buildError("ban", "no_access", arg1)});
				}
			}
		}
		
		if (cmd.equals("clearAllScreens")) {
			String room = conn.getClient().getAttribute("room").toString();
			// Needs allow_clear_screen. The history is cleared and a report with code 4 is written
			// before clients are told, and any exception while notifying is swallowed.
			if (!SettingsManager.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_clear_screen")) {
				conn.invoke("onError", new Object[]{ChatUtils.buildError("access", "no_access", "")});
			} else {
				// clear the room history
				ChatHandler.getInstance().clearHistory(room);
				this.database.addReport(4, conn.getClient().getAttribute("username").toString(), conn.getRemoteAddress().toString(), room, "");
				
				try {
					@SuppressWarnings("unchecked")
					Set<IClient> clients = conn.getScope().getClients();
					for (IClient cn : clients) {
						// The room attribute object itself is compared with equals, without
						// toString, so only clients in the caller's room get clearScreen.
						if (cn.getAttribute("room").equals(room)) {
							ChatApplication.invokeOnClient(cn, "clearScreen", new Object[]{});
						}
					}
				} catch (Exception e) { }
			}
		}
		
		// Admin only. The text is cut to a fixed 300 characters, and the message goes to every
		// client in the scope regardless of room.
		if (cmd.equals("globalmsg") && !arg1.equals("")) {
			String message = arg1, text = arg2;
			
			// no staff, return error
			if (!ChatApplication.getInstance().isAdmin(conn)) {
				conn.invoke("onError", new Object[]{ChatUtils.buildError("access", "no_access", "")});
			} else {
				// check and cut length
				if (text.length() > 300) {
					text = text.substring(0, 300);
				}
				
				// get attributes
				String room = conn.getClient().getAttribute("room").toString();
				String username = conn.getClient().getAttribute("username").toString();
			    
			    // build data
			    HashMap<String, String> data = new HashMap<String, String>();
			    data.put("username", username);
			    data.put("message", message);
			    data.put("text", text);
			    data.put("room", room);
			    data.put("type", "global_msg");
			    
			    // loop through users and dispatch
	        	@SuppressWarnings("unchecked")
				Set<IClient> clients = conn.getScope().getClients();
	        	for (IClient client : clients) {
	        		ChatApplication.invokeOnClient(client, "onGlobalMessage", new Object[]{data});
	        	}
	            
	        	// log text if logging is enabled
	        	if (SettingsManager.getInstance().getSetting("enable_log").equals("yes")) {
	        		VisiChatApp.getInstance().addChatMessage(conn.getClient(), room, text, "");
	        	}
			}
		}
		
		// Admin only; the block value in arg1 is applied to the caller's current room, not to a
		// named room.
		if (cmd.equals("blockText") && !arg1.equals("")) {
			// no staff, return error
			if (!ChatApplication.getInstance().isAdmin(conn)) {
				conn.invoke("onError", new Object[]{ChatUtils.buildError("access", "no_access", "")});
			} else {
				// set the block
				String room = conn.getClient().getAttribute("room").toString();
				roomManager.setTextBlocked(conn, room, arg1);
			}
		}
		
		if (cmd.equals("online_users")) {
			sendOnlineUsers(conn);
		}
	}
	
	/**
	 * The target must be online. A premium target needs the caller's allow_kick_premium. A staff
	 * target is disconnected only by an admin and only if it is not an online admin, always with
	 * dc_kick even when ban is set. A regular user's kick is announced to the caller's room and
	 * reported with code 2 and the target's IP. The target is then disconnected with dc_kick_ban
	 * or dc_kick.
	 */
	@SuppressWarnings("unchecked")
	private void kickUser(IServiceCapableConnection conn, String uname, Boolean ban) {
		// check if target user is online
		if (this.roomManager.isOnline(uname)) {
			// check if target user a premium user
			if (this.roomManager.isPremiumByName(uname) && !SettingsManager.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_kick_premium")) {
				conn.invoke("onError", new Object[]{ChatUtils.buildError("kick", "kick_premium", uname)});
			} else if (this.roomManager.isStaffByName(uname)) { // target user is a staff member
				// disconnect, if allowed
				if (roomManager.isAdmin(conn) && !roomManager.isAdminOnline(uname)) {
					roomManager.disconnectByName(uname, "dc_kick");
				} else {
					conn.invoke("onError", new Object[]{ChatUtils.buildError("kick", "kick_moderator", uname)});
				}
			} else { // regular user
				
				Set<IClient> clients = conn.getScope().getClients();
				for (IClient c : clients) {
					String c_room = c.getAttribute("room").toString();
					if (c_room.equals(conn.getClient().getAttribute("room").toString())) {
						String c_uname = ChatApplication.getLowerUsername(c);
						// The target is left out only when uname equals its lower-cased name
						// exactly, so uname Bob would still notify the client named bob.
						if (!c_uname.equals(uname)) ChatApplication.invokeOnClient(c, "onUserKick", new Object[]{conn.getClient().getAttribute("username").toString(), uname});
					}
				}
				
				// log the kick
				this.database.addReport(2, conn.getClient().getAttribute("username").toString(), conn.getRemoteAddress().toString(), uname, this.roomManager.getIpByName(uname));
				
				if (ban) { // kick ban
					roomManager.disconnectByName(uname, "dc_kick_ban");
				} else { // normal kick
					roomManager.disconnectByName(uname, "dc_kick");
				}
			}
		} else {
			// target user not online
			conn.invoke("onError", new Object[]{ChatUtils.buildError("kick", "not_online", uname)});
		}
	}
	
	/**
	 * Lists every client in the scope, across all rooms, as its buildProfile map plus conn_id. The
	 * address is added only for callers with show_ip, and an empty string otherwise. Callers
	 * without allow_view_online_users get no_access.
	 */
	@SuppressWarnings("unchecked")
	private void sendOnlineUsers(IServiceCapableConnection conn) {
		// check permissions
		if (!this.settings.hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_view_online_users")) {
			conn.invoke("onError", new Object[]{ChatUtils.buildError("access", "no_access", "")});
		} else {
			Vector<HashMap> users = new Vector<HashMap>();
			
			// loop users in scope
			Set<IClient> clients = conn.getScope().getClients();
			for (IClient c : clients) {
				HashMap user = this.roomManager.buildProfile(c);
				
				// add conn id
				user.put("conn_id", c.getId());
				
				// set IP
				if (this.settings.hasPermission(conn.getClient().getAttribute("user_type").toString(), "show_ip")) {
					user.put("ip_address", ChatApplication.getRemoteAddress(c));
				} else user.put("ip_address", "");
 				
				users.add(user);
			}
			
			// send the list to the requesting user
			conn.invoke("onAdminOnlineUsers", new Object[]{users});
		}
	}
	
	/**
	 * Creates the shared handler on first call; later calls return the same object.
	 */
	public static ModerationHandler getInstance() {
		if (instance == null) {
			instance = new ModerationHandler();
		}
		
		return instance;
	}
}
