/*
 * Tests private messages, buddy and block lists, votes and the public microphone between connected
 * clients. Setup limits private messages to 60 characters, logs them, gives guests public voice
 * and creates room 960. allowPrivate sets a client's allow_private mode without broadcasting the
 * change.
 */
package com.prirera.visichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class SocialTest extends ChatTestBase {

	@Before
	public void openChat() throws Exception {
		settings("max_private_message", "60",
				"log_private_msg", "yes", "log_save_time", "0", "perm_guest_public_voice", "yes");
		RoomTest.room(960, "c", 1, null, null, 0, 0);
	}

	static void allowPrivate(Client c, String mode) throws Exception {
		c.call("user_cmd", "setProperty", "allow_private", mode, "no");
		c.sync();
	}

	@Test
	public void privateMessageIsDeliveredAndLogged() throws Exception {
		Client from = guest("Writer");
		Client to = guest("Reader");
		// The text is first cut to 60 characters ("psst &#66;" is 10, plus 50 y) and then the
		// &#66; entity is removed, leaving "psst " and 50 y.
		from.call("user_cmd", "private_msg", "Reader", "raw", "psst &#66;" + "y".repeat(70));
		Map<?, ?> message = (Map<?, ?>) to.await("onPrivateMessage")[0];
		assertEquals("Writer", message.get("sender"));
		assertEquals("psst " + "y".repeat(50), message.get("text"));
		// The log row stores the sender in lowercase and the recipient as given.
		await("1", "select count(*) from vc_log_history where username='writer' and l_to='Reader'");
	}

	@Test
	public void privateMessageRules() throws Exception {
		Client guestFrom = guest("Stranger");
		Client to = guest("Private");
		// Mode 0 refuses a guest but lets a level-1 member through. Mode 2 admits the guest once
		// the recipient has asked them as a buddy. Mode 3 answers not_allow_upgrade to the guest
		// and admits a level-2 member.
		allowPrivate(to, "0");
		guestFrom.call("user_cmd", "private_msg", "Private", "r", "hi");
		assertEquals("not_allow", guestFrom.error());
		Client mod = login(420, "Mediator", member(420, "Mediator", 1));
		mod.call("user_cmd", "private_msg", "Private", "r", "staff always");
		to.await("onPrivateMessage");
		allowPrivate(to, "2");
		guestFrom.call("user_cmd", "private_msg", "Private", "r", "hi");
		assertEquals("not_allow", guestFrom.error());
		to.call("user_cmd", "askbuddy", "Stranger");
		to.sync();
		guestFrom.call("user_cmd", "private_msg", "Private", "r", "buddy");
		to.await("onPrivateMessage");
		allowPrivate(to, "3");
		guestFrom.call("user_cmd", "private_msg", "Private", "r", "hi");
		assertEquals("not_allow_upgrade", guestFrom.error());
		Client premium = login(421, "Gold", member(421, "Gold", 2));
		premium.call("user_cmd", "private_msg", "Private", "r", "premium");
		to.await("onPrivateMessage");

		// A name that is not online gives the level-2 sender onSendOffline, but an empty name or a
		// guest sender gets none.
		premium.call("user_cmd", "private_msg", "Gone", "r", "later");
		assertEquals("Gone", premium.await("onSendOffline")[0]);
		premium.call("user_cmd", "private_msg", "", "r", "hello nobody");
		assertTrue(premium.none("onSendOffline"));
		guestFrom.call("user_cmd", "private_msg", "Gone", "r", "later");
		assertTrue(guestFrom.none("onSendOffline"));
		// With mode 1, six quick messages make the sender get flooding, and only five reach the
		// recipient.
		allowPrivate(to, "1");
		Client flooder = guest("Flooder");
		for (int i = 0; i < 6; i++) {
			flooder.call("user_cmd", "private_msg", "Private", "r", "flood " + i);
		}
		flooder.await("flooding");
		for (int i = 0; i < 5; i++) {
			to.await("onPrivateMessage");
		}
		assertTrue(to.none("onPrivateMessage"));
	}

	@Test
	public void buddiesAndBlocks() throws Exception {
		Client asker = guest("Asker");
		Client friend = guest("Friend");
		asker.call("user_cmd", "askbuddy", "Friend");
		assertEquals("Asker", friend.await("onBuddyPermission")[0]);
		// askbuddy alone puts Friend in Asker's buddylist before any answer; the third
		// onBuddyResult argument is true on accept and false on reject.
		assertEquals(List.of("Friend"), serverSide("Asker").getAttribute("buddylist"));
		friend.call("user_cmd", "acceptbuddy", "Asker");
		Object[] accepted = asker.await("onBuddyResult");
		assertEquals("Friend", accepted[0]);
		assertEquals(true, accepted[2]);
		friend.call("user_cmd", "rejectbuddy", "Asker");
		assertEquals(false, asker.await("onBuddyResult")[2]);
		// After removebuddy the buddylist is empty; blocking a level-1 member has no effect, so
		// only Friend is blocked until "block no" removes it.
		asker.call("user_cmd", "removebuddy", "Friend");
		asker.call("user_cmd", "block", "Friend", "yes");
		Client mod = login(430, "Untouchable", member(430, "Untouchable", 1));
		asker.call("user_cmd", "block", "Untouchable", "yes");
		asker.sync();
		assertEquals(List.of(), serverSide("Asker").getAttribute("buddylist"));
		assertEquals(List.of("Friend"), serverSide("Asker").getAttribute("blocklist"));
		asker.call("user_cmd", "block", "Friend", "no");
		asker.sync();
		assertEquals(List.of(), serverSide("Asker").getAttribute("blocklist"));
		mod.sync();
	}

	@Test
	public void votesAndMicrophone() throws Exception {
		Client first = guest("Speaker");
		Client second = guest("Waiter");
		// Waiter's stored votes become the second argument, "3".
		first.call("user_cmd", "updateVote", "Waiter", "3", "4.5");
		assertEquals("Waiter", second.await("onVoteUpdate")[0]);
		assertEquals("3", serverSide("Waiter").getAttribute("votes"));
		enter(first, "960");
		enter(second, "960");
		first.forget();
		// Raising a hand gives Speaker the mic, sent as onRoomMicChange. Waiter's raised hand only
		// shows as onRaiseHand, and when Speaker lowers theirs the mic passes to Waiter.
		first.call("user_cmd", "raiseHand", "yes");
		assertEquals("Speaker", second.await("onRoomMicChange")[0]);
		first.await("onRoomMicChange");
		first.await("onRaiseHand");
		second.call("user_cmd", "raiseHand", "yes");
		assertEquals("Waiter", first.await("onRaiseHand")[0]);
		assertTrue(first.none("onRoomMicChange"));
		first.call("user_cmd", "raiseHand", "no");
		assertEquals("Waiter", first.await("onRoomMicChange")[0]);
		second.call("user_cmd", "enablePubMic", "yes");
		second.sync();
		assertEquals("no", serverSide("Waiter").getAttribute("mic"));

		Client admin = login(440, "Host", member(440, "Host", 3));
		enter(admin, "960");
		// The admin's takeMic "give" announces Speaker on the mic; "take" sends onTakeMic and sets
		// Speaker's mic to "no".
		admin.call("admin_cmd", "takeMic", "Speaker", "give");
		assertEquals("Speaker", first.await("onRoomMicChange")[0]);
		admin.call("admin_cmd", "takeMic", "Speaker", "take");
		assertEquals("Speaker", first.await("onTakeMic")[0]);
		assertEquals("no", serverSide("Speaker").getAttribute("mic"));
		// Once guests lose public voice, raising a hand is answered with onTakeMic carrying code
		// public_voice_no_access.
		settings("perm_guest_public_voice", "no");
		second.forget();
		second.call("user_cmd", "raiseHand", "yes");
		assertEquals("public_voice_no_access", ((Map<?, ?>) second.await("onTakeMic")[0]).get("code"));
	}
}
