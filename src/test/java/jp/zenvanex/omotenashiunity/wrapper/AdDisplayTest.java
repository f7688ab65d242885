/*
 * Drives the SDK's ad display through OmotenashiUnity.showAd and showAdAutoSize on the focused
 * Activity that SdkTestBase sets up, with each /Ad answer set by answerAds and the images served
 * by TestServer. Timed behaviour such as refreshes, scrolling and the click lock is reached by
 * moving the main looper's clock with advance. Results of background requests are polled with
 * until. Ad views are looked for under the content view with find, while popups are looked for
 * under the latest dialog's decor view with collect. The cache test calls ImageFileCacheManager
 * directly, on files whose times it sets itself.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.zenvanex.omotenashi.image.ImageFileCacheManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The ad jobs, through OmotenashiUnity.showAd on a focused Activity. */
public class AdDisplayTest extends SdkTestBase {

    /**
     * idleFor moves the Robolectric main looper's clock forward and runs every task due in that
     * span, so delays of many seconds pass at once instead of in real time.
     */
    private static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits until exactly one ImageView is under the content view, then runs 100 ms of looper time
     * so work posted just after it appears is done before its position or image is read.
     */
    private ImageView shownBanner() throws InterruptedException {
        until(() -> find(ImageView.class).size() == 1);
        advance(100);
        return find(ImageView.class).get(0);
    }

    @Test
    public void oneBannerIsRequestedShownAtItsPositionAndRefreshed() throws InterruptedException {
        // Asked first so the id is stored and the /Ad request carries it: the first /InstallId
        // request gets "install-1", since TestServer fills %d with 1.
        OmotenashiUnity.getInstallId();
        answerAds("BANNER", "100x20");
        OmotenashiUnity.showAd(activity, "BANNER", "TOP_RIGHT", 5, 1);
        ImageView banner = shownBanner();

        TestServer.Request ad = server.received("/Ad").get(0);
        assertEquals(activity.getPackageName(), ad.query.get("PACKAGE"));
        assertEquals("install-1", ad.params.get("INSTALL_ID"));
        // The three values come from showAd's second, third and fourth arguments: "BANNER",
        // "TOP_RIGHT" and 5.
        assertEquals("BANNER TOP_RIGHT 5", ad.params.get("AD_TYPE") + " " + ad.params.get("POSITION") + " " + ad.params.get("SHOW_ID"));
        View layout = (View) banner.getParent();
        // TOP_RIGHT shows as the banner's right edge at the parent layout's width and its top at
        // 0.
        assertEquals(layout.getWidth(), banner.getRight());
        assertEquals(0, banner.getTop());

        // Ten seconds on, a second /Ad must arrive and a different ImageView object must replace
        // the first, which proves the view was rebuilt rather than left in place.
        advance(10000);
        until(() -> server.received("/Ad").size() == 2 && find(ImageView.class).size() == 1
                && find(ImageView.class).get(0) != banner);
        // the image was cached by the first request
        assertEquals(1, server.received("/img/100x20.png").size());

        // a refresh that brings several ads puts the row in the single banner's place
        answerAds("BANNER", "200x50", "200x50", "200x50");
        advance(10000);
        until(() -> find(HorizontalScrollViewForIconArray.class).size() == 1);
        settle();
        // Nine image views, as in severalBannersScrollInARowThatWraps: the three ads repeated
        // three times.
        assertEquals(9, find(ImageView.class).size());
    }

