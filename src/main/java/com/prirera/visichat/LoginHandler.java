/*
 * Verifies a chat login and, if it passes, registers the connection as a chat session through
 * ChatApplication.loginClient. The login runs entirely inside the seven-argument constructor: an
 * empty password takes the guest path, and any other password makes it look up the member row by
 * name and id. That row is then checked for the password hash, bans, the access value, email
 * verification and the daily time limit. Refusals throw a LoginException with a short code, while
 * a wrong password, a database error or a cleared enabledFlag only leave loginSucceeded false. The
 * private helpers read the locked rooms, blocked names and friends handed to the new session.
 */
package com.prirera.visichat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Authenticates registered users and guests and creates their chat sessions.
 */
public class LoginHandler {
	
	/**
	 * Singletons fetched by the login constructor; the no-argument constructor leaves them null,
	 * so loginGuest and the helpers need an instance built through the login constructor.
	 */
	private	DatabaseConnection connector;
	private DatabaseConfig config;
	private SettingsManager settings;
	private ChatApplication sessions;
	
	/**
	 * Read by the caller after construction; true only once loginClient has run. It stays false
	 * after a wrong password, a printed SQLException or a cleared enabledFlag, none of which
	 * throw, and stays null after the no-argument constructor.
	 */
	public Boolean loginSucceeded;
	
	public LoginHandler() {
		
	}
	
