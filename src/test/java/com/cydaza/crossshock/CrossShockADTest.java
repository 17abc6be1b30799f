/*
 * Each test starts from a fresh local server and runs init on the shared ad client, whose user key
 * is the ANDROID_ID that reset set; each answer is a status, optionally followed by '|' and a
 * value, and only status 1 counts as success.
 */
package com.cydaza.crossshock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cydaza.AppTestRunner;
import com.cydaza.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CrossShockADTest {
	private Application app;
	private CrossShockAD ad;

	@Before
	public void setUp() throws Exception
	{
		LocalServer.reset();
		app = RuntimeEnvironment.getApplication();
		ad = CrossShockAD.getInstance();
		ad.init(app);
	}

	@Test
	public void initTakesTheAndroidIdAsUserKeyAndAnEmptyList()
	{
		assertEquals("aid-1", ad.userKey);
		// init leaves the ad list empty; only get_GetList fills it.
		assertEquals(0, ad.GetAdList().size());
	}

	@Test
	public void gameStartIsTrueOnlyWhenTheServerAnswersOne()
	{
		LocalServer.answer("/Client/GameStart.aspx", "1");
		assertTrue(ad.get_GameStart());
		assertEquals("aid-1", LocalServer.posted("/Client/GameStart.aspx").get("UserKey"));
		// The posted AppKey must match the client's own appKey field, whatever value it holds.
		assertEquals(ad.appKey, LocalServer.posted("/Client/GameStart.aspx").get("AppKey"));

		LocalServer.answer("/Client/GameStart.aspx", "0");
		assertFalse(ad.get_GameStart());
	}

	@Test
	public void getListAddsOneItemPerAd()
	{
		// Two ads after status 1, each name&appKey&icon&intro&reward; index 1 is Farm, and its
		// last field is parsed to the int 15.
		LocalServer.answer("/Client/GetList.aspx", "1|Dragon&dragon&dragon.png&Fly high&20|Farm&farm&farm.png&Grow&15");

		assertTrue(ad.get_GetList());
		assertEquals(2, ad.GetAdList().size());
		CrossShockAD.ADItem farm = ad.GetAdItem(1);
		assertEquals("Farm", farm.Name);
		assertEquals("farm", farm.AppKey);
		assertEquals("farm.png", farm.IconName);
		assertEquals("Grow", farm.Introduce);
		assertEquals(15, farm.nReward);
	}

	@Test
	public void getListFailuresReturnFalseAndLeaveTheList()
	{
		// Status 0 rejects the ads that follow it, a body with no status is no success, and
		// nothing is expected to listen on port 1; none of the three may add to the list.
		LocalServer.answer("/Client/GetList.aspx", "0|Dragon&dragon&dragon.png&Fly high&20");
		assertFalse(ad.get_GetList());
		LocalServer.answer("/Client/GetList.aspx", "error");
		assertFalse(ad.get_GetList());
		LocalServer.pointApp("http://127.0.0.1:1");
		assertFalse(ad.get_GetList());
		assertEquals(0, ad.GetAdList().size());
	}

	@Test
	public void clickOpensTheAnswersUrlInABrowser()
	{
		LocalServer.answer("/Client/Click.aspx", "1|market://details?id=com.example.dragon");

		assertTrue(ad.get_Click("dragon"));
		assertEquals("dragon", LocalServer.posted("/Client/Click.aspx").get("DestAppKey"));
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context, not from an activity; the intent's data is the text after '1|'.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("market://details?id=com.example.dragon", intent.getDataString());

		// Status 0 both returns false and starts nothing.
		LocalServer.answer("/Client/Click.aspx", "0");
		assertFalse(ad.get_Click("dragon"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void rewardCheckReturnsTheServersCount()
	{
		LocalServer.answer("/Client/RewardCheck.aspx", "1|35");
		assertEquals(35, ad.get_RewardCheck(1));
		// The argument is posted as text, so 1 arrives as RewardClear=1; status 0 with no count
		// gives 0.
		assertEquals("1", LocalServer.posted("/Client/RewardCheck.aspx").get("RewardClear"));

		LocalServer.answer("/Client/RewardCheck.aspx", "0");
		assertEquals(0, ad.get_RewardCheck(0));
	}

	@Test
	public void feedsPostTheirValuesAndReadTheAnswer()
	{
		LocalServer.answer("/Client/RankingFeed.aspx", "1|120");
		assertTrue(ad.get_RankingFeed(120));
		assertEquals("120", LocalServer.posted("/Client/RankingFeed.aspx").get("RankingFeed"));
		// 10 starts with 1 but is no success, so the status is compared whole, not by its first
		// character.
		LocalServer.answer("/Client/RankingFeed.aspx", "10");
		assertFalse(ad.get_RankingFeed(120));

		LocalServer.answer("/Client/GameFeed.aspx", "0");
		assertFalse(ad.get_GameFeed(2, "level up"));
		// Both the feed type and its text are posted, the type as its decimal string.
		assertEquals("2", LocalServer.posted("/Client/GameFeed.aspx").get("FeedType"));
		assertEquals("level up", LocalServer.posted("/Client/GameFeed.aspx").get("GameFeed"));
		LocalServer.answer("/Client/GameFeed.aspx", "10");
		assertFalse(ad.get_GameFeed(2, "level up"));
	}
}
