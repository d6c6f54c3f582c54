/*
 * Keeps the chat server's database bookkeeping: online flags and the online_users table, logins
 * and logouts with per-day online seconds, IP, country and timed bans, room lookups and deletion,
 * credit transfers, premium purchases with a transaction log, abuse reports and a buffered chat
 * log. One shared instance comes from getInstance, and it holds the connection, config and
 * settings singletons fetched in its constructor. Many methods first check the config's dbEnabled
 * flag, build SQL from configured table and column names, run it on the shared connection, and
 * print any SQLException instead of throwing it. Several text inserts are wrapped in setLatin1 and
 * setUtf8 calls, and chat messages collect in chatLog until flushChatLog writes them.
 */
package com.prirera.visichat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * A Red5 application adapter whose methods read client attributes such as username, room,
 * user_type, ip and country_code and answer clients through invoke callbacks such as onError and
 * onCredit.
 */
public final class VisiChatApp extends ApplicationAdapter {
    
    /**
     * Holds the object returned by getInstance. It is created on the first call there.
     */
    private static VisiChatApp instance = null;
    
	/**
	 * Shared connection holder. Each statement asks it for a connection through getConnection, and
	 * several inserts switch its character set with setLatin1 and setUtf8.
	 */
	private DatabaseConnection database = null;
	/**
	 * Supplies dbEnabled, which gates many of the methods, and tablePrefix, which is put in front
	 * of the chat's own tables such as online_users, banip, rooms, transactions and log_history.
	 */
	private DatabaseConfig config = null;
	/**
	 * Maps keys such as members_table, members_info_table, id_field, username_field and
	 * credit_field to the table and column names that are pasted into the SQL text, and keys such
	 * as premium_cost and log_save_time to feature values.
	 */
	private SettingsManager settings = null;
	/**
	 * Becomes true on the first resetOnlineStatus call, before any database work, so later calls
	 * do nothing even if the first one failed or found the database disabled.
	 */
	private Boolean onlineStatusReset = false;
        
	/**
	 * Raw Vector of HashMaps, each with the string values room, message, username, ip, to, time
	 * and access. addChatMessage appends to it at the end, and flushChatLog removes entries from
	 * the front.
	 */
	private Vector chatLog = new Vector();
	
	/**
	 * Fetches the shared database connection, database configuration and
	 * settings instances once so that every method can use them.
	 */
	public VisiChatApp() {
		this.database = DatabaseConnection.getInstance();
		this.config = DatabaseConfig.getInstance();
		this.settings = SettingsManager.getInstance();
	}
	
	/**
	 * Resets the online flag of all members and empties the `online_users` table.
	 * Only the first call has an effect.
	 */
	public final void resetOnlineStatus() {
            // The flag is set before dbEnabled is checked. If the database is disabled on the
            // first call, no reset happens later even after the database is enabled.
            if(!this.onlineStatusReset) {
                this.onlineStatusReset = true;
                if(this.config.dbEnabled) {
                        
                    // Reset the `visi_chat_is_online` setting for all members.
                    PreparedStatement statement;
                    Connection connection;

                    // The member info table name is taken whole from settings, unlike online_users
                    // below, which is built from tablePrefix.
                    String query = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_is_online = 0";

                    // Each statement has its own try block. A failure in this update is printed,
                    // and the delete of online_users still runs.
                    try {
                        connection = this.database.getConnection();
                        statement = connection.prepareStatement(query);
                        statement.executeUpdate();
                        statement.close();
                    } catch(SQLException e) {
                        e.printStackTrace();
                    }

                    // Empty the `online_users` table.
                    query = "delete from " + this.config.tablePrefix + "online_users";

                    try {
                        connection = this.database.getConnection();
                        statement = connection.prepareStatement(query);
                        statement.executeUpdate();
                        statement.close();
                    } catch(SQLException e) {
                        e.printStackTrace();
                    }
                        
                }
            }
	}

