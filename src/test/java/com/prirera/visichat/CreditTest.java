/*
 * Checks the credit commands of members: sending credit to another online member, reading the
 * balance and premium time left, and buying premium time. Each result is checked against the
 * balance in vc_members_info and the rows in vc_transactions. Members are made with a role number
 * and get their balances set straight in the table before they act. Refusals arrive as onError
 * codes and results as onCredit calls whose first argument names the outcome.
 */
package com.prirera.visichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CreditTest extends ChatTestBase {

	@Before
	public void openChat() throws Exception {
		// Premium costs 5 credits and adds 31 days, so a renewal moves the expiry by 31 × 86400 =
		// 2678400 seconds.
		settings("send_credit_notice", "yes", "premium_cost", "5",
				"premium_add_days", "31", "premium_add_hours", "0", "premium_add_minutes", "0");
		RoomTest.room(970, "c", 1, null, null, 0, 0);
	}

	static String credits(int id) throws Exception {
		return value("select visi_chat_credits from vc_members_info where visi_chat_user_id=?", id);
	}

	@Test
	public void sendCreditMovesItBetweenMembers() throws Exception {
		Client payer = login(450, "Payer", member(450, "Payer", 0));
		sql("update vc_members_info set visi_chat_credits=10 where visi_chat_user_id=450");
		Client payee = login(451, "Payee", member(451, "Payee", 0));
		Client witness = guest("Witness");
		enter(payer, "970");
		enter(witness, "970");
		// Sending 4 of 10 leaves 6 and 4; sender, receiver and other room members each get their
		// own onCredit kind.
		payer.call("user_cmd", "sendcredit", "Payee", "4");
		assertEquals("sent", payer.await("onCredit")[0]);
		assertEquals("got", payee.await("onCredit")[0]);
		assertEquals("notify", witness.await("onCredit")[0]);
		assertEquals("6", credits(450));
		assertEquals("4", credits(451));
		// Each transfer writes two rows: reason 1 from the sender's side with the amount negative,
		// and reason 2 mirrored with it positive.
		assertEquals("-4", value("select tra_amount from vc_transactions where tra_sender_id=450 and tra_receiver_id=451 and tra_reason=1"));
		assertEquals("4", value("select tra_amount from vc_transactions where tra_sender_id=451 and tra_receiver_id=450 and tra_reason=2"));
	}

	@Test
	public void sendCreditChecks() throws Exception {
		Client g = guest("Freeloader");
		g.call("user_cmd", "sendcredit", "Payee", "1");
		assertEquals("guest_cant_send_credit", g.error());
		Client payer = login(460, "Spender", member(460, "Spender", 0));
		sql("update vc_members_info set visi_chat_credits=3 where visi_chat_user_id=460");
		payer.call("user_cmd", "sendcredit", "Nobody", "1");
		// A name with no member record counts as a guest and is refused before any online check.
		assertEquals("cant_send_credit_guest", payer.error());
		payer.call("user_cmd", "sendcredit", "Spender", "1");
		assertEquals("cant_send_credit_yourself", payer.error());
		String absent = member(461, "Absent", 0);
		payer.call("user_cmd", "sendcredit", "Absent", "1");
		assertEquals("not_online", payer.error());
		login(461, "Absent", absent);
		for (String amount : new String[] { "lots", "0" }) {
			payer.call("user_cmd", "sendcredit", "Absent", amount);
			assertEquals("invalid_amount", payer.error());
		}
		payer.call("user_cmd", "sendcredit", "Absent", "4");
		// Asking for 4 out of a balance of 3 fails and leaves the balance as it was.
		assertEquals("not_enough_credit", payer.error());
		assertEquals("3", credits(460));
	}

	@Test
	public void checkCreditAndPremiumExpiry() throws Exception {
		Client user = login(470, "Counter", member(470, "Counter", 0));
		sql("update vc_members_info set visi_chat_credits=7 where visi_chat_user_id=470");
		user.call("user_cmd", "checkcredit");
		Object[] check = user.await("onCredit");
		assertEquals("7", check[2]);
		// The fourth argument is empty for a plain user and NA for a premium member with no expiry
		// set.
		assertEquals("", check[3]);
		Client premium = login(471, "Lifer", member(471, "Lifer", 2));
		premium.call("user_cmd", "checkcredit");
		assertEquals("NA", premium.await("onCredit")[3]);
		sql("update vc_members_info set visi_chat_expire=? where visi_chat_user_id=471", System.currentTimeMillis() / 1000 + 3600);
		premium.call("user_cmd", "checkcredit");
		long left = Long.parseLong(premium.await("onCredit")[3].toString());
		// With the expiry an hour ahead, the time left comes back in milliseconds, just under
		// 3600000.
		assertTrue(left > 3500000 && left <= 3600000);
		sql("update vc_members_info set visi_chat_expire=? where visi_chat_user_id=471", System.currentTimeMillis() / 1000 - 60);
		premium.call("user_cmd", "checkcredit");
		assertEquals("EXPIRED", premium.await("onCredit")[3]);
		// A past expiry reports EXPIRED and also demotes the online session to user.
		assertEquals("user", serverSide("Lifer").getAttribute("user_type"));
	}

	@Test
	public void renewPremium() throws Exception {
		Client g = guest("Wannabe");
		g.call("user_cmd", "renewPremium");
		assertEquals("guest_no_access", g.error());
		Client mod = login(480, "Staffer", member(480, "Staffer", 1));
		mod.call("user_cmd", "renewPremium");
		assertEquals("no_access", mod.error());
		Client buyer = login(481, "Buyer", member(481, "Buyer", 0));
		settings("premium_cost", "0");
		buyer.call("user_cmd", "renewPremium");
		// A cost of 0 is refused as a failed transfer, not taken as a free renewal.
		assertEquals("error_sending_credit", buyer.error());
		settings("premium_cost", "5");
		sql("update vc_members_info set visi_chat_credits=4 where visi_chat_user_id=481");
		buyer.call("user_cmd", "renewPremium");
		assertEquals("not_enough_credit", buyer.error());
		long expiry = System.currentTimeMillis() / 1000 + 86400;
		sql("update vc_members_info set visi_chat_credits=12, visi_chat_expire=? where visi_chat_user_id=481", expiry);
		buyer.call("user_cmd", "renewPremium");
		assertEquals("renew", buyer.await("onCredit")[0]);
		assertEquals("7", credits(481));
		assertEquals("-5", value("select tra_amount from vc_transactions where tra_sender_id=481 and tra_reason=4"));
		// The new expiry counts from the existing one a day ahead, not from now, and the member
		// becomes role 2 in the table and premium in the session.
		assertEquals(String.valueOf(expiry + 31 * 86400), value("select visi_chat_expire from vc_members_info where visi_chat_user_id=481"));
		assertEquals("2", value("select visi_chat_is_mod from vc_members_info where visi_chat_user_id=481"));
		assertEquals("premium", serverSide("Buyer").getAttribute("user_type"));
		Client lifer = login(482, "Forever", member(482, "Forever", 2));
		sql("update vc_members_info set visi_chat_credits=12 where visi_chat_user_id=482");
		lifer.call("user_cmd", "renewPremium");
		// A premium member with no expiry has nothing to renew, even with enough credit.
		assertEquals("unlimited_subscription", lifer.error());
	}
}
