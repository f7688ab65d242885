/*
 * Keeps the install id in its own private preferences file and fetches one from /InstallId when
 * none is stored. getInstallId checks the stored value; only when it is missing does it run a
 * synchronous single-attempt POST. That POST's onRequestSuccess parses INSTALL_ID from the JSON
 * and stores it, and getInstallId then rereads preferences. getInstallIdLocal never touches the
 * network, which is why buildBasicParams uses it.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * インストールIDの取得・保存・削除を行うクラス。IDがない場合は /InstallId から取得する。
 */
public class InstallIdApi extends AbstractApiRequest {

	// ENDPOINT
	private static final String					ENDPOINT					= "/InstallId";

	private static final String					PREFERENCES_NAME			= "omotenashi_install_id";

	private static final String					KEY_INSTALL_ID				= "INSTALL_ID";

	/**
	 * 保存されているインストールIDを返す。ない場合は呼び出し元のスレッドでサーバーから取得して保存する。
	 * 
	 * @return String インストールID。取得できない場合は null。
	 */
	public static String getInstallId(Context context) {
		String installId = getInstallIdLocal(context);
		if (installId == null) {
			// The return value is ignored and success is seen only through the stored value. A
			// failed call, a switched-off mode or a body without INSTALL_ID all leave null.
			new InstallIdApi(context).doSendSync();
			installId = getInstallIdLocal(context);
		}
		return installId;
	}

	/**
	 * @return String 保存されているインストールID。ない場合は null。
	 */
	public static String getInstallIdLocal(Context context) {
		return preferences(context).getString(KEY_INSTALL_ID, null);
	}

	public static void deleteInstallId(Context context) {
		// Once the id is removed, the next getInstallId fetches a new one from the server.
		preferences(context).edit().remove(KEY_INSTALL_ID).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private InstallIdApi(Context context) {
		super(context);
		// 呼び出し元のスレッドを止めないようにリトライしない
		this.retryFlg = false;
	}

	@Override
	public void buildRequest() {
		// During this fetch buildBasicParams finds no install id, so the form carries at most
		// APP_VIEWER_ID.
		buildPostRequest(ENDPOINT, new ArrayList<NameValuePair>());
	}

	@Override
	public void onRequestSuccess(String response) {
		try {
			String installId = new JSONObject(response).getString("INSTALL_ID");
			// A missing INSTALL_ID key throws before this line, so nothing is stored. commit
			// writes synchronously, so the value can be read as soon as doSendSync returns to
			// getInstallId.
			preferences(context).edit().putString(KEY_INSTALL_ID, installId).commit();
		} catch (Exception e) {
			OmoteLog.e("omote_sdk", "インストールIDを取得できません。: " + e.getMessage());
		}
	}
}