	/**
	 * Ban a user timely.
	 * 
	 * @param username Username to ban.
	 * @param minutes Length of ban in minutes.
	 */
	public final void timeBanUser(String username, int minutes) {
		if(this.config.dbEnabled) {
			
			Connection connection;
			PreparedStatement statement;
			
			// Worked example: nowMillis 1000000000 gives now 1000000. minutes 30 gives banSeconds
			// 1800, so banTime is 1001800, the Unix second at which the ban ends.
			Long now = ChatUtils.nowMillis() / 1000; // Current time in seconds
			Long banSeconds = Long.valueOf(60*minutes); // Length of ban in seconds
			Long banTime = now + banSeconds; // Time when ban ends, now + banseconds
			
			// Only banTime, a number, is concatenated into the text. The user id is bound below
			// and comes from getUserId, which yields 0 for an unknown name, so the update then
			// matches visi_chat_user_id 0.
			String query = "update "+ this.settings.getSetting("members_info_table") + " set visi_chat_timely_ban=" + banTime + " where visi_chat_user_id=?";
			
			try {
				connection = this.database.getConnection();
				statement = connection.prepareStatement(query);
				statement.setInt(1, getUserId(username));
				statement.executeUpdate();
				statement.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Adds an IP to the `banip` table unless it is already there.
	 * 
	 * @param ip IP to ban.
	 */
	public final void banIp(String ip) {
		if(this.config.dbEnabled) {
			
			PreparedStatement statement;
			ResultSet resultSet;
			Connection connection;
			
			// An exact string match on the stored ip. Banning the same value twice therefore
			// leaves one row. Values such as 1.2.3.* are stored as given and are matched later by
			// the patterns in isBanned.
			String query = "select * from " + this.config.tablePrefix + "banip where ip=?";
			
			try {
				connection = this.database.getConnection();
				statement = connection.prepareStatement(query);
				statement.setString(1, ip);
				resultSet = statement.executeQuery();
				// The insert runs only when the select found no row, and it reuses the same
				// connection as the select.
				if(!resultSet.next()) {
					// Insert banned IP into database
					PreparedStatement insertStatement = connection.prepareStatement("insert into " + this.config.tablePrefix + "banip (ip) values(?)");
					insertStatement.setString(1, ip);
					insertStatement.executeUpdate();
					insertStatement.close();
				}
				resultSet.close();
				statement.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gets the id field of the user specified.
	 * 
	 * @param username Username to get ID from.
	 * @return The users id.
	 */
    private int getUserId(String username) {
        // Stays 0 when the database is disabled, no member matches, or the query fails. Callers
        // get the same value in all three cases.
        int userId = 0;
        
        if(this.config.dbEnabled) {
            
            PreparedStatement statement;
            ResultSet resultSet;
            Connection connection;
            
            // MySQL syntax: the username column is cast to binary and converted back using utf8,
            // and that converted text is compared with the bound name.
            String query = "select " + this.settings.getSetting("id_field") + " from " + this.settings.getSetting("members_table") + " where CONVERT(CAST(" + this.settings.getSetting("username_field") + " as binary) using utf8) = ?";
            
            try {
                connection = this.database.getConnection();
                statement = connection.prepareStatement(query);
                statement.setString(1, username);
                resultSet = statement.executeQuery();
                if(resultSet.next()) {
                    // The id is read back by the same configured column name that the query
                    // selects.
                    userId = resultSet.getInt(this.settings.getSetting("id_field"));
                }
                statement.close();
            } catch(SQLException ex) {
                ex.printStackTrace();
            }
            
        }
        
        return userId;
    }

	/**
	 * Remove user from the `online_users` table, and reset the `visi_chat_is_online`
	 * setting for the user in the members info table to false. Stores the online seconds
	 * of this session, added to the seconds already stored for today.
	 * 
	 * @param clientId The clients unique ID.
	 * @param userId ID of the user to logout.
	 * @param loginTime The login time in milliseconds from the epoch, or -1 to keep the stored seconds.
	 */
	public final void logoutUser(String clientId, int userId, long loginTime) {
		PreparedStatement statement;
		ResultSet resultSet;
		Connection connection;
		
		// Session seconds for this logout. loginTime 125000 ms before nowMillis gives 125, and
		// loginTime -1 gives 0.
		Long onlineSec = loginTime == -1 ? 0L : (ChatUtils.nowMillis() - loginTime) / 1000;
		
		// Get `online_sec` column result from the database
		String query = "select * from " + this.settings.getSetting("members_info_table") + " where visi_chat_user_id=?";
		
		// This lookup does not check dbEnabled. Only the writes below do.
		try {
			connection = this.database.getConnection();
			statement = connection.prepareStatement(query);
			statement.setInt(1, userId);
			resultSet = statement.executeQuery();
			if(resultSet.next()) {
				// If current date is the same as last day user logged in
				if(resultSet.getString("visi_chat_last_online") != null && resultSet.getString("visi_chat_last_online").equals(ChatUtils.todayString())) {
					// If 'online_sec' field is not empty
					if(resultSet.getString("visi_chat_online_sec") != null) {
						Long storedOnlineSeconds = 0l;
						try {
							// A stored value that is not a number leaves storedOnlineSeconds at 0,
							// so only this session's seconds are kept.
							storedOnlineSeconds = Long.valueOf(resultSet.getString("visi_chat_online_sec"));
						} catch(NumberFormatException nfe) {
							// Not a number, so zero stored seconds are assumed.
						}
						onlineSec += storedOnlineSeconds;
						// A loginTime of -1 discards this session and keeps only the seconds
						// already stored for today; with none stored for today, 0 is written.
						if(loginTime == -1) {
							onlineSec = storedOnlineSeconds;
						}
					}
				}
			}
			resultSet.close();
			statement.close();
		} catch(SQLException e) {
			e.printStackTrace();
		}
		
		if(this.config.dbEnabled) {
			
			// Reset the salt, set `online` to false since user has logged out,
			// and set `online_sec` and `last_online` for the user.
			String updateQuery = "update "+ this.settings.getSetting("members_info_table") + " set visi_chat_salt='',visi_chat_is_online=0,visi_chat_last_online=?,visi_chat_online_sec=? where visi_chat_user_id=?";
			
			try {
				connection = this.database.getConnection();
				statement = connection.prepareStatement(updateQuery);
				statement.setString(1, ChatUtils.todayString());
				// onlineSec is the total computed above, or only this session's seconds when no
				// stored value for today was found.
				statement.setLong(2, onlineSec);
				statement.setInt(3, userId);
				statement.executeUpdate();
				statement.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			
			// Removes the row for this client id only. loginUser removes rows by username instead.
			String deleteQuery = "delete from " + this.config.tablePrefix + "online_users where visi_client_id=?";
			
			// Delete the current client from the `online_users` table.
			try {
				connection = this.database.getConnection();
				statement = connection.prepareStatement(deleteQuery);
				statement.setString(1, clientId);
				statement.executeUpdate();
				statement.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Update a user to be logged in. Update salt setting also.
	 * 
	 * @param connection Connection of the client logging in.
	 * @param salt The new salt for the user.
	 * @param username User to update values for.
	 * @param userId User to update values for.
	 */
    public final void loginUser(IServiceCapableConnection connection, String salt, String username, int userId) {
        // Login runs three steps in order: mark the member online with the new salt, remote
        // address and login second; delete every online_users row for the username; then insert
        // one fresh row, so the user is listed once.
        if(this.config.dbEnabled) {
            
            PreparedStatement statement;
            Connection dbConnection;
            
            // The salt and user id are bound parameters. The remote address and the login time in
            // seconds are written directly into the statement text.
            String query = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_salt=?, visi_chat_user_ip='" + connection.getRemoteAddress() + "',visi_chat_is_online=1,visi_chat_login_time=" + String.valueOf((ChatUtils.nowMillis() / 1000)) + " where visi_chat_user_id=?";
            
            try {
                dbConnection = this.database.getConnection();
                statement = dbConnection.prepareStatement(query);
                statement.setString(1, salt);
                statement.setInt(2, userId);
                statement.executeUpdate();
                statement.close();
            } catch(SQLException ex) {
                ex.printStackTrace();
            }
            
            // Remove old client Id's from the 'online_users' table in the database.
            query = "delete from " + this.config.tablePrefix + "online_users where visi_online_username=?";
            
            try {
                dbConnection = this.database.getConnection();
                statement = dbConnection.prepareStatement(query);
                statement.setString(1, username);
                statement.executeUpdate();
                statement.close();
            } catch(SQLException ex) {
                ex.printStackTrace();
            }
            
            // Switch to Latin-1 encoding for the insert and back to UTF-8 afterwards.
            this.database.setLatin1();
            
            query = "insert into " + this.config.tablePrefix + "online_users(visi_online_userid,visi_online_username,visi_online_login_time,visi_online_salt,visi_client_id) values(?,?,?,?,?)";
            
            try {
                dbConnection = this.database.getConnection();
                statement = dbConnection.prepareStatement(query);
                statement.setInt(1, userId);
                statement.setString(2, username);
                // nowMillis()/1000 is long division, so floor has nothing more to drop. 1234567 ms
                // becomes 1234.0 seconds, passed as a double.
                statement.setDouble(3, Math.floor(ChatUtils.nowMillis() / 1000));
                statement.setString(4, salt);
                // The Red5 client id stored here is the value logoutUser later uses to delete this
                // row.
                statement.setString(5, connection.getClient().getId());
                statement.executeUpdate();
                statement.close();
            } catch(SQLException ex) {
                ex.printStackTrace();
            }
            
            // Switch back to UTF8
            this.database.setUtf8();
            
        }
    }

	/**
	 * Get details for a room from the database.
	 * 
	 * @param roomId Room id to fetch information from.
	 * @return Map containing information about the room. Null if room does not exist.
	 */
    public final HashMap getRoom(String roomId) {
        
        // Returned as null when the database is disabled, no room has the id, or the query fails.
        HashMap roomMap = null;
        
        if(this.config.dbEnabled) {
            
            int id = 0;
            try {
                // A roomId that is not numeric, such as "abc", leaves id at 0, so the query looks
                // for room 0.
                id = Integer.valueOf(roomId);
            } catch(NumberFormatException nfe) {
                // Unable to parse key so id should be default.
            }
            
            ResultSet resultSet;
            PreparedStatement statement;
            Connection connection;
            
            String query = "select * from " + this.config.tablePrefix + "rooms where room_id=?";
            
            try {
                connection = this.database.getConnection();
                statement = connection.prepareStatement(query);
                statement.setInt(1, id);
                resultSet = statement.executeQuery();
                if(resultSet.next()) {
                    roomMap = new HashMap();

                    String cam, voice, draw, premium, adult;
                    String pass = "";
                    int cap = resultSet.getInt("room_capacity");
                    // A NULL capacity gives cap 0.
                    if(resultSet.getString("room_capacity") == null) {
                        cap = 0;
                    }
                    String keyval = "";
                    // Each yes/no flag is "yes" only for the exact string "1". NULL, "0" or any
                    // other text gives "no".
                    if(resultSet.getString("room_cam") != null && resultSet.getString("room_cam").equals("1")) {
                        cam = "yes";
                    } else {
                        cam = "no";
                    }
                    if(resultSet.getString("room_voice") != null && resultSet.getString("room_voice").equals("1")) {
                        voice = "yes";
                    } else {
                        voice = "no";
                    }
                    if(resultSet.getString("room_draw") != null && resultSet.getString("room_draw").equals("1")) {
                        draw = "yes";
                    } else { 
                        draw = "no";
                    }
                    if(resultSet.getString("room_premium") != null && resultSet.getString("room_premium").equals("1")) {
                        premium = "yes";
                    } else { 
                        premium = "no";
                    }
                    // pass holds the raw room key. key holds its MD5 hex form, or "" when the
                    // stored key is NULL or empty.
                    if(resultSet.getString("room_key") != null) {
                        pass = resultSet.getString("room_key"); 
                        if(!resultSet.getString("room_key").equals("")) {
                            keyval = HashUtils.md5Hex(resultSet.getString("room_key"));
                        }
                    } 
                    if(resultSet.getString("room_adult") != null && resultSet.getString("room_adult").equals("1")) {
                        adult = "yes";
                    } else {
                        adult = "no";
                    }
                    
                    // users, talker and hands start empty, and textBlocked starts at "no". These
                    // are the starting run-time room state for callers.
                    roomMap.put("users", 0);
                    roomMap.put("talker", "");
                    roomMap.put("hands", new Vector());
                    roomMap.put("id", resultSet.getString("room_id"));
                    roomMap.put("name", resultSet.getString("room_name"));
                    roomMap.put("premium", premium);
                    roomMap.put("textBlocked", "no");
                    roomMap.put("name", resultSet.getString("room_name"));
                    roomMap.put("cap", cap);
                    roomMap.put("key", keyval);
                    roomMap.put("pass", pass);
                    roomMap.put("creator", resultSet.getString("room_creator"));
                    roomMap.put("type", resultSet.getString("room_type"));
                    // public is put as an int, while the flag fields are "yes"/"no" strings and id
                    // and name are strings read from the row.
                    roomMap.put("public", resultSet.getInt("room_public"));
                    roomMap.put("cam", cam);
                    roomMap.put("voice", voice);
                    roomMap.put("draw", draw);
                    roomMap.put("adult", adult);
                }
                resultSet.close();
                statement.close();
            } catch(SQLException e) {
                e.printStackTrace();
            }
            
        }
        
        return roomMap;
    }
	
	/**
	 * Sets two client attributes called country_code and
	 * country_name which can be used later on.
	 *
	 * @param connection Connection whose remote IPv4 address is looked up.
	 */
	public static void setCountryFromIp(IServiceCapableConnection connection) {
		// Make sure the attributes are blank
		connection.getClient().setAttribute("country_code", "");
		// Both attributes are blanked first, so a failed or skipped lookup leaves empty strings
		// rather than missing attributes. isBanned calls toString on country_code.
		connection.getClient().setAttribute("country_name", "");
		
		String ip = connection.getRemoteAddress().toString();
		String[] ips = ip.split("\\.");
		
		// Only dotted four-part addresses are looked up. Any other address form keeps the blank
		// attributes.
		if (ips.length == 4) {
			Long country_ip = (Long.valueOf(ips[0]) << 8 << 8 << 8) + (Long.valueOf(ips[1]) << 8 << 8) + (Long.valueOf(ips[2]) << 8) + Long.valueOf(ips[3]);
			
			// The numeric address goes into the SQL text as a Long. If several ranges match, the
			// first row returned supplies the code and name.
			String query = "select * from " + DatabaseConfig.getInstance().tablePrefix + "ip2country where i_from<" + country_ip + " and i_to>" + country_ip;
			
			Connection dbConnection;
			PreparedStatement statement;
			ResultSet resultSet;
			
			try {
				dbConnection = DatabaseConnection.getInstance().getConnection();
				statement = dbConnection.prepareStatement(query);
				resultSet = statement.executeQuery();
				if (resultSet.next()) {
					connection.getClient().setAttribute("country_code", resultSet.getString("i_code"));
					connection.getClient().setAttribute("country_name", resultSet.getString("i_name"));
				}
				resultSet.close();
				statement.close();
			} catch(SQLException ex) {
				ex.printStackTrace();
			}
		} 
	}
	
	/**
	 * Gets a vector containing a list of all flv
	 * files listed in the `gallery_movies` table.
	 *
	 * @return List of FLV files
	 */
	public final Vector getGalleryMovies() {
		
		// Empty when the database is disabled or the query fails. A failure partway through
		// returns the names added so far.
		Vector output = new Vector();
		
		if(this.config.dbEnabled) {
			
			Connection connection;
			PreparedStatement statement;
			ResultSet resultSet;
			
			String query = "select * from " + this.config.tablePrefix + "gallery_movies";
			
			try {
				connection = this.database.getConnection();
				statement = connection.prepareStatement(query);
				resultSet = statement.executeQuery();
				while(resultSet.next()) {
					// Each movie value gets ".flv" appended, so a row "intro" becomes "intro.flv".
					output.add(resultSet.getString("movie") + ".flv");
				}
				resultSet.close();
				statement.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			
		}
		
		return output;
	}
	
	/**
	 * Checks if a user exists, used in sending credit.
	 * 
	 */
	private Boolean userExists(String username) {
		// Uses the same binary-to-utf8 username comparison as getUserId. It returns false when the
		// database is disabled or the query fails.
		Boolean userExists = false;
		
		if(this.config.dbEnabled) {
			
			ResultSet resultSet;
			PreparedStatement statement;
			Connection connection;
			
			String query = "select * from " + this.settings.getSetting("members_table") + " where CONVERT(CAST(" + this.settings.getSetting("username_field") + " as binary) using utf8) = ?";
			
			try {
				connection = this.database.getConnection();
				statement = connection.prepareStatement(query);
				statement.setString(1, username);
				resultSet = statement.executeQuery();
				if(resultSet.next()) {
					userExists = true;
				}
				resultSet.close();
				statement.close();
			} catch(SQLException ex) {
				ex.printStackTrace();
			}
			
		}
		
		return userExists;
	}

	/**
	 * Checks whether or not the client specified has been banned
	 * because of an IP ban, or a country ban.
	 */
    public static Boolean isBanned(IServiceCapableConnection connection) {
        if(DatabaseConfig.getInstance().dbEnabled) {
            
            Connection dbConnection;
            PreparedStatement statement;
            ResultSet resultSet;  
        
            String ip = connection.getRemoteAddress().toString();
            String[] ips = ip.split("\\.");
            // an address that is not dotted IPv4, such as IPv6, is matched whole only
            if (ips.length != 4) {
                // For "::1" the padding makes all three wildcard parameters "::1.*.*.*", so in
                // practice only the exact address row can match.
                ips = new String[] {ip, "*", "*", "*"};
            }
            
            String query = "select * from " + DatabaseConfig.getInstance().tablePrefix + "banip where ip=? or ip =? or ip = ? or ip=?";
            
            // A hit in either query sets this flag, and a failing query leaves it unchanged.
            Boolean isBanned = false;
            
            try {
                dbConnection = DatabaseConnection.getInstance().getConnection();
                statement = dbConnection.prepareStatement(query);
                statement.setString(1, connection.getRemoteAddress());
                statement.setString(2, ips[0] + "." + ips[1] + "." + ips[2] + ".*");
                statement.setString(3, ips[0] + "." + ips[1] + ".*.*");
                statement.setString(4, ips[0] + ".*.*.*");
                resultSet = statement.executeQuery();
                if(resultSet.next()) {
                    isBanned = true;
                }
                resultSet.close();
                statement.close();
            } catch(SQLException ex) {
                ex.printStackTrace();
            }
            
            // Check if the client is banned for his country.
            query = "select * from " + DatabaseConfig.getInstance().tablePrefix + "bancountry where b_code=?";
            
            try {
                dbConnection = DatabaseConnection.getInstance().getConnection();
                statement = dbConnection.prepareStatement(query);
                statement.setString(1, connection.getClient().getAttribute("country_code").toString());
                resultSet = statement.executeQuery();
                if(resultSet.next()) {
                    isBanned = true;
                }
                resultSet.close();
                statement.close();
            } catch(SQLException ex) {
                ex.printStackTrace();
            }
            
            return isBanned;
            
        }
        
        return false;
    }

    /**
     * Checks run in order: the sender is not a guest, the target exists, the target is not the
     * sender, the target is online, and the amount is a positive whole number that the sender can
     * afford. Each failed check sends one onError to the sender and stops.
     */
    public final void sendCredit(IServiceCapableConnection connection, String username, String amount) {
        // Make sure user isn't a guest
        String clientUsername = connection.getClient().getAttribute("username").toString();
        int userId = ChatApplication.getInstance().getUserId(connection);
        if(ChatApplication.isGuest(connection)) {
            connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "guest_cant_send_credit", "")});
            return;
        }
        
        // Make sure user being sent to exists
        if(!userExists(username)) {
            connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "cant_send_credit_guest", "")});
            return;
        }
        
        // Make sure user isn't trying to send self credit
        if(clientUsername.equals(username)) {
            connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "cant_send_credit_yourself", "")});
            return;
        }
        
        // If user isn't online in the application then they can't receive credit
        if(!ChatApplication.getInstance().isOnline(username)) {
            connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "not_online", "")});
            return;
        }
        
