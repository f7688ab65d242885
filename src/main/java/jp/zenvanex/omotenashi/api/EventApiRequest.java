/*
 * Posts one event with its purchase details to /Event on a background thread. sendEvent fills the
 * instance's parameter list with nine fixed keys in order, then doSend builds the form from the
 * basic parameters followed by those keys.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * 追加ログ(イベント)を /Event に送信するリクエスト。
 */
public class EventApiRequest extends AbstractApiRequest {

	// ENDPOINT
	private static final String					ENDPOINT					= "/Event";

	/**
	 * Each instance has its own list, so concurrent sendEvent calls never share parameters. The
	 * list is filled before doSend and only read after.
	 */
	private final List<NameValuePair>			mParams						= new ArrayList<NameValuePair>();

	/**
	 * イベントを送信する。
	 * 
	 * @param eventId
	 *            int イベントID
	 * @param action
	 *            String イベントアクション
	 * @param label
	 *            String イベントラベル
	 * @param orderId
	 *            String 注文ID
	 * @param sku
	 *            String 商品ID
	 * @param itemName
	 *            String 商品名
	 * @param price
	 *            double 商品単価
	 * @param quantity
	 *            int 商品数量
	 * @param currency
	 *            String 通貨
	 */
	public static void sendEvent(Context context, int eventId, String action, String label, String orderId,
			String sku, String itemName, double price, int quantity, String currency) {
		EventApiRequest event = new EventApiRequest(context);
		event.add("EVENT_ID", String.valueOf(eventId));
		event.add("ACTION", action);
		event.add("LABEL", label);
		event.add("ORDER_ID", orderId);
		event.add("SKU", sku);
		event.add("ITEM_NAME", itemName);
		// String.valueOf on a double gives Java's decimal text; for example, a price of 120 is
		// sent as 120.0.
		event.add("PRICE", String.valueOf(price));
		event.add("QUANTITY", String.valueOf(quantity));
		event.add("CURRENCY", currency);
		event.doSend();
	}

	private EventApiRequest(Context context) {
		super(context);
	}

	private void add(String key, String value) {
		// Values are stored without checks, so a null argument is passed on as a null value.
		mParams.add(new BasicNameValuePair(key, value));
	}

	@Override
	public void buildRequest() {
		buildPostRequest(ENDPOINT, mParams);
	}

	@Override
	public void onRequestSuccess(String response) {
		OmoteLog.i("omote_sdk", response);
	}
}
