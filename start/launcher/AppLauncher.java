/*
 * The start: runs the app under Robolectric and does the device's part, no more. It starts the
 * stand-in server and points the app at it, opens LoadingActivity, lets time pass, follows each
 * started activity and each finish, hands the keys of -Dkeys to the screen in front, prints that
 * screen after each, and writes the last one to target/screen.png.
 * Keys are KeyEvent names without KEYCODE_ (DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, ENTER, BACK,
 * POWER, ...); the device's own events are END (the episode plays to its end), ERROR (the player
 * fails), NETOFF and NETON (the network goes and comes back). -Dsettings=showqr=yes sets the online
 * settings that the stand-in's collector answers with.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.core.PicImageView;
import com.valreno.bbxxm.LoadingActivity;
import stubs.StandInServer;

/**
 * Runs as one JUnit test so that Robolectric supplies the Android classes; NATIVE graphics mode
 * makes draw produce real pixels for screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    // The activities started and not yet destroyed; the last one is in front.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The active network saved by NETOFF and put back by NETON; NETON without an earlier NETOFF
     * sets it to null, which leaves no active network.
     */
    private NetworkInfo network;

    @Test
    public void run() throws Exception {
        // Pairs are split at their first '=', so "a=b=c" gives a the value "b=c"; parts without
        // '=' and an empty property add nothing.
        Map<String, String> settings = new HashMap<>();
        for (String pair : System.getProperty("settings", "").split(","))
            if (pair.contains("=")) settings.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        StandInServer server = new StandInServer(settings);
        // This comes before the splash is built, so its first requests already go through the
        // server.
        server.proxyTheApp();
        // A TV is driven by keys, never in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // setup takes the splash through create, start and resume, and it is the bottom of the
        // stack.
        stack.add(Robolectric.buildActivity(LoadingActivity.class).setup());
        show("start");
        // One second covers the splash's delay, so the "500 ms" printout shows the screen it
        // started, if that has happened.
        settle(1000);
        show("500 ms");
        // An unset property gives one empty key, which is skipped; once the last activity has
        // finished, the remaining keys are skipped too.
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty() || stack.isEmpty()) continue;
            press(key);
            settle(1000);
            show(key);
        }
        if (!stack.isEmpty()) {
            // The front window's decor view is drawn into a bitmap of its own size; the target
            // folder must exist or opening the file throws.
            View screen = front().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("last screen written to target/screen.png");
        }
        System.out.println("the stand-in recorded " + server.activations.size() + " activation(s), "
                + server.errorReports.size() + " error report(s) and these usage batches: " + server.batches);
        server.stop();
    }

    /**
     * Callers check that the stack is not empty first; on an empty stack this throws.
     */
    private Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Lets ms pass on the main looper, and half as much real time for the app's own threads,
     * following each started activity and each finish.
     */
    private void settle(long ms) throws Exception {
        // Each round sleeps 50 ms of real time and runs 100 ms of looper time, so settle(1000)
        // makes 10 rounds and about half a second of real waiting.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Only one started intent is taken per round; getNextStartedActivity removes it from
            // the queue, so a second one waits for the next round.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                // The old front is paused before the new activity is set up and stopped after it,
                // the order a device runs the two lifecycles in; the intent is handed to
                // buildActivity so the new screen gets its extras.
                stack.get(stack.size() - 1).pause();
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(type, started).setup());
                stack.get(stack.size() - 2).stop();
            }
            // Scanning down from the top keeps the indices not yet looked at valid while entries
            // are removed.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (!stack.get(i).get().isFinishing()) continue;
                ActivityController<? extends Activity> finished = stack.remove(i);
                // Equal indices mean the front finished: it is paused, the one below is restarted
                // and resumed, and then the finished one is stopped. A finishing activity further
                // down was already stopped when it was covered and is only destroyed.
                if (i == stack.size()) {
                    finished.pause();
                    if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                    finished.stop();
                }
                finished.destroy();
            }
        }
    }

    private void press(String key) {
        Activity activity = front();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        VideoView video = find(activity.getWindow().getDecorView(), VideoView.class);
        switch (key) {
            // END and ERROR call the listeners the VideoView has registered, as the player would,
            // passing null for the MediaPlayer.
            case "END": shadowOf(video).getOnCompletionListener().onCompletion(null); return;
            // Playback is stopped before the error listener runs, so the view no longer reports
            // playing when the listener sees it.
            case "ERROR": video.stopPlayback(); shadowOf(video).getOnErrorListener().onError(null, 1, 0); return;
            case "NETOFF": // no active network; the wifi adapter stays, disconnected
                // The active network is kept for NETON, and the wifi entry read here is set back
                // after the active one is cleared.
                network = cm.getActiveNetworkInfo();
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                shadowOf(cm).setActiveNetworkInfo(null);
                shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
                return;
            case "NETON": shadowOf(cm).setActiveNetworkInfo(network); return;
        }
        // The name is turned into its code with the KEYCODE_ prefix added, so "ENTER" gives
        // KEYCODE_ENTER; a name Android does not know stops the run with an exception.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no such key: " + key);
        // Down and up are both sent, and the key counts as handled if either one was.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        handled |= activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // An arrow that no view handles moves the focus, as the device's focus search does.
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        // Focus is read after dispatching, so the search starts from wherever the app's own
        // handling left it; at an edge focusSearch gives null and focus stays put.
        View focused = activity.getWindow().getDecorView().findFocus();
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
    }

    /**
     * Depth-first, root first and then children in index order; the first match wins, and null
     * means none, as on a screen without a VideoView.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private void show(String step) {
        if (stack.isEmpty()) {
            System.out.println("after " + step + ": the app has left");
            return;
        }
        Activity activity = front();
        System.out.println("after " + step + ": " + activity.getClass().getSimpleName() + ", focus on " + describeAll(activity.getWindow().getDecorView().findFocus()));
        // Only the latest toast of the step is printed, and the reset makes the next step report
        // only toasts shown after it.
        if (ShadowToast.shownToastCount() > 0)
            System.out.println("  toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        ShadowToast.reset();
        // Printing starts at the content view, so only the app's own views are listed.
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private void print(View view, String indent) {
        // A view that is not VISIBLE, whether INVISIBLE or GONE, is printed with "(hidden)" and
        // its children are left out.
        boolean visible = view.getVisibility() == View.VISIBLE;
        System.out.println(indent + describe(view) + (visible ? "" : " (hidden)"));
        for (int i = 0; visible && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    /** The view and, for a tile, what it holds. */
    private static String describeAll(View view) {
        // Goes one level deep: the focused view is followed by a colon and its direct children,
        // separated by commas, but their own children are not named.
        String text = describe(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text += (i == 0 ? ": " : ", ") + describe(((ViewGroup) view).getChildAt(i));
        return text;
    }

    private static String describe(View view) {
        // A null view, as when nothing holds focus, prints as "nothing".
        if (view == null) return "nothing";
        String text = view.getClass().getSimpleName();
        if (view instanceof PicImageView) text += " " + ((PicImageView) view).pic;
        if (view instanceof TextView) text += " \"" + ((TextView) view).getText() + "\"";
        // A VideoView adds the URI its shadow recorded and whether it is playing.
        if (view instanceof VideoView) text += " " + shadowOf((VideoView) view).getVideoURIString()
                + (((VideoView) view).isPlaying() ? " playing" : " not playing");
        return text;
    }
}
