/*
 * No reset runs, so the app's preferences and GCM registration are left as they are, and every
 * request goes to whatever server the system property names.
 */
package com.cydaza.sos3;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydaza.AppTestRunner;
import com.cydaza.LocalServer;
import com.cydaza.crossshock.CSADActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, with Robolectric as the host: not part of the test run. Run it as
 * mvn -q test -Dtest=HeroWarStart -Dserver=http://127.0.0.1:9696
 * It starts HeroWar, runs what the app asks the host to start (the GCM registration service and
 * the ad wall), prints the ad wall's rows and saves a picture of it as target/ad-wall.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeroWarStart {

	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		LocalServer.pointApp(System.getProperty("server", "http://127.0.0.1:9696"));
		// Its own ANDROID_ID, so the server sees a user key different from the tests' aid-1.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

		// setup runs create, start, resume and the first layout, so HeroWar's whole onCreate,
		// network calls included, has finished here.
		Robolectric.buildActivity(HeroWar.class).setup();

		Intent service = shadowOf(app).getNextStartedService();
		// service is null when HeroWar started none, so the step is skipped rather than failing.
		if (service != null)
			Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();

		Intent adWall = shadowOf(app).getNextStartedActivity();
		assertNotNull("HeroWar opened no ad wall: is the server running?", adWall);
		CSADActivity activity = Robolectric.buildActivity(CSADActivity.class, adWall).setup().get();
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		// Waits up to 5 s for every row's icon, sleeping then idling the main looper so posted
		// bitmaps get set; a row whose icon the server lacks just uses up the wait.
		for (int tries = 0; tries < 50 && !iconsSet(listView); tries++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		for (int i = 0; i < listView.getChildCount(); i++)
		{
			View row = listView.getChildAt(i);
			System.out.println("ad " + i + ": " + ((TextView) row.findViewById(R.id.tvTitle)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.tvInfo)).getText()
					+ (((ImageView) row.findViewById(R.id.ivMain)).getDrawable() != null ? " [icon]" : " [no icon]"));
		}

		View screen = activity.getWindow().getDecorView();
		// The decor view's laid-out size sets the picture size; NATIVE graphics mode is what makes
		// draw put real pixels into the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/ad-wall.png"))
		{
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/ad-wall.png");
	}

	private static boolean iconsSet(ListView listView)
	{
		for (int i = 0; i < listView.getChildCount(); i++)
			if (((ImageView) listView.getChildAt(i).findViewById(R.id.ivMain)).getDrawable() == null)
				return false;
		// An empty list counts as not set, so an empty ad wall waits the full 5 s.
		return listView.getChildCount() > 0;
	}
}
