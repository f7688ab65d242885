/*
 * Base of the SDK tests, run by Robolectric. One TestServer serves every test in the JVM and is
 * reset before each. Each test gets two SDK static fields cleared by reflection, a new Activity
 * with window focus, and OmotenashiUnity.initialize called on it. The helpers poll the main looper
 * while background requests run, walk view trees by type, and set the /Ad answer.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.zenvanex.omotenashi.image.ImageFileCacheManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A focused Activity, initialized as a game does, against the tests' own server. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Static and made only while null, so every test shares one server, one port and one url.
     */
    static TestServer server;

    Activity activity;

    @Before
    public void startGame() throws Exception {
        if (server == null) {
            server = new TestServer();
        }
        // Clears the recorded requests and restores the default answers, so each test starts with
        // no /Ad answer until it calls answerAds.
        server.reset();
        // One process a test: the SDK's per-process state starts anew
        setStatic(ImageFileCacheManager.class, "sInstance", null);
        setStatic(OmotenashiUnity.class, "mClicked", false);
        // windowFocusChanged(true) gives the Activity's window focus, as the class comment's
        // focused Activity needs.
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        OmotenashiUnity.initialize(activity);
    }

    /**
     * setAccessible allows private fields, and passing null as the target works only for static
     * fields.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of idle plus a 50 ms sleep, about 10 s. The sleep lets background
        // threads such as HTTP requests go on, and idle runs what they have posted back.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition still doesn't hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** Lets posted work and requests run for a while, for checks that nothing was sent. */
    static void settle() throws InterruptedException {
        // Ten rounds, about half a second of real time, with no condition to end early.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Every view of a type under the activity's content. */
    <T extends View> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Only views under android.R.id.content are searched, so a Dialog's views are never found
        // here.
        collect(activity.findViewById(android.R.id.content), type, found);
        return found;
    }

    /**
     * Depth-first with a parent before its children, so list order follows the view tree; tests
     * rely on that order when they index the list.
     */
    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** An /Ad answer of that type, one ad per image size given ("100x100"). */
    void answerAds(String type, String... sizes) {
        StringBuilder ads = new StringBuilder();
        for (int i = 0; i < sizes.length; i++) {
            // Ads are numbered "ad0", "ad1" and so on. For example, answerAds("BANNER", "100x20")
            // answers {"AD_TYPE":"BANNER","ADS":[{"ID":"ad0","URL":"<server
            // url>/img/100x20.png"}]}.
            ads.append(i > 0 ? "," : "").append("{\"ID\":\"ad").append(i).append("\",\"URL\":\"")
                    .append(sizes[i].startsWith("http") ? sizes[i] : server.url + "/img/" + sizes[i] + ".png").append("\"}");
        }
        server.answers.put("/Ad", "{\"AD_TYPE\":\"" + type + "\",\"ADS\":[" + ads + "]}");
    }
}
