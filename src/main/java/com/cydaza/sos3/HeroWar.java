/*
 * On creation the push side starts first (setup, GCM registration, then clearing the launcher
 * badge) and the ad client after it; the game start is reported and its result dropped, and the ad
 * wall opens only when fetching the ad list returns true.
 */
package com.cydaza.sos3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cydaza.crossshock.CSADActivity;
import com.cydaza.crossshock.CrossShockAD;
import com.cydaza.push.PushManager;

// 앱 시작. 푸시와 광고 클라이언트를 시작하고 광고 목록이 있으면 광고 화면을 엽니다.
public class HeroWar extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PushManager.getInstance().init(this);
		PushManager.getInstance().setGCMRegistrar(this);
		PushManager.getInstance().hideCount(this);

		CrossShockAD.getInstance().init(this);
		CrossShockAD.getInstance().get_GameStart();
		if (CrossShockAD.getInstance().get_GetList())
			startActivity(new Intent(this, CSADActivity.class));
	}
}
