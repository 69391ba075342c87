/*
 * Drives the app's first screens under Robolectric and checks what a TV user would see: the
 * splash's saved info and its delayed hand-over to MainActivity, the topic tiles, the play-mode
 * button, the episode grid and the exit question. Each test builds a fresh activity and moves
 * focus with requestFocus or key presses. It advances looper time with idle and reads the result
 * from the picture names held in PicImageView's pic field and from the intents the activity
 * starts. The server field counts activation requests. The play mode outlives an activity, so the
 * play-mode test destroys and rebuilds MainActivity to see the chosen mode read back.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.valreno.bbxxm.LoadingActivity;

/** Jobs 1 to 5: splash, topics, play mode, episodes and leaving. */
public class ScreensTest extends AppTestBase {

    /**
     * Keeps the order of the views, so comparing the result with a list checks both which picture
     * each button shows and in what order.
     */
    private static List<String> pics(List<PicImageView> views) {
        List<String> names = new ArrayList<>();
        for (PicImageView view : views) names.add(view.pic);
        return names;
    }

    @Test
    public void splashSavesTheInfoActivatesAndOpensTheMainScreenAfter500ms() throws Exception {
        // The splash shows while the activation waits on the network.
        waitFor(() -> server.activations.size() == 1);
        // Waiting for the count to reach 1 first puts the app's own start-up activation in before
        // the network is held, so the second entry can only be the splash's.
        CountDownLatch answer = holdTheNetwork();
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Right after setup the count is still 1: while the latch is held the splash's activation
        // has not reached the server, yet the splash is already built and showing.
        assertEquals(1, server.activations.size());
        answer.countDown();
        waitFor(() -> server.activations.size() == 2);
        // The splash stores the app key and secret in the "appInfo" preferences, and they equal
        // the values StandInServer checks requests against.
        assertEquals("YOUR_APP_KEY", splash.getSharedPreferences("appInfo", 0).getString("appkey", null));
        assertEquals("YOUR_APP_SECRET", splash.getSharedPreferences("appInfo", 0).getString("secret", null));
        // The client info is kept as one JSON string under the key clientInfo, and it names the
        // os.
        JSONObject client = new JSONObject(splash.getSharedPreferences("clientInfo", 0).getString("clientInfo", null));
        assertEquals("android", client.getString("os"));
        // one activation from the app's start and one from this splash
        assertEquals(2, server.activations.size());
        // Entries are the client_info query values, so index 1, the splash's, is parsed as JSON
        // and must name the open_active api.
        assertEquals("open_active", new JSONObject(server.activations.get(1)).getString("api"));
        PicImageView picture = all(splash, PicImageView.class).get(0);
        assertEquals("loading.png", picture.pic);
        // The splash picture fills a 1280 by 720 screen.
        assertEquals(1280, picture.getWidth());
        assertEquals(720, picture.getHeight());

        // Showing the screen takes a frame of looper time after the delay is posted.
        idle(480);
        // After 480 ms nothing has started, and 20 ms more brings the start, so the hand-over
        // lands between 480 and 500 ms of looper time after setup.
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(20);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes itself once MainActivity is started.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void topicsStandInTheListsOrderAndFocusSwapsTheirFrames() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tasks already posted must run before the tiles and their focus can be read.
        idle(0);
        List<TopicItemView> tiles = all(main, TopicItemView.class);
        List<String> shown = new ArrayList<>();
        // Child 1 of each tile holds the topic picture; the frame is the separate picView.
        for (TopicItemView tile : tiles) shown.add(((PicImageView) tile.getChildAt(1)).pic);
        assertEquals(List.of("pic/erge_topic_app.png", "pic/gushi_topic_app.png", "pic/donghua_topic_app.png"), shown);
        // Left edges grow from tile to tile, so the tiles stand in one row from left to right in
        // list order.
        assertTrue(tiles.get(0).getLeft() < tiles.get(1).getLeft() && tiles.get(1).getLeft() < tiles.get(2).getLeft());
        // The first tile takes focus on its own, and a focused tile's frame shows the _click
        // picture.
        assertTrue(tiles.get(0).hasFocus());
        assertEquals("xiangkuang_click.png", tiles.get(0).picView.pic);

        // Moving focus puts the old tile's frame back to the plain picture, so only one tile shows
        // the highlight at a time.
        tiles.get(1).requestFocus();
        assertEquals("xiangkuang.png", tiles.get(0).picView.pic);
        assertEquals("xiangkuang_click.png", tiles.get(1).picView.pic);
    }

