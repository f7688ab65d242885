/*
 * Filters the SDK's log calls by a static minimum level. The level starts at warnings and is set
 * by init from the app's debuggable flag. Each method compares that level with android.util.Log's
 * constants, which rise from DEBUG to ERROR.
 */
package jp.zenvanex.omotenashi.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * SDK 内のログ出力クラス。 init で決めたレベル以上のログだけを android.util.Log に出力する。
 */
public class OmoteLog {

	/**
	 * 出力するログの最低レベル。 init 前は警告とエラーのみ。
	 */
	private static int							sLevel						= Log.WARN;

	/**
	 * ログレベルを初期化する。デバッグ可能なアプリではデバッグログまで、それ以外は警告とエラーのみ出力する。
	 * 
	 * @param context
	 *            Context アプリの情報の取得に利用される。
	 */
	public static void init(Context context) {
		boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		sLevel = debuggable ? Log.DEBUG : Log.WARN;
	}

	public static void d(String tag, String msg) {
		// While the level is WARN, d and i are dropped, so the response bodies logged with i
		// appear only in debuggable apps after init.
		if (sLevel <= Log.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (sLevel <= Log.INFO) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (sLevel <= Log.WARN) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (sLevel <= Log.ERROR) {
			Log.e(tag, msg);
		}
	}
}
