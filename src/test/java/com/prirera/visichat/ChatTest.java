/*
 * Checks room chat end to end with guest clients: the length cap and entity stripping of public
 * messages, the must-join, flood, invite and text-block rules, and when a message reaches the log
 * table. Each test starts from rooms 940 and 941 and the logging settings stored here, which a
 * test may override.
 */
package com.prirera.visichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ChatTest extends ChatTestBase {

	@Before
	public void openChat() throws Exception {
		settings("enable_log", "yes", "log_save_time", "0",
				"history_messages", "10", "max_public_message", "50");
		// The value secret given to room 940 is what an invited user later gets as the third
		// onInvite argument.
		RoomTest.room(940, "c", 1, null, "secret", 0, 0);
		RoomTest.room(941, "c", 1, null, null, 0, 0);
	}

	@Test
	public void publicMessageReachesTheRoomAndTheLog() throws Exception {
		Client talker = guest("Talker");
		Client listener = guest("Listener");
		Client elsewhere = guest("Elsewhere");
		enter(talker, "940");
		enter(listener, "940");
		enter(elsewhere, "941");
		// The cap of 50 applies before the entity is removed: the 14 leading characters plus 36 of
		// the 60 x's make 50, and dropping the entity leaves hi there and 36 x's.
		talker.call("room_cmd", "publicmsg", "raw", "hi &#65;there " + "x".repeat(60));
		Map<?, ?> message = (Map<?, ?>) listener.await("onPublicMessage")[0];
		assertEquals("hi there " + "x".repeat(36), message.get("text"));
		assertTrue(elsewhere.none("onPublicMessage"));
		// The log stores the name in lower case and may lag the broadcast, so the row is polled
		// for.
		await("1", "select count(*) from vc_log_history where username='talker' and room='940' and l_message=?", message.get("text"));
	}

	@Test
	public void roomCommandRules() throws Exception {
		Client outside = guest("Outside");
		outside.call("room_cmd", "userlist");
		assertEquals("must_join", outside.error());
		Client talker = guest("Chatty");
		enter(talker, "940");
		talker.call("room_cmd", "userlist");
		assertTrue(((Map<?, ?>) talker.await("onUserlist")[0]).containsKey("Chatty"));
		// Of six quick messages the sixth is refused with flooding, and exactly five come back to
		// the sender.
		for (int i = 0; i < 6; i++) {
			talker.call("room_cmd", "publicmsg", "m", "message " + i);
		}
		talker.await("flooding");
		for (int i = 0; i < 5; i++) {
			talker.await("onPublicMessage");
		}
		assertTrue(talker.none("onPublicMessage"));

		talker.call("room_cmd", "invite", "Nobody");
		assertEquals("notonline", talker.error());
		talker.call("room_cmd", "invite", "Outside");
		assertEquals("invitesent", talker.error());
		Object[] invite = outside.await("onInvite");
		assertEquals("Chatty", invite[0]);
		assertEquals("940", ((Map<?, ?>) invite[1]).get("id"));
		assertEquals("secret", invite[2]);

		Client admin = login(400, "Chief", member(400, "Chief", 3));
		enter(admin, "940");
		admin.call("admin_cmd", "blockText", "yes");
		talker.await("onBlockText");
		Client quiet = guest("Quiet");
		enter(quiet, "940");
		quiet.call("room_cmd", "publicmsg", "m", "can you hear me");
		// After the admin's blockText, a guest's message no longer reaches the room, while the
		// admin's still does.
		assertTrue(admin.none("onPublicMessage"));
		admin.call("room_cmd", "publicmsg", "m", "only me");
		quiet.await("onPublicMessage");
	}

	@Test
	public void chatLogIsBufferedUntilTheJobFlushes() throws Exception {
		settings("log_save_time", "5");
		Client talker = guest("Buffered");
		enter(talker, "941");
		talker.call("room_cmd", "publicmsg", "m", "kept for later");
		// the entry is buffered after the message goes out
		talker.sync();
		// With a save time of 5 nothing is written yet; the job writes the entry once, and a
		// second run adds no copy.
		assertEquals("0", value("select count(*) from vc_log_history where l_message='kept for later'"));
		new LogSaveJob().execute(null);
		assertEquals("1", value("select count(*) from vc_log_history where l_message='kept for later'"));
		new LogSaveJob().execute(null);
		assertEquals("1", value("select count(*) from vc_log_history where l_message='kept for later'"));
	}
}
