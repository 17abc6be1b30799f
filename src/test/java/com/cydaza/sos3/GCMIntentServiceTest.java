/*
 * Each test resets the server and runs push init, then feeds intents straight to the service
 * classes, both the one in the game's package and the copy under push, and reads back what was
 * posted through the shadow NotificationManager.
 */
package com.cydaza.sos3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cydaza.AppTestRunner;
import com.cydaza.LocalServer;
import com.cydaza.push.PushManager;
import com.google.android.gcm.GCMRegistrar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class GCMIntentServiceTest {
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		LocalServer.reset();
		app = RuntimeEnvironment.getApplication();
		PushManager.getInstance().init(app);
	}

	/**
	 * create then handleIntent runs the service's work on the test thread, so its effects can be
	 * checked as soon as this returns.
	 */
	private static void send(Class<? extends IntentService> service, Intent intent)
	{
		Robolectric.buildIntentService(service, intent).create().handleIntent();
	}

	private void sendMessage(Class<? extends IntentService> service, String type, String url)
	{
		send(service, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("type", type).putExtra("msg", "New hero").putExtra("url", url));
	}

	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void messageShowsOneNotificationOpeningHeroWar()
	{
		sendMessage(GCMIntentService.class, "1", "");
		sendMessage(GCMIntentService.class, "1", "");

		// The second message replaces the first notification instead of adding one, while
		// PushManager.count still rises to 2.
		assertEquals(1, notifications().size());
		Notification noti = notifications().get(0);
		assertEquals("HeroWar", noti.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New hero", noti.extras.getString(Notification.EXTRA_TEXT));
		// No template means a plain notification with no style set.
		assertNull(noti.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals(HeroWar.class.getName(), shadowOf(noti.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(2, PushManager.count);
	}

	@Test
	public void pictureThatLoadsGivesBigPictureStyleElsePlain() throws Exception
	{
		LocalServer.answer("/push.png", Files.readAllBytes(Path.of("src/main/res/drawable/icon.png")));
		// A picture that the server serves gives BigPictureStyle; a 404 for it still shows the
		// message, only plain.
		sendMessage(GCMIntentService.class, "1", LocalServer.url("/push.png"));
		assertEquals("android.app.Notification$BigPictureStyle", notifications().get(0).extras.getString(Notification.EXTRA_TEMPLATE));

		sendMessage(GCMIntentService.class, "1", LocalServer.url("/missing.png"));
		// get(0) is the replacement of the same notification, so it shows the later message's
		// style.
		assertNull(notifications().get(0).extras.getString(Notification.EXTRA_TEMPLATE));
	}

	@Test
	public void messageWithATypeThatIsNotANumberShowsNothing()
	{
		// A type that is not a number, or none at all, shows no notification from either class.
		sendMessage(GCMIntentService.class, "news", "");
		sendMessage(com.cydaza.push.GCMIntentService.class, null, "");
		assertEquals(0, notifications().size());
	}

	@Test
	public void pushCopyShowsMessagesToo()
	{
		// The message still shows without a url extra.
		send(com.cydaza.push.GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("type", "1").putExtra("msg", "New hero"));
		assertEquals("New hero", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void unregisteredDeletesOnTheServerOnlyWhileRegistered() throws Exception
	{
		Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "x");
		// The server-side flag is set by hand; the service must post the unregister with the IMEI
		// that init stored and clear the flag.
		GCMRegistrar.setRegisteredOnServer(app, true);
		send(GCMIntentService.class, unregistered);
		assertEquals(PushManager.getInstance().getDic("IMEI"), LocalServer.posted("/newsos/push/UnregisterDeviceID.php").get("imei"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		// The flag stays cleared across reset, which touches only the server and the singletons,
		// so a second unregister posts nothing.
		LocalServer.reset();
		send(GCMIntentService.class, unregistered);
		assertNull(LocalServer.posted("/newsos/push/UnregisterDeviceID.php"));
	}
}
