/*
 * Sends the SDK's form POSTs to the server. A subclass's static entry point creates an instance
 * and calls doSend or doSendSync. Both check the stored on/off switch, call the subclass's
 * buildRequest to fill request (normally through buildPostRequest), then run execute. execute
 * replays the built Apache request over HttpURLConnection, copying method, content type and body,
 * and passes any 2xx body to onRequestSuccess before returning it. Each instance holds one
 * request, so buildRequest must run before execute, and execute returns null when nothing was
 * built.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.id.ApiRequestMode;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 各 API リクエストの基底クラス。 buildRequest でリクエストを組み立て、 doSend で送信する。
 */
public abstract class AbstractApiRequest {

	/**
	 * サーバー URL。システムプロパティ omotenashi.server.url で変更できる。
	 */
	protected static final String				SERVER_URL					= System.getProperty("omotenashi.server.url",
																					"http://localhost:8080");

	// リトライ回数と間隔
	private static final int					RETRY_COUNT					= 3;
	/**
	 * With retryFlg set, execute makes 1 + 3 = 4 attempts and sleeps this many milliseconds before
	 * each of the last three. A server that never answers 2xx therefore costs 3000 ms of sleep,
	 * plus up to the connect and read timeouts on every attempt.
	 */
	private static final long					RETRY_INTERVAL				= 1000;

	// 通信タイムアウト(ms)
	private static final int					TIMEOUT						= 10000;

	protected final Context						context;

	/**
	 * buildRequest で組み立てられる送信リクエスト
	 */
	protected HttpRequestBase					request;

	/**
	 * 失敗時にリトライするかどうか。リトライしない場合はサブクラスで false にする。
	 */
	protected boolean							retryFlg					= true;

	public AbstractApiRequest(Context context) {
		this.context = context;
	}

	/**
	 * 全リクエスト共通のパラメータ(INSTALL_ID, APP_VIEWER_ID)を、値があるものだけ返す。
	 * 
	 * @return List<NameValuePair> 基本パラメータ
	 */
	protected List<NameValuePair> buildBasicParams() {
		// Each id is added only when it is stored, so a fresh install with neither id gives an
		// empty list here and only the caller's params follow.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String installId = InstallIdApi.getInstallIdLocal(context);
		if (installId != null) {
			params.add(new BasicNameValuePair("INSTALL_ID", installId));
		}
		String appViewerId = AppViewerIdManager.getInstance(context).getAppViewerId();
		if (appViewerId != null) {
			params.add(new BasicNameValuePair("APP_VIEWER_ID", appViewerId));
		}
		return params;
	}

	/**
	 * 基本パラメータに params を加えた POST リクエストを request に設定する。
	 */
	protected void buildPostRequest(String endpoint, List<NameValuePair> params) {
		try {
			// The URL carries the common PACKAGE and SDK_VERSION query, while the ids and caller
			// parameters go in the form body. If anything here throws, it is logged and request is
			// not assigned; on a fresh instance it stays null, so execute sends nothing.
			HttpPost post = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, endpoint));
			List<NameValuePair> nameValuePairs = buildBasicParams();
			// Basic params come first, so a caller key that repeats INSTALL_ID or APP_VIEWER_ID is
			// sent as a second pair rather than replacing it.
			nameValuePairs.addAll(params);
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			this.request = post;
		} catch (Exception e) {
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}

	/**
	 * リクエストを組み立てる。
	 */
	public abstract void buildRequest();

	/**
	 * サーバーが 2xx を返した場合にレスポンスボディを受け取る。
	 */
	public abstract void onRequestSuccess(String response);

	/**
	 * リクエストを組み立て、別スレッドで送信する。
	 */
	protected void doSend() {
		if (!isRequestEnabled()) {
			return;
		}
		// buildRequest runs on the calling thread before the worker starts, so request is set
		// before execute reads it. Only the network work and onRequestSuccess run on the new
		// thread.
		buildRequest();
		new Thread(new Runnable() {
			public void run() {
				execute();
			}
		}).start();
	}

	/**
	 * リクエストを組み立て、呼び出し元のスレッドで送信する。
	 * 
	 * @return String 成功時のレスポンスボディ。失敗時や通信停止中は null。
	 */
	protected String doSendSync() {
		if (!isRequestEnabled()) {
			return null;
		}
		buildRequest();
		// Building and the whole retry loop both run on the caller's thread, so with retryFlg set
		// this can block for several seconds.
		return execute();
	}

	private boolean isRequestEnabled() {
		if (!new ApiRequestMode(context).isEnabled()) {
			OmoteLog.i("omote_sdk", "API 通信モードが停止されているため、リクエストを行いません。");
			return false;
		}
		return true;
	}

	/*
	 * 組み立て済みのリクエストを HttpURLConnection で実行する。失敗時は retryFlg が立っている場合のみリトライする。
	 */
	private String execute() {
		if (request == null) {
			return null;
		}
		// For example, retryFlg true gives tries = 4, and false gives a single attempt with no
		// sleep.
		int tries = retryFlg ? 1 + RETRY_COUNT : 1;
		for (int i = 0; i < tries; i++) {
			if (i > 0) {
				try {
					Thread.sleep(RETRY_INTERVAL);
				} catch (InterruptedException e) {
					return null;
				}
			}
			try {
				// The request's URI, query included, is reopened as a plain HttpURLConnection. The
				// Apache request object only carries the URI, the method and the entity.
				HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
				try {
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					connection.setRequestMethod(request.getMethod());
					if (request instanceof HttpEntityEnclosingRequest) {
						HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
						connection.setDoOutput(true);
						// The content type comes from the entity, which for UrlEncodedFormEntity
						// is the form-encoded type. The body must be written before
						// getResponseCode, which is what completes the exchange.
						connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
						OutputStream out = connection.getOutputStream();
						entity.writeTo(out);
						out.close();
					}
					int status = connection.getResponseCode();
					// Any 2xx ends the loop at once. Other statuses and exceptions fall through to
					// the next attempt, and null is returned only after every attempt fails.
					// onRequestSuccess runs on whichever thread called execute, which is the
					// worker thread for doSend.
					if (status >= 200 && status < 300) {
						String body = EntityUtils.toString(new InputStreamEntity(connection.getInputStream()), "UTF-8");
						onRequestSuccess(body);
						return body;
					}
					OmoteLog.w("omote_sdk", String.format("%s の応答が %d でした。", request.getURI(), status));
				} finally {
					// Each attempt disconnects in finally, even when it returns a body or throws,
					// so a retry always opens a fresh connection.
					connection.disconnect();
				}
			} catch (Exception e) {
				OmoteLog.w("omote_sdk", String.format("%s への通信に失敗しました。: %s", request.getURI(), e));
			}
		}
		return null;
	}
}
