/*
 * Plays a game's part once through OmotenashiUnity and prints the SDK's log, then the views on
 * screen once an ad view or dialog has appeared. The ad's type, position and size come from the
 * system properties ad.type, ad.position and ad.size. It starts no TestServer and doesn't extend
 * SdkTestBase, so none of that setup or reset applies here.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: plays the Unity game's part against the ad server (see README), and prints the ads
 * on the screen with the SDK's log. Not a test; a plain test run skips it.
 *
 *   mvn -B test -Dtest=UnityGameExample -Dad.type=ICON -Dad.position=TOP_LEFT -Dad.size=3
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws InterruptedException {
        // Robolectric writes each android.util.Log call to this stream, so the SDK's log shows in
        // the output.
        ShadowLog.stream = System.out;
        // A development build of the game: the SDK logs at debug level
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();

        OmotenashiUnity.initialize(activity);
        System.out.println("getInstallId() = " + OmotenashiUnity.getInstallId());
        OmotenashiUnity.sendSession();
        // With no properties given, this shows a BANNER at BOTTOM, with 3 as the last argument and
        // 1 as the fourth.
        OmotenashiUnity.showAd(activity, System.getProperty("ad.type", "BANNER"),
                System.getProperty("ad.position", "BOTTOM"), 1, Integer.getInteger("ad.size", 3));

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Polls up to 200 times at 100 ms, about 20 s of real time, and stops once content has a
        // child or any dialog exists.
        for (int i = 0; i < 200 && content.getChildCount() == 0 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One more second of looper time lets layout and work posted shortly after the view
        // appears run before sizes are printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("== on the screen ==");
        for (int i = 0; i < content.getChildCount(); i++) {
            print(content.getChildAt(i), "");
        }
        // A popup ad sits in a Dialog, not under content, so its tree is printed separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    /**
     * Prints each view's class, size, screen position and scroll offsets depth-first, indenting
     * two more spaces for each level down.
     */
    private static void print(View view, String indent) {
        int[] place = new int[2];
        view.getLocationOnScreen(place);
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + " at (" + place[0] + "," + place[1] + ")" + " scroll (" + view.getScrollX() + "," + view.getScrollY() + ")");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
