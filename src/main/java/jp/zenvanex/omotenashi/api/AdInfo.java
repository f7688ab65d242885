/*
 * Parses the JSON answer to an ad request into AdInfo objects, and checks whether an ad image is
 * hosted on the configured server host. The parser rejects the whole answer when its AD_TYPE
 * differs from the requested type.
 */
package jp.zenvanex.omotenashi.api;

import java.net.URI;

import jp.zenvanex.omotenashi.util.OmoteLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * /Ad のレスポンスに含まれる広告1件分の情報。
 */
public class AdInfo {

	// 広告ID
	public String								ID;

	// 広告画像の URL
	public String								URL;

	/**
	 * /Ad のレスポンスから広告情報の配列を作る。
	 * 
	 * @param json
	 *            String レスポンス
	 * @param adType
	 *            String リクエストした広告タイプ
	 * @return AdInfo[] 解析できない場合や AD_TYPE がリクエストと違う場合は null
	 */
	public static AdInfo[] buildFromJsonString(String json, String adType) {
		try {
			JSONObject root = new JSONObject(json);
			if (!root.optString("AD_TYPE").equals(adType)) {
				OmoteLog.w("omote_sdk", "リクエストと異なる AD_TYPE のレスポンスです。: " + root.optString("AD_TYPE"));
				return null;
			}
			JSONArray ads = root.getJSONArray("ADS");
			AdInfo[] info = new AdInfo[ads.length()];
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				info[i] = new AdInfo();
				// One entry without ID or URL makes getString throw, so the whole answer gives
				// null rather than a partial array.
				info[i].ID = ad.getString("ID");
				info[i].URL = ad.getString("URL");
			}
			return info;
		} catch (JSONException e) {
			OmoteLog.e("omote_sdk", "レスポンスの解析に失敗しました。: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return boolean 画像の URL が Omotenashi のサーバー(SERVER_URL と同じホスト)なら true
	 */
	public boolean isUrlOmotenashi() {
		try {
			String host = new URI(URL).getHost();
			// Hosts are compared ignoring case. A URL with no host, or one that fails to parse,
			// gives false. Scheme and port are not compared, so an image on the same host at
			// another port still counts.
			return host != null && host.equalsIgnoreCase(new URI(AbstractApiRequest.SERVER_URL).getHost());
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return "AdInfo [ID=" + ID + ", URL=" + URL + "]";
	}
}
