/*
 * Covers joining and leaving rooms, the rules that refuse a join, and the showRoom, deleteRoom and
 * kickRoom commands. Each test turns on the chat log, with log_save_time 0, and keeps ten history
 * messages. The static room helper deletes and reinserts a vc_rooms row so each test starts from a
 * known room; other test classes reuse it.
 */
package com.prirera.visichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class RoomTest extends ChatTestBase {

	@Before
	public void openChat() throws Exception {
		settings("enable_log", "yes", "log_save_time", "0",
				"history_messages", "10", "max_public_message", "0");
	}

	/**
	 * Arguments map in order to room_type, room_public, room_capacity, room_key, room_creator and
	 * room_premium; the name is "room" followed by the id.
	 */
	static void room(int id, String type, int isPublic, Integer capacity, String key, int creator, int premium) throws Exception {
		sql("delete from vc_rooms where room_id=?", id);
		sql("insert into vc_rooms (room_id, room_name, room_type, room_public, room_capacity, room_key, room_creator, room_premium) values (?, ?, ?, ?, ?, ?, ?, ?)", id,
				"room" + id, type, isPublic, capacity, key, creator, premium);
	}

	@Test
	public void joinShowsTheRoomAndItsHistory() throws Exception {
		room(910, "c", 1, null, null, 0, 0);
		Client first = guest("Early");
		enter(first, "910");
		first.call("room_cmd", "publicmsg", "hello", "hello all");
		first.await("onPublicMessage");
		Client late = guest("Late");
		join(late, "910");
		first.await("onJoin");
		assertEquals("Late", ((Map<?, ?>) first.await("onJoin")[0]).get("username"));
		List<?> history = (List<?>) late.await("onHistory")[0];
		// The message sent before Late arrived is replayed to Late through onHistory.
		assertEquals("hello all", ((Map<?, ?>) history.get(0)).get("text"));
		assertEquals("910", first.await("onRoomCountUpdate")[0]);
		await("910", "select visi_room_id from vc_online_users where visi_online_username='Late'");
		// The join is logged under the console name, with the username in lowercase: "late Joined
		// this room".
		await("1", "select count(*) from vc_log_history where username='|chat console|' and room='910' and l_message='late Joined this room'");
	}

	@Test
	public void joinRules() throws Exception {
		// 911 is premium, 912 is not public, 913 has type h, 914 is a user room with password pw,
		// and 915 holds one user.
		room(911, "c", 1, null, null, 0, 1);
		room(912, "c", 0, null, null, 0, 0);
		room(913, "h", 1, null, null, 0, 0);
		room(914, "u", 1, null, "pw", 1, 0);
		room(915, "c", 1, 1, null, 0, 0);
		Client g = guest("Roamer");
		join(g, "999");
		assertEquals("room_notfound", g.error());
		join(g, "911");
		assertEquals("room_premium_only", g.error());
		String pass = member(370, "Plain", 0);
		Client user = login(370, "Plain", pass);
		join(user, "911");
		assertEquals("room_premium_only", user.error());
		join(g, "912");
		assertEquals("room_no_access", g.error());
		join(g, "913");
		assertEquals("room_no_access", g.error());
		// The join carries the room id twice, a "yes" flag and the password last; only "pw" gets
		// the user in.
		user.call("user_cmd", "join", "914", "yes", "914", "wrong");
		assertEquals("room_password_incorrect", user.error());
		user.call("user_cmd", "join", "914", "yes", "914", "pw");
		user.await("onHistory");
		// g takes the single place in 915, so the member is refused as full and g itself gets
		// already_inroom.
		enter(g, "915");
		join(user, "915");
		assertEquals("room_full", user.error());
		join(g, "915");
		assertEquals("already_inroom", g.error());

		// The vc_room_users row lets member 371 into the non-public room 912 that refused the
		// guest. Level 3 enters 912 too, and level 1 enters type-h room 913, where 371 is still
		// refused.
		sql("insert into vc_room_users values (371, 912, 1)");
		Client locked = login(371, "Keyholder", member(371, "Keyholder", 0));
		enter(locked, "912");
		Client admin = login(372, "Boss", member(372, "Boss", 3));
		enter(admin, "912");
		Client mod = login(373, "Warden", member(373, "Warden", 1));
		enter(mod, "913");
		join(locked, "913");
		assertEquals("room_no_access", locked.error());
		// staff holding show_ip see the IP and country of who joins
		join(mod, "912");
		Object[] seen = mod.await("onJoin");
		join(locked, "915");
		assertEquals(3, seen.length);
	}

	@Test
	public void leavingAndUserRooms() throws Exception {
		// When its creator moves to another room, user room 921 is deleted. Its row goes and
		// watchers in other rooms get onRoomDelete.
		room(920, "c", 1, null, null, 0, 0);
		room(921, "u", 1, null, null, 380, 0);
		Client owner = login(380, "Owner", member(380, "Owner", 0));
		Client watcher = guest("Watcher");
		join(watcher, "920");
		enter(owner, "921");
		join(owner, "920");
		assertEquals("921", watcher.await("onRoomDelete")[0]);
		assertEquals("0", value("select count(*) from vc_rooms where room_id=921"));
		owner.await("onHistory");
		owner.disconnect();
		assertEquals("Owner", ((Map<?, ?>) watcher.await("onLeave")[0]).get("username"));
	}

	@Test
	public void showDeleteAndKickRooms() throws Exception {
		// All three rooms belong to member 390; 930 needs key k.
		room(930, "u", 1, null, "k", 390, 0);
		room(931, "u", 1, null, null, 390, 0);
		room(932, "c", 1, null, null, 390, 0);
		Client g = guest("Nobody");
		g.call("user_cmd", "showRoom", "930");
		// A guest may not use showRoom, while the creator's showRoom reaches other clients as
		// onRoomCreate.
		assertEquals("create_room_noaccess", g.error());
		Client creator = login(390, "Creator", member(390, "Creator", 0));
		creator.call("user_cmd", "showRoom", "930");
		assertEquals("930", ((Map<?, ?>) g.await("onRoomCreate")[0]).get("id"));
		creator.call("user_cmd", "showRoom", "931");
		creator.call("user_cmd", "showRoom", "932");
		creator.await("onRoomCreate");
		creator.await("onRoomCreate");
		creator.call("user_cmd", "deleteRoom", "999");
		assertEquals("notfound", creator.await("onRoomDeleteResult")[0]);
		Client other = login(391, "Other", member(391, "Other", 0));
		other.call("user_cmd", "deleteRoom", "931");
		assertEquals("noaccess", other.await("onRoomDeleteResult")[0]);
		creator.call("user_cmd", "deleteRoom", "932");
		// deleteRoom answers notfound for an unknown id and noaccess for another member's room. It
		// also answers noaccess for the creator's own type-c room 932, and success for user room
		// 931.
		assertEquals("noaccess", creator.await("onRoomDeleteResult")[0]);
		creator.call("user_cmd", "deleteRoom", "931");
		assertEquals("success", creator.await("onRoomDeleteResult")[0]);
		await("0", "select count(*) from vc_rooms where room_id=931");

		creator.call("user_cmd", "join", "930", "yes", "930", "k");
		g.call("user_cmd", "join", "930", "yes", "930", "k");
		g.await("onHistory");
		// Only the creator's kickRoom takes effect. Afterwards g, moved into 932, is refused on
		// rejoining 930 even with the right key.
		other.call("user_cmd", "kickRoom", "Nobody");
		assertTrue(g.none("onRoomKick"));
		creator.call("user_cmd", "kickRoom", "Nobody");
		g.await("onRoomKick");
		creator.sync();
		enter(g, "932");
		g.call("user_cmd", "join", "930", "yes", "930", "k");
		assertEquals("room_no_access", g.error());
	}
}
