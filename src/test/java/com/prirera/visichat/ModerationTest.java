/*
 * Checks the moderation commands sent as admin_cmd, and the rank rules between guests, members,
 * premium members, moderators and admins. The commands are kick, kick by id, gag, timed ban,
 * address ban, closing cameras and microphones, reading addresses, going invisible, clearing
 * screens, global messages and the online user list. Drops are read from the closed socket and the
 * onDisconnect reason. The last test checks that the cleanup job reloads settings only when the
 * last refresh is old enough.
 */
package com.prirera.visichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ModerationTest extends ChatTestBase {

	@Before
	public void openChat() throws Exception {
		settings("enable_log", "yes", "log_save_time", "0",
				"perm_mod_allow_kick_premium", "no", "perm_mod_allow_clear_screen", "yes", "perm_mod_allow_view_online_users", "yes");
		RoomTest.room(980, "c", 1, null, null, 0, 0);
	}

	@Test
	public void kickDropsTheUser() throws Exception {
		Client mod = login(500, "Bouncer", member(500, "Bouncer", 1));
		Client target = guest("Rowdy");
		Client bystander = guest("Bystander");
		enter(mod, "980");
		enter(bystander, "980");
		mod.call("admin_cmd", "kick", "Rowdy");
		assertEquals("Rowdy", bystander.await("onUserKick")[1]);
		target.dropped("dc_kick");
		bystander.await("userDisconnect");
		// A kick leaves a report of type 2 with the moderator's name and address.
		assertEquals("1", value("select count(*) from vc_reports where r_type=2 and username='Bouncer' and u_ip='127.0.0.1'"));
	}

	@Test
	public void kickRules() throws Exception {
		Client user = guest("Ordinary");
		user.call("admin_cmd", "kick", "Anyone");
		Map<?, ?> error = (Map<?, ?>) user.await("onError")[0];
		assertEquals("no_access", error.get("code"));
		// A guest's refusal names the command in its level field.
		assertEquals("kick", error.get("level"));
		Client mod = login(510, "Guard", member(510, "Guard", 1));
		mod.call("admin_cmd", "kick", "Nobody");
		assertEquals("not_online", mod.error());
		login(511, "Vip", member(511, "Vip", 2));
		mod.call("admin_cmd", "kick", "Vip");
		assertEquals("kick_premium", mod.error());
		Client otherMod = login(512, "Colleague", member(512, "Colleague", 1));
		mod.call("admin_cmd", "kick", "Colleague");
		assertEquals("kick_moderator", mod.error());
		Client admin = login(513, "Top", member(513, "Top", 3));
		mod.call("admin_cmd", "kick", "Top");
		assertEquals("kick_moderator", mod.error());
		// A moderator may not kick another moderator or an admin, but an admin may kick a
		// moderator.
		admin.call("admin_cmd", "kick", "Colleague");
		otherMod.dropped("dc_kick");

		Client byId = connect("Kicked", "", "0", "m", "30");
		// The second onLogin argument is the id that kick_id takes.
		String id = (String) byId.await("onLogin")[1];
		mod.call("admin_cmd", "kick_id", "no-such-id", "no");
		assertEquals("not_online", mod.error());
		mod.call("admin_cmd", "kick_id", id, "yes");
		// every client here shares 127.0.0.1, the caller's own address
		assertEquals("kick_self_ip", mod.error());
		// The ban of the caller's own address is refused, yet the user is still dropped with the
		// ban reason, and no address row is stored.
		byId.dropped("dc_kick_ban");
		assertEquals("0", value("select count(*) from vc_banip"));
	}

	@Test
	public void gagBanAndBanIp() throws Exception {
		Client mod = login(520, "Judge", member(520, "Judge", 1));
		String pass = member(521, "Culprit", 0);
		Client target = login(521, "Culprit", pass);
		mod.call("admin_cmd", "gag", "Culprit", "soon");
		assertEquals("invalid_time", mod.error());
		mod.call("admin_cmd", "gag", "Nobody", "30");
		assertEquals("not_online", mod.error());
		mod.call("admin_cmd", "gag", "Culprit", "30");
		assertEquals(30, ((Number) target.await("onGag")[0]).intValue());
		login(522, "Peer", member(522, "Peer", 1));
		mod.call("admin_cmd", "gag", "Peer", "30");
		// Gagging a moderator fails with the same code as kicking one.
		assertEquals("kick_moderator", mod.error());

		mod.call("admin_cmd", "ban", "Culprit", "10");
		target.dropped("dc_kick");
		long until = Long.parseLong(value("select visi_chat_timely_ban from vc_members_info where visi_chat_user_id=521"));
		// A ban of 10 is taken as minutes: the stored end lies 600 seconds ahead, allowing 5
		// seconds of slack.
		assertTrue(Math.abs(until - (System.currentTimeMillis() / 1000 + 600)) < 5);
		assertEquals("banned", rejected("Culprit", pass, "521", "m", "30"));

		Client other = guest("Spammer");
		mod.call("admin_cmd", "banip", "Spammer");
		assertEquals("kick_self_ip", mod.error());
		other.dropped("dc_kick_ban");
	}

	@Test
	public void camMicIpAndInvisible() throws Exception {
		Client mod = login(530, "Watchman", member(530, "Watchman", 1));
		Client user = guest("Streamer");
		mod.call("admin_cmd", "closecam", "Streamer");
		user.await("onCamClose");
		mod.call("admin_cmd", "closemic", "Streamer");
		user.await("onMicClose");
		mod.call("admin_cmd", "closecam", "Nobody");
		assertEquals("not_online", mod.error());
		Client admin = login(531, "Chiefly", member(531, "Chiefly", 3));
		mod.call("admin_cmd", "closemic", "Chiefly");
		// Closing an admin's microphone is refused with the camera code, while an admin may close
		// a moderator's camera.
		assertEquals("closecam_moderator", mod.error());
		admin.call("admin_cmd", "closecam", "Watchman");
		mod.await("onCamClose");
		mod.call("admin_cmd", "getip", "Streamer");
		Object[] ip = mod.await("onIP");
		assertEquals("Streamer", ip[0]);
		assertEquals("127.0.0.1", ip[1]);
		mod.call("admin_cmd", "getip", "Nobody");
		assertEquals("not_online", mod.error());

		sql("update vc_members_info set visi_chat_allow_invisible=1 where visi_chat_user_id=530");
		enter(mod, "980");
		enter(user, "980");
		mod.call("admin_cmd", "invisible", "yes");
		// To the room, going invisible looks like leaving, and the online users row goes away
		// after a delay, hence the poll.
		assertEquals("Watchman", ((Map<?, ?>) user.await("onLeave")[0]).get("username"));
		await("0", "select count(*) from vc_online_users where visi_online_userid=530");
		assertEquals("1", value("select visi_chat_invisible from vc_members_info where visi_chat_user_id=530"));
		mod.call("admin_cmd", "invisible", "yes");
		assertEquals("already", mod.error());
		// Earlier calls are cleared so that the next userConnect awaited is the one from becoming
		// visible again.
		user.forget();
		mod.call("admin_cmd", "invisible", "no");
		assertEquals("Watchman", user.await("userConnect")[0]);
		await("1", "select count(*) from vc_online_users where visi_online_userid=530");
		assertEquals("0", value("select visi_chat_invisible from vc_members_info where visi_chat_user_id=530"));
		assertEquals("980", serverSide("Watchman").getAttribute("room"));
	}

	@Test
	public void screensMessagesAndOnlineUsers() throws Exception {
		Client mod = login(540, "Janitor", member(540, "Janitor", 1));
		Client admin = login(541, "Owner", member(541, "Owner", 3));
		Client user = guest("Reader");
		enter(mod, "980");
		enter(user, "980");
		user.call("room_cmd", "publicmsg", "m", "old news");
		user.await("onPublicMessage");
		mod.call("admin_cmd", "clearAllScreens");
		user.await("clearScreen");
		// Clearing all screens also empties the room's history and writes a report of type 4.
		assertEquals(0, ChatHandler.getInstance().getHistory("980").size());
		assertEquals("1", value("select count(*) from vc_reports where r_type=4 and username='Janitor'"));

		mod.call("admin_cmd", "globalmsg", "m", "hello");
		assertEquals("no_access", mod.error());
		mod.call("admin_cmd", "blockText", "yes");
		assertEquals("no_access", mod.error());
		admin.call("admin_cmd", "globalmsg", "m", "g".repeat(320));
		// A 320-character global message is cut to 300 for the room and in the log, where the name
		// is stored in lower case.
		assertEquals(300, ((Map<?, ?>) user.await("onGlobalMessage")[0]).get("text").toString().length());
		await("1", "select count(*) from vc_log_history where username='owner' and length(l_message)=300");

		mod.call("admin_cmd", "online_users");
		List<?> users = (List<?>) mod.await("onAdminOnlineUsers")[0];
		// The list holds the moderator, the admin and the guest, each with its address.
		assertEquals(3, users.size());
		assertEquals("127.0.0.1", ((Map<?, ?>) users.get(0)).get("ip_address"));
		settings("perm_mod_allow_view_online_users", "no");
		mod.call("admin_cmd", "online_users");
		assertEquals("no_access", mod.error());
		settings("perm_mod_allow_clear_screen", "no");
		mod.call("admin_cmd", "clearAllScreens");
		assertEquals("no_access", mod.error());
	}

	@Test
	public void cleanupJobRefreshesStaleSettings() throws Exception {
		sql("replace into vc_setting values ('welcome', 'first')");
		// Moving the last refresh six minutes back makes the job reload; the second run comes
		// right after and keeps the old value.
		SettingsManager.lastRefresh = System.currentTimeMillis() / 1000 - 6 * 60;
		new CleanupJob().execute(null);
		assertEquals("first", SettingsManager.getInstance().getSetting("welcome"));
		sql("replace into vc_setting values ('welcome', 'second')");
		new CleanupJob().execute(null);
		assertEquals("first", SettingsManager.getInstance().getSetting("welcome"));
		// a table or field setting left empty keeps its default
		settings("members_table", "");
		login(550, "Stored", member(550, "Stored", 0));
		sql("delete from vc_setting where set_property='members_table'");
	}
}
