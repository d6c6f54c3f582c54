/*
 * Keeps the in-memory state of a Red5 chat application and carries out its client-facing actions:
 * login and disconnect, joining and leaving rooms, profile changes, webcam and private-message
 * permissions, buddy and block lists, room creation, deletion and kicks, and a raised-hand queue
 * that decides who holds a room's microphone. Per-user state lives as attributes on each Red5
 * client, seeded in loginClient, while shared state sits in concurrent maps keyed by lowercase
 * username, client id and room key. Many actions resolve a username through userIdsByName to a
 * client id and then through connectionsById to a connection before invoking a callback on it;
 * broadcasts instead walk every client in the scope of the current or given connection. Rooms are
 * loaded lazily from the database into rooms with their password split off into roomPasswords, and
 * membership, visible counts and talker state are kept beside them.
 */
package com.prirera.visichat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * One shared instance is handed out by getInstance; the constructor only picks randomId, and every
 * other field starts empty or points at another singleton.
 */
final class ChatApplication extends ApplicationAdapter {

   private static ChatApplication instance;
   
   /**
    * Maps a lowercased username to the Red5 client id string of its connection, so name lookups
    * ignore case; filled in loginClient and cleared in handleDisconnect.
    */
   private ConcurrentHashMap userIdsByName = new ConcurrentHashMap();
   
   /**
    * Maps a client id string to the connection registered at login; name lookups pass through
    * userIdsByName first and then land here.
    */
   public ConcurrentHashMap connectionsById = new ConcurrentHashMap();
   
   /**
    * Maps a room key to its room map as loaded from the database with the pass entry removed;
    * joinRoom, updateRoomCount, setTextBlocked and the microphone methods read and write its
    * users, textBlocked, talker and hands entries.
    */
   public ConcurrentHashMap rooms = new ConcurrentHashMap();
   
   /**
    * Maps a room key to a Vector of client id strings of the members who joined it, invisible
    * members included.
    */
   private ConcurrentHashMap roomMembers = new ConcurrentHashMap();
   
   /**
    * Room key to its pass value, kept apart so that the cached room maps sent to clients carry no
    * pass; an empty string stands for a room whose database row had no pass.
    */
   private ConcurrentHashMap roomPasswords = new ConcurrentHashMap();
   
   /**
    * Room key to the visible member count as a string, refreshed by updateRoomCount and sent whole
    * to each user in the connected callback at login.
    */
   private ConcurrentHashMap roomUserCounts = new ConcurrentHashMap();
   
   /**
    * Holds enabledFlag, which verifyLicense sets, and appName, which it sends.
    */
   private DatabaseConfig config = DatabaseConfig.getInstance();
   
   /**
    * Database access used here for user login and logout, room lookup and deletion, chat logging
    * and the user's current room.
    */
   private VisiChatApp database = VisiChatApp.getInstance();
   
   /**
    * Source of string, integer and permission settings checked throughout the class.
    */
   private SettingsManager settings = SettingsManager.getInstance();
   
   public int randomId = 0;
   
   /**
    * Keys of the form username + " ? " + room mark users kicked from a room; joinRoom refuses a
    * join whose key is present, and no method here removes entries, so a kick holds for the life
    * of this instance.
    */
   private ConcurrentHashMap kickedUsers = new ConcurrentHashMap();
   
   
   public ChatApplication(){
	   
	   Random rand = new Random();
	   // nextInt(9999) yields 0 to 9998, so randomId falls between 1000 and 10998.
	   randomId = rand.nextInt(9999) + 1000;
   }
   
   /**
    * Registers a newly authenticated connection and seeds the client attributes the rest of this
    * class reads, so it must run before any other action for that client. The client must already
    * carry salt and invisible attributes, which are read here rather than set.
    */
   public final void loginClient(IServiceCapableConnection connection, String id, String username, String userType, String pic, String gender, String age, String set_profile, String allow_private, String has_movie, String country, String state, String city, String marital, String about, int votes, float rate, int userId, Vector roomPermissions, Vector blockList, Vector buddyList){
       
       // Names are stored lowercased so that the same name in any case resolves to one entry; a
       // second login under that name replaces the earlier mapping.
       userIdsByName.put(username.toLowerCase(), connection.getClient().getId().toString());
       
       connectionsById.put(connection.getClient().getId().toString(), connection);
       
       
       //User properties
       connection.getClient().setAttribute("ID", id);
       connection.getClient().setAttribute("username", username);
       // room and room_id start empty, meaning the user is in no room yet; joinRoom and leaveRoom
       // read them to decide what to leave and whom to notify.
       connection.getClient().setAttribute("room", "");
       connection.getClient().setAttribute("room_id", "");
       connection.getClient().setAttribute("user_type", userType);
       // cam and mic start off; setProperty and the microphone methods change them later.
       connection.getClient().setAttribute("cam", "no");
       connection.getClient().setAttribute("mic", "no");
       connection.getClient().setAttribute("pic", pic);
       connection.getClient().setAttribute("gender", gender);
       connection.getClient().setAttribute("year", age);
       connection.getClient().setAttribute("cam_name", "");
       connection.getClient().setAttribute("set_profile", set_profile);
       connection.getClient().setAttribute("allow_private", allow_private);
       // who_view_mycam 1 adds no per-user limit in requestCamView, while 0, 2 and 3 narrow who
       // may view.
       connection.getClient().setAttribute("who_view_mycam", "1");
       connection.getClient().setAttribute("has_movie", has_movie);
       connection.getClient().setAttribute("country", country);
       connection.getClient().setAttribute("state", state);
       connection.getClient().setAttribute("city", city);
       connection.getClient().setAttribute("marital", marital);
       connection.getClient().setAttribute("about", about);
       connection.getClient().setAttribute("votes", votes);
       connection.getClient().setAttribute("rate", rate);
       
       
       // lastmsg and msgcount are the flood-window state read by isFlooding; loginTime is read
       // back in handleDisconnect and passed to logoutUser.
       connection.getClient().setAttribute("lastmsg",ChatUtils.nowMillis());
       connection.getClient().setAttribute("loginTime",ChatUtils.nowMillis());
       connection.getClient().setAttribute("msgcount",0);
       
       // user_id is parsed back by getUserId and handleDisconnect and compared as text in
       // kickUser.
       connection.getClient().setAttribute("user_id", userId);
       
       connection.getClient().setAttribute("display_cam", "yes");
       
       
       // roomPermissions holds the keys of private rooms this user may join; joinRoom casts it to
       // Vector.
       connection.getClient().setAttribute("roomPermissions", roomPermissions);
       connection.getClient().setAttribute("status", "");
       
       // blocklist and buddylist are mutable Vectors of usernames, compared with exact case by
       // isBlocked and isBuddy.
       connection.getClient().setAttribute("blocklist", blockList);
       connection.getClient().setAttribute("buddylist", buddyList);
       
       connection.getClient().setAttribute("talk", "0");
       
       
       // The remote address captured at login is what getIpByName returns later.
       connection.getClient().setAttribute("ip", connection.getRemoteAddress().toString());
       
       // toString fails here if salt was not set on the client before this call.
       String salt = connection.getClient().getAttribute("salt").toString();
       
       // Invisible users are not logged in through the database singleton, although they are still
       // placed in both lookup maps above.
       if(!connection.getClient().getAttribute("invisible").equals("yes")){
    	   VisiChatApp.getInstance().loginUser(connection, salt, username, userId);
    	}
       // Callback function
        connection.invoke("connected", new Object[]{salt, roomUserCounts }); 
        
   }

   
   /**
    * Tears down one connection: clears any raised hand or held mic, unregisters the connection,
    * records the logout and frees the username for lookups. Room membership lists are left as they
    * are; updateRoomCount stops counting the member because its connection is gone from
    * connectionsById.
    */
   public final void handleDisconnect(IConnection conn) {
   
	   IClient client = conn.getClient();
	   
       // resetMic runs while room_id is still set, so the room sees the hand lowered and the next
       // queued talker is promoted if this user held the mic.
       resetMic(client);
       
       //Remove from active connections list.
       if(connectionsById.containsKey(conn.getClient().getId())){
           connectionsById.remove(conn.getClient().getId());
       }
       
       
       // user_id and loginTime fall back to -1 when their text is not a number, and logoutUser
       // still runs with those values.
       int userId = -1;
       try {
    	   userId = Integer.valueOf(conn.getClient().getAttribute("user_id").toString());
       } catch (NumberFormatException e){}
       
       
       long loginTime = -1;
       try {
    	   loginTime = Long.valueOf(conn.getClient().getAttribute("loginTime").toString());
       } catch (NumberFormatException e){}
       
       database.logoutUser(conn.getClient().getId(), userId, loginTime);  
       
       if(conn.getClient().hasAttribute("username") && conn.getClient().getAttribute("username") != null &&  conn.getClient().getAttribute("username").toString() != ""){
       //Remove username from users list
	       String username = conn.getClient().getAttribute("username").toString();
	       // The lowercase form matches the key written by loginClient.
	       String lc_username = username.toLowerCase();
	       if(userIdsByName.containsKey(lc_username)){
	           userIdsByName.remove(lc_username);
	       }
       }         
   }
   
   
    
