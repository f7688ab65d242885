/*
 * Converts dp sizes to pixels using the display density of the given context.
 */
package jp.zenvanex.omotenashi.util;

import android.content.Context;

/**
 * 画面の解像度に関するユーティリティ。
 */
public class DisplayUtil {

	/**
	 * 端末の解像度(dp に対するピクセルの倍率)を返す。
	 * 
	 * @param context
	 *            Context
	 * @return float 解像度
	 */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * dp で指定した広告の高さを解像度に応じたピクセル数に変換する。
	 * 
	 * @param context
	 *            Context
	 * @param dp
	 *            int 広告の高さ(dp)
	 * @return int 広告の高さ(ピクセル)
	 */
	public static int getAdHeight(Context context, int dp) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel; for example, 33
		// dp at density 1.5 gives 49.5 + 0.5 = 50 px.
		return (int) (dp * getDensity(context) + 0.5f);
	}
}