    @Test
    public void anExternalBannerGoesToUnityAndShowsNothing() throws InterruptedException {
        // A size that starts with "http" is used by answerAds as the ad's URL unchanged, so this
        // image lies outside the test server.
        answerAds("BANNER", "http://ads.example.com/b.png");
        OmotenashiUnity.showAd(activity, "BANNER", "BOTTOM", 1, 1);
        // The test waits for a log under the "Unity" tag and reads its message as the call made to
        // Unity.
        until(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
        assertEquals("OmotePlugin.showExternalAd(http://ads.example.com/b.png)", ShadowLog.getLogsForTag("Unity").get(0).msg);
        // the content view alone, and no image fetched
        assertEquals(1, find(View.class).size());
        // getFileFullPath gives the cache file for that URL, so its absence shows the image was
        // never downloaded.
        assertFalse(new File(OmotenashiUnity.getFileFullPath("http://ads.example.com/b.png")).exists());
    }

    @Test
    public void gcDeletesOnlyCachedImagesOlderThanThreeDays() throws Exception {
        // Files are made at the cache paths of two test-server images without any download. One is
        // four days old and one is two days old, on either side of the three days in the test's
        // name.
        File old = new File(ImageFileCacheManager.getFileFullPath(activity, server.url + "/img/1x1.png"));
        File fresh = new File(ImageFileCacheManager.getFileFullPath(activity, server.url + "/img/2x2.png"));
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile() && fresh.createNewFile());
        old.setLastModified(System.currentTimeMillis() - Duration.ofDays(4).toMillis());
        fresh.setLastModified(System.currentTimeMillis() - Duration.ofDays(2).toMillis());

        // SdkTestBase clears sInstance before each test, so this is a new manager working on the
        // files just made.
        ImageFileCacheManager.getInstance(activity).gc();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void severalBannersScrollInARowThatWraps() throws InterruptedException {
        answerAds("BANNER", "200x50", "200x50", "200x50");
        OmotenashiUnity.showAd(activity, "BANNER", "BOTTOM", 1, 1);
        until(() -> find(HorizontalScrollViewForIconArray.class).size() == 1);
        HorizontalScrollViewForIconArray row = find(HorizontalScrollViewForIconArray.class).get(0);
        // one copy is 3 * (200 + 5) = 615 pixels, repeated to fill 2 copies and the screen
        assertEquals(9, find(ImageView.class).size());

        // Thirty seconds of looper time with nothing else posted lets the row's own scrolling run.
        advance(30000);
        // 300 px after 30 s, within 2 px, means 10 px per second.
        assertEquals(300, row.getScrollX(), 2);
        advance(40000);
        // At 70 s the row would be at 700 px, past one copy's 615 px, so it has jumped back by one
        // copy: 700 - 615 = 85.
        assertEquals(700 - 615, row.getScrollX(), 2);
    }

    @Test
    public void iconsStandInAColumnFromTheirCachedFiles() throws InterruptedException {
        // Three different image sizes give three different URLs, each cached under its own file.
        answerAds("ICON", "100x100", "100x101", "100x102");
        OmotenashiUnity.showAd(activity, "ICON", "BOTTOM_RIGHT", 1, 1);
        until(() -> find(ImageView.class).size() == 3);
        advance(100);
        List<ImageView> icons = find(ImageView.class);
        // Icons stack downward with a 5 px gap, so each icon's top is the previous icon's bottom
        // plus 5.
        assertEquals(icons.get(0).getBottom() + 5, icons.get(1).getTop());
        assertEquals(icons.get(1).getBottom() + 5, icons.get(2).getTop());
        assertTrue(new File(OmotenashiUnity.getFileFullPath(server.url + "/img/100x102.png")).isFile());
    }

    /**
     * The popup lives in a Dialog's window, not under the activity's content, which find can't
     * reach, so collect walks that dialog's decor view.
     */
    private PopupAd shownPopup() throws InterruptedException {
        OmotenashiUnity.showAd(activity, "POPUP", "CENTER", 1, 1);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<PopupAd> popups = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), PopupAd.class, popups);
        return popups.get(0);
    }

    @Test
    public void aPopupClosesByItsButtonAndMeasuresAClickOnTheAd() throws InterruptedException {
        answerAds("POPUP", "300x250");
        PopupAd popup = shownPopup();
        List<Button> buttons = new ArrayList<>();
        collect(popup, Button.class, buttons);
        // The first Button found in the popup is the close button with the text "×"; clicking it
        // dismisses the dialog.
        assertEquals("×", buttons.get(0).getText().toString());
        buttons.get(0).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Dialog first = ShadowDialog.getLatestDialog();
        popup = shownPopup();
        // A second showAd opens a new Dialog instead of showing the dismissed one again.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        // Clicking the ad view itself also closes the dialog and sends /MeasurementAd with the
        // ad's ID; answerAds numbers ads from "ad0".
        popup.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        until(() -> server.received("/MeasurementAd").size() == 1);
        assertEquals("ad0", server.received("/MeasurementAd").get(0).params.get("AD_ID"));
    }

    @Test
    public void vscrollIconsMoveByOneIconAfterTheWait() throws InterruptedException {
        answerAds("ICON", "100x100", "100x100", "100x100", "100x100");
        OmotenashiUnity.showAd(activity, "VSCROLL_ICON", "TOP_LEFT", 1, 2);
        until(() -> find(VerticalScrollViewForIconArray.class).size() == 1);
        // The request goes out as "ICON" even though showAd was given "VSCROLL_ICON".
        assertEquals("ICON", server.received("/Ad").get(0).params.get("AD_TYPE"));
        VerticalScrollViewForIconArray column = find(VerticalScrollViewForIconArray.class).get(0);

        // Still at 0 after 5 s, the column has moved one icon plus its gap, 100 + 5 = 105 px, by 7
        // s, and has moved two, 210 px, by 13.6 s.
        advance(5000);
        assertEquals(0, column.getScrollY());
        advance(2000);
        assertEquals(105, column.getScrollY());
        advance(6600);
        assertEquals(210, column.getScrollY());
    }

    /**
     * xhdpi is density 2.0, so the 100x20 image is scaled to 200x40.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void showAdAutoSizeScalesTheImageByTheDensity() throws InterruptedException {
        answerAds("BANNER", "100x20");
        OmotenashiUnity.showAdAutoSize(activity, "BANNER", "BOTTOM", 1, 1);
        ImageView banner = shownBanner();
        assertEquals(200, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        assertEquals(40, ((BitmapDrawable) banner.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void aClickIsMeasuredOpensTheLandingPageAndIsIgnoredFor5Seconds() throws InterruptedException {
        answerAds("BANNER", "100x20");
        OmotenashiUnity.showAd(activity, "BANNER", "BOTTOM", 1, 1);
        ImageView banner = shownBanner();

        // The click sends /MeasurementAd, and the URL in TestServer's answer is opened with an
        // ACTION_VIEW intent.
        banner.performClick();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("https://example.com/landing", landing.getDataString());
        assertEquals("ad0", server.received("/MeasurementAd").get(0).params.get("AD_ID"));

        // A second click right away sends nothing more; settle gives any request half a second of
        // real time to show up.
        banner.performClick();
        settle();
        assertEquals(1, server.received("/MeasurementAd").size());
        // After 5 s of looper time, clicks are accepted again. SdkTestBase resets mClicked so this
        // lock never carries over between tests.
        advance(5000);
        banner.performClick();
        until(() -> server.received("/MeasurementAd").size() == 2);
    }

    @Test
    public void removeTakesTheAdOffAndStopsTheRefresh() throws InterruptedException {
        answerAds("BANNER", "100x20");
        // showAd returns an AdViewPromise; its remove takes the ad off the screen.
        AdViewPromise promise = OmotenashiUnity.showAd(activity, "BANNER", "BOTTOM", 1, 1);
        shownBanner();

        promise.remove();
        settle();
        assertTrue(find(ImageView.class).isEmpty());
        // Ten seconds is the refresh period seen in the first test, so a refresh still running
        // would have sent a second /Ad.
        advance(10000);
        settle();
        assertEquals(1, server.received("/Ad").size());
    }
}
