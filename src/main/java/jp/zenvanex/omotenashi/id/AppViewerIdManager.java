/*
 * Stores the app viewer id under its own key in the same preferences file as ApiRequestMode.
 * getInstance builds a new wrapper on each call, so the object holds no state and every read and
 * write goes straight to the preferences. That is how an id set by ConversionApiRequest is seen by
 * later buildBasicParams calls.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリ閲覧ID(APP_VIEWER_ID)を SharedPreferences に保持するクラス。
 */
public class AppViewerIdManager {

	private static final String					KEY_APP_VIEWER_ID			= "APP_VIEWER_ID";

	private final SharedPreferences				mPreferences;

	private AppViewerIdManager(Context context) {
		// This reuses ApiRequestMode's file name, so both keys share one file, and renaming it
		// there also moves this id.
		this.mPreferences = context.getSharedPreferences(ApiRequestMode.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static AppViewerIdManager getInstance(Context context) {
		return new AppViewerIdManager(context);
	}

	/**
	 * @return String 保存されているアプリ閲覧ID。ない場合は null。
	 */
	public String getAppViewerId() {
		return mPreferences.getString(KEY_APP_VIEWER_ID, null);
	}

	public void setAppViewerId(String appViewerId) {
		mPreferences.edit().putString(KEY_APP_VIEWER_ID, appViewerId).commit();
	}

	public void deleteAppViewerId() {
		mPreferences.edit().remove(KEY_APP_VIEWER_ID).commit();
	}
}
