package com.prirera.visichat;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class LoginTest extends ChatTestBase {

	@Test
	public void guestLogsIn() throws Exception {
		settings("allow_guest", "yes");
		Client c = connect("Walker", "", "0", "m", "30");
		Map<?, ?> profile = (Map<?, ?>) c.await("onLogin")[0];
		assertEquals("Walker", profile.get("username"));
		assertEquals("guest", profile.get("user_type"));
	}
}
