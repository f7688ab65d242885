/*
 * Stores the on/off switch for API traffic in the omotenashi_sdk preferences file, which
 * AppViewerIdManager also uses. AbstractApiRequest creates a fresh instance and reads the switch
 * before every send.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * API 通信の有効・無効を SharedPreferences に保持するクラス。無効の間はサーバーへのリクエストを行わない。
 */
public class ApiRequestMode {

	static final String							PREFERENCES_NAME			= "omotenashi_sdk";

	private static final String					KEY_ENABLED					= "API_REQUEST_ENABLED";

	private final SharedPreferences				mPreferences;

	public ApiRequestMode(Context context) {
		this.mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return boolean API 通信が有効なら true(既定値)
	 */
	public boolean isEnabled() {
		// An unset key reads as enabled, so requests flow until setEnabled(false) is called.
		return mPreferences.getBoolean(KEY_ENABLED, true);
	}

	public void setEnabled(boolean enabled) {
		// commit returns after the write, so the next isEnabled on any instance reads the new
		// value.
		mPreferences.edit().putBoolean(KEY_ENABLED, enabled).commit();
	}
}
