/*
 * Tracks the single view or dialog shown for one ad and lets the game take it down. resolve
 * records the shown item and replaces whatever was recorded before. removeSub clears the record
 * and detaches the item on the UI thread, and remove also sets a flag that other code reads
 * through isRemoveCalled. Every method is synchronized on the promise, so recording and clearing
 * never interleave.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * showAd が返す、表示された広告への手がかり<br/>
 * 広告が表示されると resolve され、remove() で広告を取り除く
 */
public class AdViewPromise{

    private String mType;    //!< 広告タイプ
    private View mView;    //!< 表示したビュー
    private Dialog mDialog;    //!< 表示したダイアログ(ポップアップ)
    private boolean mRemoveCalled = false;    //!< remove() が呼ばれたか

    /**
     * 広告タイプを設定する
     * @param type 広告タイプ
     */
    public void setType(String type){
        mType = type;
    }

    /**
     * 表示したビューを記録する
     * @param view 表示したビュー
     */
    public synchronized void resolve(View view){
        // A view and a dialog never coexist, because each resolve clears the other field;
        // isExistView is true for whichever was recorded last.
        mView = view;
        mDialog = null;
    }

    /**
     * 表示したダイアログを記録する
     * @param dialog 表示したダイアログ
     */
    public synchronized void resolve(Dialog dialog){
        mDialog = dialog;
        mView = null;
    }

    /**
     * 表示中のビューまたはダイアログがあるか
     */
    public synchronized boolean isExistView(){
        return mView != null || mDialog != null;
    }

    /**
     * remove() が呼ばれたか
     */
    public synchronized boolean isRemoveCalled(){
        return mRemoveCalled;
    }

    /**
     * 表示中のビューまたはダイアログを画面から取り除く(UIスレッドで実行)
     */
    public synchronized void removeSub(){
        // Fields are copied and cleared inside the lock before the UI work. A second removeSub
        // therefore finds nothing and does not remove the same item twice, even while the posted
        // task is still pending.
        final View view = mView;
        final Dialog dialog = mDialog;
        mView = null;
        mDialog = null;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A view with no parent, or a parent that is not a ViewGroup, is left as it is.
                if( view != null && view.getParent() instanceof ViewGroup ){
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                if( dialog != null ){
                    dialog.dismiss();
                }
            }
        };
        // On the main thread the removal happens before removeSub returns; from any other thread
        // it is posted and happens later.
        if( Looper.myLooper() == Looper.getMainLooper() ){
            task.run();
        }else{
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * 広告を取り除き、以後は表示も更新もしない<br/>
     * ゲーム側から呼ばれる
     */
    public synchronized void remove(){
        // Unlike removeSub, remove marks the promise, and nothing in this class ever resets the
        // flag.
        mRemoveCalled = true;
        removeSub();
    }
}
