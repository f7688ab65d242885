/*
 * Holds fixed SDK version and edition strings. The version is sent as SDK_VERSION on every API
 * request through CommonQueryStringBuilder.
 */
package jp.zenvanex.omotenashi.conf;

/**
 * SDK のバージョン情報。
 */
public class SdkVersion {

	private static final String					SDK_VERSION					= "1.0.0";

	private static final String					SDK_EDITION					= "UNITY";

	public static String GetSdkVersion() {
		return SDK_VERSION;
	}

	public static String GetSdkEdition() {
		return SDK_EDITION;
	}
}
