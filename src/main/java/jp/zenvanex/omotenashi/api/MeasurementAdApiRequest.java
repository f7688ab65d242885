/*
 * Reports an ad click to /MeasurementAd with its AD_ID. When the server answers with JSON holding
 * URL, it opens that address with a view Intent. The request and its response run on a background
 * thread, and the Activity start is posted to the main looper.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * 広告のクリックを /MeasurementAd で計測し、レスポンスのランディングページを開くリクエスト。
 */
public class MeasurementAdApiRequest extends AbstractApiRequest {

	// ENDPOINT
	private static final String					ENDPOINT					= "/MeasurementAd";

	private final String						mAdId;

	/**
	 * @param context
	 *            Context ランディングページの表示に利用される Activity
	 * @param adId
	 *            String クリックされた広告のID
	 */
	public static void sendMeasurementAd(Context context, String adId) {
		new MeasurementAdApiRequest(context, adId).doSend();
	}

	private MeasurementAdApiRequest(Context context, String adId) {
		super(context);
		this.mAdId = adId;
	}

	@Override
	public void buildRequest() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("AD_ID", mAdId));
		buildPostRequest(ENDPOINT, params);
	}

	@Override
	public void onRequestSuccess(String response) {
		OmoteLog.i("omote_sdk", response);
		final String url;
		try {
			// A body that is not JSON, or that lacks URL, ends here and nothing is opened.
			url = new JSONObject(response).getString("URL");
		} catch (Exception e) {
			OmoteLog.e("omote_sdk", "ランディングページの URL を取得できません。: " + e.getMessage());
			return;
		}
		// ランディングページは UI スレッドから開く
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// The Intent carries no new-task flag, so the context given to sendMeasurementAd
				// must be an Activity, as its javadoc states.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}
}
