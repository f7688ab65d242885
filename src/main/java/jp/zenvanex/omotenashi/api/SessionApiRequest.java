/*
 * Posts a bare session ping to /Session on a background thread. The form holds only the basic
 * INSTALL_ID and APP_VIEWER_ID when they are stored, and the body of a 2xx answer is only logged.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * セッション(ユーザ指標)を /Session に送信するリクエスト。
 */
public class SessionApiRequest extends AbstractApiRequest {

	// ENDPOINT
	private static final String					ENDPOINT					= "/Session";

	public static void sendSession(Context context) {
		new SessionApiRequest(context).doSend();
	}

	private SessionApiRequest(Context context) {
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
