/*
 * Each test resets the local server, fixes the shadow phone's identifiers and takes the shared
 * push manager; most tests then call init, which fills deviceInfo and the lookup behind getDic
 * from those identifiers and the ANDROID_ID aid-1.
 */
package com.cydaza.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.cydaza.AppTestRunner;
import com.cydaza.LocalServer;
import com.cydaza.sos3.GCMIntentService;
import com.cydaza.sos3.HeroWar;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(AppTestRunner.class)
public class PushManagerTest {
	private static final String REG = "/newsos/push/RegisterDeviceID.php";
	private Application app;
	private ShadowTelephonyManager phone;
	private PushManager push;

	@Before
	public void setUp() throws Exception
	{
		LocalServer.reset();
		app = RuntimeEnvironment.getApplication();
		phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("49015420323751");
		phone.setSimSerialNumber("8982300000000000001");
		phone.setLine1Number("+821012345678");
		phone.setSubscriberId("450051234567890");
		push = PushManager.getInstance();
	}

	@Test
	public void initFillsTheDeviceInfoAndDictionary()
	{
		push.init(app);

		Map<String, String> info = push.deviceInfo;
		// IMEI is the 14-digit device id with its check digit 8 appended, and TEL has the leading
		// +82 replaced by 0.
		assertEquals("490154203237518", info.get("IMEI"));
		assertEquals("aid-1", info.get("AID"));
		assertEquals("450051234567890", info.get("IMSI"));
		assertEquals("01012345678", info.get("TEL"));
		assertEquals(push.getDeviceId(app.getContentResolver()), info.get("UUID"));
		assertEquals("490154203237518", push.getDic("IMEI"));
		assertEquals("aid-1", push.getDic("AID"));
	}

	@Test
	public void imeiOfAnotherLengthFallsBackToTheAndroidId()
	{
		// A 5-digit device id gets no check digit, and the IMEI falls back to the ANDROID_ID.
		phone.setDeviceId("12345");
		push.init(app);
		assertEquals("aid-1", push.getDic("IMEI"));
	}

	@Test
	public void checkSumDigitIsLuhnsForFourteenDigitsOnly()
	{
		// With every second digit doubled from the right and two-digit results summed, the 14
		// digits add up to 52, so the digit is 8; 15 digits or a letter give -1.
		assertEquals(8, push.GetCheckSumDigit("49015420323751"));
		assertEquals(-1, push.GetCheckSumDigit("490154203237518"));
		assertEquals(-1, push.GetCheckSumDigit("4901542032375A"));
	}

	@Test
	public void findAppInfoTellsWhetherAPackageIsInstalled()
	{
		push.init(app);
		assertTrue(push.findAppInfo(app.getPackageName()));
		assertFalse(push.findAppInfo("com.example.absent"));
	}

	@Test
	public void setGCMRegistrarRegistersThenResendsTheKnownId() throws Exception
	{
		push.init(app);
		push.setGCMRegistrar(app);
		// Robolectric records started services without running them, so the registration intent,
		// which already carries registration_id, is handed to GCMIntentService by hand; the
		// service posts that id to the register path.
		Intent registration = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		String regId = LocalServer.posted(REG).get("regid");
		assertEquals(registration.getStringExtra("registration_id"), regId);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// A fresh server and push manager, but the app's stored registration survives: no new
		// service starts, and the known id is kept as RegID and posted again.
		LocalServer.reset();
		push = PushManager.getInstance();
		push.init(app);
		push.setGCMRegistrar(app);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(regId, push.getDic("RegID"));
		assertEquals(regId, LocalServer.posted(REG).get("regid"));

		LocalServer.reset();
		// PUSH set to false in the preferences file named after the package turns registration
		// off, so nothing is posted.
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("PUSH", false).commit();
		push = PushManager.getInstance();
		push.init(app);
		push.setGCMRegistrar(app);
		assertNull(LocalServer.posted(REG));
	}

	@Test
	public void updateAndDeleteRegIdPostTheDevice()
	{
		push.init(app);
		push.updateRegID("reg-1");
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("package", "newsos");
		expected.put("os", "android");
		expected.put("imei", "490154203237518");
		expected.put("regid", "reg-1");
		// The whole form is compared, so any added or missing field fails; the unregister form
		// keeps only package and imei.
		assertEquals(expected, LocalServer.posted(REG));

		push.deleteRegID("reg-1");
		expected.remove("os");
		expected.remove("regid");
		assertEquals(expected, LocalServer.posted("/newsos/push/UnregisterDeviceID.php"));
	}

	@Test
	public void badgeCountsMessagesAndHideClearsIt()
	{
		// count starts at 0 after reset and each showCount broadcasts the next count, so the
		// second broadcast carries 2 and hideCount's carries 0.
		push.showCount(app);
		push.showCount(app);
		push.hideCount(app);

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(3, sent.size());
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", sent.get(1).getAction());
		assertEquals(2, sent.get(1).getIntExtra("badge_count", -1));
		assertEquals(HeroWar.class.getName(), sent.get(1).getStringExtra("badge_count_class_name"));
		assertEquals(0, sent.get(2).getIntExtra("badge_count", -1));
	}
}
