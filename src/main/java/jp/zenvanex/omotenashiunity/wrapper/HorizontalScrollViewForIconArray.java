/*
 * Scrolls a horizontal strip continuously at a speed in px per second, driven by a Runnable
 * reposted every 16 ms on the view's own handler. Position is a float advanced by elapsed uptime,
 * so late frames do not change the speed. Past the loop width it wraps back by that width. The
 * setters are read on every frame, and detaching from the window stops the loop.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import android.content.Context;
import android.os.SystemClock;
import android.widget.HorizontalScrollView;

/**
 * 自動で横にスクロールし続けるアイコン列のビュー<br/>
 * ループ幅までスクロールしたらその分だけ戻り、繰り返した列が途切れないように見せる
 */
public class HorizontalScrollViewForIconArray extends HorizontalScrollView{

    private static final long FRAME_INTERVAL = 16;    //!< スクロール更新間隔(ms)

    private int mLoopWidth = 0;    //!< ループ幅(px)
    private int mAutoMoveSpeed = 0;    //!< 移動速度(px/秒)
    private float mPosition;    //!< 現在のスクロール位置
    private long mLastTime;    //!< 前回更新した時刻

    private final Runnable mScroller = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // Each step follows elapsed time; for example, 120 px/s and a 20 ms gap give 120 × 20
            // / 1000 = 2.4 px.
            mPosition += mAutoMoveSpeed * (now - mLastTime) / 1000f;
            mLastTime = now;

            //ループ幅を越えたら戻す
            if( mLoopWidth > 0 && mPosition >= mLoopWidth ){
                // Subtracting rather than resetting keeps the overshoot, so width 300 and position
                // 301.2 become 1.2. With a width of 0 the strip never wraps.
                mPosition -= mLoopWidth;
            }
            scrollTo((int) mPosition, 0);
            postDelayed(this, FRAME_INTERVAL);
        }
    };

    public HorizontalScrollViewForIconArray(Context context){
        super(context);
    }

    /**
     * ループ幅を設定する
     * @param loopWidth 列1つ分の幅(px)
     */
    public void setLoopWidth(int loopWidth){
        mLoopWidth = loopWidth;
    }

    /**
     * 移動速度を設定する
     * @param speed 1秒あたりの移動量(px)
     */
    public void setAutoMoveSpeed(int speed){
        mAutoMoveSpeed = speed;
    }

    /**
     * 自動スクロールを開始する
     */
    public void startAutoScroll(){
        // Removing first keeps only one loop running when start is called twice. The position
        // restarts from the current scroll offset.
        removeCallbacks(mScroller);
        mPosition = getScrollX();
        mLastTime = SystemClock.uptimeMillis();
        postDelayed(mScroller, FRAME_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow(){
        //画面から外されたら止める
        removeCallbacks(mScroller);
        super.onDetachedFromWindow();
    }
}
