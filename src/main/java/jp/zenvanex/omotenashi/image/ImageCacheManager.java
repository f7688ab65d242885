package jp.zenvanex.omotenashi.image;

/**
 * 広告画像のキャッシュを管理するインターフェース。
 */
public interface ImageCacheManager {

	/**
	 * 古いキャッシュを削除する。
	 */
	void gc();

	/**
	 * @param url
	 *            String 画像の URL
	 * @return boolean その URL の画像がキャッシュされていれば true
	 */
	boolean exists(String url);
}