	/**
	 * hasMovie, votes and rate are passed through unchanged to loginClient for a member; guests
	 * get no, 0 and 0.0 instead.
	 */
	public LoginHandler(IServiceCapableConnection conn, String username, String password, int userid, String hasMovie, int votes, float rate) throws LoginException {
		connector = DatabaseConnection.getInstance();
		config = DatabaseConfig.getInstance();
		settings = SettingsManager.getInstance();
		sessions = ChatApplication.getInstance();
		
		loginSucceeded = false;
		
		String sql;
		PreparedStatement preparedStatement;
		
		/* guest login */
		if (password.length() == 0) {
			// The guest path ignores userid, and any LoginException from loginGuest leaves the
			// constructor unchanged.
			loginGuest(conn, username);
			return; // no further login procedure
		}
		
		/* login procedure */
		// check against main table
		if (config.dbEnabled) {
			connector.setUtf8();
			// Table and column names come from settings. The inner join needs a members_info row
			// whose visi_chat_user_id equals the member id, so a member without one is refused as
			// invalid_userpass. The stored name is converted byte-wise to utf8 before comparing,
			// and both name and id must match the same row.
			sql = "select * from " + settings.getSetting("members_table") + " as A " +
					"inner join " + settings.getSetting("members_info_table") + " as B on " +
					"A." + settings.getSetting("id_field") + " = B.visi_chat_user_id " +
							"where " +
							"CONVERT(CAST(A." + settings.getSetting("username_field") + " as binary) USING utf8) = ? and " +
							settings.getSetting("id_field") + " = ? ";
			try {
				Connection con = connector.getConnection();
				preparedStatement = con.prepareStatement(sql);
				preparedStatement.setString(1, username);
				preparedStatement.setInt(2, userid);
				ResultSet rs = preparedStatement.executeQuery();
				
				// For a found row, the client's password must equal HashUtils.md5Hex of the stored
				// password column with the decimal user id appended; e.g. stored value abc and id
				// 42 hash the string abc42. A mismatch skips every later check and ends without an
				// exception.
				if (rs.next() == false) {
					rs.close();
					preparedStatement.close();
					throw new LoginException("invalid_userpass");
				} else {
					// check further
					if (password.equals(HashUtils.md5Hex(rs.getString(settings.getSetting("password_field")).toString() + String.valueOf(userid)))) {
						// security check
						if (rs.getBoolean("visi_chat_user_banned")) {
							// Statement and result set are closed by hand before each throw, since
							// no finally block closes them.
							rs.close();
							preparedStatement.close();
							throw new LoginException("banned");
						} else {
							Date currentDate = new Date();
							// visi_chat_timely_ban holds a ban end in epoch seconds, hence the
							// division by 1000; 0 or any past time lets the user through.
							if (rs.getLong("visi_chat_timely_ban") > (currentDate.getTime() / 1000) ) {
								rs.close();
								preparedStatement.close();
								throw new LoginException("banned");
							} else {
								// permission check
								Boolean permission = true;
								// The access rule applies only with user_access_enabled and a
								// non-empty field name. A set allow value must equal the column; a
								// set deny value refuses on a match even after the allow check
								// passed. With allow 1 and deny 0, a column value of 2 is refused
								// by the allow check.
								if (settings.isEnabled("user_access_enabled") && !settings.getSetting("user_access_field").equals("")) {
									if (!settings.getSetting("user_access_allow_value").equals("")) {
										if (rs.getString(settings.getSetting("user_access_field")).equals(settings.getSetting("user_access_allow_value"))) {
											permission = true;
										} else {
											permission = false;
										}
									}
									if (!settings.getSetting("user_access_deny_value").equals("")) {
										if (rs.getString(settings.getSetting("user_access_field")).equals(settings.getSetting("user_access_deny_value"))) {
											permission = false;
										}
									}
								}
								if (!permission) {
									rs.close();
									preparedStatement.close();
									throw new LoginException("user_access_denied");
								} else {
									if (settings.isEnabled("email_activation")) {
										// A null verification column passes; while
										// email_activation is on, any other value than 1 is
										// refused.
										if (rs.getString("visi_chat_email_verified") != null && !rs.getString("visi_chat_email_verified").toString().equals("1")) {
											rs.close();
											preparedStatement.close();
											throw new LoginException("email_not_verified");
										}
									}
									
									String id = rs.getString(settings.getSetting("id_field"));
									
									String role = "user";
									
									// visi_chat_is_mod maps 1 to mod, 2 to premium and 3 to admin;
									// any other value keeps user.
									if (rs.getString("visi_chat_is_mod").toString().equals("1")) {
										role = "mod";
									}
									if (rs.getString("visi_chat_is_mod").toString().equals("3")) {
										role = "admin";
									}
									if (rs.getString("visi_chat_is_mod").toString().equals("2")) {
										role = "premium";
									}
									
									// premium time checking
									if (role.equals("premium")) {
										// visi_chat_expire is in epoch seconds and 0 means no
										// expiry; a past time downgrades premium to user for this
										// session only.
										if (rs.getString("visi_chat_expire") != null) {
											long expire = rs.getLong("visi_chat_expire") * 1000; // convert to ms
											if (expire > 0) {
												if (expire < System.currentTimeMillis()) {
													// expired already
													role = "user";
												}
											}
										}
									}
									
									// invisible setting checking
									if ((role.equals("mod") || role.equals("admin")) && rs.getString("visi_chat_invisible").equals("1") && rs.getString("visi_chat_allow_invisible").equals("1")) {
										// activate invisible mode
										conn.getClient().setAttribute("invisible", "yes");
									}
									
									// time limit checking
									if (!role.equals("mod") && !role.equals("admin") && rs.getString("visi_chat_online_sec") != null && rs.getString("visi_chat_last_online") != null) {
										// Applies only to users who are not mod or admin, whose
										// last online day equals ChatUtils.todayString, and when
										// the limit is neither empty nor 0. A limit of 30 gives
										// 1800 seconds, so 1801 seconds already spent today
										// refuses the login while exactly 1800 is still allowed.
										if (!settings.getSetting("user_time_limit").equals("") && !settings.getSetting("user_time_limit").equals("0")) {
											if (rs.getString("visi_chat_last_online").equals(ChatUtils.todayString())) {
												int onlineSec = 0;
												try {
													onlineSec = Integer.valueOf(rs.getString("visi_chat_online_sec"));
												}catch(NumberFormatException e) {
													// unparsable value counts as no online time
												}
												int limitSec = Integer.valueOf(settings.getSetting("user_time_limit")) * 60;
												if (onlineSec > limitSec && limitSec != 0) {
													rs.close();
													preparedStatement.close();
													throw new LoginException("used_max_time_today");
												}
											}
										}
									}
			
									// check if users' already online
									if (sessions.isOnline(username)) {
										// disconnect the old session
										ChatApplication.disconnectByName(username, "logged_another_place");
									}
									
									// retrieve locked rooms
									Vector roomlocks = getLockedRooms(userid);
									
									// retrieve blocked users
									Vector blockedNames = getBlockedUsers(username);
																		
									// Each list comes from its own query; a failed query yields an
									// empty or partial list rather than an exception.
									Vector friends = getFriends(username);
									

									// create session
									if (config.enabledFlag) {
										// login success
										sessions.loginClient(conn, id, username, role, "", "c", "", "1", "1", hasMovie, "", "", "", "", "", votes, rate, userid, roomlocks, blockedNames, friends);
										// With enabledFlag cleared, every check can pass yet no
										// session is created and loginSucceeded stays false.
										loginSucceeded = true;
									}
								}
							}
						}
						
					}
				}
				
				rs.close();
				preparedStatement.close();
			}catch(SQLException e) {
				// A database error is only printed, so the constructor returns normally with
				// loginSucceeded false.
				e.printStackTrace();
			}

		}else {
			// Member logins need the database; without it any non-empty password is refused.
			throw new LoginException("invalid_userpass");
		}
	}
	
