/*
 * Checks the state left once the application has started. Online flags and rows are cleared, room
 * 901 is gone while 902 remains as lobby, and stale.flv is removed while kept.flv, its .meta and
 * fresh.flv remain. It then reads the scheduler's jobs to confirm the periodic tasks.
 */
package com.prirera.visichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.red5.server.api.scheduling.ISchedulingService;
import org.red5.server.scheduling.JDKSchedulingService;
import org.red5.server.util.ScopeUtils;

public class StartTest extends ChatTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void startCleansUpAndSchedulesJobs() throws Exception {
		assertEquals("0", value("select visi_chat_is_online from vc_members_info where visi_chat_user_id=900"));
		assertEquals("0", value("select count(*) from vc_online_users where visi_online_username='leftover'"));
		assertEquals("0", value("select count(*) from vc_rooms where room_id=901"));
		assertEquals("lobby", value("select room_name from vc_rooms where room_id=902"));
		assertFalse(new File(streams, "stale.flv").exists());
		assertTrue(new File(streams, "kept.flv").exists());
		assertTrue(new File(streams, "kept.flv.meta").exists());
		assertTrue(new File(streams, "fresh.flv").exists());
		// the settings refresh every hour and, with log_save_time 5, the chat-log flush every 5 minutes
		Object service = ScopeUtils.getScopeService(app.getScope(), ISchedulingService.class, JDKSchedulingService.class, false);
		// keyMap is a private field of JDKSchedulingService, read by reflection to reach each
		// job's ScheduledFuture.
		Field keyMap = JDKSchedulingService.class.getDeclaredField("keyMap");
		keyMap.setAccessible(true);
		List<Long> minutes = new ArrayList<>();
		for (ScheduledFuture<?> job : ((Map<String, ScheduledFuture<?>>) keyMap.get(service)).values()) {
			// Rounding the remaining delay to whole minutes counts a job with 59 minutes 58
			// seconds left as 60.
			minutes.add(Math.round(job.getDelay(TimeUnit.SECONDS) / 60.0));
		}
		assertTrue(minutes.toString(), minutes.contains(60L) && minutes.contains(5L));
	}
}