    @Test
    public void playModeStepsThroughEveryModeAndHoldsAfterARestart() {
        // The controller is kept so the activity can later be paused, stopped and destroyed, as on
        // leaving the app.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PlayTypeView playType = all(controller.get(), PlayTypeView.class).get(0);
        assertEquals("videoplaytype_0.png", playType.typeIcon.pic);
        // Focus shows the overlay, and it goes back to GONE once focus moves to a topic tile.
        playType.requestFocus();
        assertEquals(View.VISIBLE, playType.clickOverlay.getVisibility());
        List<String> icons = new ArrayList<>();
        // Each ENTER moves to the next mode and wraps: 0 gives 1, then 2, then back to 0.
        for (int i = 0; i < 3; i++) {
            press(controller.get(), KeyEvent.KEYCODE_ENTER);
            icons.add(playType.typeIcon.pic);
        }
        assertEquals(List.of("videoplaytype_1.png", "videoplaytype_2.png", "videoplaytype_0.png"), icons);
        // A fourth ENTER sets mode 1 again, which the rebuilt activity must read back.
        press(controller.get(), KeyEvent.KEYCODE_ENTER);
        all(controller.get(), TopicItemView.class).get(0).requestFocus();
        assertEquals(View.GONE, playType.clickOverlay.getVisibility());

        controller.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new instance reads mode 1 as REPEAT_ONE and shows its icon, so the mode is stored
        // outside the destroyed activity.
        assertEquals(PlayMode.REPEAT_ONE, PlayMode.get(again));
        assertEquals("videoplaytype_1.png", all(again, PlayTypeView.class).get(0).typeIcon.pic);
    }

    @Test
    public void aTopicShowsItsEpisodesAndAnEpisodeOpensThePlayer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        // ENTER on the first tile, which holds focus, opens its topic: the tiles are replaced by
        // its four episodes.
        press(main, KeyEvent.KEYCODE_ENTER);
        idle(0);
        List<SelectionItemView> episodes = all(main, SelectionItemView.class);
        assertEquals(4, episodes.size());
        assertTrue(all(main, TopicItemView.class).isEmpty());
        // three to a row: the fourth starts the second row
        assertTrue(episodes.get(3).getTop() > episodes.get(0).getTop());
        // As with the tiles, the first episode takes focus and only the focused frame shows
        // _click.
        assertEquals("xiangkuang_click.png", episodes.get(0).frameView.pic);
        episodes.get(2).requestFocus();
        assertEquals("xiangkuang.png", episodes.get(0).frameView.pic);
        assertEquals("xiangkuang_click.png", episodes.get(2).frameView.pic);

        // ENTER on the third episode starts VideoActivity with the topic id and the episode's
        // position, both as strings: position 2 gives "2".
        press(main, KeyEvent.KEYCODE_ENTER);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("erge", started.getStringExtra("tid"));
        assertEquals("2", started.getStringExtra("index"));

        // BACK on the episode grid returns to the three topic tiles, with focus on the first,
        // instead of leaving.
        press(main, KeyEvent.KEYCODE_BACK);
        assertEquals(3, all(main, TopicItemView.class).size());
        assertTrue(all(main, TopicItemView.class).get(0).hasFocus());
    }

    @Test
    public void backAsksBeforeLeavingNoClosesTheQuestionYesLeaves() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        // BACK on the topic screen opens the question; its two buttons are the last two
        // PicImageViews in the tree, yes before no.
        press(main, KeyEvent.KEYCODE_BACK);
        List<PicImageView> question = all(main, PicImageView.class);
        question = question.subList(question.size() - 2, question.size());
        assertEquals(List.of("yes_n.png", "no_a.png"), pics(question));
        // No has focus at first, so it shows no_a and yes shows yes_n; moving focus to yes swaps
        // both pictures.
        assertTrue(question.get(1).isFocused());
        question.get(0).requestFocus();
        assertEquals(List.of("yes_a.png", "no_n.png"), pics(question));

        // Choosing no hides the question, keeps the activity and gives focus back to the first
        // tile.
        question.get(1).requestFocus();
        press(main, KeyEvent.KEYCODE_ENTER);
        assertFalse(question.get(1).isShown());
        assertFalse(main.isFinishing());
        assertTrue(all(main, TopicItemView.class).get(0).hasFocus());

        press(main, KeyEvent.KEYCODE_BACK);
        // The views are looked up again after the second BACK, and yes is the second-to-last of
        // them; ENTER on it finishes the activity.
        question = all(main, PicImageView.class);
        question.get(question.size() - 2).requestFocus();
        press(main, KeyEvent.KEYCODE_ENTER);
        assertTrue(main.isFinishing());
    }
}
