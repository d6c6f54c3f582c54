/*
 * Scheduled job whose every run has VisiChatApp flush the chat log.
 */
package com.prirera.visichat;

import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scheduling.ISchedulingService;

final class LogSaveJob implements IScheduledJob {

	public final void execute(final ISchedulingService service) {
		VisiChatApp.getInstance().flushChatLog();
	}
}