   /**
    * True only when the lowercase name is mapped; whether its connection is still open is not
    * checked.
    */
   public final Boolean isOnline(String username){
       
       if(userIdsByName.containsKey(username.toLowerCase())){
           return true;
       }
       return false;
       
   }
      
   /**
    * Follows name to client id to connection; isAdmin then also requires that connection to be
    * open.
    */
   public final Boolean isAdminOnline(String username){
       
       String lc_username = username.toLowerCase();
       
       if(isOnline(lc_username)){
           
           String userId = userIdsByName.get(lc_username).toString();
           
           if(connectionsById.containsKey(userId)){
           
               IServiceCapableConnection conn = (IServiceCapableConnection)connectionsById.get(userId);
               if(isAdmin(conn)){
                   return true;
               }
               
           }
       }
       
       return false;
   }
   
    
   /**
    * An admin whose connection has closed counts as not admin.
    */
   public static Boolean isAdmin(IServiceCapableConnection conn){
       
       if(conn.isConnected() && conn.getClient().getAttribute("user_type").toString().equals("admin")){
           return true;
       }
       
       return false;
   }
   
   
   /**
    * Wraps isStaff with a connection check, so a closed connection is never staff.
    */
   public final Boolean isStaffConnection(IServiceCapableConnection conn){
       
       if(conn.isConnected()){
           return isStaff(conn.getClient());
       }else{
           return false;
       }
   }
   
    
    /**
     * Staff means user_type mod or admin; the connection state is not checked and the attribute
     * must be set.
     */
    public static Boolean isStaff(IClient client){
       
       if(client.getAttribute("user_type").toString().equals("mod") || client.getAttribute("user_type").toString().equals("admin")){
           return true;
       }else{
           return false;
       }
   }
    
   /**
    * Scans the clients in the scope of the connection bound to the current thread, so it needs a
    * Red5 call context; the first client whose lowercase name matches decides the answer, and no
    * match gives false.
    */
   public final Boolean isStaffByName(String username){
       
       String lc_username = username.toLowerCase();
       
        Collection<IClient> clients = Red5.getConnectionLocal().getScope().getClients();

        Iterator<IClient> iterator = clients.iterator();
        
        while (iterator.hasNext()) {
            
            IClient client = iterator.next();
            
            if(getLowerUsername(client).equals(lc_username)){
                
                return isStaff(client);
                
            }
            
        }
        
        
       
       return false;
   }
   
   /**
    * Only user_type premium answers true; a mod or admin with that name gives false, as does a
    * name with no client in scope.
    */
   public final Boolean isPremiumByName(String username){
       
       String lc_username = username.toLowerCase();
       
        Collection<IClient> clients = Red5.getConnectionLocal().getScope().getClients();

        Iterator<IClient> iterator = clients.iterator();
        
        while (iterator.hasNext()) {
            
            IClient client = iterator.next();
            
            if(getLowerUsername(client).equals(lc_username)){
                
                if(client.getAttribute("user_type").toString().equals("premium")){
                    
                    return true;
                    
                }else{
                    
                    return false;
                    
                }
            }
            
        }
       
       return false;
   }
   
   /**
    * Throws if invisible was never set on the client, since toString is called on it directly.
    */
   private static Boolean isInvisible(IClient client){
       
       if(client.getAttribute("invisible").toString().equals("yes")){
           return true;
       }
       
       return false;
       
   }
   
   
   /**
    * A closed connection returns true whatever its user_type, so a disconnected admin counts as a
    * guest; only an open non-guest connection gives false.
    */
   public static Boolean isGuest(IServiceCapableConnection conn){
       
       if(conn.isConnected() && !conn.getClient().getAttribute("user_type").toString().equals("guest")){
           return false;
       }else{
           return true;
       }
       
   }
   
   
   /**
    * Every client in the current scope whose lowercase name matches is sent the reason through
    * onDisconnect and then disconnected, so duplicate logins under one name are all removed.
    */
   public static void disconnectByName(String username, String reason){
       
       String lc_username = username.toLowerCase();
       
       IConnection current = Red5.getConnectionLocal();
       Collection<IClient> clients = current.getScope().getClients();

        
        for (Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            
            IClient existingClient = it.next();
            if (getLowerUsername(existingClient).equals(lc_username)) {

                invokeOnClient(existingClient, "onDisconnect", new Object[]{ reason });
                
                existingClient.disconnect();
                // closing a connection makes it the thread's current one; the caller's is put back
                Red5.setConnectionLocal(current);

            }
        }
   }
   
   /**
    * An unknown name gives an empty map rather than null, so callers can send the result as it is.
    */
   public final HashMap getProfileByName(String username){
       
           HashMap profile = new HashMap();
       
           if(userIdsByName.containsKey(username.toLowerCase())){
           
               String clientId = userIdsByName.get(username.toLowerCase()).toString();
               
           
               profile = getProfileById(clientId);
               
           }
           
           return profile;
   
   }
 
   /**
    * Also returns an empty map when the client id has no registered connection; the connection's
    * open state is not checked.
    */
   public final HashMap getProfileById(String clientId){
       
           HashMap profile = new HashMap();
           
           if(connectionsById.containsKey(clientId)){
           
               IServiceCapableConnection conn = (IServiceCapableConnection)connectionsById.get(clientId);
               
               profile = buildProfile(conn.getClient());
               
           }
           
           return profile;
   
   
   }

   /**
    * Copies profile attributes into a map of strings for sending to clients. Every attribute read
    * here must be set or toString throws; ip, cam_name and the buddy and block lists are left out.
    */
   public static HashMap buildProfile(IClient client){
       
        HashMap thisUser = new HashMap();

        thisUser.put("ID",client.getAttribute("ID").toString());
        thisUser.put("username",client.getAttribute("username").toString());
        thisUser.put("user_type",client.getAttribute("user_type").toString());        
        thisUser.put("cam",client.getAttribute("cam").toString());
        thisUser.put("display_cam",client.getAttribute("display_cam").toString());
        thisUser.put("mic",client.getAttribute("mic").toString());
        thisUser.put("pic",client.getAttribute("pic").toString());
        thisUser.put("gender",client.getAttribute("gender").toString());
        thisUser.put("year",client.getAttribute("year").toString());
        thisUser.put("set_profile",client.getAttribute("set_profile").toString());
        thisUser.put("allow_private",client.getAttribute("allow_private").toString());
        thisUser.put("has_movie",client.getAttribute("has_movie").toString());
        // invisible is not set in loginClient and must already exist on the client.
        thisUser.put("invisible",client.getAttribute("invisible").toString()); 
        thisUser.put("country",client.getAttribute("country").toString());
        thisUser.put("state",client.getAttribute("state").toString());
        thisUser.put("city",client.getAttribute("city").toString());
        thisUser.put("marital",client.getAttribute("marital").toString());
        thisUser.put("about",client.getAttribute("about").toString());
        thisUser.put("room",client.getAttribute("room").toString());
        thisUser.put("votes",client.getAttribute("votes").toString());
        thisUser.put("rate",client.getAttribute("rate").toString());
        thisUser.put("status",client.getAttribute("status").toString());
        thisUser.put("talk",client.getAttribute("talk").toString());
        
         
        return thisUser;
   }
   
