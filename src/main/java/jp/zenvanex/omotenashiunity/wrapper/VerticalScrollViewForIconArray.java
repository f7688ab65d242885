/*
 * Scrolls a vertical strip with a self-reposting Runnable on the view's handler, starting only
 * after the wait time. Mode 0 moves continuously at the set speed. Mode 1 moves to the next
 * target, one icon plus margin further on, then pauses for the wait time before the next step.
 * Position and target are floats and wrap back by the loop height together, so the step grid stays
 * aligned.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import android.content.Context;
import android.os.SystemClock;
import android.widget.ScrollView;

/**
 * 待ち時間の後に自動で縦にスクロールするアイコン列のビュー<br/>
 * 移動モード 0 は流れ続け、1 はアイコン1つとマージン分だけ動いて待つ。ループ高さまで進んだらその分だけ戻る
 */
public class VerticalScrollViewForIconArray extends ScrollView{

    private static final long FRAME_INTERVAL = 16;    //!< スクロール更新間隔(ms)

    private int mLoopHeight = 0;    //!< ループ高さ(px)
    private int mAutoMoveSpeed = 0;    //!< 移動速度(px/秒)
    private int mIconSize = 0;    //!< アイコンのサイズ(px)
    private int mIconMarginSize = 0;    //!< アイコン間のスペース(px)
    private int mMoveMode = 0;    //!< 移動モード
    private long mScrollWaitTime = 0;    //!< 待ち時間(ms)
    private float mPosition;    //!< 現在のスクロール位置
    private float mTarget;    //!< モード1で次に止まる位置
    private long mLastTime;    //!< 移動を数え始める時刻(前回の更新、待つ場合は待ち明け)

    private final Runnable mScroller = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // During a pause mLastTime lies in the future and the runnable is posted for that
            // moment. When it wakes, now - mLastTime is close to zero, so the pause adds no
            // distance.
            mPosition += mAutoMoveSpeed * (now - mLastTime) / 1000f;
            mLastTime = now;

            long delay = FRAME_INTERVAL;
            //モード1: アイコン1つ分動いたら止まって待つ
            if( mMoveMode == 1 && mPosition >= mTarget ){
                // Clamping to the target drops any overshoot so each stop is exact. For example,
                // with icon 100, margin 20, target 120 and position 123, the strip stops at 120
                // and the next target becomes 240.
                mPosition = mTarget;
                mTarget += mIconSize + mIconMarginSize;
                delay = mScrollWaitTime;
                // Moving the time base past the pause keeps the wait from being counted as travel
                // on the next frame.
                mLastTime = now + delay;
            }

            //ループ高さを越えたら戻す
            if( mLoopHeight > 0 && mPosition >= mLoopHeight ){
                mPosition -= mLoopHeight;
                // The target shifts with the position so mode 1 keeps its step spacing across the
                // wrap; for example, with loop 360, position 360 and target 480 become 0 and 120.
                mTarget -= mLoopHeight;
            }
            // The float position keeps sub-pixel progress between frames, and only the drawn
            // offset is rounded.
            scrollTo(0, Math.round(mPosition));
            postDelayed(this, delay);
        }
    };

    public VerticalScrollViewForIconArray(Context context){
        super(context);
    }

    /**
     * ループ高さを設定する
     * @param loopHeight 列1つ分の高さ(px)
     */
    public void setLoopHeight(int loopHeight){
        mLoopHeight = loopHeight;
    }

    /**
     * 移動速度を設定する
     * @param speed 1秒あたりの移動量(px)
     */
    public void setAutoMoveSpeed(int speed){
        mAutoMoveSpeed = speed;
    }

    /**
     * アイコンのサイズを設定する
     * @param size アイコンのサイズ(px)
     */
    public void setIconSize(int size){
        mIconSize = size;
    }

    /**
     * アイコン間のスペースを設定する
     * @param size スペース(px)
     */
    public void setIconMarginSize(int size){
        mIconMarginSize = size;
    }

    /**
     * 移動モードを設定する
     * @param mode 0:流れ続ける 1:アイコン1つ分ずつ動いて待つ
     */
    public void setMoveMode(int mode){
        mMoveMode = mode;
    }

    /**
     * 待ち時間を設定する
     * @param waitTime 待ち時間(ms)
     */
    public void setScrollWaitTime(int waitTime){
        mScrollWaitTime = waitTime;
    }

    /**
     * 待ち時間の後、自動スクロールを開始する
     */
    public void startWaitAutoScroll(){
        removeCallbacks(mScroller);
        mPosition = getScrollY();
        // The first target is one step below the current scroll, so mode 1 first stops after one
        // icon plus margin.
        mTarget = mPosition + mIconSize + mIconMarginSize;
        mLastTime = SystemClock.uptimeMillis() + mScrollWaitTime;
        // The first frame and the time base both sit the wait time ahead, so that frame moves
        // nothing. With a wait of 2000 ms, motion begins about 2 s after start.
        postDelayed(mScroller, mScrollWaitTime);
    }

    @Override
    protected void onDetachedFromWindow(){
        //画面から外されたら止める
        removeCallbacks(mScroller);
        super.onDetachedFromWindow();
    }
}
