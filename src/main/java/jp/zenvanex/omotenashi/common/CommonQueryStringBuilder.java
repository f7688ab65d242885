/*
 * Joins server, endpoint and a query holding the URL-encoded package name and SDK version into the
 * address every API request posts to.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.zenvanex.omotenashi.conf.SdkVersion;

/**
 * 全ての API リクエストに共通するクエリ文字列を組み立てるクラス。
 */
public class CommonQueryStringBuilder {

	/**
	 * サーバー URL、エンドポイント、共通クエリ(PACKAGE, SDK_VERSION)をつなげた URI を返す。
	 * 
	 * @param context
	 *            Context パッケージ名の取得に利用される。
	 * @param server
	 *            String サーバー URL
	 * @param endpoint
	 *            String エンドポイント。"/Ad" など。
	 * @return String リクエスト先の URI
	 */
	public static String buildFullURI(Context context, String server, String endpoint) {
		try {
			return server + endpoint + "?PACKAGE=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
					+ "&SDK_VERSION=" + URLEncoder.encode(SdkVersion.GetSdkVersion(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires UTF-8 support on every platform, so this branch is not reached in
			// practice.
			throw new IllegalStateException(e);
		}
	}
}
