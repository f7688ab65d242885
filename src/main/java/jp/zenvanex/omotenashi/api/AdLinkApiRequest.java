/*
 * Requests ads from the server and hands them to a listener once their images are handled. showAd
 * checks that API mode is enabled, fills the option map and calls doSend, and buildRequest turns
 * basic and option parameters into a form-encoded POST. A non-null response is parsed on a new
 * thread, which starts one DownloadImageJob thread per ad. That thread waits on a shared monitor
 * until the jobs' shared counter drops to zero, then calls the listener.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.id.ApiRequestMode;
import jp.zenvanex.omotenashi.image.ImageCacheManager;
import jp.zenvanex.omotenashi.image.ImageDownloader;
import jp.zenvanex.omotenashi.image.ImageFileCacheManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AdLinkApiRequest extends AbstractApiRequest {

	// ENDPOINT
	private static final String					ENDPOINT					= "/Ad";

	// Ad type
	public static final String					AD_PARAM_TYPE_BANNER		= "BANNER";
	public static final String					AD_PARAM_TYPE_ICON			= "ICON";
	public static final String					AD_PARAM_TYPE_POPUP			= "POPUP";

	// Display position
	public static final String					AD_PARAM_POSITION_TOP_LEFT		= "TOP_LEFT";
	public static final String					AD_PARAM_POSITION_TOP_RIGHT		= "TOP_RIGHT";
	public static final String					AD_PARAM_POSITION_TOP_CENTER	= "TOP_CENTER";
	public static final String					AD_PARAM_POSITION_BOTTOM_LEFT	= "BOTTOM_LEFT";
	public static final String					AD_PARAM_POSITION_BOTTOM_CENTER	= "BOTTOM_CENTER";
	public static final String					AD_PARAM_POSITION_BOTTOM_RIGHT	= "BOTTOM_RIGHT";

	// AD_TYPE match to request param to prevent incorrect response(AD_TYPE)
	private String								mAdType;

	/**
	 * リクエストパラメータ(ユーザーがオプションで指定するパラメータ群)
	 */
	private Map<String, String>					mRequestParams;

	private AdApiListener						mListener;

	/**
	 * 画像ダウンロードジョブのうち、まだ完了していないジョブの数を格納する変数。
	 */
	private int									mDownloadWaitingCount		= 0;

	/**
	 * 広告の表示を行うメソッド。 API レスポンスが正常に返ってきた場合には、
	 * AdApiListener.onRequestSuccess(AdInfo[] adInfo) メソッドがコールされる。
	 * 
	 * @param context
	 *            Context 画像キャッシュの管理などに利用される。
	 * @param type
	 *            String 広告タイプ。AD_PARAM_TYPE_BANNER,AD_PARAM_TYPE_POPUP など。
	 * @param position
	 *            String バナーの表示位置。AD_PARAM_POSITION_TOP_LEFT,
	 *            AD_PARAM_POSITION_TOP_RIGHT 等。
	 * @param showId
	 *            int
	 *            ポップアップ画面が表示されている場合に遷移先画面で広告を表示しないようにするためのユニークID
	 * @param listener
	 *            AdApiListener 成功時のコールバックを定義した AdApiListener
	 */
	public static void showAd(Context context, String type, String position, int showId, final AdApiListener listener) {
		// When API mode is disabled nothing is sent and the listener is never called.
		ApiRequestMode mode = new ApiRequestMode(context);
		if (!mode.isEnabled()) {
			OmoteLog.i("omote_sdk", "API 通信モードが停止されているため、" + "広告リクエストを行いません。");
			return;
		}

		AdLinkApiRequest adLink = new AdLinkApiRequest(context);
		// ConcurrentHashMap rejects null values, so a null type or position throws
		// NullPointerException here instead of being sent.
		adLink.mRequestParams = new ConcurrentHashMap<String, String>();
		adLink.mRequestParams.put("AD_TYPE", type);
		adLink.mRequestParams.put("POSITION", position);
		adLink.mRequestParams.put("SHOW_ID", String.valueOf(showId));
		adLink.mRequestParams.put("SIZE_TYPE", "1");
		adLink.mRequestParams.put("DISP_TYPE", "RETINA");
		adLink.mRequestParams.put("OS", "Android");
		// The type is kept apart from the option map because buildRequest replaces that map, while
		// parsing the response still needs the type.
		adLink.mAdType = type;
		adLink.mListener = listener;

		adLink.doSend();
	}

	/*
	 * private コンストラクタ。インスタンスは showAd から生成される。
	 */
	private AdLinkApiRequest(Context context) {
		super(context);
		this.retryFlg = false;
	}

	/*
	 * @see jp.zenvanex.omotenashi.api.AbstractApiRequest#buildRequest()
	 */
	@Override
	public void buildRequest() {
		try {
			// APIリクエスト生成
			this.request = new HttpPost(
					CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));
			// Basic parameters come first and options follow in the map's own iteration order,
			// which is not specified.
			List<NameValuePair> nameValuePairs = buildBasicParams();
			Set<String> keys = mRequestParams.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext();) {
				String key = i.next();
				String value = mRequestParams.get(key);
				nameValuePairs.add(new BasicNameValuePair(key, value));
			}
			((HttpEntityEnclosingRequestBase) this.request)
					.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// The options are cleared once encoded, so a second buildRequest call on this instance
			// would send only the basic parameters.
			this.mRequestParams = new ConcurrentHashMap<String, String>();
		} catch (Exception e) {
			// Failures are only logged, so no exception from building the request reaches the
			// caller.
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}

	/*
	 * @see
	 * jp.zenvanex.omotenashi.api.AbstractApiRequest#onRequestSuccess(java.lang
	 * .String)
	 */
	@Override
	public void onRequestSuccess(final String response) {
		OmoteLog.i("omote_sdk", response);
		// A null response starts no thread and the listener is not called.
		if (response != null) {

			// 広告画像取得処理はレスポンスを受け取り、リクエストごとにスレッドを新たに作成する。
			// 同一のレスポンス内に含まれる各画像のダウンロードも並列的に行う。
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// A null result means there are no ads to show, so the listener is skipped.
					AdInfo[] info = AdInfo.buildFromJsonString(response, mAdType);
					// 表示する広告がない場合はdelegateの処理を行わない
					if (info == null) {
						return;
					}

					// 各ダウンロードジョブの完了待ちに共通で利用する同期用のThread
					final Thread threadForSync = new Thread();
					mDownloadWaitingCount = 0;
					// 広告画像ダウンロード
					for (AdInfo adInfo : info) {
						synchronized (threadForSync) {
							// Each count is added before its job starts, so a job's decrement can
							// never come before its increment. For example, with three ads the
							// count rises to 3 and each job brings it down by one.
							mDownloadWaitingCount++;
						}
						OmoteLog.i("omote_sdk", adInfo.toString());
						new Thread(new DownloadImageJob(adInfo, threadForSync)).start();
					}

					synchronized (threadForSync) {
						// The loop re-checks the count after each wake-up, because every job
						// notifies and only the last one brings the count to zero.
						while (mDownloadWaitingCount > 0) { // Wait for notify
							try {
								threadForSync.wait();
							} catch (InterruptedException e) {
								// An interrupt is printed and the loop goes back to waiting while
								// jobs remain.
								e.printStackTrace();
							}
						}
					}
					OmoteLog.d("omote_sdk", "Omotenashi からの画像取得処理が終了しました。");
					if (mListener != null) {
						// The listener runs on this worker thread, not on the thread that called
						// showAd.
						mListener.onRequestSuccess(info);
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * 並列する場合の排他制御を行う画像ダウンロード処理用Runnableクラス。
	 * 
	 */
	private final class DownloadImageJob implements Runnable {
		private final AdInfo	mAdInfo;

		private final Thread	mThreadForSync;

		/**
		 * @param adInfo
		 *            ダウンロード対象の広告情報
		 * @param threadForSync
		 *            完了通知に利用する同期用のThread
		 */
		private DownloadImageJob(AdInfo adInfo, Thread threadForSync) {
			this.mAdInfo = adInfo;
			this.mThreadForSync = threadForSync;
		}

		@Override
		public void run() {
			// Jobs that get the same cache manager object run their check-and-download one at a
			// time inside the block below, even though each job has its own thread.
			ImageCacheManager icm = ImageFileCacheManager.getInstance(context);
			// 画像DLの度にgcを実行
			icm.gc();
			synchronized (icm) {
				// The decrement below follows all three branches, so skipped and already-cached
				// images still count as done.
				if (!mAdInfo.isUrlOmotenashi()) {
					// Omotenashi 以外のドメインの画像の場合はダウンロードを行わない。
					OmoteLog.d("omote_sdk",
							String.format("URL: %s は Omotenashi の画像ではありません。", mAdInfo.URL));
				} else if (!icm.exists(mAdInfo.URL)) {
					new ImageDownloader(context, mAdInfo).startDownload();
				} else {
					OmoteLog.d("omote_sdk", String.format("画像はすでにキャッシュされているためダウンロードを行いません。: %s", mAdInfo.URL));
				}
				synchronized (mThreadForSync) {
					// The count is changed only while holding the shared monitor, the same lock
					// the waiting thread uses.
					mDownloadWaitingCount--;
					// Thread wake up
					mThreadForSync.notify();
				}
			}
		}
	}

	/**
	 * リクエストの結果を受け取るリスナー。サーバーに対するリクエストが成功した場合のコールバックを設定することができる。
	 * 
	 */
	public interface AdApiListener {
		/**
		 * APIリクエストが成功し、広告画像の取得処理が終了した場合にコールバック。
		 * 
		 * @param adInfo
		 */
		void onRequestSuccess(AdInfo[] adInfo);
	}
}
