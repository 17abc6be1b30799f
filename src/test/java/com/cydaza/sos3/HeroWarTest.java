/*
 * Both tests build HeroWar against the local server and check what its onCreate alone sets off:
 * push setup, GCM registration, the ad calls and, only when the list comes back, the ad wall.
 */
package com.cydaza.sos3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import com.cydaza.AppTestRunner;
import com.cydaza.LocalServer;
import com.cydaza.crossshock.CSADActivity;
import com.cydaza.crossshock.CrossShockAD;
import com.cydaza.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class HeroWarTest {

	@Before
	public void setUp() throws Exception
	{
		LocalServer.reset();
	}

	@Test
	public void startSetsPushAndAdsGoingAndOpensTheAdWall()
	{
		LocalServer.answer("/Client/GameStart.aspx", "1");
		LocalServer.answer("/Client/GetList.aspx", "1|Dragon&dragon&dragon.png&Fly&10");

		// create alone is enough because all of HeroWar's work happens in onCreate.
		HeroWar activity = Robolectric.buildActivity(HeroWar.class).create().get();

		assertEquals("aid-1", PushManager.getInstance().getDic("AID"));
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", shadowOf(activity).getNextStartedService().getAction());
		assertEquals("aid-1", LocalServer.posted("/Client/GameStart.aspx").get("UserKey"));
		// The list request carries the client's app key, expected literally as YOUR_APP_KEY.
		assertEquals("YOUR_APP_KEY", LocalServer.posted("/Client/GetList.aspx").get("AppKey"));
		assertEquals(1, CrossShockAD.getInstance().GetAdList().size());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CSADActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void startWithNoServerOpensNothing()
	{
		// Nothing is expected to listen on port 1, so every ad call fails and no ad wall opens.
		LocalServer.pointApp("http://127.0.0.1:1");

		HeroWar activity = Robolectric.buildActivity(HeroWar.class).create().get();

		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
