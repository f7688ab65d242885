/*
 * Maps each image URL to a file named by the hex MD5 of the URL, in a subdirectory of the app
 * cache. It reports whether that file exists and deletes files older than three days by
 * modification time. ImageDownloader writes the files through the same static getFileFullPath, so
 * both sides agree on names. The single instance keeps only the application context.
 */
package jp.zenvanex.omotenashi.image;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * 広告画像をアプリのキャッシュディレクトリにファイルとして保持するキャッシュ。インスタンスはプロセスに1つ。
 */
public class ImageFileCacheManager implements ImageCacheManager {

	private static final String					CACHE_DIR					= "omotenashi_images";

	/**
	 * キャッシュの有効期間(3日)
	 */
	private static final long					CACHE_EXPIRE				= 3L * 24 * 60 * 60 * 1000;

	private static ImageFileCacheManager		sInstance;

	private final Context						mContext;

	private ImageFileCacheManager(Context context) {
		// Keeping the application context stops the process-wide instance from holding on to an
		// Activity.
		this.mContext = context.getApplicationContext();
	}

	public static synchronized ImageFileCacheManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ImageFileCacheManager(context);
		}
		return sInstance;
	}

	/**
	 * URL に対応するキャッシュファイルのフルパスを返す。ファイル名は URL の MD5。
	 * 
	 * @param context
	 *            Context
	 * @param url
	 *            String 画像の URL
	 * @return String キャッシュファイルのフルパス
	 */
	public static String getFileFullPath(Context context, String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// %032x pads with leading zeros to 32 hex digits, because the BigInteger drops leading
			// zero bytes. For example, a digest starting 0x0a gives a name starting 0a rather than
			// a.
			String name = String.format("%032x", new BigInteger(1, digest));
			return new File(new File(context.getCacheDir(), CACHE_DIR), name).getAbsolutePath();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean exists(String url) {
		return new File(getFileFullPath(mContext, url)).isFile();
	}

	@Override
	public synchronized void gc() {
		// listFiles returns null when the directory was never created, so gc before any download
		// does nothing.
		File[] files = new File(mContext.getCacheDir(), CACHE_DIR).listFiles();
		if (files == null) {
			return;
		}
		long limit = System.currentTimeMillis() - CACHE_EXPIRE;
		for (File file : files) {
			// A file is removed once it was last modified more than 259200000 ms (3 × 24 × 60 × 60
			// × 1000) before now. Leftover .tmp files in the directory fall under the same rule.
			if (file.lastModified() < limit && file.delete()) {
				OmoteLog.d("omote_sdk", "古いキャッシュを削除しました。: " + file.getName());
			}
		}
	}
}