   /**
    * Moves a connection into new_room after a chain of checks, each answering with an onError join
    * code and returning: already in the room, unknown room, premium-only, private without
    * permission, kicked, wrong password, hidden type, full. Only once all pass is the old room
    * left and the new one entered. roomName is used for the kick key, the history and the log,
    * while new_room drives membership and attributes.
    */
   public final void joinRoom(IServiceCapableConnection conn, String roomName, String is_def, String new_room, String new_pass){
       
       // mode must already be set on the client; it only matters for the type h check below.
       String mode = conn.getClient().getAttribute("mode").toString();
       
       
        // Comparing with the current room attribute rejects a repeat join before any database
        // work.
        if(conn.getClient().getAttribute("room").toString().equals(new_room)){
                conn.invoke("onError",new Object[]{ChatUtils.buildError("join","already_inroom","")});
                return;
        }
        
        
       //load the room if it's not in the room list yet
       if(!rooms.containsKey(new_room)){
           
           // A room missing from the cache is loaded once; later joins reuse the cached map, so
           // database changes to a cached room are not seen until it is removed from the cache.
           HashMap m_room = database.getRoom(new_room);
                
           if(m_room == null){
                conn.invoke("onError",new Object[]{ChatUtils.buildError("join","room_notfound","")});
                return;
           }

           
           
           // The pass entry moves into roomPasswords and is removed from the map, so the room map
           // broadcast to clients never includes it.
           Object roomPass = m_room.get("pass");
           
           if(roomPass == null){
                roomPasswords.put(new_room, "");
           }else{
                roomPasswords.put(new_room, roomPass.toString());
           }
           
           m_room.remove("pass");
           
           rooms.put(new_room, m_room);

       }
       
       
       
       // From here the room is cached, whether it was just loaded or already present.
       HashMap room = (HashMap)rooms.get(new_room);

       
       
       
       //check premium room
       
       if(room.get("premium").equals("yes") && (conn.getClient().getAttribute("user_type").toString().equals("user") || isGuest(conn)) ){
                // Premium-only rooms turn away user_type user and anything isGuest reports, a
                // closed connection included; premium, mod and admin pass.
                conn.invoke("onError",new Object[]{ChatUtils.buildError("join","room_premium_only","")});
                return;
       }
       
       
       
       
       // public 0 marks a private room: admins always enter, anyone else needs the room key in
       // roomPermissions.
       if(room.get("public").toString().equals("0")){
           
            if(!isAdmin(conn)){
           
                Vector roomPermissions = (Vector)conn.getClient().getAttribute("roomPermissions");

                if(!roomPermissions.contains(new_room)){

                    conn.invoke("onError",new Object[]{ChatUtils.buildError("join","room_no_access","")});
                    return;
                }
            }
       }
       
       //kicked users
       if(kickedUsers.containsKey(conn.getClient().getAttribute("username").toString() + " ? " +roomName)){
           
                // The key is built from the joining username and roomName the same way kickUser
                // writes it, so the name's case must match for the refusal to apply.
                conn.invoke("onError",new Object[]{ChatUtils.buildError("join","room_no_access","")});
                return;
           
       }
       
       //Check password for room
       if(room.get("key") != null && !room.get("key").toString().equals("")){
           
           // When creator is not a number it stays -5, and only a caller whose id is also -5 would
           // pass the creator test.
           int creator = -5;
               try {
                    creator = Integer.valueOf(room.get("creator").toString());
               } catch (NumberFormatException e){}
              
           // The password is demanded only for type u rooms and only from callers who are neither
           // admin nor the room's creator; a keyed room of another type is not password-checked.
           if(room.get("type").toString().equals("u") && !isAdmin(conn) && getUserId(conn) != creator){
           
                // The typed password is hashed to MD5 hex and compared with the stored key, which
                // therefore has to hold that hex digest.
                String encryptedPass = HashUtils.md5Hex(new_pass);

               if(!encryptedPass.equals(room.get("key").toString())){

                   conn.invoke("onError",new Object[]{ChatUtils.buildError("join","room_password_incorrect","")});
                   return;

               }
               
               
           }
           
       }
              
       
       String roomType = room.get("type").toString();
       // A non-numeric cap leaves roomMax at 0, which the capacity check below treats as no limit.
       int roomMax = 0;
       try {
                roomMax = Integer.valueOf(room.get("cap").toString());
       } catch (NumberFormatException e){}
       
       // Type h rooms admit only open staff connections or a client whose mode is support.
       if(roomType.equals("h") && !isStaffConnection(conn) && !mode.equals("support")){               
           conn.invoke("onError",new Object[]{ChatUtils.buildError("join","room_no_access","")});
           return;
       }
       

       
       
       // A room never joined has no member list yet; this fresh Vector is stored under the room
       // below.
       Vector members = new Vector();
       
       if(roomMembers.containsKey(new_room)){
           
            members = (Vector)roomMembers.get(new_room);
       }
       
        
       
       // With cap 10 and 10 members listed, a non-staff join gets room_full while staff still
       // enter; the member list counts invisible users too.
       if(roomMax > 0 && members.size() >= roomMax && !isStaffConnection(conn)){
           conn.invoke("onError",new Object[]{ChatUtils.buildError("join","room_full","")});
           return;
       }
       
       // leaveRoom must run before the room attribute changes, because it reads the current room
       // to know what to leave and whom to notify.
       leaveRoom(conn.getClient(), "chroom");
       
       String client_id = conn.getClient().getId().toString();
       
       conn.getClient().setAttribute("room", new_room);
       // broadcastJoin below reads the room attribute, so it must be set first.
       conn.getClient().setAttribute("room_id", new_room);
       
       // The guard keeps each client id listed once.
       if(!members.contains(client_id)){
            members.add(client_id);
       }
       roomMembers.put(new_room, members);
       
       
       
       // Everyone in the new room, the joiner included, receives onJoin with the joiner's profile.
       broadcastJoin(conn,is_def);
       
       // History is fetched by roomName, not new_room.
       Vector chatHistory = ChatHandler.getInstance().getHistory(roomName);
       
       
       conn.invoke("onHistory", new Object[]{chatHistory,ChatUtils.nowMillis()});

       
       // Refreshes the visible count and sends it to every client in scope.
       updateRoomCount(new_room);

       if(settings.getSetting("enable_log").equals("yes")){    
            VisiChatApp.getInstance().addChatMessage(conn.getClient(), roomName, "JoinLeave", "Joined this room");
       }
       
       // Records the new room for this user in the database.
       VisiChatApp.getInstance().setUserRoom(conn.getClient(), new_room);
       
       // textBlocked must be present in the room map, since toString is called on it.
       Object textBlocked = room.get("textBlocked");
       
       if(textBlocked.toString().equals("yes")){
           // The block is announced again to everyone in the room on each join so the joiner's
           // client receives it.
           setTextBlocked(conn, new_room, "yes");
       }
       
   }
   
   
   /**
    * Removes the client from its current room, sends every client still marked in that room an
    * onLeave packet with type as the reason, refreshes the count and deletes an emptied type u
    * room. When the method runs to its end it logs the leave, if logging is on, and sets the
    * user's database room to "0"; type dc is logged even when the client was in no room.
    */
   public final void leaveRoom(IClient client, String type){
       
       String client_id = client.getId().toString();
       
       String roomName = client.getAttribute("room").toString();
       
       // Any raised hand or held mic is dropped before membership changes.
       resetMic(client);
       
       
       if(roomName != ""){

           // A room no longer cached or without a member list ends the method here, which also
           // skips the log and the database room reset.
           if(!rooms.containsKey(roomName)){
                return;           
           }
           
           if(!roomMembers.containsKey(roomName)){
               return;
           }
           
            Vector members = (Vector)roomMembers.get(roomName);
   
            if(members.contains(client_id)){
                 members.remove(client_id);
            }
                 
            // The packet carries the leaver's invisible flag next to the reason.
            HashMap rmUser = buildLeavePacket(roomName, client.getAttribute("username").toString(), type, client.getAttribute("invisible").toString());

            Collection<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
            
            
            // The leaver's own room attribute still names the old room, so the leaver receives
            // onLeave too.
            for(IClient existingClient : clients){
                if(existingClient.getAttribute("room").toString().equals(roomName)){
                    invokeOnClient(existingClient, "onLeave", new Object[] {rmUser});
                }
            }
            
            
            updateRoomCount(roomName);

            roomMembers.put(roomName, members);
            
            HashMap room = (HashMap)rooms.get(roomName);
            
            // A type u room is deleted from the database when its last member leaves, and dropped
            // from the local maps and announced only if that deletion reports success.
            if(room.get("type").toString().equals("u") && members.size() == 0){
                
                if(database.deleteRoom(roomName)){
                    removeRoom(roomName);
                }
                
            }
            
           

       }
       
        // Type dc writes the left-the-chatroom message, any other type the left-this-room one.
        if(settings.getSetting("enable_log").equals("yes")){
            
            if(type.equals("dc") || !roomName.equals("")){

                if(type == "dc"){
                    VisiChatApp.getInstance().addChatMessage(client, roomName, "JoinLeave", "Left the chatroom");
                }else{
                    VisiChatApp.getInstance().addChatMessage(client, roomName, "JoinLeave", "Left this room");
                }

            }

        }
       
        // "0" is written as the user's database room once the leave is done.
        VisiChatApp.getInstance().setUserRoom(client, "0");
       
   }
   
   
   
   /**
    * Sends onJoin for the connection's current room to every client in that room; setProperty and
    * sendCredit also use it to push an updated profile, passing is_def no.
    */
   private void broadcastJoin(IServiceCapableConnection conn, String is_def){
       
       
            String roomName = conn.getClient().getAttribute("room").toString();
            String username = conn.getClient().getAttribute("username").toString();

            if(roomName != ""){
           
                HashMap newUser = buildJoinPacket(roomName, username, is_def);

                newUser.put("profile", getProfileById(conn.getClient().getId().toString()));
                
                
                Collection<IClient> clients = conn.getScope().getClients();

                for(IClient existingClient : clients){
                    
                    if(existingClient.getAttribute("room").toString().equals(roomName)){
                        
                        // Staff with the show_ip permission also get the joiner's remote address
                        // and its country_name attribute, which must be set on the joining client.
                        if(isStaff(existingClient) && settings.hasPermission(existingClient.getAttribute("user_type").toString(), "show_ip")){
                             invokeOnClient(existingClient, "onJoin", new Object[] { newUser, conn.getRemoteAddress().toString(), conn.getClient().getAttribute("country_name").toString() });
                        }else{
                             invokeOnClient(existingClient, "onJoin", new Object[] { newUser });
                        }
                       
                    }
                }
            }
   }

