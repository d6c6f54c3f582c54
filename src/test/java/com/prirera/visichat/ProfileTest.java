/*
 * Checks how profile properties are set, filtered and rebroadcast, and who may view whose webcam.
 * Before each test, guest permissions are opened (women's cams excepted) and room 950 is created.
 * The helpers put two clients in that room, change a property and read the profile the roommate
 * receives in onJoin, or ask to view a webcam and return the onViewCam result.
 */
package com.prirera.visichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ProfileTest extends ChatTestBase {

	@Before
	public void openChat() throws Exception {
		settings("perm_guest_open_webcam", "yes",
				"perm_guest_public_voice", "yes", "perm_guest_set_cam_status", "yes", "perm_guest_view_webcam", "yes", "perm_guest_allow_view_men_cam", "yes",
				"perm_guest_allow_view_women_cam", "no", "perm_guest_allow_view_other_cam", "yes");
		RoomTest.room(950, "c", 1, null, null, 0, 0);
	}

	/** A guest who is in room 950 with c and has been told of nothing yet. */
	Client mateOf(Client c, String name) throws Exception {
		Client mate = guest(name);
		enter(c, "950");
		enter(mate, "950");
		// Dropping everything received so far means the next onJoin awaited comes from a property
		// change, not from entering the room.
		mate.forget();
		return mate;
	}

	/**
	 * The last argument "yes" asks for the new profile to be rebroadcast, and the roommate gets it
	 * as onJoin; with "no" nothing is sent.
	 */
	static Map<?, ?> set(Client c, Client mate, String key, String value) throws Exception {
		c.call("user_cmd", "setProperty", key, value, "yes");
		return (Map<?, ?>) ((Map<?, ?>) mate.await("onJoin")[0]).get("profile");
	}

	@Test
	public void setPropertyRebroadcastsTheProfile() throws Exception {
		Client me = guest("Painter");
		Client mate = mateOf(me, "Viewer");
		// Markup is stripped before storing, so "<b>hello</b>" comes back as "hello".
		assertEquals("hello", set(me, mate, "about", "<b>hello</b>").get("about"));
		me.call("user_cmd", "setProperty", "city", "Rome", "no");
		assertTrue(mate.none("onJoin"));
	}

	@Test
	public void propertyRules() throws Exception {
		Client me = guest("Ruler");
		Client mate = mateOf(me, "Ruled");
		me.call("user_cmd", "setProperty", "password", "x", "yes");
		assertEquals("invalid_property", me.error());
		// Bad values are replaced, not rejected: gender "x" becomes "n", an outside picture link
		// becomes empty, year "old" becomes "0", allow_private 7 becomes "0" and has_movie "maybe"
		// becomes "no".
		assertEquals("n", set(me, mate, "gender", "x").get("gender"));
		assertEquals("", set(me, mate, "pic", "http://example.org/a.png").get("pic"));
		assertEquals("0", set(me, mate, "year", "old").get("year"));
		assertEquals("0", set(me, mate, "allow_private", "7").get("allow_private"));
		assertEquals("no", set(me, mate, "has_movie", "maybe").get("has_movie"));
		set(me, mate, "who_view_mycam", "9");
		// who_view_mycam 9 is stored as "1" on the server-side connection.
		assertEquals("1", serverSide("Ruler").getAttribute("who_view_mycam"));
		// With these guest permissions off, cam, mic and display_cam each fail with their own
		// error code.
		settings("perm_guest_open_webcam", "no", "perm_guest_public_voice", "no", "perm_guest_set_cam_status", "no");
		me.call("user_cmd", "setProperty", "cam", "yes", "yes");
		assertEquals("open_webcam_no_access", me.error());
		me.call("user_cmd", "setProperty", "mic", "yes", "yes");
		assertEquals("public_voice_no_access", me.error());
		me.call("user_cmd", "setProperty", "display_cam", "no", "yes");
		assertEquals("no_access", me.error());
	}

	static String view(Client viewer, String owner) throws Exception {
		viewer.call("user_cmd", "viewcam", owner);
		return String.valueOf(((Map<?, ?>) viewer.await("onViewCam")[0]).get("result"));
	}

	@Test
	public void webcamViewing() throws Exception {
		Client owner = guest("Camera");
		owner.call("user_cmd", "setProperty", "cam_name", "stream1", "no");
		owner.sync();
		Client viewer = guest("Peeker");
		assertEquals("not_online", view(viewer, "Nobody"));
		assertEquals("no_webcam", view(viewer, "Camera"));
		owner.call("user_cmd", "setProperty", "cam", "yes", "no");
		owner.call("user_cmd", "setProperty", "gender", "f", "no");
		owner.sync();
		// The owner is female and the setup sets perm_guest_view_women_cam to "no", so a guest
		// viewer is refused by gender.
		assertEquals("no_access_gender", view(viewer, "Camera"));
		owner.call("user_cmd", "setProperty", "gender", "m", "no");
		// With the owner male, modes 0 and 2 give no_access and mode 3 gives no_access_gender; the
		// mode value doubles as the assertion message.
		for (String[] rule : new String[][] { { "0", "no_access" }, { "2", "no_access" }, { "3", "no_access_gender" } }) {
			owner.call("user_cmd", "setProperty", "who_view_mycam", rule[0], "no");
			owner.sync();
			assertEquals(rule[0], rule[1], view(viewer, "Camera"));
		}
		// Once the owner has asked Peeker as a buddy, mode 2 no longer refuses at once. The
		// request reaches the owner as getPermission, and allowcam yes or no answers it with
		// accept, carrying cam_name, or deny.
		owner.call("user_cmd", "askbuddy", "Peeker");
		owner.call("user_cmd", "setProperty", "who_view_mycam", "2", "no");
		owner.sync();
		viewer.await("onBuddyPermission");
		viewer.call("user_cmd", "viewcam", "Camera");
		assertEquals("getPermission", ((Map<?, ?>) owner.await("onViewCam")[0]).get("result"));
		owner.call("user_cmd", "allowcam", "Peeker", "yes");
		Map<?, ?> result = (Map<?, ?>) viewer.await("onCamResult")[0];
		assertEquals("accept", result.get("result"));
		assertEquals("stream1", result.get("cam_name"));
		viewer.call("user_cmd", "viewcam", "Camera");
		owner.await("onViewCam");
		owner.call("user_cmd", "allowcam", "Peeker", "no");
		assertEquals("deny", ((Map<?, ?>) viewer.await("onCamResult")[0]).get("result"));

		// staff skip the viewing rules and, with view_cam_permission, need no answer
		Client mod = login(410, "Overseer", member(410, "Overseer", 1));
		mod.call("user_cmd", "viewcam", "Camera");
		assertEquals("stream1", ((Map<?, ?>) mod.await("onCamResult")[0]).get("cam_name"));
		// Blocking the viewer turns the request into a direct deny. Turning off
		// perm_guest_view_webcam makes it no_access.
		owner.call("user_cmd", "block", "Peeker", "yes");
		owner.sync();
		viewer.call("user_cmd", "viewcam", "Camera");
		assertEquals("deny", ((Map<?, ?>) viewer.await("onCamResult")[0]).get("result"));
		settings("perm_guest_view_webcam", "no");
		assertEquals("no_access", view(viewer, "Camera"));
	}
}
