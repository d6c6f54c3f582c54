/*
 * Scheduled job whose every run asks SettingsManager to refresh its settings if they are stale.
 */
package com.prirera.visichat;

import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scheduling.ISchedulingService;

final class CleanupJob implements IScheduledJob {

	public final void execute(final ISchedulingService service) {
		SettingsManager.refreshIfStale();
	}
}
