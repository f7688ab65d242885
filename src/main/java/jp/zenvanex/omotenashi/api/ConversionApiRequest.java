/*
 * Sends a conversion. sendConversion first stores the given id through AppViewerIdManager, then
 * posts to /Conversion on a background thread with only the basic parameters. The id therefore
 * reaches the server as APP_VIEWER_ID and also stays stored for every later request.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * コンバージョンを /Conversion に送信するリクエスト。
 */
public class ConversionApiRequest extends AbstractApiRequest {

	// ENDPOINT
	private static final String					ENDPOINT					= "/Conversion";

	/**
	 * アプリ閲覧IDを保存し、コンバージョンを送信する。IDは基本パラメータ APP_VIEWER_ID として送られる。
	 * 
	 * @param context
	 *            Context
	 * @param appViewerId
	 *            String アプリ閲覧ID
	 */
	public static void sendConversion(Context context, String appViewerId) {
		// Storing must happen before doSend, because buildBasicParams reads the id back from
		// preferences when the request is built.
		AppViewerIdManager.getInstance(context).setAppViewerId(appViewerId);
		new ConversionApiRequest(context).doSend();
	}

	private ConversionApiRequest(Context context) {
		super(context);
	}

	@Override
	public void buildRequest() {
		buildPostRequest(ENDPOINT, new ArrayList<NameValuePair>());
	}

	@Override
	public void onRequestSuccess(String response) {
		OmoteLog.i("omote_sdk", response);
	}
}