   /**
    * default carries is_def through to clients unchanged.
    */
   private static HashMap buildJoinPacket(String room, String username, String is_def){
       HashMap userPacket = new HashMap();
       userPacket.put("room",room);
       userPacket.put("username",username);
       userPacket.put("type","join");
       userPacket.put("default",is_def);
       return userPacket;
   }
   
   
   /**
    * Only clients that have a username attribute, which loginClient sets, receive userConnect.
    */
   public static void broadcastUserConnect(String username){
       
        Collection<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
        Iterator<IClient> iterator = clients.iterator();

        while (iterator.hasNext()) {
            IClient client = iterator.next();

            if(client != null && client.hasAttribute("username")){
                invokeOnClient(client, "userConnect", new Object[]{ username }); 
            }

        }

   } 
   
   
   /**
    * reason carries the type given to leaveRoom, such as chroom from joinRoom.
    */
   private static HashMap buildLeavePacket(String room, String username, String reason, String invisible){
       HashMap userPacket = new HashMap();
       userPacket.put("room",room);
       userPacket.put("username",username);
       userPacket.put("type","leave");
       userPacket.put("reason",reason);
       userPacket.put("invisible",invisible);
       return userPacket;
   }
   
   
   

   
   /**
    * Any client in the connection's scope that is mod or admin and not invisible counts, the
    * caller included when it is staff.
    */
   public final Boolean hasVisibleStaff(IServiceCapableConnection conn){
       
       if(conn == null) return false;

       if(!conn.isConnected()){
            return false;
       }
       
       Collection<IClient> clients = conn.getScope().getClients();
               
       for(IClient client : clients){
           
           if(isStaff(client)){
           
               if(!isInvisible(client)){
               
                   return true;
               
               }
           }
       }
       
       
       return false;
   }
   
   /**
    * Counts members of the room whose connection is still registered, open and not invisible,
    * stores the count in the room map and in roomUserCounts, then sends onRoomCountUpdate to every
    * client in the current scope. A room that is not cached still triggers the broadcast, with a
    * count of 0.
    */
   public final void updateRoomCount(String newRoom){
        int totalUsers = 0;
        
       
        if(rooms.containsKey(newRoom)){
            
            // Members whose connection was removed at disconnect are skipped, so they stop
            // counting although their id stays in the list.
            Vector list = (Vector)roomMembers.get(newRoom);
            HashMap roomItem = (HashMap)rooms.get(newRoom);

            
            for(int i = 0; i < list.size(); i ++){
                
                
                String client_id  = (String)list.get(i);
                
                if(connectionsById.containsKey(client_id)){
                
                    IServiceCapableConnection user = (IServiceCapableConnection)connectionsById.get(client_id);

                    if(user.isConnected()){
                        if(!isInvisible(user.getClient())){
                             totalUsers += 1;
                        }
                    }
                    
                }
            }
            
            // users is the number clients see in the room map; roomUserCounts holds the same
            // number as a string for the login callback.
            roomItem.put("users", totalUsers);
            rooms.put(newRoom, roomItem); 
            roomUserCounts.put(newRoom, String.valueOf(totalUsers));
        }
        
        
        Collection<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
            
        Iterator<IClient> iterator = clients.iterator();
        
        while (iterator.hasNext()) {
            
            IClient client = iterator.next();
            
            invokeOnClient(client, "onRoomCountUpdate", new Object[] { newRoom, totalUsers});
            
        }
      
   }
   
   
   /**
    * Lets a client change one of a fixed set of its own attributes after stripping tags, checking
    * permissions for turning on the cam or mic or hiding the cam, and normalizing value formats.
    * Unless s_update is no, the updated profile is then rebroadcast to the user's room through
    * broadcastJoin.
    */
   public final void setProperty(IServiceCapableConnection conn, String key, String value, String s_update){
	   
       //Strip HTML tags from the value
       value = value.replaceAll("\\<.*?\\>", "");
	   	   
       
       String user_type = conn.getClient().getAttribute("user_type").toString();
       
       
       // Any key outside this list is refused with invalid_property, so room, user_type, username
       // and the other login attributes cannot be changed from here.
       if(!key.equals("mic") && !key.equals("cam") && !key.equals("display_cam") && !key.equals("cam_name") && !key.equals("pic") && !key.equals("gender") && !key.equals("year") && !key.equals("allow_private") && !key.equals("has_movie") && !key.equals("country") && !key.equals("state") && !key.equals("city") && !key.equals("marital") && !key.equals("about") && !key.equals("status") && !key.equals("who_view_mycam")){
           conn.invoke("onError",new Object[]{ChatUtils.buildError("setProperty","invalid_property",key)});
           return;
       }
       

       // Only switching the cam on needs open_webcam; switching it off has no permission check.
       if(key.equals("cam") && value.equals("yes") && !settings.hasPermission(user_type, "open_webcam")){
          conn.invoke("onError",new Object[]{ChatUtils.buildError("access","open_webcam_no_access","")});
          return;
       }
       
       // display_cam no needs set_cam_status; setting it back to yes has no permission check.
       if(key.equals("display_cam") && value.equals("no") && !settings.hasPermission(user_type, "set_cam_status")){
          conn.invoke("onError",new Object[]{ChatUtils.buildError("access","no_access","")});
          return;
       }
       
       
       // Likewise only turning the mic on needs public_voice.
       if(key.equals("mic") && value.equals("yes") && !settings.hasPermission(user_type, "public_voice")){
          conn.invoke("onError",new Object[]{ChatUtils.buildError("access","public_voice_no_access","")});
          return;
       }


       //Validate gender
       if(key.equals("gender") && !value.equals("c") && !value.equals("m") && !value.equals("f") && !value.equals("n") && !value.equals("g") && !value.equals("o") && !value.equals("p")){
           
           // Any gender outside the seven accepted codes is replaced by n.
           value = "n";
           
       }


       if(key.equals("pic")){
           
           if(value.toLowerCase().indexOf(".file") != -1 || value.toLowerCase().indexOf("http://") != -1 || value.toLowerCase().indexOf("https://") != -1 || value.toLowerCase().indexOf("://") != -1){
                value = "";
           }
           
       }

       if(key.equals("year")){
           
           // Year is reduced to a plain integer: empty gives 0, 1985 stays 1985, 0042 becomes 42,
           // and 19x5 fails parsing and gives 0.
           if(value.equals("")){
               value = "0";
               
           }else{
               
               int yearAsInt = 0;
               
               try {
		    yearAsInt = Integer.parseInt(value);
	     	} catch (NumberFormatException e) {}
                
               value = String.valueOf(yearAsInt);

           }
       }        

       // Only 1, 2 and 3 survive; anything else becomes 0, which sendPrivateMessage treats as
       // refusing private messages from non-staff.
       if(key.equals("allow_private")){
           
           if(value.equals("1")){
               value = "1";
           }else if(value.equals("2")){
               value = "2";
           }else if(value.equals("3")){
               value = "3";
           }else{
               value = "0";
           }
       
       }


       // who_view_mycam falls back to 1 for anything but 0 to 3.
       if(key.equals("who_view_mycam") && !value.equals("0") && !value.equals("1") && !value.equals("2") && !value.equals("3")){
           value = "1";
       }

       // has_movie is forced to a strict yes or no.
       if(key.equals("has_movie")){
           if(value.equals("yes")){
               value = "yes";
           }else{
               value = "no";
           }
       
       }       
       
       // The cleaned value is stored under the key exactly as given.
       conn.getClient().setAttribute(key, value);
       
       // Any s_update other than no rebroadcasts the profile; no skips it.
       if(!s_update.equals("no")){
           broadcastJoin(conn,"no");
       }
       
   }
   
     
   /**
    * Decides whether the caller may watch username's webcam and answers through onViewCam or
    * onCamResult. Checks run in order: the caller's view_webcam permission, the target registered
    * and open with cam yes, then for non-staff the gender permission and the target's
    * who_view_mycam rule, then the target's block list for everyone. A permitted caller either
    * gets the cam_name straight away, given view_cam_permission, or the target is asked through
    * onViewCam with level ask and answers through respondCamRequest.
    */
   public final void requestCamView(IServiceCapableConnection conn, String username){
       
       String fromName = conn.getClient().getAttribute("username").toString();

       
       String user_type = conn.getClient().getAttribute("user_type").toString();       
       
       
       HashMap response = new HashMap();       
       
       if(settings.hasPermission(user_type, "view_webcam") == false){
           response.put("sender", username);
           response.put("level", "result");
           response.put("result", "no_access");
           conn.invoke("onViewCam", new Object[]{response});
           return;
       }       
       
       
       
       // isOnline becomes true once the name maps to a registered connection; only a name without
       // such a mapping gets not_online at the end.
       Boolean isOnline = false;
       
       
      
       
       if(userIdsByName.containsKey(username.toLowerCase())){
           
           String clientId = userIdsByName.get(username.toLowerCase()).toString();
           
           if(connectionsById.containsKey(clientId)){

               isOnline = true;
               
               IServiceCapableConnection toConn = (IServiceCapableConnection)connectionsById.get(clientId);
               
                    if(toConn.isConnected()){

                        if(toConn.getClient().getAttribute("cam").toString().equals("yes")){
                        

                            // gender must be set on the target; its value picks which of three
                            // view permissions the caller needs.
                            String gender = toConn.getClient().getAttribute("gender").toString();

                            
                            //staff/admin can view anything
                            if(!isStaffConnection(conn)){
                            
                                
                                
                                // m needs allow_view_men_cam, f needs allow_view_women_cam, and
                                // every other value needs allow_view_other_cam.
                                if(gender.equals("m")){
                                    if(!settings.hasPermission(user_type, "allow_view_men_cam")){
                                        response.put("sender", username);
                                        response.put("level", "result");
                                        response.put("result", "no_access_gender");
                                        conn.invoke("onViewCam", new Object[]{response});
                                        return;
                                    } 
                                }else if(gender.equals("f")){
                                    if(!settings.hasPermission(user_type, "allow_view_women_cam")){
                                        response.put("sender", username);
                                        response.put("level", "result");
                                        response.put("result", "no_access_gender");
                                        conn.invoke("onViewCam", new Object[]{response});
                                        return;
                                    } 
                                }else{
                                    if(!settings.hasPermission(user_type, "allow_view_other_cam")){
                                        response.put("sender", username);
                                        response.put("level", "result");
                                        response.put("result", "no_access_gender");
                                        conn.invoke("onViewCam", new Object[]{response});
                                        return;
                                    } 
                                }



                                // who_view_mycam 0 refuses every non-staff viewer.
                                if(toConn.getClient().getAttribute("who_view_mycam").toString().equals("0") ){     
                                    response.put("sender", username);
                                    response.put("level", "result");
                                    response.put("result", "no_access");
                                    conn.invoke("onViewCam", new Object[]{response});
                                        return;
                                }
                                // 2 admits only callers on the target's buddy list, matched with
                                // exact case against the caller's username.
                                if(toConn.getClient().getAttribute("who_view_mycam").toString().equals("2") && !isBuddy(toConn, fromName) ){   
                                    response.put("sender", username);
                                    response.put("level", "result");
                                    response.put("result", "no_access");
                                    conn.invoke("onViewCam", new Object[]{response});
                                        return;
                                }
                                // 3 needs caller level 3 or more, which among non-staff only
                                // premium reaches.
                                if(toConn.getClient().getAttribute("who_view_mycam").toString().equals("3") && getClientLevel(conn) < 3){     
                                    response.put("sender", username);
                                    response.put("level", "result");
                                    response.put("result", "no_access_gender");
                                    conn.invoke("onViewCam", new Object[]{response});
                                        return;
                                }

                             }
                        
					
                            //check blocked
                            if(isBlocked(toConn, conn.getClient().getAttribute("username").toString())){
                                
                                // The block check sits outside the staff test, so a block applies
                                // to staff too; the refusal goes to onCamResult with result deny.
                                response.put("sender", toConn.getClient().getAttribute("username").toString());
                                response.put("level", "result");
                                response.put("result", "deny");

                                conn.invoke("onCamResult", new Object[]{response});
                                
                                return;
                                
                            }else{
                                
                                
                                
                                 // view_cam_permission lets the caller skip the target's consent
                                 // and receive the cam name directly.
                                 if(settings.hasPermission(user_type, "view_cam_permission")){

                                        response.put("cam_name", toConn.getClient().getAttribute("cam_name").toString());
                                        response.put("result", "accept");
                                        response.put("sender", toConn.getClient().getAttribute("username").toString());
                                        conn.invoke("onCamResult", new Object[]{response});
                                        
                                }else{
                                        // The ask goes to the target with sender set to the
                                        // caller's name and sender_type to the caller's user_type.
                                        response.put("level", "ask");
                                        response.put("sender",conn.getClient().getAttribute("username").toString());
                                        response.put("result", "getPermission");
                                        response.put("sender_type",user_type);

                                        toConn.invoke("onViewCam", new Object[]{response});


                                       
                               }
                                
                                
                            }
                        

                        }else{
                            
                            
                            
                              // Reached when the target is open but its cam attribute is not yes.
                              response.put("sender", username);
                              response.put("level", "result");
                              response.put("result", "no_webcam");
                              conn.invoke("onViewCam", new Object[]{response});
                              
                        }
                    }
           }           
       }

       if(!isOnline){
              response.put("sender", username);
              response.put("level", "result");
              response.put("result", "not_online");
             conn.invoke("onViewCam", new Object[]{response});
       }
             
             
   }
   