        // Make sure amount is a whole number and user has enough credit to send
        float creditAmount;
        try {
            // Parsed as an int and widened to float. "25" becomes 25.0, while "2.5" or "abc" gives
            // invalid_amount.
            creditAmount = Integer.parseInt(amount);
        } catch(NumberFormatException nfe) {
            connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "invalid_amount", "")});
            return;
        }
        if(creditAmount <= 0) {
            connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "invalid_amount", "")});
            return;
        }
        // The balance is read with the id from ChatApplication. The transfer below looks both ids
        // up by username.
        if(getCredit(userId) < creditAmount) {
            connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "not_enough_credit", "")});
            return;
        }
        
        // Send credit
        this.addCredit(this.getUserId(clientUsername), -creditAmount);
        this.addCredit(this.getUserId(username), creditAmount);

        // Two log rows per transfer. For 25 credits, the sender's row has -25 with reason 1 and
        // the receiver's row has +25 with reason 2.
        this.logTransaction(this.getUserId(clientUsername), this.getUserId(username), -creditAmount, 1);
        this.logTransaction(this.getUserId(username), this.getUserId(clientUsername), creditAmount, 2);

        ChatApplication.getInstance().sendCredit(connection, clientUsername, username, creditAmount);
        
        // Maybe send a notice if users are in the same room
        if(this.settings.isEnabled("send_credit_notice")) {
            String room = connection.getClient().getAttribute("room").toString();

            String sender = connection.getClient().getAttribute("username").toString();

            // notify everyone in the sender's room
            for(IClient clientToSend : connection.getScope().getClients()) {
                if(clientToSend.getAttribute("room").toString().equals(room)) {
                    ChatApplication.invokeOnClient(clientToSend, "onCredit", new Object[]{"notify", sender, creditAmount, username});
                }
            }
        }
    }

    /**
     * Checks how much credit that the specified client has.
     * 
     * @param connection Connection of the client to check.
     */
    public final void checkCredit(IServiceCapableConnection connection) {
        
        // Premium expiry is reported only for premium users with a non-NULL visi_chat_expire.
        // Otherwise premiumExpiry stays "".
        String userType = connection.getClient().getAttribute("user_type").toString();
        String username = connection.getClient().getAttribute("username").toString();
        String premiumExpiry = "";
        
        if(this.config.dbEnabled) {
            // Get current users credit status from the database
            PreparedStatement statement;
            ResultSet resultSet;
            Connection dbConnection;

            String query = "select * from " + this.settings.getSetting("members_table") + " as A inner join " + this.settings.getSetting("members_info_table") + " as B on A." + this.settings.getSetting("id_field") + "=B.visi_chat_user_id where " + this.settings.getSetting("id_field") + "=?";

            dbConnection = this.database.getConnection();
            try {
                statement = dbConnection.prepareStatement(query);
                statement.setInt(1, ChatApplication.getInstance().getUserId(connection));
                resultSet = statement.executeQuery();
                if(resultSet.next()) {
                    // Premium expiry
                    if(userType.equals("premium") && resultSet.getString("visi_chat_expire") != null) {
                        // Stored seconds become milliseconds. 0 means no end date, and buyPremium
                        // treats it as an unlimited subscription.
                        Long expiry = resultSet.getLong("visi_chat_expire") * 1000;
                        if(expiry == 0) {
                            premiumExpiry = "NA";
                        } else if(expiry > 0 && expiry < System.currentTimeMillis()) {
                            premiumExpiry = "EXPIRED";
                            // Only the session's user_type is lowered to "user". The database row
                            // is left unchanged.
                            connection.getClient().setAttribute("user_type", "user");
                        } else {
                            // Remaining milliseconds as text. An expiry ten minutes ahead gives
                            // "600000".
                            premiumExpiry = String.valueOf((expiry-System.currentTimeMillis()));
                        }
                    }
                    
                    // The reply goes to this client only, with the credit column read as a string.
                    connection.invoke("onCredit", new Object[]{"check", username, resultSet.getString(this.settings.getSetting("credit_field")), premiumExpiry});
                }
                resultSet.close();
                statement.close();
            } catch(SQLException ex) {
                ex.printStackTrace();
            }
            
        }
       
    }

	/**
	 * Guests are refused, and so is any user_type other than "user" or "premium". The cost then
	 * comes from premium_cost, and a value of 0 or less is reported as an error.
	 */
	public final void buyPremium(IServiceCapableConnection connection) {
		String userTypeCheck = connection.getClient().getAttribute("user_type").toString();
		int userId = ChatApplication.getInstance().getUserId(connection);
		
		if(ChatApplication.isGuest(connection)) {
			connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "guest_no_access", "")});
			return;
		}
		if(!userTypeCheck.equals("user") && !userTypeCheck.equals("premium")) {
			connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "no_access", "")});
			return;
		}
		
		// Make sure the premium cost is valid
		float creditAmount = this.settings.getIntSetting("premium_cost");
		
		if(creditAmount <= 0) {
			connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "error_sending_credit", "")});
			return;
		}
		
		if(this.config.dbEnabled) {
			// Get current users credit status from the database
			PreparedStatement statement;
			ResultSet resultSet;
			Connection dbConnection;

			String query = "select * from " + this.settings.getSetting("members_table") + " as A inner join " + this.settings.getSetting("members_info_table") + " as B on A." + this.settings.getSetting("id_field") + "=B.visi_chat_user_id where " + this.settings.getSetting("id_field") + "=?";

			try {
				dbConnection = this.database.getConnection();
				statement = dbConnection.prepareStatement(query);
				statement.setInt(1, userId);
				resultSet = statement.executeQuery();

				if(resultSet.next()) {
					if(resultSet.getFloat(this.settings.getSetting("credit_field")) < creditAmount) {
						connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "not_enough_credit", "")});
					} else {
						// The new period starts now, unless the stored expiry is still in the
						// future, in which case it starts from that expiry. Example: 3 days left
						// with premium_add_days 30 gives an expiry 33 days from now.
						Long newExpire = System.currentTimeMillis();

						if(resultSet.getString("visi_chat_expire") != null) {
							Long currentExpiry;
							if((currentExpiry=(resultSet.getLong("visi_chat_expire")*1000)) > System.currentTimeMillis())
								// extend from the current, not yet reached expiry
								newExpire = currentExpiry;

							// lifetime user already
							if(currentExpiry == 0 && userTypeCheck.equals("premium")) {
								connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "unlimited_subscription", "")});
								resultSet.close();
								statement.close();
								return;
							}
						}
						// Logged with receiver 0 and reason 4 before the credit is deducted.
						this.logTransaction(userId, 0, -creditAmount, 4);
						this.addCredit(userId, -creditAmount);

						// add premium expiry here
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(newExpire);
						// Calendar.add rolls over larger fields, so 40 days, 30 hours or 90
						// minutes are each carried into the date.
						cal.add(Calendar.DAY_OF_MONTH, this.settings.getIntSetting("premium_add_days"));
						cal.add(Calendar.HOUR, this.settings.getIntSetting("premium_add_hours"));
						cal.add(Calendar.MINUTE, this.settings.getIntSetting("premium_add_minutes"));

						// Stores the end as Unix seconds and sets visi_chat_is_mod to 2 along with
						// it.
						String updateQuery = "update "+this.settings.getSetting("members_info_table")+" set visi_chat_expire=? , visi_chat_is_mod = 2 where visi_chat_user_id=?";
						try {
							dbConnection = this.database.getConnection();
							PreparedStatement updateStatement = dbConnection.prepareStatement(updateQuery);
							updateStatement.setLong(1, cal.getTimeInMillis()/1000);
							updateStatement.setInt(2, userId);
							updateStatement.executeUpdate();
							updateStatement.close();
						} catch(SQLException e) {
							e.printStackTrace();
						}

						connection.getClient().setAttribute("user_type", "premium");
						connection.invoke("onCredit", new Object[]{"renew", "", resultSet.getString(this.settings.getSetting("credit_field")), ""});
					}
				} else {
					connection.invoke("onError", new Object[]{ChatUtils.buildError("credit", "guest_no_access", "")});
				}
				resultSet.close();
				statement.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Returns 0 when no joined row exists or the query fails, and it does not check dbEnabled.
	 */
	private float getCredit(int userId) {
        PreparedStatement statement;
        ResultSet resultSet;
        Connection dbConnection;
        float creditAmount = 0;
        
        String query = "select * from " + this.settings.getSetting("members_table") + " as A inner join " + this.settings.getSetting("members_info_table") + " as B on A." + this.settings.getSetting("id_field") + "=B.visi_chat_user_id where " + this.settings.getSetting("id_field") + "=?";
        
        try {
            dbConnection = this.database.getConnection();
            statement = dbConnection.prepareStatement(query);
            statement.setInt(1, userId);
            resultSet = statement.executeQuery();
            if(resultSet.next()) {
                creditAmount = resultSet.getFloat(this.settings.getSetting("credit_field"));
            }
            resultSet.close();
            statement.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
        
        return creditAmount;
    }

	/**
	 * Adds a signed amount, so a negative value debits. The addition is done in SQL, so each call
	 * changes the stored value rather than overwriting it with a total computed in Java.
	 */
	private void addCredit(int userId, float creditAmount) {
        PreparedStatement statement;
        Connection dbConnection;

        String query = "update " + this.settings.getSetting("members_table") + " set " + this.settings.getSetting("credit_field") + "=" + this.settings.getSetting("credit_field") + "+? where " + this.settings.getSetting("id_field") + "=?";
        // When credit_field is visi_chat_credits, the column lives in the member info table keyed
        // by visi_chat_user_id. Otherwise it lives in the members table keyed by the configured
        // id_field.
        if(this.settings.getSetting("credit_field").equals("visi_chat_credits")) { 
            query = "update " + this.settings.getSetting("members_info_table") + " set " + this.settings.getSetting("credit_field") + "=" + this.settings.getSetting("credit_field") + "+? where visi_chat_user_id=?";
        }
        
        try {
            dbConnection = this.database.getConnection();
            statement = dbConnection.prepareStatement(query);
            statement.setFloat(1, creditAmount);
            statement.setInt(2, userId);
            statement.executeUpdate();
            statement.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
    }
		
	/**
	 * reason is the code stored in tra_reason. The callers shown use 1 for sending,
	 * 2 for receiving and 4 for premium purchases.
	 */
	private void logTransaction(int senderId, int receiverId, float amount, int reason) {
        // The character set switches to Latin-1 for this insert and returns to UTF-8 at the end.
        // The catch does not rethrow, so the switch back is reached.
        this.database.setLatin1();
        
        // tra_date is the current Unix second, written into the text rather than bound.
        String query = "insert into " + this.config.tablePrefix + "transactions (tra_sender_id,tra_receiver_id,tra_amount,tra_reason,tra_date) values(?,?,?,?," + (ChatUtils.nowMillis() / 1000) + ")";
        
        PreparedStatement statement;
        Connection dbConnection;
        
        try {
            dbConnection = this.database.getConnection();
            statement = dbConnection.prepareStatement(query);
            statement.setInt(1, senderId);
            statement.setInt(2, receiverId);
            statement.setFloat(3, amount);
            statement.setInt(4, reason);
            statement.executeUpdate();
            statement.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
        
        this.database.setUtf8();
    }

    /**
     * Only rows with room_type 'u' are deleted. A roomId that is not numeric targets room 0.
     */
    public final Boolean deleteRoom(String roomId) {
        
        PreparedStatement statement;
        Connection connection;
        
        int rId = 0;
        try {
            rId = Integer.valueOf(roomId);
        } catch(NumberFormatException nfe) {
            // Unable to parse key. Leave key at default.
        }
        
        String query = "delete from " + this.config.tablePrefix + "rooms where room_id=? and room_type='u'";
        
        try {
            connection = this.database.getConnection();
            statement = connection.prepareStatement(query);
            statement.setInt(1, rId);
            statement.executeUpdate();
            statement.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        
        // Returns true even when no row matched. false means only that the statement threw.
        return true;
    }

    /**
     * Removes every room with room_type 'u' in one statement, and does not check dbEnabled.
     */
    public final void deleteUserRooms() {
        PreparedStatement statement;
        Connection connection;
        
        String query = "delete from " + this.config.tablePrefix + "rooms where room_type='u'";
        
        try {
            connection = this.database.getConnection();
            statement = connection.prepareStatement(query);
            statement.executeUpdate();
            statement.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
    }

    public final void addChatMessage(IClient client, String room, String message, String username) {
        // Return if there is no message to add
        if(message.equals("")) {
            return;
        }
        
        String user = ChatApplication.getLowerUsername(client);
        
        HashMap map = new HashMap();
        map.put("room", room);
        
        // Join and leave notices are rewritten as console lines. User "bob" with username "Left
        // this room" is stored as message "bob Left this room", username "|chat console|" and to
        // "". "Joined this room" is rewritten only when the message is "JoinLeave".
        if(username.equals("Left the chatroom") || username.equals("Left this room") || (username.equals("Joined this room") && message.equals("JoinLeave"))) {
            message = user + " " + username;
            user = "|chat console|";
            username = "";
        }
        
        map.put("message", message);
        map.put("username", user);
        map.put("ip", client.getAttribute("ip").toString());
        // Outside those notices, the username argument is stored as the recipient in "to".
        map.put("to", username);
        // Kept as milliseconds in a string. flushChatLog parses it and writes whole seconds.
        map.put("time", String.valueOf(System.currentTimeMillis()));
        map.put("access", String.valueOf(ChatApplication.getClientLevel(client)));
        
        this.chatLog.add(map);
        
        // With log_save_time "0" each message is written at once. Otherwise it waits in chatLog
        // until flushChatLog is called.
        if(this.settings.getSetting("log_save_time").equals("0")) {
            // Store right away
            this.flushChatLog();
        }
    }
   
    public final void addReport(int type, String username, String ip, String message, String userIp) {
        // Switch to Latin-1 encoding for the insert and back to UTF-8 afterwards.
        this.database.setLatin1();
        
        PreparedStatement statement;
        Connection connection;
        
        // The date is stored in whole seconds.
        String query = "insert into " + this.config.tablePrefix + "reports(r_type,username,r_ip,r_date,r_var,u_ip) values (?,?,?,?,?,?)";
        
        try {
            connection = this.database.getConnection();
            statement = connection.prepareStatement(query);
            statement.setInt(1, type);
            statement.setString(2, username);
            statement.setString(3, ip);
            // r_date is the current Unix second, passed as a double with no fraction.
            statement.setDouble(4, Math.floor(ChatUtils.nowMillis() / 1000));
            statement.setString(5, message);
            statement.setString(6, userIp);
            statement.executeUpdate();
            statement.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
        
        // Switch to UTF-8
        this.database.setUtf8();
        
    }
    
    /**
     * synchronized so that two flushes cannot write the same entries. addChatMessage appends
     * through the Vector's own locking.
     */
    public final synchronized void flushChatLog() {
        PreparedStatement statement;
        Connection connection;
        
        this.database.setLatin1();
        
        String query;
        
        // The size is taken once. New entries go to the end, so indices 0 to count-1 keep pointing
        // at the entries read here, and later ones wait for the next flush.
        int count = this.chatLog.size();
        for(int i=0;i<count;i++) {
            HashMap map = (HashMap)this.chatLog.get(i);
            query = "insert into " + this.config.tablePrefix + "log_history(username,room,l_message,l_date,l_ip,l_to,l_access) values(?,?,?,?,?,?,?)";
            try {
                connection = this.database.getConnection();
                statement = connection.prepareStatement(query);
                statement.setString(1, (String)map.get("username"));
                statement.setString(2, (String)map.get("room"));
                statement.setString(3, (String)map.get("message"));
                // Example: a stored time "123456789" becomes 123456 seconds.
                statement.setDouble(4, Math.floor(Long.parseLong((String)map.get("time")) / 1000));
                statement.setString(5, (String)map.get("ip"));
                statement.setString(6, (String)map.get("to"));
                // access was stored as String.valueOf of an int, so it parses back to that same
                // int.
                statement.setInt(7, Integer.parseInt((String)map.get("access")));
                statement.executeUpdate();
                statement.close();
            } catch(SQLException ex) {
                ex.printStackTrace();
            }
        }
        
        this.database.setUtf8();
        // The entries written are removed after the loop, including those whose insert failed.
        // Those are not retried. Entries added during the loop stay for the next flush.
        this.chatLog.subList(0, count).clear();
    }

    public final void setUserRoom(IClient client, String room) {
        String username = client.getAttribute("username").toString();
        
        PreparedStatement statement;
        Connection connection;
        
        // Updates every online_users row for the username. loginUser keeps that to one row.
        String query = "update " + this.config.tablePrefix + "online_users set visi_room_id=? where visi_online_username=?";
        
        int rId = 0;
        
        try {
            // A room that is not numeric prints the exception and leaves rId at 0, so the update
            // still runs with room 0.
            rId = Integer.parseInt(room);
        } catch(NumberFormatException ex) {
            ex.printStackTrace();
        }
        
        try {
            connection = this.database.getConnection();
            statement = connection.prepareStatement(query);
            statement.setInt(1, rId);
            statement.setString(2, username);
            statement.executeUpdate();
            statement.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
    }

    public final void setInvisible(int userId, int invisible) {
        // Any value other than 1 becomes 0, so only 0 or 1 is ever stored.
        invisible = (invisible==1) ? 1 : 0;
        
        String query = "select * from " + this.settings.getSetting("members_info_table") + " where visi_chat_user_id=?";

        ResultSet resultSet;
        PreparedStatement statement;
        Connection connection;

        try {
            connection = this.database.getConnection();
            statement = connection.prepareStatement(query);
            statement.setInt(1, userId);
            resultSet = statement.executeQuery();
            if(resultSet.next()) {
                // Invisibility is forced off only when visi_chat_allow_invisible holds a value
                // other than "1". A NULL value or a missing row leaves the requested value
                // unchanged. This select does not check dbEnabled.
                if(resultSet.getString("visi_chat_allow_invisible") != null && !resultSet.getString("visi_chat_allow_invisible").equals("1")) {
                    invisible = 0;
                }
            }
            resultSet.close();
            statement.close();
        } catch(SQLException ex) {
            ex.printStackTrace();
        }

        if(this.config.dbEnabled) {
            
            query = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_invisible=? where visi_chat_user_id=?";
            
            try {
                connection = this.database.getConnection();
                statement = connection.prepareStatement(query);
                statement.setInt(1, invisible);
                statement.setInt(2, userId);
                statement.executeUpdate();
                statement.close();
            } catch(SQLException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public static VisiChatApp getInstance() {
    	// The instance is created on the first call, and later calls return that same object.
    	if(VisiChatApp.instance == null) {
    		VisiChatApp.instance = new VisiChatApp();
    	}
    	return VisiChatApp.instance;
    }
	
}
