/*
 * Exposes the ad SDK to a Unity game as static calls that share one application Context, which
 * initialize or setSharedContext must store first. Tracking calls are posted to the main looper
 * and run later, while ID, version and request-mode calls run at once on the caller's thread. Ad
 * display runs showAd or showAdAutoSize, then showAdSub, then showAdSubSub, which posts an ad
 * request and hands the returned AdInfo array to one view builder per ad type. Each builder
 * decodes cached images, builds views and attaches them on the main thread, but only while its
 * AdViewPromise, also used as the lock, has not had remove called.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.api.AdLinkApiRequest;
import jp.zenvanex.omotenashi.api.ConversionApiRequest;
import jp.zenvanex.omotenashi.api.EventApiRequest;
import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.api.LtvApiRequest;
import jp.zenvanex.omotenashi.api.MeasurementAdApiRequest;
import jp.zenvanex.omotenashi.api.SessionApiRequest;
import jp.zenvanex.omotenashi.conf.SdkVersion;
import jp.zenvanex.omotenashi.id.ApiRequestMode;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.image.ImageFileCacheManager;
import jp.zenvanex.omotenashi.util.DisplayUtil;
import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * Unity用のAPI<br/>
 */
public class OmotenashiUnity{

    /**
     * Position strings that Unity passes in. The show methods compare against string literals with
     * the same text, not against these constants, so changing a value here does not change how a
     * position is matched.
     */
    public static final String AD_BANNER_TOP_LEFT = "TOP_LEFT";  //!< 広告表示位置(バナー)
    public static final String AD_BANNER_TOP = "TOP";  //!< 広告表示位置(バナー)
    public static final String AD_BANNER_TOP_RIGHT = "TOP_RIGHT";  //!< 広告表示位置(バナー)
    public static final String AD_BANNER_LEFT = "LEFT";  //!< 広告表示位置(バナー)
    public static final String AD_BANNER_CENTER = "CENTER";  //!< 広告表示位置(バナー)
    public static final String AD_BANNER_RIGHT = "RIGHT";  //!< 広告表示位置(バナー)
    public static final String AD_BANNER_BOTTOM_LEFT = "BOTTOM_LEFT";  //!< 広告表示位置(バナー)
    public static final String AD_BANNER_BOTTOM = "BOTTOM";  //!< 広告表示位置(バナー)
    public static final String AD_BANNER_BOTTOM_RIGHT = "BOTTOM_RIGHT";  //!< 広告表示位置(バナー)
    /**
     * Icon positions are only the four corners and have the same text as the matching banner
     * constants. For any other string, showIcon leaves the layout's gravity unset and
     * showVScrollIcon falls back to bottom-left.
     */
    public static final String AD_ICON_TOP_LEFT = "TOP_LEFT";   //!< 広告表示位置(アイコン)
    public static final String AD_ICON_TOP_RIGHT = "TOP_RIGHT";   //!< 広告表示位置(アイコン)
    public static final String AD_ICON_BOTTOM_LEFT = "BOTTOM_LEFT";   //!< 広告表示位置(アイコン)
    public static final String AD_ICON_BOTTOM_RIGHT = "BOTTOM_RIGHT";   //!< 広告表示位置(アイコン)
    /**
     * Matched with equals in the success listener of showAdSubSub. VSCROLL_ICON is never sent to
     * the server as is: the request is made as ICON, and only the local layout differs.
     */
    public static final String ADTYPE_POPUP = "POPUP";  //!< 広告タイプを指定するための文字列
    public static final String ADTYPE_BANNER = "BANNER";  //!< 広告タイプを指定するための文字列
    public static final String ADTYPE_ICON = "ICON";  //!< 広告タイプを指定するための文字列
    public static final String ADTYPE_VSCROLL_ICON = "VSCROLL_ICON";  //!< 広告タイプを指定するための文字列

    /**
     * Read by nearly every method here and passed on unchanged. It stays null until initialize or
     * setSharedContext runs, so calls made before that hand null to the API classes.
     */
    private static Context mSharedContext;    //!< 共有コンテキスト
    /**
     * One flag shared by every click listener on banner, banner-array, icon and vertical-scroll
     * views. A tap on any of them blocks taps on all of them for 5 seconds. The popup's listeners
     * do not read it.
     */
    private static boolean mClicked = false;    //!< 広告クリックフラグ


    /**
     * Keeps the application context rather than the Activity, so the static field does not hold on
     * to the Activity after it is destroyed.
     */
    static public void initialize( Activity activity ) {

        setSharedContext( activity.getApplicationContext() );
    }

    /**
     * 共有Contextを設定する
     * @param context 共有Context
     *
     * @note 使用するにはあらかじめContextを設定しておく必要がある
     */
    static public void setSharedContext(Context context){

        //コンテキストを共有する
        mSharedContext = context;

        //ログレベル初期化
        OmoteLog.init(context);

    }

