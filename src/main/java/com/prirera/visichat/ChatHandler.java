/*
 * Handles chat commands from one client connection: it sends the caller's room user list,
 * broadcasts public messages to clients in the same room, and forwards invitations. Public
 * messages are length-capped, flood-checked and blocked for non-admins when the room's text is
 * blocked. Non-empty messages are also kept in a bounded per-room history and optionally logged.
 * Room data and permission checks come from the shared ChatApplication, and limits and flags come
 * from SettingsManager. The history lives in this object, so getHistory and clearHistory only see
 * messages recorded through the same instance, such as the one getInstance returns.
 */
package com.prirera.visichat;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

public final class ChatHandler {
	
	private SettingsManager settings;
	private ChatApplication roomManager;
	/**
	 * Maps room name to a Vector of message maps, oldest first. A room gets an entry only after
	 * its first public message with visible text.
	 */
	private ConcurrentHashMap roomHistory;
	private static ChatHandler instance;
	
	public ChatHandler() {
		this.settings = SettingsManager.getInstance();
		this.roomManager = ChatApplication.getInstance();
		this.roomHistory = new ConcurrentHashMap();
	}
	
	/**
	 * params[0] is the command name. params[1] and params[2] become strings, and a missing or null
	 * entry becomes the empty string. The command names are distinct, so at most one branch runs,
	 * and an unknown command does nothing.
	 */
	public void handleCommand(IServiceCapableConnection conn, Object[] params) {
		String cmd = params[0].toString();
		String arg1 = "";
		String arg2 = "";
		
		if (params.length > 1 && params[1] != null) arg1 = params[1].toString();
		if (params.length > 2) {
			if (params[2] == null) arg2 = "";
			else arg2 = params[2].toString();
		}
		
		if (cmd.equals("userlist")) {
			sendUserList(conn);
		}
		
		if (cmd.equals("publicmsg") && !arg1.equals("")) {
			String message = arg1, text = arg2;
			
			// A max_public_message value outside 50..1000 falls back to 300. With a setting of 20,
			// a 400-character text is cut to 300 characters; with 500 it stays whole.
			if (text.length() > (this.settings.getIntSetting("max_public_message") < 50 || this.settings.getIntSetting("max_public_message") > 1000 ? 300 : this.settings.getIntSetting("max_public_message"))) {
				text = text.substring(0, this.settings.getIntSetting("max_public_message") < 50 || this.settings.getIntSetting("max_public_message") > 1000 ? 300 : this.settings.getIntSetting("max_public_message"));
			}
			
		    // Because of short-circuiting, the flood check only runs when the text has visible
		    // content after entity stripping. An empty visible text is therefore still broadcast.
		    String visibleText = LoginHandler.stripHtmlEntities(text);
		    if (!visibleText.equals("") && ChatApplication.isFlooding(conn)) {
		    	// flooding with non-empty text, ignore
		    } else {
		    	// broadcast message
		    	String room = conn.getClient().getAttribute("room").toString();
		    	
		    	// The room is expected to be in the room map with a textBlocked entry. Admins may
		    	// post even when it is yes.
		    	HashMap roomItem = (HashMap) this.roomManager.rooms.get(room);
		    	if (!roomItem.get("textBlocked").toString().equals("yes") || this.roomManager.isAdmin(conn)) {
		    	
			    	// send text to users in room
			    	HashMap data = new HashMap();
			    	data.put("username", conn.getClient().getAttribute("username").toString());
			    	data.put("room", room);
			    	data.put("message", message);
			    	data.put("time", 0);
			    	data.put("text", visibleText);
			    	data.put("type", "public_msg");
			    	
		        	@SuppressWarnings("unchecked")
					Set<IClient> clients = conn.getScope().getClients();
	        		// Only clients whose room attribute equals the sender's room get the message.
	        		// Each client in the scope is expected to carry a room attribute.
	        		for (IClient client : clients) {
	        			if (client.getAttribute("room").toString().equals(room)) {
	        				ChatApplication.invokeOnClient(client, "onPublicMessage", new Object[]{data});
	        			}
	        		}
	        		
	        		// add the timestamp for the history copy
	        		data.put("time", ChatUtils.nowMillis());
	        		
	        		if (!visibleText.equals("")) {
	        			Vector history;
	        			
	        			// putIfAbsent keeps any Vector another thread stored between the check and
	        			// the insert, so two first messages cannot replace each other's list.
	        			if (!this.roomHistory.containsKey(room)) {
	        				this.roomHistory.putIfAbsent(room, new Vector());
	        			}
	        			
	        			history = (Vector) this.roomHistory.get(room);
	        			
	        			// A limit of zero or below wipes any history kept so far on the next
	        			// visible message.
	        			if (this.settings.getIntSetting("history_messages") <= 0) {
	                        history.removeAllElements(); // history disabled, keep nothing
	                    } else {
	                        // New messages go to the end, so dropping index 0 removes the oldest.
	                        // With history_messages 3, a fourth message leaves messages 2, 3 and
	                        // 4.
	                        history.insertElementAt(data, history.size());
	                        
	                        if (history.size() > this.settings.getIntSetting("history_messages")) {
	                            history.removeElementAt(0);
	                        }
	                    }
	        			
	        			this.roomHistory.put(room, history);
	        		}
	        		
	              	// log text if logging is enabled
	                if (this.settings.getSetting("enable_log").equals("yes")) {
	                	// The log receives the entity-stripped text, not the raw message.
	                	VisiChatApp.getInstance().addChatMessage(conn.getClient(), room, visibleText, "");
	                }
		    	}
		    }
		}
		
		if (cmd.equals("invite") && !arg1.equals("")) {
			this.roomManager.inviteUser(conn, arg1);
		}
	}
	
	/**
	 * Maps each username in the caller's room, the caller included, to its buildProfile map.
	 * Clients without a username attribute all share the empty-string key, so only the last one
	 * iterated stays.
	 */
	@SuppressWarnings("unchecked")
	public void sendUserList(IServiceCapableConnection conn) {
    	String room = conn.getClient().getAttribute("room").toString();
    	
    	HashMap userlist = new HashMap();
    	Set<IClient> clients = conn.getScope().getClients();
    	for (IClient client : clients) {
    		String username = "";
    		if (client.hasAttribute("username")) {
    			username = client.getAttribute("username").toString();
    		}

    		// collect users in the same room
    		if (client.getAttribute("room").toString().equals(room)) {
    			HashMap data = this.roomManager.buildProfile(client);
                userlist.put(username, data);
    		}
    	}

		conn.invoke("onUserlist", new Object[]{userlist});
	}
	
	/**
	 * Only rooms that already have a history get an empty Vector, so unknown rooms stay absent
	 * from the map.
	 */
	public void clearHistory(String roomName) {
        if (this.roomHistory.containsKey(roomName)) {
        	this.roomHistory.put(roomName, new Vector());
        }
    }
	
	/**
	 * Returns the stored Vector itself, so later appends are visible to the caller. An unknown
	 * room yields a fresh empty Vector that is not stored.
	 */
	public Vector getHistory(String room) {
        Vector history = new Vector();
        if (this.roomHistory.containsKey(room)) {
        	history = (Vector) this.roomHistory.get(room);
        }
        return history;
    }
	
	/**
	 * Creates the shared instance on first call; later calls return that same object.
	 */
	public static ChatHandler getInstance() {
		if (instance == null) {
			instance = new ChatHandler();
		}
		
		return instance;
	}
}
