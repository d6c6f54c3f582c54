/*
 * Holds the chat configuration as a map of string keys to string values, shared through a lazily
 * created singleton. Construction fills built-in defaults so lookups work before any database
 * read. loadFromDatabase overlays the rows of the setting table and then reruns applyDefaults, and
 * refreshIfStale triggers that reload at most once per interval. Lookups read values as plain
 * strings, integers, yes/true flags or per-role permissions stored under perm_<role>_<name> keys.
 * A separate routine deletes old stream files that are not gallery movies.
 */
package com.prirera.visichat;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public final class SettingsManager {

	private DatabaseConfig serverConfig;
	private DatabaseConnection connector;
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static SettingsManager instance;

	/**
	 * Setting values by key.
	 */
	private HashMap settings = new HashMap();
	
	/**
	 * Order matches the digit positions in permissionDefaults.
	 */
	private String[] roleNames = new String[] {"admin", "mod", "premium", "user", "guest"};
	/**
	 * Each entry is a permission name, a hyphen and one digit per role, 1 meaning yes;
	 * view_cam_permission-11000 grants only admin and mod.
	 */
	private String[] permissionDefaults = new String[] {
		"create_room-11110", 
		"open_webcam-11111", 
		"view_webcam-11111",
		"set_cam_status-11111",
		"view_cam_permission-11000",
		"view_multiple_cam-11111",
		"gallery_access-11111",
		"gallery_record-11110",
		"public_voice-11111",
		"private_voice-11111",
		"private_msg-11111",
		"drawing-11111",
		"public_pic_share-11110",
		"private_pic_share-11110",
		"show_ip-11000"
	};
	
	/**
	 * Epoch seconds of the last reload attempt; 0 makes the first refreshIfStale call reload.
	 */
	public static long lastRefresh = 0;
	
	/**
	 * refreshIfStale turns this into 300 seconds.
	 */
	private static int refreshMinutes = 5;
	
	public SettingsManager() {
		serverConfig = DatabaseConfig.getInstance();
		connector = DatabaseConnection.getInstance();

		// Defaults are already set without a database, so lookups work before loadFromDatabase.
		applyDefaults();
	}
		
	/**
	 * Loads settings from database into memory.
	 */
	public final void loadFromDatabase() {
		// Rows are merged into the map, which is never cleared, so a key deleted from the table
		// keeps its last loaded value.
		String sql = "select * from " + serverConfig.tablePrefix + "setting";
		try {
			Connection con = connector.getConnection();
			PreparedStatement preparedStatement = con.prepareStatement(sql);
			ResultSet rs = preparedStatement.executeQuery();

			String settingName, settingValue;
			
			while (rs.next()) {
				settingName = rs.getString("set_property").toString();
				// A null value is stored as an empty string, which applyDefaults then replaces for
				// the keys it knows, but not for permission keys.
				settingValue = rs.getString("set_value") == null ? "" : rs.getString("set_value");
				
				putSetting(settingName, settingValue);
			}
			
			rs.close();
			preparedStatement.close();
			
		} catch (SQLException e) {
			// After an error, the settings read so far stay and defaults are still reapplied.
			e.printStackTrace();
		}
		// empty values fall back to the defaults
		applyDefaults();
	}
		
	/**
	 * Delete old stream files not used in chat application gallery.
	 */
	public final void deleteStaleStreams() {
		// Streams live in red5.root/webapps/<appName>/streams. A file is deleted when its name,
		// less any .meta suffix, is not in the gallery list and it was last modified over an hour
		// ago.
		Vector gallery = VisiChatApp.getInstance().getGalleryMovies();
		
		String stream;
		Date currentDate = new Date();
		File f;
		
		String rootPath = System.getProperty("red5.root");
		// A root starting with two slashes loses one, so //srv/red5 becomes /srv/red5.
		if (rootPath.indexOf("//") == 0) rootPath = rootPath.substring(1);
		String streamsPath = rootPath + System.getProperty("file.separator") + "webapps" + System.getProperty("file.separator") +
				serverConfig.appName + System.getProperty("file.separator") + "streams";
		
		File folder = new File(streamsPath);
		String[] list = folder.list();

		// folder.list gives null when the folder is absent or unreadable, and then nothing is
		// deleted.
		if (list != null) {
			for (int i = 0; i < list.length; i++) {		
				f = new File(streamsPath + System.getProperty("file.separator") + list[i]);
				stream = f.getName();
				// Cuts the last five characters when .meta occurs after the first character, so
				// clip.flv.meta is looked up as clip.flv.
				if (f.getName().indexOf(".meta") > 0) stream = f.getName().substring(0, f.getName().length() - 5);
				
				if (gallery.contains(stream) == false) {
					// 1000 * 3600 milliseconds is one hour since the last modification.
					if (f.lastModified() + 1000 * 3600 < currentDate.getTime()) {
						// delete file
						f.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Initialize default configuration values.
	 */
	private void applyDefaults() {
		// default settings
		
		if (!settings.containsKey("members_table"))
			putSetting("members_table", serverConfig.tablePrefix + "members");
		else
			if (settings.get("members_table").toString().equals("")) putSetting("members_table", serverConfig.tablePrefix + "members");
		// Each known key gets its default when it is absent or empty; a non-empty value, from the
		// database or an earlier call, is kept.
		if (!settings.containsKey("members_info_table"))
			putSetting("members_info_table", serverConfig.tablePrefix + "members_info");
		else
			if (settings.get("members_info_table").toString().equals("")) putSetting("members_info_table", serverConfig.tablePrefix + "members_info");
		
		if (!settings.containsKey("id_field"))
			putSetting("id_field", "id");
		else
			if (settings.get("id_field").toString().equals("")) putSetting("id_field", "id");
		if (!settings.containsKey("username_field"))
			putSetting("username_field", "username");
		else
			if (settings.get("username_field").toString().equals("")) putSetting("username_field", "username");
		if (!settings.containsKey("password_field"))
			putSetting("password_field", "passmd5");
		else
			if (settings.get("password_field").toString().equals("")) putSetting("password_field", "passmd5");
		
		if (!settings.containsKey("picture_field"))
			putSetting("picture_field", "visi_chat_picture");
		else
			if (settings.get("picture_field").toString().equals("")) putSetting("picture_field", "visi_chat_picture");
		
		if (!settings.containsKey("gender_field"))
			putSetting("gender_field", "visi_chat_gender");		
		else
			if (settings.get("gender_field").toString().equals("")) putSetting("gender_field", "visi_chat_gender");
		
		if (!settings.containsKey("user_access_field"))
			putSetting("user_access_field", "visi_chat_paid_user");		
		else
			if (settings.get("user_access_field").toString().equals("")) putSetting("user_access_field", "visi_chat_paid_user");
		
		if (!settings.containsKey("country_field"))
			putSetting("country_field", "visi_chat_country");		
		else
			if (settings.get("country_field").toString().equals("")) putSetting("country_field", "visi_chat_country");

		if (!settings.containsKey("state_field"))
			putSetting("state_field", "visi_chat_state");		
		else
			if (settings.get("state_field").toString().equals("")) putSetting("state_field", "visi_chat_state");
		if (!settings.containsKey("city_field"))
			putSetting("city_field", "visi_chat_city");		
		else
			if (settings.get("city_field").toString().equals("")) putSetting("city_field", "visi_chat_city"); 
		
		if (!settings.containsKey("marital_field"))
			putSetting("marital_field", "visi_chat_marital_status");		
		else
			if (settings.get("marital_field").toString().equals("")) putSetting("marital_field", "visi_chat_marital_status");
		
		if (!settings.containsKey("about_field"))
			putSetting("about_field", "visi_chat_about");
		else
			if (settings.get("about_field").toString().equals("")) putSetting("about_field", "visi_chat_about");
		
		if (!settings.containsKey("credit_field"))
			putSetting("credit_field", "visi_chat_credits");
		else
			if (settings.get("credit_field") == null) putSetting("credit_field", "visi_chat_credits");
			else if (settings.get("credit_field").toString().equals("")) putSetting("credit_field", "visi_chat_credits");
		
		if (!settings.containsKey("premium_cost"))
			putSetting("premium_cost", "5");
		else
			if (settings.get("premium_cost") == null) putSetting("premium_cost", "5");
			else if (settings.get("premium_cost").toString().equals("")) putSetting("premium_cost", "5");
		
		if (!settings.containsKey("premium_add_days"))
			putSetting("premium_add_days", "31");
		else
			if (settings.get("premium_add_days") == null) putSetting("premium_add_days", "31");
			else if (settings.get("premium_add_days").toString().equals("")) putSetting("premium_add_days", "31");
		
		if (!settings.containsKey("user_time_limit"))
			putSetting("user_time_limit", "0"); // minutes, 0 means no limitation
		else
			if (settings.get("user_time_limit") == null) putSetting("user_time_limit", "0");
			else if (settings.get("user_time_limit").toString().equals("")) putSetting("user_time_limit", "0");
		
		if (!settings.containsKey("log_save_time"))
			putSetting("log_save_time", "5");
		else
			if (settings.get("log_save_time") == null) putSetting("log_save_time", "5");
			else if (settings.get("log_save_time").toString().equals("")) putSetting("log_save_time", "5");
		
		int i, j;
		String[] pair, acls;
		String roleName;
		String permValue;
		
		// default roles access control lists
		for (i = 0; i < permissionDefaults.length; i++) {
			// pair[0] is the permission name and pair[1] the digit string, split into one entry
			// per digit so acls[j] is the flag for roleNames[j].
			pair = permissionDefaults[i].split("-");
			acls = pair[1].split("");
			
			for (j = 0; j < roleNames.length; j++) { 
				roleName = roleNames[j];	
				
				permValue = "no";
				if (acls[j].equals("1")) permValue = "yes";
				
				// Permission defaults are added only for a missing or null key; an empty value
				// loaded from the database is kept, and hasPermission reads it as no.
				if (!settings.containsKey("perm_" + roleName + "_" + pair[0]))
					putSetting("perm_" + roleName + "_" + pair[0], permValue);
				else
					if (settings.get("perm_" + roleName + "_" + pair[0]) == null)
						putSetting("perm_" + roleName + "_" + pair[0], permValue);
			}
		}
		
	}
		
	private void putSetting(String settingKey,String settingValue) {
		settings.put(settingKey, settingValue);
	}
	
	public final String getSetting(String settingKey) {
		// A missing key reads as an empty string, never null.
		String settingValue = "";
		if (settings.containsKey(settingKey)) {
			settingValue = settings.get(settingKey).toString();
		}
		return settingValue;
	}
	
	public final int getIntSetting(String settingKey) {
		int settingValue = 0;
		if (settings.containsKey(settingKey)) {
			try {
				// A missing or non-numeric value gives 0, and a bad value also prints a stack
				// trace; 5 gives 5, 5min gives 0.
				settingValue = Integer.parseInt(settings.get(settingKey).toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}		
		}
		return settingValue;
	}
	
	public final Boolean isEnabled(String settingKey) {
		Boolean settingValue = false;
		if (settings.containsKey(settingKey)) {
			// Only the exact strings yes and true count; Yes, 1 or a missing key give false.
			if (settings.get(settingKey).toString().equals("yes") || settings.get(settingKey).toString().equals("true")) {
				settingValue = true;
			}
		}
		return settingValue;
	}
	
	public final Boolean hasPermission(String roleName, String permissionKey) {
		Boolean allow = false;

		// The key is perm_, the role, an underscore and the name, e.g. perm_guest_show_ip, which
		// defaults to no.
		if (getSetting("perm_" + roleName + "_" + permissionKey).equals("yes")) {
			allow = true;
		}
		
		return allow;
	}
	
	/**
	 * Reloads settings from the database once the refresh interval has passed.
	 */
	public static void refreshIfStale() {
		// Both sides are in epoch seconds and the interval is 300, so with lastRefresh 1000 a call
		// at second 1301 reloads and one at 1300 does not.
		if ((SettingsManager.lastRefresh + SettingsManager.refreshMinutes * 60) < (System.currentTimeMillis()/1000))  {
			// The timestamp moves forward before loading, even with the database off, so a skipped
			// or failed load waits a full interval.
			SettingsManager.lastRefresh = System.currentTimeMillis()/1000;
			if (DatabaseConfig.getInstance().dbEnabled) {
				SettingsManager.getInstance().loadFromDatabase();
			}	
		}
	}
	
	static SettingsManager getInstance() {
		// The first caller builds the instance with defaults only; database values appear once
		// loadFromDatabase runs.
		if (instance == null) {
			instance = new SettingsManager();
		}
		return instance;
	}
}