   /**
    * Carries the target's answer back to the requester named by username: yes sends the
    * responder's cam_name with accept, anything else an empty cam_name with deny. A requester that
    * is not registered and open receives nothing.
    */
   public final void respondCamRequest(IServiceCapableConnection conn, String username, String res){
       
       HashMap response = new HashMap();
              
       if(res.equals("yes")){
           response.put("cam_name", conn.getClient().getAttribute("cam_name").toString());
           response.put("result", "accept");
       }else{
           response.put("cam_name", "");
           response.put("result", "deny");
       }

       response.put("sender", conn.getClient().getAttribute("username").toString());
      
       if(userIdsByName.containsKey(username.toLowerCase())){
           
           String toId = userIdsByName.get(username.toLowerCase()).toString();
           
           if(connectionsById.containsKey(toId)){
               
               IServiceCapableConnection toConn = (IServiceCapableConnection)connectionsById.get(toId);
               
               if(toConn.isConnected()){
                   
                   toConn.invoke("onCamResult", new Object[]{response});
                   
               }
           }
       }
       
   }
   
  
   
   /**
    * Delivers a private message from conn to username after truncating, flood-checking and
    * stripping entities. Staff senders reach anyone; other senders are filtered by the recipient's
    * allow_private value. raw goes out unchanged as message while the cleaned text goes as text.
    */
   public final void sendPrivateMessage(IServiceCapableConnection conn, String username, String raw, String message){
       
       String fromName = conn.getClient().getAttribute("username").toString();
       
       
       
       HashMap privateMessage = new HashMap();
  
       privateMessage.put("sender", fromName);
       privateMessage.put("message", raw);
       
  
       //Limit message length
       
       int maxLength = 300;
              
       // The configured limit is used only inside 50 to 1000; a setting of 2000 or of 20 keeps the
       // default 300.
       if (settings.getIntSetting("max_private_message") >= 50 && settings.getIntSetting("max_private_message") <= 1000){
            maxLength = settings.getIntSetting("max_private_message");
       }
       
        // A 450-character message under the default limit is cut to its first 300 characters.
        if(message.length() > maxLength){
            message = message.substring(0, maxLength);
        }

       
       //Check for flood
       if(message.length() > 0 && isFlooding(conn)){
           // An empty message skips the flood check and does not count toward it; a flooded
           // message is dropped with no error sent back here.
           return;
       }
       
       // Entities are stripped after truncation, so the delivered text can be shorter than the
       // limit.
       message = LoginHandler.stripHtmlEntities(message);
       
       privateMessage.put("text", message);
       
       if(userIdsByName.containsKey(username.toLowerCase())){
           
           String toId = userIdsByName.get(username.toLowerCase()).toString();
           
           if(connectionsById.containsKey(toId)){
               
                IServiceCapableConnection toConn = (IServiceCapableConnection)connectionsById.get(toId);
               
                if(toConn.isConnected()){
                    
                    // Staff senders bypass allow_private entirely.
                    if(isStaffConnection(conn)){
                        
                        toConn.invoke("onPrivateMessage", new Object[]{privateMessage});
                        
                    }else{
                    
                
                    
                        // allow_private 1 accepts everyone, 2 only the recipient's buddies, 3
                        // senders of level 3 or more, and 0 nobody; each refusal sends an onError
                        // code to the sender.
                        if(toConn.getClient().getAttribute("allow_private").toString().equals("1") ){                            
                            toConn.invoke("onPrivateMessage", new Object[]{privateMessage});
                        }else if(toConn.getClient().getAttribute("allow_private").toString().equals("2") ){   
                            
                            if(isBuddy(toConn, fromName)){
                                toConn.invoke("onPrivateMessage", new Object[]{privateMessage});
                            }else{
                                conn.invoke("onError",new Object[]{ChatUtils.buildError("private_msg","not_allow",raw)});
                            }
                        }else if(toConn.getClient().getAttribute("allow_private").toString().equals("3")){
                        
                            if(getClientLevel(conn) < 3){
                                conn.invoke("onError",new Object[]{ChatUtils.buildError("private_msg","not_allow_upgrade",raw)});
                            }else{
                                toConn.invoke("onPrivateMessage", new Object[]{privateMessage});
                            }
                            
                           
                            
                        }else if(toConn.getClient().getAttribute("allow_private").toString().equals("0")){     
                            
                            conn.invoke("onError",new Object[]{ChatUtils.buildError("private_msg","not_allow",raw)});
                        }
                    }
                    
                }
           }
       }else{
           
           // A name with no lookup entry hands a non-empty message back to a non-guest sender
           // through onSendOffline.
           if(!isGuest(conn) && !message.equals("") && message.length() > 0){
                conn.invoke("onSendOffline", new Object[]{username, message});
           }
       }
       
       
       // With logging on, every message that passed the flood check is logged here, refused and
       // offline ones included, with an empty room, the message in the third position and the
       // recipient name in the fourth.
       if(settings.getSetting("log_private_msg").equals("yes")){   
            VisiChatApp.getInstance().addChatMessage(conn.getClient(), "", message, username);
       }
        
   }

   
   
