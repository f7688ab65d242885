/*
 * Calls OmotenashiUnity's measurement, id and settings methods the way a game does, after
 * SdkTestBase has initialized the SDK on a fresh Activity, and checks what TestServer recorded:
 * query holds the URL's query values and params holds the form body's values. Sends that happen in
 * the background are awaited with until or last. getInstallId gives its result within the call, so
 * its tests check request counts right away. The last test calls AdInfo.buildFromJsonString
 * directly, with no server.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import java.util.Map;

import jp.zenvanex.omotenashi.api.AdInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The measurement, id and setting jobs, through OmotenashiUnity as a game calls them. */
public class MeasurementJobsTest extends SdkTestBase {

    /**
     * Waits until the path has at least one request and returns the newest; if none comes within
     * about 10 s, until's assertion fails the test.
     */
    private TestServer.Request last(String path) throws InterruptedException {
        until(() -> !server.received(path).isEmpty());
        return server.received(path).get(server.received(path).size() - 1);
    }

    @Test
    public void initializeSetsTheLogLevelFromTheApp() {
        // SdkTestBase initialized on an app that isn't debuggable, so nothing is logged under
        // "omote_sdk".
        OmotenashiUnity.getAdHeight();
        assertTrue(ShadowLog.getLogsForTag("omote_sdk").isEmpty());

        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Initialized again after the flag is set, since the log level is taken when initialize
        // runs.
        OmotenashiUnity.initialize(activity);
        OmotenashiUnity.getAdHeight();
        assertEquals("bannerHeight:100", ShadowLog.getLogsForTag("omote_sdk").get(0).msg);
    }

    @Test
    public void sendConversionSendsTheAppViewerIdUntilItIsDeleted() throws InterruptedException {
        OmotenashiUnity.sendConversion("viewer-1");
        TestServer.Request conversion = last("/Conversion");
        assertEquals("viewer-1", conversion.params.get("APP_VIEWER_ID"));
        assertEquals(activity.getPackageName(), conversion.query.get("PACKAGE"));
        // PACKAGE and SDK_VERSION arrive in the URL query, while APP_VIEWER_ID comes in the body.
        assertEquals(OmotenashiUnity.getSdkVersion(), conversion.query.get("SDK_VERSION"));

        OmotenashiUnity.deleteAppViewerId();
        OmotenashiUnity.sendSession();
        assertFalse(last("/Session").params.containsKey("APP_VIEWER_ID"));
    }

    @Test
    public void getInstallIdAsksTheServerOnceAndKeepsTheId() {
        assertNull(OmotenashiUnity.getInstallIdLocal());
        assertTrue(server.received("/InstallId").isEmpty());

        // The first call asks the server and gets "install-1". The second call gives back the
        // stored id without asking, so /InstallId is received only once.
        assertEquals("install-1", OmotenashiUnity.getInstallId());
        assertEquals("install-1", OmotenashiUnity.getInstallId());
        assertEquals("install-1", OmotenashiUnity.getInstallIdLocal());
        assertEquals(1, server.received("/InstallId").size());
    }

    @Test
    public void deleteInstallIdMakesTheNextGetAskAgain() {
        OmotenashiUnity.getInstallId();
        OmotenashiUnity.deleteInstallId();
        assertNull(OmotenashiUnity.getInstallIdLocal());
        // The next call asks again; as the path's second request, TestServer's answer is
        // "install-2".
        assertEquals("install-2", OmotenashiUnity.getInstallId());
    }

    @Test
    public void aFailedInstallIdRequestGivesNullAndStoresNothing() {
        // With no answer set, TestServer replies 500. The id comes back null, nothing is stored,
        // and the request isn't repeated.
        server.answers.remove("/InstallId");
        assertNull(OmotenashiUnity.getInstallId());
        assertNull(OmotenashiUnity.getInstallIdLocal());
        assertEquals(1, server.received("/InstallId").size());
    }

    @Test
    public void sendSessionSendsTheInstallId() throws InterruptedException {
        OmotenashiUnity.getInstallId();
        OmotenashiUnity.sendSession();
        assertEquals("install-1", last("/Session").params.get("INSTALL_ID"));
    }

