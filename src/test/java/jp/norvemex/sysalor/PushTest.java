/*
 * Sends a push broadcast with a JSON payload to the app's own package and checks what the app does
 * with it. With a "u" field, the app posts one notification with the launcher icon and starts
 * RmcBookShelfAlertActivity, whose screen shows the "alert" and "m" texts. Without "u", nothing is
 * posted and no activity starts. Both tests rely on push() running before their assertions read
 * the notification manager and the started activities.
 */
package jp.norvemex.sysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.sysalor.bookshelf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * プッシュ通知(ParsePushNotifi)とアラート画面
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void push(String json) {
		// setPackage limits the broadcast to this app's receivers, and the payload travels as raw
		// JSON in the com.parse.Data extra.
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", json));
		// The result is ignored; the call sits between sending the broadcast and the callers'
		// assertions on its effects.
		AppHost.waitFor(() -> true, 0);
	}

	@Test
	public void pushNotifiesAndOpensAlert() throws Exception {
		push("{\"alert\":\"新刊のお知らせ\",\"m\":\"第2巻が出ました\",\"u\":\"http://bookstore.example/100002\",\"l\":\"3\"}");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		assertEquals(R.drawable.ic_launcher, shadowOf(manager).getAllNotifications().get(0).icon);

		// getNextStartedActivity removes and returns the earliest recorded start, so the alert
		// activity must be the first activity the push starts.
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(RmcBookShelfAlertActivity.class.getName(), alert.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(RmcBookShelfAlertActivity.class, alert).setup().get();
		String screen = AppHost.describe(activity);
		assertTrue(screen, screen.contains("新刊のお知らせ") && screen.contains("第2巻が出ました"));
	}

	@Test
	public void pushWithoutUrlIsIgnored() {
		push("{\"alert\":\"新刊のお知らせ\",\"l\":\"3\"}");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