   /**
    * Sets config.enabledFlag from a remote check: the flag is cleared first, then a POST carrying
    * the key setting, appName and a fixed version string goes to an endpoint stored as hex, and
    * the whole response body decides. Only a body of exactly y enables it; n, any other body or
    * any exception leaves it false.
    */
   public final void verifyLicense(){
       
        config.enabledFlag = false;
        
        try { 
        
            HttpClient httpclient = new HttpClient();

            // HashUtils.hexDecode turns the hex text into the endpoint address used for the POST.
            String url = HashUtils.hexDecode("687474703a2f2f7777772e636b626573742e696e666f2f726f702f686b2e706870");

            PostMethod httppost = new PostMethod(url);

            httppost.addParameter("k", settings.getSetting("key"));
            httppost.addParameter("a", config.appName);
            httppost.addParameter("v", "2.6.0");
            int status = httpclient.executeMethod(httppost);
            if (status != -1){
                 
                InputStream instr = httppost.getResponseBodyAsStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(instr));
                // Lines are joined without separators, so a body of y followed by a newline still
                // reads as y.
                StringBuffer buffer = new StringBuffer();
                String line = null;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                }

                String data = buffer.toString();
                httppost.releaseConnection();
                
                
                if(data.equals("n")){
                    config.enabledFlag = false;
                }
                
                if(data.equals("y")){
                    config.enabledFlag = true;
                }

            }
        
        } catch (Exception e){ 
                
        }       
        
       
   }

   
   
    
  /**
   * Returns the ip attribute stored at login for a registered name, or empty for an unknown one;
   * the connection's open state is not checked.
   */
  public final String getIpByName(String username){
      
       if(userIdsByName.containsKey(username.toLowerCase())){
           
           String toId = userIdsByName.get(username.toLowerCase()).toString();
           
           if(connectionsById.containsKey(toId)){
               
               IServiceCapableConnection user = (IServiceCapableConnection)connectionsById.get(toId);
               
               return user.getClient().getAttribute("ip").toString();
               
           }
           
        } 
        return "";
  }   
   
  
  
  
  /**
   * Adds toName to the sender's buddy list at once, before any answer, then asks the target, if
   * registered and open, through onBuddyPermission. sendBuddyResult carries a reply in the other
   * direction.
   */
  public final void addBuddy(IServiceCapableConnection fromConn, String toName){
      
      String fromName = fromConn.getClient().getAttribute("username").toString();
      
      // isBuddy compares with exact case, so the same name in another case is added again.
      if(!isBuddy(fromConn, toName)){
          
          Vector buddyList = (Vector)fromConn.getClient().getAttribute("buddylist");
          
          buddyList.add(toName);
          
          fromConn.getClient().setAttribute("buddylist",buddyList);
      }
      
      
      if(userIdsByName.containsKey(toName.toLowerCase())){
           
           String toId = userIdsByName.get(toName.toLowerCase()).toString();
           
           if(connectionsById.containsKey(toId)){
               
               IServiceCapableConnection user = (IServiceCapableConnection)connectionsById.get(toId);
               
               if(user.isConnected()){
                   
                   user.invoke("onBuddyPermission", new Object[]{fromName});
                   
               }
           }
      }
      
  }
  
  /**
   * Sends this user's name, pic and accept flag to toName if registered and open; neither buddy
   * list is changed here.
   */
  public final void sendBuddyResult(IServiceCapableConnection conn, String toName, Boolean accept){
      
      String myPic = conn.getClient().getAttribute("pic").toString();
      String myName = conn.getClient().getAttribute("username").toString();
      
       if(userIdsByName.containsKey(toName.toLowerCase())){
           
           String toId = userIdsByName.get(toName.toLowerCase()).toString();
           
           if(connectionsById.containsKey(toId)){
               
               IServiceCapableConnection user = (IServiceCapableConnection)connectionsById.get(toId);
               
               if(user.isConnected()){
                   
                   user.invoke("onBuddyResult", new Object[]{myName, myPic, accept});
                   
               }
           }
      }
  }  
  
  
  /**
   * Stores the new votes and rate on the named user's client when registered, then sends
   * onVoteUpdate to every client in the current scope whether or not the user was found. Login
   * stored votes as an int and rate as a float; these replace them with strings, which
   * buildProfile handles alike since it calls toString.
   */
  public final void updateVotes(String username, String votes, String rate){
	  
	   if(userIdsByName.containsKey(username.toLowerCase())){
           
           String toId = userIdsByName.get(username.toLowerCase()).toString();
           
           if(connectionsById.containsKey(toId)){
               
               IServiceCapableConnection user = (IServiceCapableConnection)connectionsById.get(toId);
               
               user.getClient().setAttribute("votes",votes);
               user.getClient().setAttribute("rate",rate);
               
           }
      }  
	  
	  
	  Collection<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
      
      Iterator<IClient> iterator = clients.iterator();

      while (iterator.hasNext()) {
          IClient client = iterator.next();

          invokeOnClient(client, "onVoteUpdate", new Object[] { username, votes, rate });

      }      
	  
  }
 
  /**
   * Notifies both sides of a credit transfer: the sender always gets onCredit sent, and the
   * recipient gets onCredit got only when registered and open, followed by a profile rebroadcast
   * to the recipient's room. No balance is read or changed here.
   */
  public final void sendCredit(IServiceCapableConnection fromConn, String fromName, String toName, Float amount){
      
      
      fromConn.invoke("onCredit", new Object[]{ "sent", toName, amount, "" });
      
      
      if(userIdsByName.containsKey(toName.toLowerCase())){
           
           String toId = userIdsByName.get(toName.toLowerCase()).toString();
           
           if(connectionsById.containsKey(toId)){
               
               IServiceCapableConnection user = (IServiceCapableConnection)connectionsById.get(toId);
               
               if(user.isConnected()){
                   
                   user.invoke("onCredit", new Object[]{ "got", fromName, amount, "" });
                   
                   broadcastJoin(user, "no");
                   
               }
           }
      }  
      
  } 
   
    
  /**
   * Brings a room that already exists in the database into the cache for a caller with create_room
   * permission and announces it with onRoomCreate to every client in the caller's scope. Nothing
   * is done and nothing is sent back when the room is missing from the database or already cached.
   */
  public final void createRoom(IServiceCapableConnection fromConn, String key){
      
      
        String user_type = fromConn.getClient().getAttribute("user_type").toString();

        if(!settings.hasPermission(user_type, "create_room")){
          fromConn.invoke("onError",new Object[]{ChatUtils.buildError("access","create_room_noaccess","")});
          return;
        }


        HashMap m_room_check = database.getRoom(key);

       if(!rooms.containsKey(key)){

           if(m_room_check == null) return;

           Object roomPass = m_room_check.get("pass");
           
           if(roomPass == null){
                roomPasswords.put(key, "");
           }else{
                roomPasswords.put(key, roomPass.toString());
           }
           
           // As in joinRoom, pass moves to roomPasswords so the broadcast map carries no password.
           m_room_check.remove("pass");
           
           rooms.put(key, m_room_check);


           Vector userRooms = new Vector();               
           // The room starts with an empty member list here, whereas joinRoom creates one on the
           // first join.
           roomMembers.put(key, userRooms);

            Collection<IClient> clients = fromConn.getScope().getClients();
            Iterator<IClient> iterator = clients.iterator();

            while (iterator.hasNext()) {
                IClient client = iterator.next();

                invokeOnClient(client, "onRoomCreate", new Object[] { m_room_check });
            }

      }
      
  }   
  
  
  
  /**
   * Deletes a cached room for its creator or for staff, answering through onRoomDeleteResult with
   * notfound, noaccess, success or failed. Only type u rooms can be deleted at all; any other type
   * gets noaccess even from staff.
   */
  public final void deleteRoom(IServiceCapableConnection fromConn, String room){

        HashMap m_room_check = database.getRoom(room);

        if(m_room_check == null){
            fromConn.invoke("onRoomDeleteResult", new Object[]{"notfound"});
            return;
        }

        if(rooms.containsKey(room)){


          int creator = -5;

          try {
                creator = Integer.valueOf(m_room_check.get("creator").toString());
          } catch (NumberFormatException e){}

          // With creator 12 on a type u room, a non-staff caller with id 12 passes, one with id 13
          // gets noaccess, and staff pass whatever their id.
          if((creator != getUserId(fromConn) && !isStaffConnection(fromConn)) || !m_room_check.get("type").toString().equals("u")){
                fromConn.invoke("onRoomDeleteResult", new Object[]{"noaccess"});
          }else{
                // Local maps and clients are updated only after the database delete succeeds.
                if(database.deleteRoom(room)){

                    fromConn.invoke("onRoomDeleteResult", new Object[]{"success"});

                    removeRoom(room);

                }else{

                    fromConn.invoke("onRoomDeleteResult", new Object[]{"failed"});

                }

          }
      
      }else{
            fromConn.invoke("onRoomDeleteResult", new Object[]{"notfound"});
      }
  } 
  
  
  
  /**
   * Drops a room from all four room maps and sends onRoomDelete to every client in the current
   * scope; the room and room_id attributes of clients still in it are not changed here.
   */
  private void removeRoom(String room){

        rooms.remove(room);

        roomPasswords.remove(room);

        roomMembers.remove(room);

        roomUserCounts.remove(room);


        Collection<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
        Iterator<IClient> iterator = clients.iterator();

        while (iterator.hasNext()) {
            IClient client = iterator.next();

            invokeOnClient(client, "onRoomDelete", new Object[] { room });

        }
  }
  
  
  
 /**
  * Invites an online user into the caller's current room by sending onInvite with the caller's
  * name, the room map and the room's stored pass string. The caller hears invitesent, notonline or
  * roomnotfound, all through onError.
  */
 public final void inviteUser(IServiceCapableConnection conn, String username){
     
     
        if(!isOnline(username)){

            conn.invoke("onError", new Object[]{ChatUtils.buildError("invite", "notonline", username)});
            return;
        }
      
        if(userIdsByName.containsKey(username.toLowerCase())){
           
           String toId = userIdsByName.get(username.toLowerCase()).toString();
           
           if(connectionsById.containsKey(toId)){
               
                IServiceCapableConnection toConn = (IServiceCapableConnection)connectionsById.get(toId);
                
                // room_id is empty when the caller is in no room, which misses the cache and gives
                // roomnotfound.
                String room = conn.getClient().getAttribute("room_id").toString();

                
                if(!rooms.containsKey(room)){

                    conn.invoke("onError",new Object[]{ChatUtils.buildError("invite","roomnotfound",username)});
                    
                }else{
                
                    //get room details
                    HashMap roomItem = (HashMap)rooms.get(room);
                    
                    // The third argument is the room's stored pass value, empty when the room has
                    // none.
                    toConn.invoke("onInvite", new Object[]{conn.getClient().getAttribute("username").toString(), roomItem, roomPasswords.get(room).toString()});
                    
                    conn.invoke("onError",new Object[]{ChatUtils.buildError("invite","invitesent",username)});
                    
                }
                
           }
      }    
         
 }
 
 /**
  * Raises or lowers a hand in the client's room and keeps the room's talker and hands queue.
  * Raising needs public_voice while lowering never does, which is why resetMic can call it for
  * anyone. Every client in the room hears onRaiseHand first; then with no talker and an empty
  * queue a raiser gets the mic at once, otherwise the name is queued once, and lowering removes
  * the name and, if it was the talker, promotes the next.
  */
 public final void setRaisedHand(IClient client, String hand){
     
        String username = client.getAttribute("username").toString();
        
        String roomId = client.getAttribute("room_id").toString();
        
        Boolean takeNext = false;

        String user_type = client.getAttribute("user_type").toString();

       
        if(!settings.hasPermission(user_type, "public_voice") && hand.equals("yes")){
          // A refused raise is reported through onTakeMic carrying an error object, not through
          // onError.
          invokeOnClient(client, "onTakeMic", new Object[]{ ChatUtils.buildError("access","public_voice_no_access","") });
          return;
        }
        
        
        if(hand.equals("yes")){
            // mic hand marks a waiting user; giveMic leaves hand values alone and only switches
            // mic between yes and no.
            client.setAttribute("mic", "hand");
        }else{
            client.setAttribute("mic", "no");    
        }
        
     
        Collection<IClient> clients = Red5.getConnectionLocal().getScope().getClients();

        for(IClient c : clients){
            if(c.getAttribute("room_id").toString().equals(roomId)){
                invokeOnClient(c, "onRaiseHand", new Object[]{ username, hand });
            }
        }
        
        // The room map must hold hands as a Vector and a talker value; both are read without null
        // checks.
        if(this.rooms.containsKey(roomId)){


            HashMap item = (HashMap)this.rooms.get(roomId);
        
            Vector hands = (Vector)item.get("hands");

            String talker = item.get("talker").toString();

            //That is new hand!
            if(hand.equals("yes")){

                //nobody talks and nobody waits: give the mic right away
                if(hands.size() == 0 && talker.equals("")){

                    giveMic(username, roomId);

                    return;

                }

                //check if hand exists in hand list
                if(!hands.contains(username)){
                    // A raise while someone talks or others wait appends to the queue: with talker
                    // A and hands [B], C raising gives [B, C], and a second raise by B keeps its
                    // place.
                    hands.add(username);
                }

            }else{

                if(hands.contains(username)){

                    hands.remove(username);
                }

                // If the talker lowers, the mic slot is freed and promoteNextTalker fills it from
                // the queue once the map is saved.
                if(talker.equals(username)){
                    talker = "";
                    takeNext = true;
                }
            }

            // Written back before promotion so promoteNextTalker sees the empty talker.
            item.put("talker", talker);
            item.put("hands", hands);
            this.rooms.put(roomId, item);


            if(takeNext){
                promoteNextTalker(roomId);
            }
        
        }

     
 }
 
