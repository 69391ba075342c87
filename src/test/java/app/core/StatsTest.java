/*
 * Checks usage statistics end to end: ActivityTracker turns resumes and pauses into entries of a
 * StatsBatch kept in its SharedPreferences. ReportRunner's ReportTask sends what is kept to the
 * collector and empties it only when sending works, and OnlineConfig keeps the settings the
 * collector answers with. The tests read both sides, the kept batch through
 * ActivityTracker.readBatch and what arrived through server.batches, and they stop or replace the
 * server to make sending fail. The last test works on StatsBatch alone: parse, write back with
 * accept, merge, count and clear.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

/** Jobs 10, 11 and 13: usage statistics, online settings and the batch itself. */
public class StatsTest extends AppTestBase {

    // entries of a section that the collector has recorded
    private int sent(String section) {
        // Sums the section's length over every batch received; a batch without the section adds 0,
        // so two batches with one terminate each give 2.
        int entries = 0;
        for (JSONObject batch : server.batches) entries += batch.has(section) ? batch.optJSONArray(section).length() : 0;
        return entries;
    }

    private int keptAndSent(SharedPreferences state) throws Exception {
        // Terminates still kept plus terminates sent: the total does not depend on whether the
        // background send has run yet, so waiting on it does not race that send.
        return ActivityTracker.readBatch(state).terminateEvents.size() + sent("terminate");
    }

    @Test
    public void resumesAndPausesAreKeptSentAndEmptiedOrKeptWhenSendingFails() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences state = ActivityTracker.state(main.get());
        // A pause records one terminate, either kept or already sent.
        main.pause();
        waitFor(() -> keptAndSent(state) == 1);
        // resuming sends what is kept; a resume soon after a pause goes on with the session
        main.resume();
        waitFor(() -> sent("terminate") == 1 && ActivityTracker.readBatch(state).countItems() == 0);
        assertEquals(1, sent("launch"));
        assertEquals(0, ActivityTracker.readBatch(state).countItems());
        // Parsing every received batch into one StatsBatch gathers the entries however the sends
        // were split.
        StatsBatch received = new StatsBatch();
        for (JSONObject batch : server.batches) received.parse(batch);
        TerminateEvent terminate = (TerminateEvent) received.terminateEvents.get(0);
        // The terminate names the paused activity's class and carries the same session id as the
        // launch entry.
        assertEquals(MainActivity.class.getName(), terminate.activity);
        assertEquals(((LaunchEvent) received.launchEvents.get(0)).sessionId, terminate.sessionId);

        // With the server stopped, the terminate from this pause cannot be delivered and stays
        // kept.
        server.stop();
        main.pause();
        waitFor(() -> ActivityTracker.readBatch(state).countItems() == 1);
        // A ReportTask run by hand on a fresh runner and tracker fails to send and leaves the kept
        // item in place instead of dropping it.
        ReportRunner runner = new ReportRunner();
        runner.tracker = new ActivityTracker();
        runner.new ReportTask(main.get()).run();
        assertEquals(1, ActivityTracker.readBatch(state).countItems());

        // A new server binds a new free port, so proxyTheApp must point the app at it again before
        // the same task is run once more.
        server = new StandInServer(settings);
        server.proxyTheApp();
        runner.new ReportTask(main.get()).run();
        // The new server's first batch holds the one kept terminate, and the successful send
        // empties the kept batch.
        assertEquals(1, server.batches.get(0).getJSONArray("terminate").length());
        assertEquals(0, ActivityTracker.readBatch(state).countItems());
    }

    @Test
    public void theCollectorsSettingsLandInTheOnlineSettingsAndShowTheQrCode() throws Exception {
        // The server keeps this map itself rather than a copy, so a setting put here is in its
        // answers.
        settings.put("showqr", "yes");
        ActivityController<VideoActivity> first = play("erge", "0");
        // Before any answer from the collector, the first player screen shows no picture.
        assertTrue(all(first.get(), PicImageView.class).isEmpty());
        first.pause();
        waitFor(() -> keptAndSent(ActivityTracker.state(first.get())) == 1);
        // Sending the report brings the collector's answer, whose settings OnlineConfig then gives
        // back by name.
        OnlineConfig.reportInBackground(first.get());
        waitFor(() -> OnlineConfig.getSetting(first.get(), "showqr").equals("yes"));
        assertEquals("yes", OnlineConfig.getSetting(first.get(), "showqr"));
        // A second player screen, opened once showqr is yes, shows qrcode.png as its first
        // picture.
        assertEquals("qrcode.png", all(play("erge", "1").get(), PicImageView.class).get(0).pic);
    }

    @Test
    public void aBatchWritesBackAllFiveSectionsMergesEkvGroupsByKeyAndCountsRecords() throws Exception {
        StatsBatch batch = new StatsBatch();
        // Names and values are unquoted, which org.json's parser accepts.
        batch.parse(new JSONObject("{launch:[{session_id:s,ts:1},{ts:2}],"
                + "terminate:[{session_id:s,ts:3,activity:a,du:5}],"
                + "event:[{session_id:s,ts:4,tag:t,acc:1}],"
                + "error:[{session_id:s,ts:5,context:boom}],"
                + "ekv:[{g:[{id:i,ts:6,k:v},{id:j,ts:7,du:8,k:w}]}]}"));
        // A parse that filled sections leaves the batch done; clearAll makes it not done again.
        assertTrue(batch.isDone());
        JSONObject written = new JSONObject();
        batch.accept(written);
        // the launch entry without a session is dropped
        assertEquals(1, written.getJSONArray("launch").length());
        // Each section keeps its own fields when written: du on terminate, tag on event, context
        // on error, and du on the second ekv record.
        assertEquals(5, written.getJSONArray("terminate").getJSONObject(0).getLong("du"));
        assertEquals("t", written.getJSONArray("event").getJSONObject(0).getString("tag"));
        assertEquals("boom", written.getJSONArray("error").getJSONObject(0).getString("context"));
        JSONArray group = written.getJSONArray("ekv").getJSONObject(0).getJSONArray("g");
        assertEquals("w", group.getJSONObject(1).getString("k"));
        assertEquals(8, group.getJSONObject(1).getLong("du"));
        // Writing, parsing the result and writing again gives the same text, so accept's output
        // reads back with nothing lost or added.
        String first = written.toString();
        StatsBatch again = new StatsBatch();
        again.parse(written);
        JSONObject rewritten = new JSONObject();
        again.accept(rewritten);
        assertEquals(first, rewritten.toString());

        StatsBatch other = new StatsBatch();
        other.parse(new JSONObject("{ekv:[{g:[{id:k,ts:9,k:x}]},{h:[{id:l,ts:10,k:y}]}]}"));
        // Merging adds other's g record to the existing g group and brings h in as a group of its
        // own.
        batch.merge(other);
        // four entries and four ekv records, three of them in group g
        assertEquals(8, batch.countItems());
        written = new JSONObject();
        batch.accept(written);
        // The merged g and h stay two separate objects in the written ekv array.
        assertEquals(2, written.getJSONArray("ekv").length());

        batch.clearAll();
        assertFalse(batch.isDone());
        assertEquals(0, batch.countItems());
    }
}