	/**
	 * Gives a guest a session with id 0, role guest and empty lists. An empty name is replaced by
	 * a generated one; with the database on, a supplied name is refused as already_taken when a
	 * member has that name.
	 */
	private void loginGuest(IServiceCapableConnection conn, String username) throws LoginException {
		if (username.length() == 0 || username.equals("")) {
			// one guest at a time takes numbers from the shared counter
			synchronized (sessions) {
				// The first candidate uses the current counter; each retry advances it by two and
				// uses the second value. With randomId 7 and Guest7 online, the next candidate is
				// Guest9 and the counter ends at 10.
				username = "Guest" + String.valueOf(sessions.randomId++);
				while (sessions.isOnline(username)) {
					sessions.randomId++;
					username = "Guest" + String.valueOf(sessions.randomId++);
				}
			}
		}
		
		if (config.dbEnabled) {
			connector.setUtf8();
			// Only the name is matched, with the same utf8 conversion as the member query, so a
			// guest cannot take any member's name.
			String sql = "select * from " + settings.getSetting("members_table") + " as A " +
					"inner join " + settings.getSetting("members_info_table") + " as B on " +
					"A." + settings.getSetting("id_field") + " = B.visi_chat_user_id " +
					"where  CONVERT(CAST(A." + settings.getSetting("username_field") + " as binary) using utf8) = ? ";

			PreparedStatement preparedStatement;
			try {
				Connection con = connector.getConnection();
				preparedStatement = con.prepareStatement(sql);
				preparedStatement.setString(1, username);
				ResultSet rs = preparedStatement.executeQuery();
				
				// A supplied name is checked only against the members table; online sessions are
				// checked only for generated names.
				if (rs.next() == false) {
					// login for guest
					// disable credit for guest					
					if (config.enabledFlag) {
						// login success
						sessions.loginClient(conn, "0", username, "guest", "", "c", "", "0", "1", "no", "", "", "", "", "", 0, 0.0F, 0, new Vector(), new Vector(), new Vector());
						loginSucceeded = true;
					}
				} else {
					rs.close();
					preparedStatement.close();
					throw new LoginException("already_taken");
				}
				
				rs.close();
				preparedStatement.close();
			}catch(SQLException e) {
				// Errors are printed and leave loginSucceeded false without an exception.
				e.printStackTrace();
			}
		} else {
			// full open login
			if (config.enabledFlag) {
				// login success
				sessions.loginClient(conn, "0", username, "guest", "", "c", "", "0", "1", "no", "", "", "", "", "", 0, 0.0F, 0, new Vector(), new Vector(), new Vector());
				loginSucceeded = true;
			}
		}
	}
	
	/**
	 * Get locked room names
	 * @param int registered user id
	 * @return Vector
	 */
	private Vector getLockedRooms(int userid) {
		Vector roomlocks = new Vector();
		
		// room_users rows with room_lock 1 for this user id supply their roomid values in result
		// order.
		String sql = "select * from " + config.tablePrefix + "room_users " +
				"where room_lock=1 and userid = ?";
		try {
			Connection con = connector.getConnection();
			PreparedStatement preparedStatement = con.prepareStatement(sql);
			preparedStatement.setInt(1, userid);
			ResultSet rs = preparedStatement.executeQuery();

			while (rs.next()) {
				roomlocks.add(rs.getString("roomid"));
			}
			rs.close();
			preparedStatement.close();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		return roomlocks;
	}	
	
	/**
	 * Get friend names
	 * @param string user name
	 * @return Vector
	 */	
	private Vector getFriends(String username) {
		Vector friends = new Vector();
		
		// Friends are keyed by the user name string, not the numeric id.
		String sql = "select * from " + config.tablePrefix + "friend_list " +
				"where username=?";
		try {
			Connection con = connector.getConnection();
			PreparedStatement preparedStatement = con.prepareStatement(sql);
			preparedStatement.setString(1, username); 
			ResultSet rs = preparedStatement.executeQuery();

			while (rs.next()) {
				friends.add(rs.getString("friendname"));
			}
			rs.close();
			preparedStatement.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}	
		return friends;
	}
	
	/**
	 * Get blocked user names
	 * @param String username 
	 * @return Vector
	 */
	private Vector getBlockedUsers(String username) {
		Vector blockedNames = new Vector();
		
		// Each block_list row owned by this name contributes its blockname value.
		String sql = "select * from " + config.tablePrefix + "block_list " +
				"where username=?";
		try {
			Connection con = connector.getConnection();
			PreparedStatement preparedStatement = con.prepareStatement(sql);
			preparedStatement.setString(1, username); 
			ResultSet rs = preparedStatement.executeQuery();

			while (rs.next()) {
				blockedNames.add(rs.getString("blockname"));
			}
			rs.close();
			preparedStatement.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}	
		return blockedNames;
	}
	
	public static String stripHtmlEntities(String plaintext)
	{
		// Removes numeric character references such as &#39;, and also &#; with no digits, so
		// a&#39;b becomes ab; named forms like &amp; and hex forms like &#x27; are left in place.
		return( plaintext.replaceAll("(&#\\d*;)","") );
	}
}
