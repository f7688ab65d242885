/*
 * Posts an LTV amount to /Ltv on a background thread, together with any extra parameters that
 * addParam queued since the last send. The queue is a static list shared by all instances and
 * guarded by its own monitor.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * LTV(課金額など)を /Ltv に送信するリクエスト。
 */
public class LtvApiRequest extends AbstractApiRequest {

	// ENDPOINT
	private static final String					ENDPOINT					= "/Ltv";

	/**
	 * addParam で登録され、次の送信で一度だけ送られるパラメータ
	 */
	private static final List<NameValuePair>	sParams						= new ArrayList<NameValuePair>();

	private final int							mCvPoint;

	/**
	 * CV_POINT と登録済みのパラメータを送信する。登録済みのパラメータは送信後に消去される。
	 * 
	 * @param context
	 *            Context
	 * @param cvPoint
	 *            int ゲーム内通貨量
	 */
	public static void sendLtv(Context context, int cvPoint) {
		new LtvApiRequest(context, cvPoint).doSend();
	}

	/**
	 * 次の LTV 送信に加えるパラメータを登録する。
	 */
	public static void addParam(String key, String value) {
		synchronized (sParams) {
			sParams.add(new BasicNameValuePair(key, value));
		}
	}

	private LtvApiRequest(Context context, int cvPoint) {
		super(context);
		this.mCvPoint = cvPoint;
	}

	@Override
	public void buildRequest() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// CV_POINT comes first, then the queued pairs in the order they were added. For example,
		// addParam("A","1") followed by sendLtv(ctx, 50) sends CV_POINT=50 and then A=1, after the
		// basic parameters.
		params.add(new BasicNameValuePair("CV_POINT", String.valueOf(mCvPoint)));
		synchronized (sParams) {
			params.addAll(sParams);
			// Copy and clear happen under one lock, so a pair added concurrently goes wholly into
			// this request or into the next. With the mode off, doSend returns before buildRequest
			// and the queue is kept; once built, the pairs are gone even if every attempt fails.
			sParams.clear();
		}
		buildPostRequest(ENDPOINT, params);
	}

	@Override
	public void onRequestSuccess(String response) {
		OmoteLog.i("omote_sdk", response);
	}
}