/**
 * Gives the mic to the head of the queue only when no one is talking; with talker empty and hands
 * [B, C], B gets the mic and giveMic leaves the queue as [C].
 */
private void promoteNextTalker(String roomId){              
        
        if(rooms.containsKey(roomId)){
        
	        HashMap room = (HashMap)rooms.get(roomId);

	        Vector hands = (Vector)room.get("hands");
	        String talker = room.get("talker").toString();

	        if(hands.size() > 0){
	            if(talker.equals("")){

	                talker = hands.get(0).toString();
	                giveMic(talker, roomId);

	            }
	        }
        
        }
 }
 
 /**
  * Applies a take or give decision on username in the caller's room; the caller's own mic is set
  * to no first, whatever the action. take clears the target's mic, tells the room through
  * onTakeMic, drops the target from the queue, frees the talker slot if it held it and promotes
  * the next; give hands the mic straight to the target.
  */
 public final void handleMicAction(IServiceCapableConnection client, String username, String action){
     
     /*
      * take/give
      */
        
        client.getClient().setAttribute("mic", "no");

        String room = client.getClient().getAttribute("room_id").toString();        
	 
         if(action.equals("take")){
             //take action
            
             Collection<IClient> clients = client.getScope().getClients();

             for(IClient c : clients){
                 if(c.getAttribute("room_id").toString().equals(room)){
                     
                     // Names match ignoring case here, while the hands and talker comparisons
                     // below are exact.
                     if(getLowerUsername(c).equals(username.toLowerCase())){
                        c.setAttribute("mic", "no");
                     }
                     
                     invokeOnClient(c, "onTakeMic", new Object[] { username, action });
                 }
             }

             if(rooms.containsKey(room)){
                             
                     HashMap item = (HashMap)rooms.get(room);

                     Vector hands = (Vector)item.get("hands");

                     String talker = item.get("talker").toString();                 


                     //Deny user's hand
                     if(hands.contains(username)){
                        hands.remove(username);
                     }

                     //If the talker is the one we are going to deny, let's give the mic to next one!
                     if(talker.equals(username)){
                         talker = "";
                     }

                     item.put("talker", talker);

                     item.put("hands", hands);

                     rooms.put(room, item);


                     //If we have to give mic to the first in hand

                     promoteNextTalker(room);

             }
         }
         
         
         if(action.equals("give")){
             //giveMic action
                 giveMic(username, room);
         }
	 
 }
 
 
 /**
  * Makes username the only talker in the room: that client's mic becomes yes, any other room
  * member with mic yes drops to no, members with mic hand keep it, and every member gets
  * onRoomMicChange. The name is then stored as talker and taken out of the queue; name matching
  * here is exact.
  */
 private void giveMic(String username, String roomId){

     
    	Collection<IClient> clients = Red5.getConnectionLocal().getScope().getClients();

	        for(IClient client : clients){
	            
	            if(client.getAttribute("room_id").toString().equals(roomId)){
                    
                   if (client.getAttribute("username").toString().equals(username)) {
                    	 		client.setAttribute("mic", "yes");
                   } else {
                                if (client.getAttribute("mic").toString().equals("yes")) {
                  			  client.setAttribute("mic", "no");
                                }
                    }

	            invokeOnClient(client, "onRoomMicChange", new Object[]{ username });
                    
                }
            }

            // The attribute changes above happen even for a room that is not cached; only the
            // talker and queue bookkeeping needs the cache.
            if(rooms.containsKey(roomId)){


                HashMap item = (HashMap)rooms.get(roomId);

                item.put("talker", username);

                Vector hands = (Vector)item.get("hands");

                if(hands.contains(username)){
                    hands.remove(username);
                }

                item.put("hands", hands);

                rooms.put(roomId, item);

            }
            
 }
  
  

  
  /**
   * Kicks username from the caller's current room when the caller's user_id equals the room's
   * creator or the caller is staff. The target must be online, not staff and in that same room; it
   * gets onRoomKick and is recorded in kickedUsers so joinRoom refuses its return. Every failed
   * condition returns without a reply.
   */
  public final void kickUser(IServiceCapableConnection admin, String username){
        
      String room = admin.getClient().getAttribute("room").toString();

      String creator = admin.getClient().getAttribute("user_id").toString();

      if(room.equals("")) return;

      HashMap m_room_check = database.getRoom(room);

      // user_id and creator are compared as text: a caller whose user_id is 12 may kick in a room
      // whose creator is 12 without being staff.
      if(!creator.equals(m_room_check.get("creator").toString()) && !isStaffConnection(admin)){
          return;
      }
       
      if(!isOnline(username)){
          return;
      }

      IClient client = findClientByName(username);

      if(isStaffByName(username)) return;

      // The target's room attribute must equal the caller's room; membership itself is not changed
      // here.
      if(!client.getAttribute("room").equals(room)) return;

      invokeOnClient(client, "onRoomKick", new Object[]{}); 

      kickedUsers.put(username + " ? " + room, true);

  }
  
  
  /**
   * Adds to or removes from the caller's block list: yes adds the name once and never a staff
   * member's, any other value removes it. The list is changed in place and then stored back.
   */
  public final void setBlocked(IServiceCapableConnection from, String to, String addRemove){
  
      Vector blocklist = (Vector)from.getClient().getAttribute("blocklist");

      if(addRemove.equals("yes")){

          if(!isBlocked(from, to)){

              if(!isStaffByName(to)){
                  blocklist.add(to);
              }
          }

      }else{
          
          // Vector.remove with an object drops the first equal entry; adds are deduplicated, so
          // there is at most one.
          blocklist.remove(to);
          
      }

      from.getClient().setAttribute("blocklist",blocklist);
  
  }
  
  /**
   * Sends onGag with the gag length in seconds to the named client; the gag itself is not tracked
   * here. An unknown name gives a null client, whose failure inside invokeOnClient is caught, so
   * nothing is sent.
   */
  public static void gagUser(String username, int gagSeconds){
      IClient client = findClientByName(username);
      invokeOnClient(client, "onGag", new Object[]{ gagSeconds } );
  }
    
  /**
   * True when targetUsername appears in the client's blocklist with exactly the same case; the
   * list must be set on the client.
   */
  private static Boolean isBlocked(IServiceCapableConnection conn, String targetUsername){
      
     Vector blocklist = (Vector)conn.getClient().getAttribute("blocklist");
     
     for(int i = 0; i < blocklist.size(); i ++){
         
         String tempUsername  = (String)blocklist.get(i);
         
         if(tempUsername.equals(targetUsername)){
             return true;
         }
     }
      
     return false;
  
  }   
  
  
  /**
   * Same exact-case scan over buddylist, which must be set on the client.
   */
  private static Boolean isBuddy(IServiceCapableConnection conn, String targetUsername){
      
     Vector buddylist = (Vector)conn.getClient().getAttribute("buddylist");
     
     for(int i = 0; i < buddylist.size(); i ++){
         
         String tempUsername  = (String)buddylist.get(i);
         
         if(tempUsername.equals(targetUsername)){
             return true;
         }
     }
      
     return false;
  
  }  
  
  
  /**
   * Rebuilds the buddy list without any entry equal to targetUsername, so duplicates of that name
   * are removed too.
   */
  public final void removeBuddy(IServiceCapableConnection conn, String targetUsername){
  
      if(isBuddy(conn, targetUsername)){

          Vector buddylist = (Vector)conn.getClient().getAttribute("buddylist");
          Vector newBuddylist = new Vector();

          for(int i = 0; i < buddylist.size(); i ++){

             String tempUsername  = (String)buddylist.get(i);

              if(!tempUsername.equals(targetUsername)){
                 newBuddylist.add(tempUsername);
             }
          }

          // Red5 takes a shorter list for an unchanged one, so the old one goes first
          conn.getClient().removeAttribute("buddylist");
          conn.getClient().setAttribute("buddylist", newBuddylist);
      
      }

  }  
  

  /**
   * Lowers the client's hand through setRaisedHand, which needs no permission for lowering and
   * passes the mic on if this client held it.
   */
  public final void resetMic(IClient client) {
      setRaisedHand(client, "no");
  }  
  
  
  /**
   * Returns -1 for a closed connection or for a user_id that is missing or not a number.
   */
  public final int getUserId(IServiceCapableConnection conn){
      int userId = -1;
      
      if(conn.isConnected()){
          userId = parseUserId(conn.getClient());
      }      
      return userId;
  }

  private static int parseUserId(IClient client) {
      int userId = -1;
      
        if(client.getAttribute("user_id") != null){
            try {
                    userId = Integer.valueOf(client.getAttribute("user_id").toString());
            } catch (NumberFormatException e){}
        }
      return userId;
  }  
  
  
  /**
   * Lowercased name, or an empty string when there is none, so callers can compare without null
   * checks.
   */
  public static String getLowerUsername(IClient client) {
      String username = "";          
      if (client.hasAttribute("username") && client.getAttribute("username") != null) {
            username = client.getAttribute("username").toString();
        }

       return username.toLowerCase();
	}  
  
  
  /**
   * First client in the current thread's scope whose name matches ignoring case, or null when none
   * does.
   */
  public static IClient findClientByName(String username) {

        Collection<IClient> clients = Red5.getConnectionLocal().getScope().getClients();

        for(IClient client : clients){
            
            if(client.hasAttribute("username") && client.getAttribute("username") != null){

                if(client.getAttribute("username").toString().toLowerCase().equals(username.toLowerCase())){
                    return client;
                }
            }        
        }
        return null;
  }
  
  
  /**
   * Calls action on every open service-capable connection of the client. Any exception, one from a
   * null client included, ends the loop and is discarded, so callers never see a failure.
   */
  public static void invokeOnClient(IClient client, String action, Object[] data) {
        try {

            Set<IConnection> connections = client.getConnections();
            Iterator<IConnection> iter = connections.iterator();
            while (iter.hasNext()) {
                IConnection conn = iter.next();
                if (conn instanceof IServiceCapableConnection) {
                    if (conn.isConnected()) {

                        ((IServiceCapableConnection) conn).invoke(action, data);

                    }
                }
            }

        } catch (Exception e) {}

  }
  
  
  
  /**
   * Normalizes value to yes or no, stores it as textBlocked in the cached room map and sends
   * onBlockText to every client in that room within conn's scope. The room must already be cached.
   */
  public final void setTextBlocked(IServiceCapableConnection conn, String roomId, String value) {

        if (!value.equals("yes")) {
            value = "no";
        }

        HashMap room = (HashMap) rooms.get(roomId);
        room.put("textBlocked", value);
        rooms.put(roomId, room);



        HashMap response = new HashMap();

        response.put("room", roomId);
        response.put("value", value);

        Collection<IClient> clients = conn.getScope().getClients();

        for (IClient c : clients) {
            if (c.getAttribute("room").toString().equals(roomId)) {
                invokeOnClient(c, "onBlockText", new Object[]{response});
            }
        }

  }

    
  /**
   * Maps user_type to a rank: user 2, premium 3, mod 4, admin 5, and anything else, guest
   * included, 1. The level 3 gates for cams and private messages compare against this rank.
   */
  public static int getClientLevel(IClient client){
      
      int level = 1;
      
      if(client.getAttribute("user_type").toString().equals("user"))
          level = 2;

      if(client.getAttribute("user_type").toString().equals("premium"))
          level = 3;

      if(client.getAttribute("user_type").toString().equals("mod"))
          level = 4;

      if(client.getAttribute("user_type").toString().equals("admin"))
          level = 5;

      return level;
      
  }
  
  
  private static int getClientLevel(IServiceCapableConnection conn){
      return getClientLevel(conn.getClient());
  }
  

  
  /**
   * Scans every connection of the client and keeps the address of the last open service-capable
   * one; a client with none, or any exception, gives an empty string.
   */
  public static String getRemoteAddress(IClient client){
	  
		String ip = "";
	  
        try {
            
            Set<IConnection> connections = client.getConnections();
            Iterator<IConnection> iter = connections.iterator();
            while (iter.hasNext()) {
                IConnection conn = iter.next();
                if (conn instanceof IServiceCapableConnection) {
                    if (conn.isConnected() && ((IServiceCapableConnection) conn).getRemoteAddress().toString() != "") {
                        
                            IServiceCapableConnection sconn = (IServiceCapableConnection) conn;
                            ip = sconn.getRemoteAddress().toString();
                    
                    }
                }
            }
           
        } catch (Exception e) { 
            
        }
	  
	  return ip;
  }
  
  
  
	/**
	 * Rate limits a client with a fixed window that starts at lastmsg: up to five messages pass
	 * within 8 seconds and the sixth trips the flood state.
	 */
	public static Boolean isFlooding(IServiceCapableConnection conn){
            
        long lastmsg = Long.valueOf(conn.getClient().getAttribute("lastmsg").toString());
        int msgcount = Integer.valueOf(conn.getClient().getAttribute("msgcount").toString());
               
        
        long floodWindow = 8000;

        // Past the window the counter restarts and the window begins now; this message then counts
        // as the first.
        if(ChatUtils.nowMillis() > lastmsg + floodWindow){        
           
            conn.getClient().setAttribute("msgcount",0);
            conn.getClient().setAttribute("lastmsg",ChatUtils.nowMillis());
            msgcount = 0;
            
        }else{
        
            // With lastmsg at t and msgcount 0, five calls before t plus 8 seconds raise msgcount
            // from 1 to 5 and pass; a sixth sees 5, fails, and is not counted.
            if(msgcount > 4){

                // Moving lastmsg 30 seconds ahead keeps later calls inside the window for about 38
                // seconds; msgcount stays at 5, so each of those calls fails again and pushes
                // lastmsg further out.
                conn.getClient().setAttribute("lastmsg",ChatUtils.nowMillis()+30000);
                conn.invoke("flooding");
                return true;
            }
        }
        
        conn.getClient().setAttribute("msgcount",msgcount+1);
        
        return false;
   }
   
	
    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static ChatApplication getInstance()
    {
            
            if (instance == null) {
               instance = new ChatApplication();
            }
            
            return instance;
    }

}