    /**
     * コンバージョン送信を簡略化する
     * 明示的にコンバージョン送信を行う場合はこのAPIを利用する
     * @param appViewerId アプリ閲覧ID
     */
    static public void sendConversion(final String appViewerId){

        //UIスレッドで実行する
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper makes the method return at once. mSharedContext is read when
        // the Runnable runs, not when sendConversion is called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //コンバージョンAPIを実行
                ConversionApiRequest.sendConversion(mSharedContext, appViewerId);
            }
        });

    }

    /**
     * インストールIDを取得する
     */
    static public String getInstallId(){
        //インストールIDを取得する
        return InstallIdApi.getInstallId(mSharedContext);
    }
    /**
     * Same as getInstallId but calls the Local variant of InstallIdApi. Like getInstallId, it runs
     * synchronously on whatever thread Unity calls from.
     */
    static public String getInstallIdLocal(){
        //インストールIDを取得する
        return InstallIdApi.getInstallIdLocal(mSharedContext);
    }

    /**
     * SDKのバージョンを取得
     */
    static public String getSdkVersion(){
        // Returns the value straight from SdkVersion; no context is needed, so this works even
        // before initialize.
        return SdkVersion.GetSdkVersion();
    }

    /**
     * SDKのエディションを取得
     */
    static public String getSdkEdition(){
        return SdkVersion.GetSdkEdition();
    }

    /**
     * InstallIdを削除、リセットする<br/>
     */
    static public void deleteInstallId(){

        // Runs immediately on the caller's thread, unlike the send methods, which are posted to
        // the main looper.
        InstallIdApi.deleteInstallId(mSharedContext);
    }

    /**
     * AppViewerIdを削除、リセットする<br/>
     */
    static public void deleteAppViewerId(){

        // A manager instance is fetched for the shared context on every call; this class keeps no
        // reference to it.
        AppViewerIdManager.getInstance(mSharedContext).deleteAppViewerId();
    }

    /**
     * ユーザ指標更新を簡略化する
     * 明示的にセッションを送信する場合はこのAPIを利用する
     */
    static public void sendSession(){

        //UIスレッドで実行する
        Handler handler = new Handler(Looper.getMainLooper());
        // Queued on the main looper behind any earlier posted tracking call from this class.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 実行
                SessionApiRequest.sendSession(mSharedContext);
            }
        });
    }

    /**
     * LTVを送信する<br/>
     * @param cvPoint ゲーム内通貨量
     */
    static public void sendLtv( final int cvPoint ) {

        // cvPoint is copied into the Runnable as a final int, so the value sent is the one given
        // at call time.
        Handler handler = new Handler( Looper.getMainLooper() );
        handler.post( new Runnable() {
            @Override
            public void run() {
                LtvApiRequest.sendLtv( mSharedContext, cvPoint );
            }
        } );
    }


    /**
     * 累計課金額以外のパラメータをLTV用に登録する関数
     * @param key 送信名
     * @param value 値
     */
    static public void addParameter(final String key, final String value){
        // Posted to the same main looper as sendLtv. A parameter added before a sendLtv call is
        // therefore queued ahead of it, because undelayed posts to one looper run in the order
        // they were made.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LtvApiRequest.addParam(key, value);
            }
        });
    }

    /**
     * 追加ログを送信する<br/>
     * @param eventId イベントID
     * @param action イベントアクション
     * @param label イベントラベル
     * @param orderId 注文ID
     * @param sku 商品ID
     * @param itemName 商品名
     * @param price 商品単価
     * @param quantity 商品数量
     * @param currency 通貨
     */
    static public void sendEvent(final int eventId, final String action, final String label, final String orderId, final String sku, final String itemName, final double price, final int quantity, final String currency ) {
        // All nine arguments are captured as final values and forwarded unchanged to
        // EventApiRequest when the Runnable runs on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventApiRequest.sendEvent(mSharedContext, eventId, action, label, orderId, sku, itemName, price, quantity, currency);
            }
        });
    }

    /**
     * バナーの高さを取得する
     * @return バナーの高さ
     */
    static public int getAdHeight(){
        // The height comes from DisplayUtil for the shared context and is logged at info level
        // before it is returned. No view is created or measured here.
        int height = DisplayUtil.getAdHeight(mSharedContext, 100);
        OmoteLog.i("omote_sdk", "bannerHeight:" + height);
        return height;
    }

    /**
     * 広告表示
     * @param activity 対象のアクティビティ
     * @param type 広告タイプ
     * @param position 広告位置
     * @param sizeType バナーアイコンサイズタイプ
     * @param showId アプリの広告ID
     */
    static public AdViewPromise showAd(final Activity activity, final String type, final String position, final int showId, final int sizeType){

        // Density 1.0 makes every builder's density != 1 check false, so the decoded images are
        // shown at their pixel size and gaps are 5 px. Note that the argument order is showId,
        // then sizeType, which differs from the order in the javadoc.
        return showAdSub( activity, type, position, showId, sizeType, 1.0f );
    }

    /**
     * 広告表示
     * @param activity 対象のアクティビティ
     * @param type 広告タイプ
     * @param position 広告位置
     * @param sizeType バナーアイコンサイズタイプ
     * @param showId アプリの広告ID
     */
    static public AdViewPromise showAdAutoSize(final Activity activity, final String type, final String position, final int showId, final int sizeType){

        //解像度に応じて広告画像を拡大・縮小する
        float density = DisplayUtil.getDensity(mSharedContext);

        // With density 2.0, a 50x50 cached image becomes 100x100, the icon gap becomes 10 px and
        // the horizontal auto-scroll speed becomes 20.
        return showAdSub( activity, type, position, showId, sizeType, density );
    }

    /**
     * API実行の有効無効を設定する
     * @param isEnabled trueの場合有効、falseの場合無効
     */
    static public void setRequestEnabled(boolean isEnabled){

        // A new ApiRequestMode is built from the shared context on each call; no instance is kept
        // in this class.
        ApiRequestMode apiRequestMode = new ApiRequestMode(mSharedContext);
        apiRequestMode.setEnabled(isEnabled);
    }

    /**
     * 現在の実行状態を取得する
     * @return true:有効 false:無効
     */
    static public boolean isRequestEnabled(){

        // Built fresh from the shared context just like in setRequestEnabled, so the two calls do
        // not share an object.
        ApiRequestMode apiRequestMode = new ApiRequestMode(mSharedContext);
        return apiRequestMode.isEnabled();
    }
    /**
     * 解像度に応じて画像を拡大・縮小し、広告を表示する
     * @param activity 対象のアクティビティ
     * @param type 広告タイプ
     * @param position 広告位置
     * @param sizeType バナーアイコンサイズタイプ
     * @param showId アプリの広告ID
     * @param density 解像度
     */
    static public AdViewPromise showAdSub(final Activity activity, final String type, final String position, final int showId, final int sizeType, final float density )
    {
        // A fresh promise for each external call. It goes back to the caller before any request is
        // made, and its view or dialog is filled in later.
        final AdViewPromise pms = new AdViewPromise();

        return showAdSubSub( activity, type, position, showId, sizeType, density, pms );
    }

    /**
     * Takes an existing promise so that the banner refresh in showBanner can feed the same promise
     * back in. Only the request itself is posted; the return happens at once.
     */
    static public AdViewPromise showAdSubSub(final Activity activity, final String type, final String position, final int showId, final int sizeType, final float density,  AdViewPromise pms)
    {
        //パラメータの取得のためにAPIを実行
        AdLinkApiRequest.AdApiListener listener = new AdLinkApiRequest.AdApiListener(){

            // The listener keeps the promise in a field, and every builder reached from
            // onRequestSuccess receives this same object.
            public AdViewPromise    promise = pms;

            @Override
            public void onRequestSuccess(AdInfo[] info)
            {

                // On a null or empty result, only a warning is logged. The promise gets neither a
                // type nor a view, and a refreshing single banner stops refreshing because
                // showBanner never runs to schedule the next round.
                if(info == null){
                    OmoteLog.w("omote_sdk", "広告情報がnullです。処理を中止します。");
                }
                else if(info.length == 0)
                {
                    OmoteLog.w("omote_sdk", "広告情報が空です。処理を中止します。");
                }
                else{
                    OmoteLog.i("omote_sdk", "広告情報受取り完了：TYPE = " + type);

                    // type must not be null: the equals call in the posted request Runnable would
                    // throw before this listener is ever reached.
                    if( type.equals( ADTYPE_POPUP ) )
                    {
                        promise.setType(ADTYPE_POPUP);
                        showPopup( activity, info, density, promise );
                    }
                    else if( type.equals( ADTYPE_ICON ) )
                    {
                        promise.setType(ADTYPE_ICON);
                        showIcon( activity, info, position, density, promise );
                    }
                    else if( type.equals( ADTYPE_BANNER ) )
                    {
                        promise.setType(ADTYPE_BANNER);
                        // Two or more banner ads go to the horizontal scroller, which never
                        // schedules a refresh. Exactly one ad goes to showBanner, which
                        // re-requests itself every 10 seconds using the same type, showId and
                        // sizeType.
                        if( info.length > 1 ) {
                            showBannerIconArray(activity, info, position, density, promise);
                        }
                        else {
                            showBanner(activity, info, position, density, promise, type, showId,  sizeType);
                        }
                    }
                    else if( type.equals( ADTYPE_VSCROLL_ICON ) )
                    {
                        promise.setType(ADTYPE_VSCROLL_ICON);
                        // sizeType reaches only this builder and the banner refresh. Popup and
                        // icon display ignore it.
                        showVScrollIcon( activity, info, position, density, promise, sizeType);
                    }
                    else
                    {
                        // The request was already made with this unknown type. The response is
                        // dropped with a warning, and the promise is left untouched.
                        OmoteLog.w("omote_sdk", "不明な広告タイプです：TYPE = " + type);
                    }
                }
            }
        };

        //ユーザ実行のスレッドによらずUIスレッドで実行
        Handler handler = new Handler(Looper.getMainLooper());
        // The request always starts from the main thread, whichever thread Unity called from. The
        // listener runs wherever AdLinkApiRequest calls it back.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //VSCROLL_ICON は ICON としてリクエストする
                String typeValue = type;
                // Only the request type is changed. The listener still compares the original type,
                // so it takes the vertical-scroll branch.
                if(type.equals(ADTYPE_VSCROLL_ICON)){
                    typeValue = ADTYPE_ICON;
                }

                //広告APIの実行
                AdLinkApiRequest.showAd(activity, typeValue, position, showId, listener);
            }
        });

        // The same object the listener holds, so the caller can remove it before or after the view
        // exists.
        return pms;
    }

    /**
     * バナー広告を表示
     * @param activity 対象のアクティビティ
     * @param adInfo 広告情報
     * @param position 広告位置
     * @param density 解像度
     * @param bannerPromise 格納先 AdViewPromise
     */
    private static void showBanner(final Activity activity, AdInfo[] adInfo, final String position, final float density, final AdViewPromise bannerPromise, final String type, final int showId, final int sizeType){

        //promiseが無効になっていたら処理を中止
        if( bannerPromise.isRemoveCalled() ){
            // First removal check, made before any decoding, so a removed promise costs no image
            // work. The posted attach step checks again under the lock.
            OmoteLog.w("omote_sdk", "すでに remove() が呼ばれているので表示を中止します。");
            return;
        }

        // showAdSubSub calls this only when the array has exactly one element, so index 0 is that
        // single ad.
        final AdInfo banner = adInfo[0];
        //おもてなしのURLか判定
        if( banner.isUrlOmotenashi() == false ){

            //それ以外の広告の場合は Unity側にメッセージを送って中断する
            UnityPlayer.UnitySendMessage( "OmotePlugin", "showExternalAd", banner.URL );
            // The ad's URL was sent to Unity through UnitySendMessage. Nothing is attached, the
            // promise is not resolved and no refresh is scheduled, so the 10-second cycle ends
            // here.
            return;
        }



        //解像度に応じて広告画像を拡大・縮小
        //キャッシュの画像ファイルをデコード
        Bitmap sourceBitmap = BitmapFactory.decodeFile(getFileFullPath(banner.URL));

        // decodeFile returns null when the cached file is missing or cannot be decoded. The method
        // then returns before the refresh is scheduled, which also ends the cycle.
        if(sourceBitmap == null){
            OmoteLog.w("omote_sdk", "画像ファイルデコード失敗：" + banner.URL);
            return;
        }

        //その他の広告の場合は標準のビュー表示を行う

        //親となるレイアウト
        final RelativeLayout layout = new RelativeLayout(activity);

        //表示するビュー
        final ImageView adBanner = new ImageView(activity);

        final Bitmap imgBitmap;

        // Exact float comparison against 1: showAd always passes 1.0f. With density 1.5, a 320x50
        // image scales to 480x75, and the cast drops any fraction. Passing false turns off bitmap
        // filtering during scaling.
        if(density != 1){
            int scaledWidth = (int) (sourceBitmap.getWidth() * density);
            int scaledHeight = (int) (sourceBitmap.getHeight() * density);
            imgBitmap = Bitmap.createScaledBitmap(sourceBitmap,scaledWidth,scaledHeight,false);
        }else{
            imgBitmap = sourceBitmap;
        }

        adBanner.setImageBitmap(imgBitmap);


        //タッチ時の挙動
        adBanner.setOnClickListener(new View.OnClickListener() {
            // The check and set of the static flag happen on the main thread, where clicks are
            // delivered. The reset Handler made inside the listener belongs to that thread too.
            @Override
            public void onClick(View v) {
                if(!mClicked){
                    mClicked = true;
                    //計測広告APIを実行
                    MeasurementAdApiRequest.sendMeasurementAd(activity,banner.ID);

                    // 5秒間は次のクリックを受け付けない
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mClicked = false;
                        }
                    }, 5000);
                }
            }
        });

        //バナー位置調整
        if (position.equals("TOP_LEFT"))        layout.setGravity(Gravity.LEFT | Gravity.TOP);
        else if (position.equals("TOP"))        layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        else if (position.equals("TOP_RIGHT"))  layout.setGravity(Gravity.RIGHT | Gravity.TOP);
        else if (position.equals("LEFT"))       layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        else if (position.equals("CENTER"))     layout.setGravity(Gravity.CENTER);
        else if (position.equals("RIGHT"))      layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        else if (position.equals("BOTTOM_LEFT"))layout.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        else if (position.equals("BOTTOM_RIGHT"))layout.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        else  /* BOTTOM */                     layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        //バナーを親に追加
        layout.addView(adBanner);

        //UIスレッドで実行する
        Handler handler = new Handler(Looper.getMainLooper());
        // The gravity is fixed at this point: any position string not matched above, BOTTOM
        // included, ends up centred at the bottom. Attaching is posted because this method may run
        // off the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The lock and the second check cover a remove that happens between the early
                // check and this Runnable. A view left from a previous refresh round is removed
                // before the new layout is added.
                synchronized(bannerPromise){
                    //promiseが無効になっていたら処理を中止
                    if( bannerPromise.isRemoveCalled() )   return;

                    // 広告をすでに表示しているならばそれを非表示にする
                    if( bannerPromise.isExistView() )
                        bannerPromise.removeSub();

                    // The full-screen RelativeLayout is added over the existing content, and its
                    // gravity places the banner inside it.
                    activity.addContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    // 表示に成功したことを記録
                    bannerPromise.resolve( layout );
                }
            }
        });

        // ウィンドウがフォーカスを得るまで待つ
        while( activity.hasWindowFocus() == false )
        {
            // Polls every 2 seconds and blocks the thread running showBanner until the window has
            // focus. An interrupt is caught and ignored, so the loop keeps going. The 10-second
            // refresh is timed from the end of this wait, not from when the banner was attached.
            try{
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }

        //10秒後に広告を再取得する
        handler.postDelayed(new Runnable()
        {
            // Refresh step: the same promise goes back into showAdSubSub, which requests a new ad
            // and, on success, runs showBanner again (showBannerIconArray for several ads). Both
            // remove the old view with removeSub before adding the new one, so at most one banner
            // layout from this promise stays attached. The chain stops once remove() has been called.
            public void run()
            {
                // Takes the same lock as the attach step, so a refresh cannot start a new request
                // while an attach or removal holds it. showAdSubSub only posts the request and
                // returns, so the lock is held only briefly.
                synchronized(bannerPromise)
                {
                    //promiseが無効になっていたら処理を中止
                    if( bannerPromise.isRemoveCalled() )   return;

                    // The promise's view is not removed here. The next showBanner or
                    // showBannerIconArray round swaps it out when its result arrives.
                    OmotenashiUnity.showAdSubSub( activity, type, position, showId, sizeType, density, bannerPromise );
                }
            }
        }, 10000 );
    }

    /**
     * バナー(横スクロール)を表示
     * @param activity 対象のアクティビティ
     * @param adInfo 広告情報
     * @param position 広告位置
     * @param density 解像度
     * @param bannerPromise 格納先 AdViewPromise
     */
    private static void showBannerIconArray(final Activity activity, AdInfo[] adInfo, final String position, final float density, final AdViewPromise bannerPromise)
    {

        //promiseが無効になっていたら処理を中止
        if( bannerPromise.isRemoveCalled() ){
            // Checked before building anything. The attach Runnable checks again later under the
            // lock.
            OmoteLog.w("omote_sdk", "すでに remove() が呼ばれているので表示を中止します。");
            return;
        }

        //親となるレイアウト
        final RelativeLayout layout = new RelativeLayout(activity);

        // 広告をすでに表示しているならばそれを非表示にする(リフレッシュで複数広告が返った場合)
        if( bannerPromise.isExistView() )
            bannerPromise.removeSub();

        // 先に作ってしまう
        bannerPromise.resolve( layout );

        //バナー位置調整
        int gravity;
        // By this point, any earlier view was removed and the new, still empty layout was resolved
        // into the promise, both on the calling thread. If every image later fails to decode, the
        // promise holds an empty layout that is never attached. Unmatched positions fall back to
        // bottom-centre.
        if (position.equals("TOP_LEFT"))        gravity = Gravity.LEFT | Gravity.TOP;
        else if (position.equals("TOP"))        gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        else if (position.equals("TOP_RIGHT"))  gravity = Gravity.RIGHT | Gravity.TOP;
        else if (position.equals("LEFT"))       gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        else if (position.equals("CENTER"))     gravity = Gravity.CENTER;
        else if (position.equals("RIGHT"))      gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        else if (position.equals("BOTTOM_LEFT"))gravity = Gravity.LEFT | Gravity.BOTTOM;
        else if (position.equals("BOTTOM_RIGHT"))gravity = Gravity.RIGHT | Gravity.BOTTOM;
        else                                    gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layout.setGravity( gravity );

        //バナーアイコンを横一列に並べたレイアウト
        final LinearLayout iconRow = new LinearLayout(activity);
        // WRAP_CONTENT lets the row grow as wide as all the appended icons, which can be wider
        // than the screen. The scroll view clips it.
        iconRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        iconRow.setOrientation(LinearLayout.HORIZONTAL);

        // The screen width in pixels is the visible width that the icon copies are measured
        // against.
        Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int bannerWidth;
        // getSize needs API level 13. Older devices use the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point dispSize = new Point();
            display.getSize(dispSize);
            bannerWidth = dispSize.x;
        } else {
            bannerWidth = display.getWidth();
        }
        // Set to the tallest icon from the first pass. It is only logged here.
        int bannerHeight = 0;


        // menuIconsWidth sums every added icon plus one gap each. loopWidth keeps the sum
        // after the first pass, which is the width of one copy of the list, and is passed on as
        // the loop width.
        int menuIconsWidth = 0;
        boolean bFirstLoop = true;
        int loopWidth = 0;

        // Truncated to whole pixels: density 1.5 gives 7 px, and density 2 gives 10 px.
        final int gapSpace = (int)(5 * density);   //5dp

        // Collects every ImageView created, including those in repeated copies, so that margins
        // can be set on them after attaching.
        final ArrayList<ImageView>    imageViews = new ArrayList<ImageView>();

        // The first pass adds each ad once. If that fits the screen, the loop stops. Otherwise
        // whole copies are appended until the total width reaches twice one copy plus the screen
        // width. Example: ten 100 px icons with a 5 px gap give 1050 px per copy; on a 720 px
        // screen, the totals go 1050, 2100, 3150, stopping at 3150 because it is at least 2820,
        // which makes four copies in all.
        do
        {
            for( final AdInfo banner : adInfo)
            {
                //解像度に応じて画像を拡大・縮小
                //キャッシュの画像ファイルをデコード
                Bitmap sourceBitmap = BitmapFactory.decodeFile(getFileFullPath(banner.URL));

                // A failed decode is skipped in every pass, so it adds no width and no view. If
                // every decode fails, the total stays 0, the first pass breaks out, and the method
                // exits below.
                if(sourceBitmap == null){
                    OmoteLog.w("omote_sdk", "画像ファイルデコード失敗：" + banner.URL);
                    continue;
                }

                final Bitmap imgBitmap;
                if(density != 1){
                    int scaledWidth = (int) (sourceBitmap.getWidth() * density);
                    int scaledHeight = (int) (sourceBitmap.getHeight() * density);
                    imgBitmap = Bitmap.createScaledBitmap(sourceBitmap,scaledWidth,scaledHeight,false);
                }else{
                    imgBitmap = sourceBitmap;
                }

                ImageView iv = new ImageView(activity);
                iv.setImageBitmap(imgBitmap);

                //タッチ時の挙動
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!mClicked){
                            mClicked = true;
                            //計測広告APIを実行
                            MeasurementAdApiRequest.sendMeasurementAd(activity,banner.ID);

                            // 5秒間は次のクリックを受け付けない
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    mClicked = false;
                                }
                            }, 5000);
                        }
                    }
                });

                imageViews.add( iv );
                iconRow.addView( iv );

                // Every icon adds a gap, the last one included, although no margin is set on the
                // final ImageView.
                menuIconsWidth += imgBitmap.getWidth() + gapSpace;
                if (bFirstLoop)
                {
                    // Only the first pass is measured, because later passes repeat the same
                    // images.
                    if (bannerHeight < imgBitmap.getHeight())
                            bannerHeight = imgBitmap.getHeight();
                }
            }

            if (bFirstLoop)
            {
                bFirstLoop = false;
                loopWidth = menuIconsWidth;

                // 一列分のしか表示されなかった場合は 横スクロール表示しない
                if( loopWidth <= bannerWidth )
                    break;
            }

            // 繰り返さなければならなくなったら開始
        }  while( menuIconsWidth < loopWidth * 2 + bannerWidth );


        //全てのバナーの幅の合計が0以下の場合は表示する広告がないので終了
        if(menuIconsWidth <= 0){
            // The promise is already resolved with the empty layout, but nothing is attached and
            // no scroll starts.
            return;
        }

        // The scrolling view receives the row, the width of one copy and a speed. How it scrolls
        // is up to that class.
        final HorizontalScrollViewForIconArray scrollview = new HorizontalScrollViewForIconArray(activity);
        scrollview.addView(iconRow);
        scrollview.setHorizontalScrollBarEnabled(false);
        layout.addView(scrollview);

        // 右に行くまでの長さを記録
        scrollview.setLoopWidth( loopWidth );

        scrollview.setScrollbarFadingEnabled(false);
        // Scaled like the gap, with truncation: density 1.5 gives 15, and density 2 gives 20.
        scrollview.setAutoMoveSpeed((int)(10 * density));

        OmoteLog.i("omote_sdk", "LinearLayout.width : " + menuIconsWidth);
        OmoteLog.i("omote_sdk", "bannerHeight : " + bannerHeight);

        //UIスレッドで実行する
        Handler handler = new Handler(Looper.getMainLooper());
        // Attaching, margins and starting the scroll all happen on the main thread under the
        // promise lock, so a concurrent remove either stops this step or waits for it to finish.
        handler.post(new Runnable() {
            @Override
            public void run() {

                synchronized(bannerPromise)
                {
                    //promiseが無効になっていたら処理を中止
                    if( bannerPromise.isRemoveCalled() )
                        return;

                    activity.addContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    //表示するアイコン間にスキマを入れる
                    for (ImageView iv : imageViews) {
                        // Once an ImageView is added to a LinearLayout, its params are
                        // LinearLayout.LayoutParams, which extend MarginLayoutParams, so the cast
                        // holds. A view without params is skipped.
                        ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) iv.getLayoutParams();

                        if (params == null) {
                            continue;
                        }

                        // 最後の要素以外に 5dp マージンをつける
                        if (iv != imageViews.get(imageViews.size() - 1)) {
                            // The margin is set on every ImageView except the last one in the
                            // list, so gaps also appear where one copy meets the next.
                            params.rightMargin = gapSpace;
                            }
                    }

                    // Scrolling starts only after the layout is attached and the margins are set.
                    scrollview.startAutoScroll();
                }
            }
        });
    }

    /**
     * バナーアイコン(縦スクロール)を表示
     * @param activity 対象のアクティビティ
     * @param adInfo 広告情報
     * @param position 広告位置
     * @param density 解像度
     * @param bannerPromise 格納先 AdViewPromise
     * @param sizeType 表示するアイコンの数
     */
    private static void showVScrollIcon(final Activity activity, AdInfo[] adInfo, final String position, final float density, final AdViewPromise bannerPromise, final int sizeType)
    {

        //promiseが無効になっていたら処理を中止
        if( bannerPromise.isRemoveCalled() ){
            // Stops before the layout is created or the promise is resolved, so a removed promise
            // is never resolved here.
            OmoteLog.w("omote_sdk", "すでに remove() が呼ばれているので表示を中止します。");
            return;
        }

        //sizeTypeが0以下の場合は1とする
        int sizeTypeCheck;
        // sizeType is the number of icons the visible column should show. Zero or a negative value
        // shows one icon.
        if(sizeType > 0){
            sizeTypeCheck = sizeType;
        }else{
            // デフォルト値を1とする
            sizeTypeCheck = 1;
        }

        //親となるレイアウト
        final RelativeLayout layout = new RelativeLayout(activity);

        // 先に作ってしまう
        bannerPromise.resolve( layout );

        //バナー位置調整
        int gravity;
        // Only the four corner strings are recognised, and anything else becomes bottom-left.
        // Every result has either TOP or BOTTOM vertical gravity, so exactly one padding branch
        // below applies. The promise was resolved with this layout just above.
        if (position.equals("BOTTOM_LEFT"))     gravity = Gravity.LEFT | Gravity.BOTTOM;
        else if (position.equals("BOTTOM_RIGHT"))gravity = Gravity.RIGHT | Gravity.BOTTOM;
        else if (position.equals("TOP_LEFT"))   gravity = Gravity.LEFT | Gravity.TOP;
        else if (position.equals("TOP_RIGHT"))  gravity = Gravity.RIGHT | Gravity.TOP;
        else                                    gravity = Gravity.LEFT | Gravity.BOTTOM;

        layout.setGravity( gravity );

        //バナーアイコンを縦一列に並べたレイアウト
        final LinearLayout iconColumn = new LinearLayout(activity);
        // The column grows with every appended icon. Its visible height is limited later through
        // padding on the parent layout.
        iconColumn.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        iconColumn.setOrientation(LinearLayout.VERTICAL);

        // The screen height read below is only a starting value for bannerHeight. The first pass
        // overwrites it as soon as any icon decodes.
        Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Rect rectVisibleDisplay = new Rect();
        // The visible display frame excludes areas such as the status bar, and its height is used
        // later to work out the padding.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectVisibleDisplay);

        int bannerHeight;
        // getSize needs API level 13. Older devices use the deprecated getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point dispSize = new Point();
            display.getSize(dispSize);
            bannerHeight = dispSize.y;
        } else {
            bannerHeight = display.getHeight();
        }
        // Becomes the widest icon from the first pass. It also takes part in the repeat condition
        // below.
        int bannerWidth = 0;


        int menuIconsHeight = 0;
        boolean bFirstLoop = true;
        int loopHeight = 0;

        final int gapSpace = (int)(5 * density);   //5dp

        final ArrayList<ImageView>    imageViews = new ArrayList<ImageView>();

        // Counts only the icons that decoded in the first pass. It decides how many of them make
        // up the visible height.
        int counter = 0;
        // After the first pass, whole copies are appended until the total height reaches twice one
        // copy plus bannerWidth. Example: five 100x100 icons with a 5 px gap and sizeType 3 give a
        // visible height of 315 and a copy height of 525; the totals go 525, 1050, 1575, stopping
        // at 1575 because it is at least 1150, so three copies.
        do
        {
            for( final AdInfo banner : adInfo)
            {
                //解像度に応じて画像を拡大・縮小
                //キャッシュの画像ファイルをデコード
                Bitmap sourceBitmap = BitmapFactory.decodeFile(getFileFullPath(banner.URL));

                // A skipped icon does not advance counter, so the visible height is made of the
                // first sizeTypeCheck icons that decoded.
                if(sourceBitmap == null){
                    OmoteLog.w("omote_sdk", "画像ファイルデコード失敗：" + banner.URL);
                    continue;
                }

                final Bitmap imgBitmap;
                if(density != 1){
                    int scaledWidth = (int) (sourceBitmap.getWidth() * density);
                    int scaledHeight = (int) (sourceBitmap.getHeight() * density);
                    imgBitmap = Bitmap.createScaledBitmap(sourceBitmap,scaledWidth,scaledHeight,false);
                }else{
                    imgBitmap = sourceBitmap;
                }

                ImageView iv = new ImageView(activity);
                iv.setImageBitmap(imgBitmap);

                //タッチ時の挙動
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!mClicked){
                            mClicked = true;
                            //計測広告APIを実行
                            MeasurementAdApiRequest.sendMeasurementAd(activity,banner.ID);

                            // 5秒間は次のクリックを受け付けない
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    mClicked = false;
                                }
                            }, 5000);
                        }
                    }
                });

                imageViews.add( iv );
                iconColumn.addView( iv );

                menuIconsHeight += imgBitmap.getHeight() + gapSpace;
                if (bFirstLoop)
                {
                    if (bannerWidth < imgBitmap.getWidth())
                        bannerWidth = imgBitmap.getWidth();
                    // Each of the first sizeTypeCheck icons updates bannerHeight to the running
                    // total, gaps included. If fewer icons decode than requested, bannerHeight
                    // equals one full copy, and the break below stops any repetition.
                    if (counter < sizeTypeCheck)
                    {
                        //表示するアイコン数分の高さをバナーの高さとする
                        bannerHeight = menuIconsHeight;
                    }
                    counter++;
                }
            }

            if (bFirstLoop)
            {
                bFirstLoop = false;
                loopHeight = menuIconsHeight;

                // 一列分のしか表示されなかった場合は 縦スクロール表示しない
                if( loopHeight <= bannerHeight )
                    break;
            }

            // 繰り返さなければならなくなったら開始
        }  while( menuIconsHeight < loopHeight * 2 + bannerWidth );


        //全てのバナーの高さの合計が0以下の場合は表示する広告がないので終了
        if(menuIconsHeight <= 0){
            // The promise already holds the empty layout, which is never attached.
            return;
        }

        // Gets the column, the height of one copy, speed, icon size, margin, a move mode and a
        // wait time. How it uses them is up to that class.
        final VerticalScrollViewForIconArray scrollview = new VerticalScrollViewForIconArray(activity);
        scrollview.addView(iconColumn);
        scrollview.setVerticalScrollBarEnabled(false);
        layout.addView(scrollview);

        //広告が画面から見切れない対処
        int offsetX=0;
        int offsetTop=0;
        int offsetBottom=0;
        // Bottom placement pads out everything above the visible column. Example: a visible frame
        // 1800 px tall and a bannerHeight of 315 give a top padding of 1485, which leaves 315 px
        // for the scroll view at the bottom.
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK)==Gravity.BOTTOM)
        {
            //Bottomの場合、上側の領域を削る
            offsetTop = rectVisibleDisplay.height() - bannerHeight;
        }
        // Top placement mirrors this, padding the bottom so the column keeps only bannerHeight at
        // the top of the visible frame.
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK)==Gravity.TOP)
        {
            //Topの場合、下側の領域を削る
            offsetBottom = rectVisibleDisplay.height() - bannerHeight;
        }
        layout.setPadding(offsetX, offsetTop, 0, offsetBottom);


        // 下に行くまでの高さを記録
        scrollview.setLoopHeight( loopHeight );

        scrollview.setScrollbarFadingEnabled(false);

        //移動速度を変更
        scrollview.setAutoMoveSpeed((int)(10 * density) * 20);

        //アイコンのサイズを設定
        scrollview.setIconSize((int) (100 * density));

        //アイコンのスペースを設定
        scrollview.setIconMarginSize(gapSpace);

        //移動モードを設定
        scrollview.setMoveMode(1);

        //待ち時間を設定
        scrollview.setScrollWaitTime(6000);

        OmoteLog.i("omote_sdk", "LinearLayout.height : " + menuIconsHeight);
        OmoteLog.i("omote_sdk", "bannerWidth : " + bannerWidth);

        //UIスレッドで実行する
        Handler handler = new Handler( Looper.getMainLooper() );
        // Attaching, margins and starting the scroll happen on the main thread under the promise
        // lock, after checking again that remove has not been called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(bannerPromise)
                {
                    //promiseが無効になっていたら処理を中止
                    if( bannerPromise.isRemoveCalled() )
                        return;

                    activity.addContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    //表示するアイコン間にスキマを入れる
                    for (ImageView iv : imageViews) {
                        ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) iv.getLayoutParams();

                        if (params == null) {
                            continue;
                        }

                        // 最後の要素以外にマージンをつける
                        if (iv != imageViews.get(imageViews.size() - 1)) {
                            // The gap is a bottom margin on every view but the last, matching the
                            // gap counted into each icon's height above.
                            params.bottomMargin = gapSpace;
                        }
                    }

                    // This uses the waiting start, unlike the horizontal scroller, which starts
                    // scrolling right away.
                    scrollview.startWaitAutoScroll();
                }
            }
        });
    }

    /**
     * アイコンを表示
     * @param activity 対象のアクティビティ
     * @param adInfo 広告情報
     * @param position 広告位置
     * @param density 解像度
     * @param bannerPromise 格納先 AdViewPromise
     */
    private static void showIcon(final Activity activity, AdInfo[] adInfo, final String position, final float density, final AdViewPromise bannerPromise) {

        //promiseが無効になっていたら処理を中止
        if( bannerPromise.isRemoveCalled() ){
            // Returns before resolving, so a removed promise is never given this layout.
            OmoteLog.w("omote_sdk", "すでに remove() が呼ばれているので表示を中止します。");
            return;
        }

        //親となるレイアウト
        final RelativeLayout layout = new RelativeLayout(activity);

        // 先に作ってしまう
        bannerPromise.resolve( layout );

        //バナー位置調整
        if (position.equals("BOTTOM_LEFT"))     layout.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        else if (position.equals("BOTTOM_RIGHT"))layout.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        else if (position.equals("TOP_LEFT"))   layout.setGravity(Gravity.LEFT | Gravity.TOP);
        else if (position.equals("TOP_RIGHT"))  layout.setGravity(Gravity.RIGHT | Gravity.TOP);

        //アイコンを縦一列に並べたレイアウト
        final LinearLayout iconColumn = new LinearLayout(activity);
        // Positions other than the four corners leave RelativeLayout's default gravity in place.
        // The promise was already resolved with this layout just above.
        iconColumn.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        iconColumn.setOrientation(LinearLayout.VERTICAL);

        //親レイアウトに追加
        layout.addView(iconColumn);

        // Counts decoded icons only. With zero icons, nothing is attached, even though the promise
        // already holds the layout.
        int iconNum = 0;

        final ArrayList<ImageView>    imageViews = new ArrayList<ImageView>();

        // Each ad appears exactly once. There is no scrolling and no repetition, so a long list
        // simply makes the column longer.
        for(final AdInfo iconAdInfo: adInfo)
        {
            //解像度に応じて画像を拡大・縮小
            //キャッシュの画像ファイルをデコード
            Bitmap sourceBitmap = BitmapFactory.decodeFile(getFileFullPath(iconAdInfo.URL));

            if(sourceBitmap == null){
                OmoteLog.w("omote_sdk", "画像ファイルデコード失敗：" + iconAdInfo.URL);
                continue;
            }

            final Bitmap imgBitmap;
            if(density != 1){
                int scaledWidth = (int) (sourceBitmap.getWidth() * density);
                int scaledHeight = (int) (sourceBitmap.getHeight() * density);
                imgBitmap = Bitmap.createScaledBitmap(sourceBitmap,scaledWidth,scaledHeight,false);
            }else{
                imgBitmap = sourceBitmap;
            }

            ImageView iv = new ImageView(activity);
            iv.setImageBitmap(imgBitmap);

            //タッチ時の挙動
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!mClicked){
                        mClicked = true;
                        //計測広告APIを実行
                        MeasurementAdApiRequest.sendMeasurementAd(activity, iconAdInfo.ID);

                        // 5秒間は次のクリックを受け付けない
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mClicked = false;
                            }
                        }, 5000);
                    }
                }
            });

            imageViews.add( iv );
            iconColumn.addView( iv );

            iconNum++;
        }

        // Skipping the post when no icon decoded keeps an empty full-screen layout off the screen.
        if (iconNum > 0)
        {
            //UIスレッドで実行する
            Handler handler = new Handler( Looper.getMainLooper() );
            handler.post( new Runnable() {
                @Override
                public void run() {
                    synchronized(bannerPromise)
                    {
                        //promiseが無効になっていたら処理を中止
                        if( bannerPromise.isRemoveCalled() )    return;

                        // As in the other builders, the layout is attached only if remove has not
                        // been called since the promise was resolved.
                        activity.addContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                        //表示するアイコン間にスキマを入れる
                        for (ImageView iv : imageViews) {
                            ViewGroup.MarginLayoutParams params =
                            (ViewGroup.MarginLayoutParams) iv.getLayoutParams();

                            if (params == null) {
                                continue;
                            }

                            // 最後の要素以外に 5px マージンをつける
                            if (iv != imageViews.get(imageViews.size() - 1)) {
                                // A fixed 5 px regardless of density, unlike the density-scaled
                                // gap that the scrolling builders use.
                                params.bottomMargin = 5;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * ポップアップ広告を表示
     * @param activity 対象のアクティビティ
     * @param adInfo 広告情報
     * @param density 解像度
     * @param promise 格納先 AdViewPromise
     */
    private static void showPopup(final Activity activity, AdInfo[] adInfo, final float density, final AdViewPromise promise ) {

        //ポップアップ広告は1つしか表示しない
        final AdInfo popupAdInfo = adInfo[0];

        //キャッシュの画像ファイルをデコード
        // Only the first ad is shown and the others are ignored. A failed decode returns with the
        // promise unresolved.
        Bitmap popupBitmap = BitmapFactory.decodeFile(getFileFullPath(popupAdInfo.URL));

        if(popupBitmap == null){
            OmoteLog.w("omote_sdk", "画像ファイルデコード失敗：" + popupAdInfo.URL);
            return;
        }

        //ポップアップ広告生成
        final PopupAd popup = new PopupAd(activity, popupBitmap, density);

        //UIスレッドで実行する
        Handler handler = new Handler( Looper.getMainLooper() );
        // The dialog is created inside the posted Runnable because it needs the main thread. The
        // PopupAd view above is built on the calling thread.
        handler.post( new Runnable() {
            @Override
            public void run() {
                // If remove was called before this runs, no dialog is created and the promise
                // stays unresolved.
                synchronized(promise)
                {
                    //promiseが無効になっていたら処理を中止
                    if( promise.isRemoveCalled() )   return;


                    //ポップアップ広告
                    final Dialog dialog = new Dialog(activity);
                    // Resolved with the dialog before it is configured or shown, so a later remove
                    // can reach it.
                    promise.resolve( dialog );

                    // requestFeature must be called before setContentView, or the platform rejects
                    // it, so this order must stay.
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    // The transparent background means only the PopupAd view is drawn, with no
                    // standard dialog frame around it.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(popup);

                    //広告自体がクリックされた時の挙動
                    popup.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //計測広告APIを実行
                            MeasurementAdApiRequest.sendMeasurementAd(activity, popupAdInfo.ID);
                            // 実行したらとりあえず閉じる
                            dialog.dismiss();
                        }
                    });

                    //×ボタンが押された場合の挙動
                    popup.setOnCloseButtonClickListener(new View.OnClickListener() {
                        // The close button only dismisses the dialog and sends nothing.
                        @Override
                        public void onClick(View v) {
                            // 閉じるだけ
                            dialog.dismiss();
                        }
                    });

                    // Shown last, once the content and both listeners are in place.
                    dialog.show();
                }
            }
        });
    }


    /**
     * 画像のフルパスを取得
     * @param url 画像のURL
     */
    public static String getFileFullPath(String url) {

        //画像ファイルパスを取得
        String path =  ImageFileCacheManager.getFileFullPath(mSharedContext,url);
        // Logs every lookup, and each builder calls this once per decoded image, including every
        // repeated copy in the scrollers.
        OmoteLog.i("omote_sdk","java path = " + path);
        return path;
    }
}
