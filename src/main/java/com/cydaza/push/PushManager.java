/*
 * Holds the process-wide push state: a lazily created singleton, a string map used as a small
 * registry for the device's IMEI, Android id and registration id, a user preference store, and a
 * static badge count. init must run first, because it stores the Context and fills the registry
 * that setGCMRegistrar, updateRegID and deleteRegID read. Registration ids reach the backend by
 * form-encoded HTTP POSTs to REG_URL and UNREG_URL. These POSTs are made both from setGCMRegistrar
 * and from GCMIntentService's callbacks. Device details come from TelephonyManager and the secure
 * Android id, with a Luhn-style check digit appended to 14-digit device ids.
 */
package com.cydaza.push;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.cydaza.sos3.HeroWar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class PushManager {
	public static final String senderId = "YOUR_GCM_SENDER_ID";

	public static PushManager global = null;
	public static String REG_URL = "https://push.example/newsos/push/RegisterDeviceID.php";
	public static String UNREG_URL = "https://push.example/newsos/push/UnregisterDeviceID.php";

	public static String TAG = "Push";

	/**
	 * Static, so every caller and every notification shares one badge value, which lasts only as
	 * long as the process.
	 */
	public static int count = 0;

	public HashMap<String, String> mapDic;
	public Context globalContext;
	public UserPreference userPref = null;

	public HashMap<String, String> deviceInfo;

	public PushManager()
	{
		// Applies to the thread that first calls getInstance; disk and network use on that thread
		// is only logged, not blocked.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads()
				.detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		
		mapDic = new HashMap<String, String>();
	}
	public static PushManager getInstance() {
		// Created on the first call and reused afterwards; init is not run here, so callers must
		// call it separately before using the registry or userPref.
		if (global == null)	global = new PushManager();
		return global;
	}
	public void init(Context mContext) {
		globalContext = mContext;
		
		String packageName = globalContext.getPackageName();
		userPref = new UserPreference(mContext, packageName);
		// getDeviceInfo reads globalContext, so the assignment above must come first. Only IMEI
		// and AID go into the registry; UUID, IMSI and TEL stay in deviceInfo.
		deviceInfo = PushManager.getInstance().getDeviceInfo(globalContext.getContentResolver());
		PushManager.getInstance().addDic("IMEI", deviceInfo.get("IMEI"));
		PushManager.getInstance().addDic("AID", deviceInfo.get("AID"));
	}

	public void setGCMRegistrar(Context mContext)
	{
		GCMRegistrar.checkDevice(mContext);
		GCMRegistrar.checkManifest(mContext);

		// An empty string means no id is stored locally yet.
		final String regId = GCMRegistrar.getRegistrationId(mContext);
		
		if (regId.equals(""))
		{
			Log.d(TAG, "GCM Register");
			// Registration completes asynchronously; the id arrives later in
			// GCMIntentService.onRegistered, which posts it to the server.
			GCMRegistrar.register(mContext, senderId);
		}
	
		else 
		{
			PushManager.getInstance().addDic("RegID", regId);
			if (GCMRegistrar.isRegisteredOnServer(mContext))
			{
				Log.d(TAG, "Already registered - " + regId);

				// Re-sends the stored id on every call while the PUSH preference, which defaults
				// to true, is on.
				if (PushManager.getInstance().userPref.getValue("PUSH", true))
					PushManager.getInstance().updateRegID(regId);				
			}
			else
			{
				Log.d(TAG, "isRegisteredOnServer false - " + regId);
			}
		}
	}
	public void deleteRegID(String regID) 
	{
		// Read from the registry that init fills. The server request carries only this value and
		// the package name; the regID argument is only logged.
		String imei = PushManager.getInstance().getDic("IMEI");

		Log.d(TAG, "deleteRegID : " + regID + ", IMEI : " + imei);

		HttpClient http = new DefaultHttpClient();
		try {	
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("package", "newsos"));
			nameValuePairs.add(new BasicNameValuePair("imei", imei));

			HttpParams httpParams = http.getParams();
			// Connect and read timeouts are each 5000 ms. Any failure, including a timeout, is
			// caught below, logged and otherwise ignored, so callers get no signal of it.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			HttpPost httpPost = new HttpPost(UNREG_URL);

			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			httpPost.setEntity(entityRequest);

			HttpResponse responsePost = http.execute(httpPost);
			HttpEntity resEntity = responsePost.getEntity();
			// The response body is only logged and changes no state.
			Log.d(TAG, EntityUtils.toString(resEntity));
		} catch (Exception e) {
			Log.d(TAG, "ERROR deleteRegID");
			e.printStackTrace();
		}
	}
	public void updateRegID(String regID) 
	{
		String imei = PushManager.getInstance().getDic("IMEI");

		Log.d(TAG, "updateRegID : " + regID + ", IMEI : " + imei);

		HttpClient http = new DefaultHttpClient();
		try {	
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("package", "newsos"));
			nameValuePairs.add(new BasicNameValuePair("os", "android"));
			nameValuePairs.add(new BasicNameValuePair("imei", imei));
			// The server receives package, os, imei and regid as UTF-8 form fields.
			nameValuePairs.add(new BasicNameValuePair("regid", regID));

			HttpParams httpParams = http.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			HttpPost httpPost = new HttpPost(REG_URL);

			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			httpPost.setEntity(entityRequest);

			HttpResponse responsePost = http.execute(httpPost);
			HttpEntity resEntity = responsePost.getEntity();
			Log.d(TAG, EntityUtils.toString(resEntity));
		} catch (Exception e) {
			Log.d(TAG, "ERROR updateRegID");
			e.printStackTrace();
		}
	}

	public void showCount(Context context){
		Intent bintent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		// Pre-increment, so the first message after start or after hideCount broadcasts 1, and the
		// next one broadcasts 2.
		bintent.putExtra("badge_count", ++count);
		bintent.putExtra("badge_count_package_name", context.getPackageName());
		bintent.putExtra("badge_count_class_name", HeroWar.class.getName());
		context.sendBroadcast(bintent); 
	}
	public void hideCount(Context context){
		// Resets the shared counter before broadcasting, so the next showCount starts again at 1.
		count = 0;
		Intent bintent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		bintent.putExtra("badge_count", count);
		bintent.putExtra("badge_count_package_name", context.getPackageName());
		bintent.putExtra("badge_count_class_name", HeroWar.class.getName());
		context.sendBroadcast(bintent); 
	}
	public  String addDic(String key, String value) {
		// Returns the value previously stored under the key, or null if there was none; the new
		// value replaces the old one.
		return mapDic.put(key, value);
	}
	public  String getDic(String key) {
		return mapDic.get(key);
	}


	/***************************************************************
	 *기기 정보 획득 관련 
	 ************************************************************* */

	//14자리 IMEI에 대한 체크섬 숫자를 계산하는 함수
	public int GetCheckSumDigit(String id) {
		// -1 comes back for any input that is not exactly 14 characters, and for one that contains
		// a non-digit, because parseInt then throws and the catch keeps this value.
		int nOutPut = -1;
		String temp = "";

		try {
			if (id.length() != 14) return nOutPut;

			char[] arrTemp = new char[id.length()];
			id.getChars(0, id.length(), arrTemp, 0);

			for (int i=0; i < arrTemp.length; i++) {
				String chIMEI = String.valueOf(arrTemp[i]);
				// Digits at the 2nd, 4th and later even positions are doubled and their decimal
				// text appended, so a doubled 6 adds "12" and both of its digits are summed below.
				// For "12345678901234" the digit sum comes to 63.
				if ( (i + 1) % 2 == 0 ) {
					int nIMEI = Integer.parseInt(chIMEI) * 2;
					chIMEI = String.valueOf(nIMEI);
				}		
				temp += chIMEI;
			}

			arrTemp = new char[temp.length()];
			temp.getChars(0, temp.length(), arrTemp, 0);
			int nSum = 0;
			for (int i=0; i< temp.length(); i++) {
				String chTemp = String.valueOf(arrTemp[i]);
				nSum += Integer.parseInt(chTemp);
			}
			int nCheckSumDigit = 0;
			// Finds the smallest digit that brings the sum up to a multiple of ten: 63 needs 7, so
			// the example yields 7, and a sum already divisible by ten yields 0.
			while (((nSum + nCheckSumDigit) % 10) != 0) {
				nCheckSumDigit += 1;
			}
			nOutPut = nCheckSumDigit;
		} catch (Exception exx) {
			exx.printStackTrace();
		}
		return nOutPut;
	}
	//USIM 일련번호, IMEI값과 안드로이드 아이디값으로 고유값을 만들어 반환 
	public String getDeviceId(ContentResolver cr) {
		TelephonyManager tm = (TelephonyManager) globalContext.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null id into the text "null", which is not 14 characters
		// long and so gets no check digit.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		int nSum = GetCheckSumDigit(tmDevice);
		if ( nSum >= 0 )
		{
			tmDevice += nSum;
		}
		androidId = "" + Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
		// The high 64 bits come from the sign-extended Android id hash. The low 64 bits hold the
		// device-id hash in the upper half and the SIM serial hash in the lower half, masked to 32
		// bits so a negative hash cannot overwrite the upper half.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		String deviceId = deviceUuid.toString();
		return deviceId;

	}
	//기기 정보(안드로이드 아이디, 고유 아이디, IMEI, IMSI, 전화번호)를 맵으로 반환 
	public HashMap<String, String> getDeviceInfo(ContentResolver cr) {
		HashMap<String, String> mapHash = new HashMap<String, String>();
		final TelephonyManager tm = (TelephonyManager) globalContext.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice, tmSerial, androidId, tmNumber, imsi;
		tmDevice = "" + tm.getDeviceId();	//IMEI 번호
		int nSum = GetCheckSumDigit(tmDevice);	//14자리 IMEI 번호면 체크섬 숫자를 붙임
		if ( nSum >= 0 )
		{
			tmDevice += nSum;
		}

		tmSerial = "" + tm.getSimSerialNumber();	//USIM 일련번호
		tmNumber = "" + tm.getLine1Number();	//전화번호
		// A number starting with "+82" has that prefix swapped for a leading 0, so "+8210..."
		// becomes "010...".
		if ( tmNumber.startsWith("+82") ) {
			tmNumber = "0" + tmNumber.substring(3);
		}

		imsi = "" + tm.getSubscriberId();	//IMSI 번호
		androidId = "" + Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);//안드로이드 아이디 번호
		// Built from tmDevice before the replacement below, so this UUID matches getDeviceId's for
		// the same device.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));

		//IMEI가 15자리가 아니면 안드로이드 아이디로 대체
		if (tmDevice.length() != 15){
			// Only a 15-character id, such as a 14-digit id plus its check digit, is kept;
			// anything else, including "null", is replaced by the Android id.
			tmDevice = androidId;
		}

		String deviceId = deviceUuid.toString();	//디바이스에 대한 고유 아이디 

		mapHash.put("AID", androidId);	//안드로이드 아이디 번호
		mapHash.put("UUID", deviceId);	//안드로이드 디바이스 고유 아이디 번호
		mapHash.put("IMEI", tmDevice);	//IMEI 번호
		mapHash.put("IMSI", imsi);	//IMSI 번호
		mapHash.put("TEL", tmNumber);	//전화번호

		return mapHash;
	}

	//해당 어플리케이션이 설치되었는지 안되었는지 검사 
	public boolean findAppInfo(String pszAppName) {
		try {
			// Returns true when the package manager resolves the given package name; only
			// NameNotFoundException turns into false.
			globalContext.getPackageManager().getPackageInfo(pszAppName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
}
