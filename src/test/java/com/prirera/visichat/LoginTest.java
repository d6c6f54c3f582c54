/*
 * Checks who may connect and in what role: address and country bans, the swf origin check, the
 * user limit, guest name rules, and the password, ban, access, email and daily-time checks on
 * members. It also covers the role each member level gets and the drop of an earlier session on a
 * second login. A client connects with name, password, member id and two more values. A refused
 * connect is read from the description of its _error answer, an accepted one from onLogin.
 */
package com.prirera.visichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

public class LoginTest extends ChatTestBase {

	@Before
	public void openChat() throws Exception {
		settings("user_access_enabled", "no", "email_activation", "no",
				"user_time_limit", "0");
	}

	@Test
	public void guestLogsIn() throws Exception {
		Client c = connect("Walker", "", "0", "m", "30");
		Map<?, ?> profile = (Map<?, ?>) c.await("onLogin")[0];
		assertEquals("Walker", profile.get("username"));
		assertEquals("guest", profile.get("user_type"));
	}

	@Test
	public void connectRules() throws Exception {
		// An exact address and each wildcard depth, from the last octet up, all refuse 127.0.0.1.
		for (String ban : new String[] { "127.0.0.1", "127.0.0.*", "127.0.*.*", "127.*.*.*" }) {
			sql("insert into vc_banip values (?)", ban);
			assertEquals(ban, "ipban", rejected("Banned", "", "0", "m", "30"));
			sql("delete from vc_banip");
		}
		// A country range holding the loopback address, with that country banned, refuses the
		// connect with the same code as an address ban.
		sql("insert into vc_ip2country values (2130706432, 2147483647, 'LB', 'Loopback')");
		sql("insert into vc_bancountry values ('LB')");
		assertEquals("ipban", rejected("Banned", "", "0", "m", "30"));
		sql("delete from vc_bancountry");

		// Against this path, a swf from the same host without the www prefix is let in, while one
		// from another host is refused.
		settings("visichat_swf_path", "http://www.example.org/chat/");
		assertEquals("chat_access_denied", connectFrom("http://other.org/chat/v.swf", "Swf", "", "0", "m", "30").rejection);
		connectFrom("http://example.org/chat/v.swf", "Swf", "", "0", "m", "30").await("onLogin");
		settings("visichat_swf_path", "", "user_limit", "1");
		// The guest admitted by the swf check is still online, so a limit of 1 already refuses the
		// next one.
		assertEquals("chat_full", rejected("Second", "", "0", "m", "30"));
		settings("user_limit", "0");

		for (String name : new String[] { "_level0", "_parent", "_root", "undefined", "a&#65;b" }) {
			assertEquals(name, "username_not_allowed", rejected(name, "", "0", "m", "30"));
		}
		// Only four connect parameters are sent, which is refused as a bad name or password.
		assertEquals("invalid_userpass", rejected("Short", "", "0", "m"));

		// an IPv6 address has no dots: its ban is looked up by the whole address
		guest("Dual");
		IClient client = serverSide("Dual");
		sql("insert into vc_banip values ('::1')");
		// The proxy answers getClient with the real session and every other call with ::1, so the
		// address the check sees has no dots.
		assertTrue(VisiChatApp.isBanned((IServiceCapableConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IServiceCapableConnection.class }, (proxy, method, args) -> method.getName().equals("getClient") ? client : "::1")));
		sql("delete from vc_banip");
	}

	@Test
	public void guestRules() throws Exception {
		settings("allow_guest", "no");
		assertEquals("allow_guest", rejected("Gus", "", "0", "m", "30"));
		settings("allow_guest", "yes", "allow_guest_no_moderator", "no");
		// With allow_guest_no_moderator set to no, guests are refused until a moderator is online.
		assertEquals("no_mod_loggedin", rejected("Gus", "", "0", "m", "30"));
		login(310, "Moddy", member(310, "Moddy", 1));
		Client gus = guest("Gus");
		// Names compare without case, and a registered member's name is taken even while that
		// member is offline.
		assertEquals("already_taken", rejected("gus", "", "0", "m", "30"));
		member(311, "Registered", 0);
		assertEquals("already_taken", rejected("Registered", "", "0", "m", "30"));
		Map<?, ?> profile = (Map<?, ?>) connect("", "", "0", "m", "30").await("onLogin")[0];
		assertTrue(profile.get("username").toString().matches("Guest\\d+"));
		gus.await("userConnect");
	}

	@Test
	public void memberLoginLoadsProfileAndLists() throws Exception {
		String pass = member(320, "Marta", 0);
		sql("insert into vc_room_users values (320, 902, 1)");
		sql("insert into vc_block_list values ('Marta', 'Pest')");
		sql("insert into vc_friend_list values ('Marta', 'Pal')");
		Client other = guest("Watcher");
		// The password is a hash built from the member id, so one built from another string is
		// refused.
		assertEquals("invalid_userpass", rejected("Marta", HashUtils.md5Hex("wrong320"), "320", "m", "30"));
		Client marta = connect("Marta", pass, "320", "f", "30");
		Map<?, ?> profile = (Map<?, ?>) marta.await("onLogin")[0];
		assertEquals("user", profile.get("user_type"));
		assertEquals("Marta", other.await("userConnect")[0]);
		assertEquals("1", value("select visi_chat_is_online from vc_members_info where visi_chat_user_id=320"));
		assertEquals("Marta", value("select visi_online_username from vc_online_users where visi_online_userid=320"));
		Map<?, ?> attributes = serverSide("Marta").getAttributes();
		// Room rights, block list and friend list are kept on the session as Vectors of strings.
		assertEquals(new Vector<>(List.of("902")), attributes.get("roomPermissions"));
		assertEquals(new Vector<>(List.of("Pest")), attributes.get("blocklist"));
		assertEquals(new Vector<>(List.of("Pal")), attributes.get("buddylist"));
	}

	@Test
	public void memberRefusals() throws Exception {
		String pass = member(330, "Rita", 0);
		sql("update vc_members_info set visi_chat_user_banned=1 where visi_chat_user_id=330");
		assertEquals("banned", rejected("Rita", pass, "330", "f", "30"));
		sql("update vc_members_info set visi_chat_user_banned=0, visi_chat_timely_ban=? where visi_chat_user_id=330", System.currentTimeMillis() / 1000 + 600);
		assertEquals("banned", rejected("Rita", pass, "330", "f", "30"));
		sql("update vc_members_info set visi_chat_timely_ban=0, visi_chat_paid_user='0' where visi_chat_user_id=330");
		settings("user_access_enabled", "yes", "user_access_allow_value", "1");
		// With access lists on, a paid-user value of 0 is refused both when 1 is the only allowed
		// value and when 0 is denied.
		assertEquals("user_access_denied", rejected("Rita", pass, "330", "f", "30"));
		settings("user_access_allow_value", "", "user_access_deny_value", "0");
		assertEquals("user_access_denied", rejected("Rita", pass, "330", "f", "30"));
		settings("user_access_enabled", "no", "email_activation", "yes");
		sql("update vc_members_info set visi_chat_email_verified=0 where visi_chat_user_id=330");
		assertEquals("email_not_verified", rejected("Rita", pass, "330", "f", "30"));
		settings("email_activation", "no", "user_time_limit", "10");
		sql("update vc_members_info set visi_chat_last_online=?, visi_chat_online_sec=601 where visi_chat_user_id=330", ChatUtils.todayString());
		// A limit of 10 minutes is 600 seconds: 601 already used today refuses the login, and 599
		// lets it through.
		assertEquals("used_max_time_today", rejected("Rita", pass, "330", "f", "30"));
		sql("update vc_members_info set visi_chat_online_sec=599 where visi_chat_user_id=330");
		login(330, "Rita", pass);
	}

	@Test
	public void rolesAndInvisibleStaff() throws Exception {
		String[][] roles = { { "1", "mod" }, { "3", "admin" }, { "2", "premium" } };
		for (int i = 0; i < roles.length; i++) {
			int id = 340 + i;
			Client c = connect("Role" + id, member(id, "Role" + id, Integer.parseInt(roles[i][0])), String.valueOf(id), "m", "30");
			assertEquals(roles[i][1], ((Map<?, ?>) c.await("onLogin")[0]).get("user_type"));
			// Moderator and admin get an onModerator call; premium does not.
			assertEquals(!roles[i][1].equals("premium"), !c.none("onModerator"));
		}
		String pass = member(343, "Lapsed", 2);
		sql("update vc_members_info set visi_chat_expire=? where visi_chat_user_id=343", System.currentTimeMillis() / 1000 - 60);
		assertEquals("user", ((Map<?, ?>) connect("Lapsed", pass, "343", "m", "30").await("onLogin")[0]).get("user_type"));

		pass = member(344, "Ghost", 1);
		sql("update vc_members_info set visi_chat_invisible=1, visi_chat_allow_invisible=1 where visi_chat_user_id=344");
		assertEquals("yes", ((Map<?, ?>) connect("Ghost", pass, "344", "m", "30").await("onLogin")[0]).get("invisible"));
		// An invisible moderator that is allowed to be so sees this in its profile and gets no row
		// in the online users table.
		assertEquals("0", value("select count(*) from vc_online_users where visi_online_userid=344"));
	}

	@Test
	public void secondLoginDropsTheFirst() throws Exception {
		String pass = member(350, "Twice", 0);
		Client first = login(350, "Twice", pass);
		Client second = login(350, "Twice", pass);
		// The first session is dropped with logged_another_place, while the second still answers a
		// ping.
		first.dropped("logged_another_place");
		second.sync();
	}
}
