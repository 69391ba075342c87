/*
 * Collects statistics entries in five groups under the keys launch, terminate, event, ekv and
 * error. parse reads them from JSON, and accept writes them back under the same keys. merge folds
 * another batch in and joins ekv groups that share a key. countItems totals the entries and
 * clearAll empties every group. isDone needs every held entry to be complete and at least one
 * entry overall.
 */
package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsBatch implements ResultCallback {
    /**
     * Launch, terminate and error lists are public, while the event and ekv lists are reached only
     * through this class's methods.
     */
    public ArrayList<ResultCallback> launchEvents = new ArrayList<ResultCallback>();
    public ArrayList<ResultCallback> terminateEvents = new ArrayList<ResultCallback>();
    public ArrayList<ResultCallback> errorEvents = new ArrayList<ResultCallback>();
    private ArrayList<ResultCallback> eventEvents = new ArrayList<ResultCallback>();
    private ArrayList<ResultCallback> ekvEvents = new ArrayList<ResultCallback>();
    /**
     * Used by both parse and accept, so a parsed batch is written back under the names it was read
     * from.
     */
    private final String keyLaunch = "launch";
    private final String keyTerminate = "terminate";
    private final String keyError = "error";
    private final String keyEvent = "event";
    private final String keyEkv = "ekv";

    /**
     * Appends to the existing lists instead of replacing them, so parsing the same JSON twice
     * doubles every entry.
     */
    public final void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            JSONArray jArray;
            int i;
            // Groups are read in the order launch, terminate, event, ekv, error. An exception
            // stops the rest: groups read before it keep their entries, and later ones are
            // skipped.
            if (jsonObject.has(this.keyLaunch)) {
                jArray = jsonObject.getJSONArray(this.keyLaunch);
                for (i = 0; i < jArray.length(); i++) {
                    LaunchEvent launch = new LaunchEvent();
                    launch.parse(jArray.getJSONObject(i));
                    if (launch.isDone()) {
                        this.launchEvents.add(launch);
                    }
                }
            }
            if (jsonObject.has(this.keyTerminate)) {
                jArray = jsonObject.getJSONArray(this.keyTerminate);
                for (i = 0; i < jArray.length(); i++) {
                    TerminateEvent terminate = new TerminateEvent();
                    terminate.parse(jArray.getJSONObject(i));
                    if (terminate.isDone()) {
                        this.terminateEvents.add(terminate);
                    }
                }
            }
            if (jsonObject.has(this.keyEvent)) {
                jArray = jsonObject.getJSONArray(this.keyEvent);
                for (i = 0; i < jArray.length(); i++) {
                    StatsTaggedEvent event = new StatsTaggedEvent();
                    event.parse(jArray.getJSONObject(i));
                    // Entries failing isDone are dropped without notice; for example, an event
                    // whose acc is 0.
                    if (event.isDone()) {
                        this.eventEvents.add(event);
                    }
                }
            }
            if (jsonObject.has(this.keyEkv)) {
                jArray = jsonObject.getJSONArray(this.keyEkv);
                for (i = 0; i < jArray.length(); i++) {
                    ConfigSource group = new ConfigSource();
                    JSONObject groupJson = jArray.getJSONObject(i);
                    if (groupJson != null) {
                        if (groupJson.length() != 0) {
                            // Only one key, taken from the key iterator, names the group, and any
                            // other keys in the object are ignored. For example, {"play":[...]}
                            // gives a group keyed play.
                            group.key = groupJson.keys().next();
                        }
                        if (group.key != null) {
                            JSONArray records = groupJson.getJSONArray(group.key);
                            for (int j = 0; j < records.length(); j++) {
                                StatsRecord record = new StatsRecord();
                                JSONObject recordJson = records.getJSONObject(j);
                                if (recordJson != null) {
                                    try {
                                        record.id = recordJson.getString("id");
                                        record.timestamp = recordJson.getLong("ts");
                                        if (recordJson.has("du")) {
                                            record.duration = recordJson.getLong("du");
                                        }
                                        // Removing the fixed fields leaves only the extra keys as
                                        // params, so {id:"a",ts:5,k:"v"} gives params {k=v}. This
                                        // changes the caller's JSON object.
                                        recordJson.remove("id");
                                        recordJson.remove("ts");
                                        recordJson.remove("du");
                                        Iterator<String> iter = recordJson.keys();
                                        while (iter.hasNext()) {
                                            String extraKey = iter.next();
                                            record.params.put(extraKey, recordJson.getString(extraKey));
                                        }
                                    } catch (Exception e) {
                                        // A failing record keeps whatever fields were set before
                                        // the error.
                                        e.printStackTrace();
                                    }
                                }
                                // The record is added even when its JSON was null or failed
                                // partway, so it then holds only defaults or partial fields.
                                group.items.add(record);
                            }
                        }
                    }
                    // The group passes the same isDone filter as the other kinds, after its
                    // records were added regardless of their own completeness.
                    if (group.isDone()) {
                        this.ekvEvents.add(group);
                    }
                }
            }
            if (jsonObject.has(this.keyError)) {
                jArray = jsonObject.getJSONArray(this.keyError);
                for (i = 0; i < jArray.length(); i++) {
                    ErrorEvent error = new ErrorEvent();
                    error.parse(jArray.getJSONObject(i));
                    if (error.isDone()) {
                        this.errorEvents.add(error);
                    }
                }
            }
        }
        catch (Exception e){
            // Parse errors are swallowed; the batch keeps what was read so far.
            return;
        }
    }

    /**
     * Returns null instead of an empty array so accept() can leave the key out. Each entry is
     * wrapped in EventJsonWrapper.
     */
    private JSONArray toJsonArray(ArrayList<ResultCallback> list) {
        JSONArray jsonArray = null;
        if (list.size() > 0) {
            jsonArray = new JSONArray();
            EventJsonWrapper cb = null;
            for (ResultCallback r : list) {
                try {
                    // An entry whose wrapper throws while being built is dropped, so one bad entry
                    // does not stop the rest.
                    cb = new EventJsonWrapper(this, r);
                } catch (Exception e) {
                    cb = null;
                }
                if (cb != null) {
                    jsonArray.put(cb);
                }
            }
        }
        // Also null when every wrapper failed, not only for an empty list.
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        return jsonArray;
    }

    @Override
    public final void accept(JSONObject obj) throws JSONException {
        // A group that ends up with no wrapped entries leaves its key out, so a batch with nothing
        // to write leaves obj unchanged.
        JSONArray launchArr = toJsonArray(this.launchEvents);
        JSONArray terminateArr = toJsonArray(this.terminateEvents);
        JSONArray eventArr = toJsonArray(this.eventEvents);
        JSONArray errorArr = toJsonArray(this.errorEvents);
        JSONArray ekvArr = toJsonArray(this.ekvEvents);
        if (launchArr != null) {
            obj.put(this.keyLaunch, launchArr);
        }
        if (terminateArr != null) {
            obj.put(this.keyTerminate, terminateArr);
        }
        if (eventArr != null) {
            obj.put(this.keyEvent, eventArr);
        }
        if (errorArr != null) {
            obj.put(this.keyError, errorArr);
        }
        if (ekvArr != null) {
            obj.put(this.keyEkv, ekvArr);
        }
    }

    @Override
    public final boolean isDone() {
        // One incomplete entry in any group makes the whole batch incomplete.
        for (ResultCallback rcb : this.launchEvents) {
            if (!rcb.isDone()) {
                return false;
            }
        }
        for (ResultCallback rcb : this.terminateEvents) {
            if (!rcb.isDone()) {
                return false;
            }
        }
        for (ResultCallback rcb : this.eventEvents) {
            if (!rcb.isDone()) {
                return false;
            }
        }
        for (ResultCallback rcb : this.ekvEvents) {
            if (!rcb.isDone()) {
                return false;
            }
        }
        for (ResultCallback rcb : this.errorEvents) {
            if (!rcb.isDone()) {
                return false;
            }
        }
        // An empty batch is never done, even though every loop above passes.
        return this.launchEvents.size() != 0 || this.terminateEvents.size() != 0 || this.eventEvents.size() != 0 || this.ekvEvents.size() != 0 || this.errorEvents.size() != 0;
    }

    public final void merge(StatsBatch batch) {
        // The other batch's entries are added by reference, not copied.
        this.launchEvents.addAll(batch.launchEvents);
        this.terminateEvents.addAll(batch.terminateEvents);
        this.eventEvents.addAll(batch.eventEvents);
        this.errorEvents.addAll(batch.errorEvents);
        ArrayList<ResultCallback> arr = batch.ekvEvents;
        // When the other batch has no ekv groups, this batch's groups are left as they are.
        if (!arr.isEmpty()) {
            // Groups are keyed by name: the other batch's groups go in first, then this batch's. A
            // shared key therefore ends as the other batch's group object, with its own records
            // followed by this batch's, and its list is changed in place.
            HashMap<String, ConfigSource> groups = new HashMap<String, ConfigSource>();
            for (ResultCallback k : arr) {
                ConfigSource group = (ConfigSource) k;
                if (groups.containsKey(group.key)) {
                    groups.get(group.key).items.addAll(group.items);
                } else {
                    groups.put(group.key, group);
                }
            }
            for (ResultCallback origin : this.ekvEvents) {
                ConfigSource group = (ConfigSource) origin;
                if (groups.containsKey(group.key)) {
                    groups.get(group.key).items.addAll(group.items);
                } else {
                    groups.put(group.key, group);
                }
            }
            this.ekvEvents.clear();
            // HashMap order is unspecified, so group order after a merge is not kept.
            for (ConfigSource r : groups.values()) {
                this.ekvEvents.add(r);
            }
        }
    }

    public final int countItems() {
        int ekvCount = 0;
        for (ResultCallback kv : this.ekvEvents) {
            // An ekv group counts by its records and every other entry counts once, so 2 launches
            // plus one ekv group of 3 records gives 5.
            ekvCount += ((ConfigSource) kv).items.size();
        }
        return ekvCount + this.launchEvents.size() + this.terminateEvents.size() + this.eventEvents.size() + this.errorEvents.size();
    }

    public final void clearAll() {
        this.launchEvents.clear();
        this.terminateEvents.clear();
        this.eventEvents.clear();
        this.ekvEvents.clear();
        this.errorEvents.clear();
    }
}
