/*
 * Drives connected test clients against the chat server to check presence: the is_online lookup
 * and ping, how userStatus values reach only users in the same room, and what a disconnect writes
 * to the database and tells roommates. Each test sends calls and waits for the named callbacks.
 */
package com.prirera.visichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class PresenceTest extends ChatTestBase {

	@Test
	public void isOnlineAndPing() throws Exception {
		guest("Alice");
		Client bob = guest("Bob");
		// The query uses "alice" in lowercase, yet the answer is "yes" and carries the stored
		// username "Alice", so the lookup does not depend on case.
		bob.call("is_online", "alice");
		Map<?, ?> answer = (Map<?, ?>) bob.await("isOnline")[0];
		assertEquals("yes", answer.get("status"));
		assertEquals("Alice", ((Map<?, ?>) answer.get("profile")).get("username"));
		bob.call("is_online", "Nobody");
		assertEquals("no", ((Map<?, ?>) bob.await("isOnline")[0]).get("status"));
		bob.call("ping");
		bob.await("pong");
	}

	@Test
	public void userStatusReachesTheRoomOnly() throws Exception {
		Client typist = guest("Typist");
		Client mate = guest("Mate");
		Client outsider = guest("Outsider");
		join(typist, "902");
		enter(mate, "902");
		// These four values, including the empty string, are echoed to the roommate; "dancing" is
		// not among them and produces no callback for anyone.
		for (String status : new String[] { "typing", "talk", "hand", "" }) {
			typist.call("userStatus", status, "1");
			assertEquals(status, mate.await("onUserStatus")[1]);
		}
		typist.call("userStatus", "dancing", "1");
		assertTrue(mate.none("onUserStatus"));
		assertTrue(outsider.none("onUserStatus"));
	}

	@Test
	public void disconnectStoresTimeAndTellsOthers() throws Exception {
		String pass = member(360, "Leaver", 0);
		Client leaver = login(360, "Leaver", pass);
		Client mate = guest("Stayer");
		join(leaver, "902");
		enter(mate, "902");
		// Waits just over a second so that the online time stored at disconnect is at least 1, as
		// the last assertion requires.
		Thread.sleep(1100);
		leaver.disconnect();
		assertEquals("Leaver", mate.await("userDisconnect")[0]);
		assertEquals("Leaver", ((Map<?, ?>) mate.await("onLeave")[0]).get("username"));
		await("0", "select count(*) from vc_online_users where visi_online_userid=360");
		assertEquals("0", value("select visi_chat_is_online from vc_members_info where visi_chat_user_id=360"));
		assertEquals(ChatUtils.todayString(), value("select visi_chat_last_online from vc_members_info where visi_chat_user_id=360"));
		assertTrue(Integer.parseInt(value("select visi_chat_online_sec from vc_members_info where visi_chat_user_id=360")) >= 1);
	}
}
