/*
 * One pass over the ad wall: fill the shared ad client from the local server, build the activity,
 * then check its rows, the icon download, the click report, a click against a silent server, the
 * options menu and exit.
 */
package com.cydaza.crossshock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydaza.AppTestRunner;
import com.cydaza.LocalServer;
import com.cydaza.sos3.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(AppTestRunner.class)
public class CSADActivityTest {

	@Test
	public void adWallShowsOneRowPerAd() throws Exception
	{
		LocalServer.reset();
		// Status 1, then one ad per '|' as name&appKey&icon&intro&reward; Farm is the second ad,
		// hence child 1.
		LocalServer.answer("/Client/GetList.aspx", "1|Dragon&dragon&dragon.png&Fly high&20|Farm&farm&farm.png&Grow&15");
		// Only farm.png is served, so only the second row's icon is awaited; dragon.png gets a
		// 404.
		LocalServer.answer("/Icon/farm.png", Files.readAllBytes(Path.of("src/main/res/drawable/icon.png")));
		LocalServer.answer("/Client/Click.aspx", "0");
		CrossShockAD.getInstance().init(RuntimeEnvironment.getApplication());
		// The activity is built with no extras, and the test expects its rows to come from the
		// list fetched here into the shared instance.
		CrossShockAD.getInstance().get_GetList();

		CSADActivity activity = Robolectric.buildActivity(CSADActivity.class).setup().get();
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		assertEquals(2, listView.getChildCount());
		View farm = listView.getChildAt(1);
		assertEquals("Farm", ((TextView) farm.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Grow", ((TextView) farm.findViewById(R.id.tvInfo)).getText().toString());
		ImageView icon = (ImageView) farm.findViewById(R.id.ivMain);
		// The icon is posted to the main looper from another thread, and Robolectric runs posted
		// tasks only when the looper is idled, so each try sleeps 100 ms then idles, for at most 5
		// s.
		for (int tries = 0; tries < 50 && icon.getDrawable() == null; tries++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(icon.getDrawable());

		farm.findViewById(R.id.btnSelect).performClick();
		// Polled because the test does not rely on the report having reached the server when
		// performClick returns.
		for (int tries = 0; tries < 50 && LocalServer.posted("/Client/Click.aspx") == null; tries++)
			Thread.sleep(100);
		assertEquals("farm", LocalServer.posted("/Client/Click.aspx").get("DestAppKey"));
		// A server that never answers must not hold up the screen.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			// The socket never accepts, so a connection can still complete into its backlog of 1
			// but no answer ever comes; a click that waited for one would break the 2000 ms limit.
			LocalServer.pointApp("http://127.0.0.1:" + silent.getLocalPort());
			long start = System.currentTimeMillis();
			farm.findViewById(R.id.btnSelect).performClick();
			assertTrue(System.currentTimeMillis() - start < 2000);
		}

		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem settings = menu.findItem(R.id.action_settings);
		assertEquals("Settings", settings.getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(settings));

		activity.onClickExit(null);
		assertTrue(activity.isFinishing());
	}
}
