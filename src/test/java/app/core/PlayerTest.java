/*
 * Plays episodes through VideoActivity against the local server and checks the addresses chosen,
 * remote key handling, what follows an ended episode, recovery from network loss and player
 * errors, and error reports from failed API calls. Each test waits for playback with playing() and
 * advances the paused looper with idle() so posted work can run.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 9 and 12: addresses, remote keys, the next episode, watching and the error log. */
public class PlayerTest extends AppTestBase {

    private static String address(VideoActivity player) {
        // The URI last handed to the view, null before any has been set.
        return shadowOf(player.videoView).getVideoURIString();
    }

    @Test
    public void theVideoApiGivesHdSuperFirstElseTheLastHdAndTheGatewayTheRest() throws Exception {
        // While the lookups wait on the network, the screen is up and shows loading.
        CountDownLatch answer = holdTheNetwork();
        VideoActivity player = play("erge", "0").get();
        assertNull(address(player));
        assertEquals(View.VISIBLE, player.loadingBar.getVisibility());
        // Releasing the latch lets the held lookups through.
        answer.countDown();
        playing(player);
        assertEquals("http://v.example/90001_hd_super.mp4", address(player));
        assertTrue(player.videoView.isPlaying());
        // Index 1 is expected to fall back to the last HD address.
        assertEquals("http://v.example/90002_hd_x.mp4", address(playing(play("erge", "1").get())));
        // 90004 is unknown to the video API: the gateway's document names the mp4
        assertEquals("http://v.example/100104_gw.mp4", address(playing(play("erge", "3").get())));
        VideoActivity past = playing(play("erge", "7").get());
        // Index 7 lies past the topic's episodes and falls back to 0.
        assertEquals(0, past.currentIndex);
        assertEquals("http://v.example/90001_hd_super.mp4", address(past));
    }

    @Test
    public void remoteKeysPauseSeekChangeTheVolumeAndLeave() throws Exception {
        VideoActivity player = playing(play("gushi", "0").get());
        press(player, KeyEvent.KEYCODE_ENTER);
        assertFalse(player.videoView.isPlaying());
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player.videoView.isPlaying());

        player.videoView.seekTo(30000);
        // Each side key moves 10 s: from 30000 to 40000, then two lefts down to 20000.
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(40000, player.videoView.getCurrentPosition());
        press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(20000, player.videoView.getCurrentPosition());

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Up and down step the music stream volume by one: from 5 to 6, then down twice to 4.
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Power only pauses, while Back finishes the activity.
        press(player, KeyEvent.KEYCODE_POWER);
        assertFalse(player.videoView.isPlaying());
        press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void anEndedEpisodeIsFollowedByTheStoredMode() throws Exception {
        VideoActivity player = playing(play("donghua", "1").get());
        // Fires the completion listener as if the episode had ended.
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(2, player.currentIndex);
        playing(player);
        assertEquals("http://v.example/90203_hd_super.mp4", address(player));
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        // Playing in order, the last of the three episodes wraps round to 0.
        assertEquals(0, player.currentIndex);

        PlayMode.set(player, PlayMode.REPEAT_ONE);
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(0, player.currentIndex);

        PlayMode.set(player, PlayMode.SHUFFLE);
        // Thirty shuffled endings must all stay within the three episodes and leave 0 at least
        // once.
        boolean moved = false;
        for (int i = 0; i < 30; i++) {
            shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
            playing(player);
            assertTrue(player.currentIndex >= 0 && player.currentIndex < 3);
            moved |= player.currentIndex != 0;
        }
        assertTrue(moved);
    }

    @Test
    public void withoutNetworkTheToastAndLoadingShowAndTheEpisodeReplaysWhenItIsBack() throws Exception {
        VideoActivity player = playing(play("erge", "0").get());
        idle(500);
        assertEquals(View.GONE, player.loadingBar.getVisibility());
        ConnectivityManager network = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = network.getActiveNetworkInfo();
        NetworkInfo wifi = network.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Clearing only the active network while keeping the wifi info mimics a lost connection
        // with the adapter still present.
        shadowOf(network).setActiveNetworkInfo(null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        ShadowToast.reset();
        idle(500);
        assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, player.loadingBar.getVisibility());
        // a tenth of the screen, in its centre
        assertEquals(576, player.loadingBar.getLeft());
        assertEquals(324, player.loadingBar.getTop());

        // Playback is stopped so the replay check cannot pass on the old playback.
        player.videoView.stopPlayback();
        shadowOf(network).setActiveNetworkInfo(active);
        // Gives the player's progress task time to see the network again and restart the episode.
        idle(1500);
        playing(player);
        idle(500);
        assertTrue(player.videoView.isPlaying());
        assertFalse(player.loading);
        assertEquals(View.GONE, player.loadingBar.getVisibility());
        // playing with a position that stands still is buffering
        assertEquals(View.VISIBLE, player.bufferingBar.getVisibility());
        // Moving the position to 5000 shows progress, which should hide the buffering bar within
        // 500 ms.
        player.videoView.seekTo(5000);
        idle(500);
        assertEquals(View.GONE, player.bufferingBar.getVisibility());
    }

    @Test
    public void aPlayerErrorShowsTheNetworkErrorAndAPauseAsksToGoOn() throws Exception {
        ActivityController<VideoActivity> controller = play("erge", "0");
        VideoActivity player = playing(controller.get());
        player.videoView.stopPlayback();
        // The listener reports the error as handled, and the screen switches to loading.
        assertTrue(shadowOf(player.videoView).getOnErrorListener().onError(null, 1, 0));
        assertTrue(player.loading);
        assertEquals(View.VISIBLE, player.loadingBar.getVisibility());
        idle(500);
        assertTrue(playing(player).videoView.isPlaying());

        // Pausing the activity leaves a resume prompt on screen, which survives resume and a
        // second of idle time until ENTER hides it.
        controller.pause();
        assertEquals(View.VISIBLE, player.messageView.getVisibility());
        assertEquals("继续播放", player.messageView.getText().toString());
        controller.resume();
        idle(1000);
        assertEquals(View.VISIBLE, player.messageView.getVisibility());
        press(player, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.GONE, player.messageView.getVisibility());
    }

    @Test
    public void aFailedUpdateVideoInfoRequestSendsItsErrorToTheLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // requestApi returns null on failure, and for the updateVideoInfo name one error report
        // reaches the server, with the URL as host and the exception text in msg.
        assertNull(ApiClient.requestApi(context, "http://api.example/video/update.json", "updateVideoInfo"));
        assertEquals(1, server.errorReports.size());
        assertEquals("http://api.example/video/update.json", server.errorReports.get(0).getString("host"));
        assertTrue(server.errorReports.get(0).getJSONObject("msg").getString("exception").contains("JSONObject"));
        // other api names send nothing
        ApiClient.requestApi(context, "http://api.example/video/update.json", "getVideoAddress");
        assertEquals(1, server.errorReports.size());
    }
}
