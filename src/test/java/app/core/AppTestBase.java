/*
 * Shared Robolectric setup: before each test a server built on the settings map starts, the splash
 * runs and the activities it launched are cleared, and after each test the server stops. The
 * static helpers advance the paused main looper, send remote key presses, poll for conditions set
 * from other threads, hold the app's network calls on the ApiClient class lock and collect shown
 * views of a type.
 */
package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import com.valreno.bbxxm.LoadingActivity;
import stubs.StandInServer;

/** Starts the stand-in and the splash, as the app starts, before each test; a TV is never in touch mode. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;
    // the online settings that the stand-in's collector answers with
    protected final Map<String, String> settings = new HashMap<>();

    @Before
    public void startApp() throws Exception {
        server = new StandInServer(settings);
        server.proxyTheApp();
        // Out of touch mode, tiles that are only focusable can take focus, as they do with a
        // remote.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // Lets the splash's posted and delayed work run for half a second of looper time.
        idle(500);
        // Drops the intents the splash started, so a test sees only the activities it starts
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static ActivityController<VideoActivity> play(String topic, String index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("tid", topic).putExtra("index", index);
        // setup takes the activity through create, start and resume before the controller is
        // returned.
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    /** Keeps the app's requests waiting, for up to 2 s, until the latch it gives is counted down. */
    static CountDownLatch holdTheNetwork() throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1), answer = new CountDownLatch(1);
        new Thread(() -> {
            // Holding this monitor blocks any app code that synchronizes on ApiClient.class until
            // the latch is counted down or 2 s pass.
            synchronized (ApiClient.class) {
                held.countDown();
                try {
                    answer.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        // Returns only once the lock is taken, so the caller's next request is sure to wait.
        held.await();
        return answer;
    }

    /** Waits for the player's lookup thread and lets the UI thread play its answer. */
    static VideoActivity playing(VideoActivity player) throws Exception {
        // Each poll runs queued main-looper work first, so an answer handed to the UI thread can
        // start playback.
        waitFor(() -> {
            idle(0);
            return player.videoView.isPlaying();
        });
        return player;
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs everything due; 0 runs only what
        // is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void press(Activity activity, int keyCode) {
        // A down and an up, as a remote sends them, then pending UI work runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(0);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times, 50 ms apart, about 5 s in all, and returns quietly on timeout,
        // leaving the asserts to fail.
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(50);
    }

    static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Hidden views and their subtrees are still searched, but only shown matches are kept.
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    static <T> List<T> all(Activity activity, Class<T> type) {
        return all(activity.getWindow().getDecorView(), type);
    }
}
