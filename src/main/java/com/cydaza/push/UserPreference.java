/*
 * Opens a private SharedPreferences file under whatever name the caller passes and reads boolean
 * flags from it, giving defValue for a missing key.
 */
package com.cydaza.push;

import android.content.Context;
import android.content.SharedPreferences;

// 사용자 설정. 패키지 이름의 SharedPreferences 파일에 저장됩니다.
public class UserPreference {
	private SharedPreferences pref;

	public UserPreference(Context context, String name)
	{
		pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public boolean getValue(String key, boolean defValue)
	{
		return pref.getBoolean(key, defValue);
	}
}