    @Test
    public void ltvParametersAreSentOnceWithTheCvPoint() throws InterruptedException {
        OmotenashiUnity.addParameter("LEVEL", "3");
        OmotenashiUnity.sendLtv(120);
        Map<String, String> first = last("/Ltv").params;
        assertEquals("120", first.get("CV_POINT"));
        assertEquals("3", first.get("LEVEL"));

        OmotenashiUnity.sendLtv(5);
        // Waited on by count, because last would otherwise return the first /Ltv, which is already
        // recorded.
        until(() -> server.received("/Ltv").size() == 2);
        // A parameter goes with the next sendLtv only, and the second send no longer carries
        // LEVEL.
        assertFalse(last("/Ltv").params.containsKey("LEVEL"));
    }

    @Test
    public void sendEventSendsItsNineValues() throws InterruptedException {
        // The price 1.5 and the quantity 2 arrive as the text "1.5" and "2".
        OmotenashiUnity.sendEvent(7, "buy", "shop", "o-1", "sku-1", "剣", 1.5, 2, "JPY");
        Map<String, String> event = last("/Event").params;
        assertEquals("7 buy shop o-1 sku-1 剣 1.5 2 JPY", String.join(" ", event.get("EVENT_ID"), event.get("ACTION"),
                event.get("LABEL"), event.get("ORDER_ID"), event.get("SKU"), event.get("ITEM_NAME"),
                event.get("PRICE"), event.get("QUANTITY"), event.get("CURRENCY")));
    }

    @Test
    public void sdkVersionAndEdition() {
        assertEquals("1.0.0", OmotenashiUnity.getSdkVersion());
        assertEquals("UNITY", OmotenashiUnity.getSdkEdition());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void getAdHeightScalesByTheDensity() {
        // The 100 logged at normal density, doubled at xhdpi, gives 200.
        assertEquals(200, OmotenashiUnity.getAdHeight());
    }

    @Test
    public void whileRequestsAreDisabledNothingIsSent() throws InterruptedException {
        OmotenashiUnity.setRequestEnabled(false);
        assertFalse(OmotenashiUnity.isRequestEnabled());

        answerAds("BANNER", "100x20");
        assertNull(OmotenashiUnity.getInstallId());
        OmotenashiUnity.sendConversion("viewer-1");
        OmotenashiUnity.sendSession();
        OmotenashiUnity.sendLtv(1);
        OmotenashiUnity.sendEvent(1, "a", "b", "c", "d", "e", 1, 1, "JPY");
        OmotenashiUnity.showAd(activity, "BANNER", "BOTTOM", 1, 1);
        // settle gives background sends half a second to reach the server before the six paths are
        // checked for no requests.
        settle();
        for (String path : new String[] {"/InstallId", "/Conversion", "/Session", "/Ltv", "/Event", "/Ad"}) {
            assertTrue(path, server.received(path).isEmpty());
        }

        OmotenashiUnity.setRequestEnabled(true);
        assertTrue(OmotenashiUnity.isRequestEnabled());
        OmotenashiUnity.sendSession();
        // last fails the test unless this /Session actually arrives once requests are enabled
        // again.
        last("/Session");
    }

    @Test
    public void aFailedRequestIsRetriedOnlyWhenTheRequestAllowsIt() throws InterruptedException {
        // reset sets no /Ad answer, so both /Session and /Ad get 500. /Session is sent four times,
        // once plus three retries, and /Ad only once.
        server.answers.remove("/Session");
        OmotenashiUnity.sendSession();
        OmotenashiUnity.showAd(activity, "BANNER", "BOTTOM", 1, 1);
        until(() -> server.received("/Session").size() == 4);
        settle();
        assertEquals(4, server.received("/Session").size());
        assertEquals(1, server.received("/Ad").size());
    }

    @Test
    public void adAnswersOfAnotherTypeOrBadJsonGiveNoAds() {
        // An answer of another AD_TYPE, or one that isn't JSON, gives null. A matching type with
        // an empty ADS list gives an empty array instead.
        assertNull(AdInfo.buildFromJsonString("{\"AD_TYPE\":\"ICON\",\"ADS\":[]}", "BANNER"));
        assertNull(AdInfo.buildFromJsonString("<html>", "BANNER"));
        assertEquals(0, AdInfo.buildFromJsonString("{\"AD_TYPE\":\"BANNER\",\"ADS\":[]}", "BANNER").length);
    }
}
