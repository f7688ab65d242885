/*
 * Builds a pop-up ad layout: an ImageView showing the bitmap scaled by density, with a close
 * button pinned to its top right corner. The close button's listener is supplied from outside
 * through setOnCloseButtonClickListener.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * ポップアップ広告のビュー<br/>
 * 広告画像と右上の×ボタンを持つ。画像のクリックはこのビュー自身のリスナーが受け取る
 */
public class PopupAd extends RelativeLayout{

    private final Button mCloseButton;    //!< ×ボタン

    /**
     * @param context コンテキスト
     * @param bitmap 広告画像
     * @param density 解像度(画像の拡大・縮小率)
     */
    public PopupAd(Context context, Bitmap bitmap, float density){
        super(context);

        //広告画像を解像度に応じて拡大・縮小して表示
        ImageView image = new ImageView(context);
        // The generated id lets the button's RelativeLayout rules refer to the image;
        // View.generateViewId needs API level 17 or higher.
        image.setId(View.generateViewId());
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageBitmap(bitmap);
        // The size is the bitmap's pixel size times density, truncated; a 300×250 bitmap at
        // density 2 gives 600×500 px.
        addView(image, new LayoutParams((int) (bitmap.getWidth() * density), (int) (bitmap.getHeight() * density)));

        //画像の右上に×ボタン
        mCloseButton = new Button(context);
        mCloseButton.setText("×");
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // These two rules line up the button's top and right edges with the image's, so the button
        // sits inside the image's top right corner.
        params.addRule(ALIGN_TOP, image.getId());
        params.addRule(ALIGN_RIGHT, image.getId());
        addView(mCloseButton, params);
    }

    /**
     * ×ボタンが押された時のリスナーを設定する
     * @param listener リスナー
     */
    public void setOnCloseButtonClickListener(View.OnClickListener listener){
        mCloseButton.setOnClickListener(listener);
    }
}
