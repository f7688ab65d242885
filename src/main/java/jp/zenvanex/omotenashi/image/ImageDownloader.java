/*
 * Downloads one ad's image on the calling thread into the path that ImageFileCacheManager derives
 * from the image URL, so a later exists check for that URL finds it. The body is streamed into a
 * .tmp file beside the target and renamed only after the stream is closed. Any failure returns
 * false, and the temp file is deleted when an exception was caught.
 */
package jp.zenvanex.omotenashi.image;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.entity.InputStreamEntity;

/**
 * 広告画像を呼び出し元のスレッドでダウンロードし、キャッシュファイルに保存するクラス。
 */
public class ImageDownloader {

	// 通信タイムアウト(ms)
	private static final int					TIMEOUT						= 10000;

	private final Context						mContext;

	private final AdInfo						mAdInfo;

	public ImageDownloader(Context context, AdInfo adInfo) {
		this.mContext = context;
		this.mAdInfo = adInfo;
	}

	/**
	 * ダウンロードを行う。一時ファイルに書き終えてからキャッシュファイル名に変えるので、書きかけのファイルはキャッシュとみなされない。
	 * 
	 * @return boolean 保存できた場合は true
	 */
	public boolean startDownload() {
		File file = new File(ImageFileCacheManager.getFileFullPath(mContext, mAdInfo.URL));
		File temp = new File(file.getPath() + ".tmp");
		// Creates the cache directory on first use. The result of mkdirs is not checked; a missing
		// directory shows up as an exception when the temp file is opened.
		file.getParentFile().mkdirs();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mAdInfo.URL).openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				int status = connection.getResponseCode();
				// A non-2xx status returns before any file is opened, so there is no temp file to
				// clean up.
				if (status < 200 || status >= 300) {
					OmoteLog.w("omote_sdk", String.format("画像を取得できません(%d)。: %s", status, mAdInfo.URL));
					return false;
				}
				OutputStream out = new FileOutputStream(temp);
				try {
					new InputStreamEntity(connection.getInputStream()).writeTo(out);
				} finally {
					// Closing in finally releases the file even when the copy throws; the outer
					// catch then deletes the partial temp file.
					out.close();
				}
			} finally {
				connection.disconnect();
			}
			// The rename is the moment the image becomes visible to exists. If it fails, false is
			// returned and the temp file stays where it is.
			if (!temp.renameTo(file)) {
				OmoteLog.w("omote_sdk", "画像を保存できません。: " + file);
				return false;
			}
			OmoteLog.d("omote_sdk", String.format("画像を保存しました。: %s -> %s", mAdInfo.URL, file));
			return true;
		} catch (Exception e) {
			OmoteLog.w("omote_sdk", String.format("画像のダウンロードに失敗しました。: %s %s", mAdInfo.URL, e));
			temp.delete();
			return false;
		}
	}
}
