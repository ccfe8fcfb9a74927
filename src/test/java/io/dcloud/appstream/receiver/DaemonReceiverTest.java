/*
 * Checks that a boot-completed broadcast starts DaemonService, and that a connectivity change
 * while that service is listed as running starts nothing more. It also checks that the service's
 * onStartCommand returns START_STICKY, so the system restarts it after it is killed.
 */
package io.dcloud.appstream.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.dcloud.appstream.service.DaemonService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DaemonReceiverTest {

	@Test public void broadcastsStartTheStickyDaemonOnce() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication sa = shadowOf(app);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = sa.getNextStartedService();
		assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());

		// Lists the started service as running through the ActivityManager shadow, so the
		// receiver's running check sees it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = started.getComponent();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(sa.getNextStartedService());
		// Builds the service from the Intent that started it and calls onStartCommand on it
		// directly.
		assertEquals(Service.START_STICKY, Robolectric.buildService(DaemonService.class, started).create().get().onStartCommand(started, 0, 1));
	}
}
