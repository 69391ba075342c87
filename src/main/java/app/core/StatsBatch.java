package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds stats entries in five lists keyed launch, terminate, event, ekv and error, and writes them
 * back under the same keys.
 */
public final class StatsBatch implements ResultCallback {
    public ArrayList<ResultCallback> launchEvents = new ArrayList<ResultCallback>();
    public ArrayList<ResultCallback> terminateEvents = new ArrayList<ResultCallback>();
    public ArrayList<ResultCallback> errorEvents = new ArrayList<ResultCallback>();
    private ArrayList<ResultCallback> eventEvents = new ArrayList<ResultCallback>();
    private ArrayList<ResultCallback> ekvEvents = new ArrayList<ResultCallback>();
    private final String keyLaunch = "launch";
    private final String keyTerminate = "terminate";
    private final String keyError = "error";
    private final String keyEvent = "event";
    private final String keyEkv = "ekv";

    /**
     * Null input leaves the batch unchanged. Only entries whose isDone() is true are kept, and
     * entries are appended to what the batch already holds.
     */
    public final void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // Any JSON exception ends parsing. Entries added before it stay, and later sections are
        // skipped.
        try {
            JSONArray jArray;
            JSONArray kvArr;
            int i;
            Object tmpObj;
            if (jsonObject.has(this.keyLaunch)) {
                jArray = jsonObject.getJSONArray(this.keyLaunch);
                for (i = 0; i < jArray.length(); i++) {
                    tmpObj = new LaunchEvent();
                    ((LaunchEvent) tmpObj).parse(jArray.getJSONObject(i));
                    if (((LaunchEvent) tmpObj).isDone()) {
                        this.launchEvents.add((ResultCallback) tmpObj);
                    }
                }
            }
            if (jsonObject.has(this.keyTerminate)) {
                jArray = jsonObject.getJSONArray(this.keyTerminate);
                for (i = 0; i < jArray.length(); i++) {
                    tmpObj = new TerminateEvent();
                    ((TerminateEvent) tmpObj).parse(jArray.getJSONObject(i));
                    if (((TerminateEvent) tmpObj).isDone()) {
                        this.terminateEvents.add((ResultCallback) tmpObj);
                    }
                }
            }
            if (jsonObject.has(this.keyEvent)) {
                jArray = jsonObject.getJSONArray(this.keyEvent);
                for (i = 0; i < jArray.length(); i++) {
                    tmpObj = new StatsTaggedEvent();
                    ((StatsTaggedEvent) tmpObj).parse(jArray.getJSONObject(i));
                    if (((StatsTaggedEvent) tmpObj).isDone()) {
                        this.eventEvents.add((ResultCallback) tmpObj);
                    }
                }
            }
            // Each ekv entry is an object whose key names a group and maps to an array of records.
            if (jsonObject.has(this.keyEkv)) {
                JSONObject tmpJo;
                kvArr = jsonObject.getJSONArray(this.keyEkv);
                for (i = 0; i < kvArr.length(); i++) {
                    Object tmpCKv = new ConfigSource();
                    tmpJo = kvArr.getJSONObject(i);
                    if (tmpJo != null) {
                        if (tmpJo.length() != 0) {
                            ((ConfigSource) tmpCKv).key = tmpJo.keys().next().toString();
                        }
                        if (((ConfigSource) tmpCKv).key != null) {
                            JSONArray jsArr = tmpJo.getJSONArray(((ConfigSource) tmpCKv).key);
                            for (int j = 0; j < jsArr.length(); j++) {
                                StatsRecord cr = new StatsRecord();
                                JSONObject objTs = jsArr.getJSONObject(j);
                                if (objTs != null) {
                                    // A record without id or ts stops filling at that point but is
                                    // still added below. Its own isDone() is false without an id
                                    // and a positive timestamp.
                                    try {
                                        cr.id = objTs.getString("id");
                                        cr.timestamp = objTs.getLong("ts");
                                        if (objTs.has("du")) {
                                            cr.duration = objTs.getLong("du");
                                        }
                                        // This removes the fixed fields from the input object
                                        // itself, so only the extra fields are copied into params.
                                        objTs.remove("id");
                                        objTs.remove("ts");
                                        objTs.remove("du");
                                        Iterator<String> iter = objTs.keys();
                                        while (iter.hasNext()) {
                                            String exts = (String) iter.next();
                                            // getString turns numbers and booleans into strings,
                                            // so every extra field is stored as text.
                                            cr.params.put(exts, objTs.getString(exts));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                ((ConfigSource) tmpCKv).items.add(cr);
                            }
                        }
                    }
                    if (((ConfigSource) tmpCKv).isDone()) {
                        this.ekvEvents.add((ResultCallback) tmpCKv);
                    }
                }
            }
            if (jsonObject.has(this.keyError)) {
                kvArr = jsonObject.getJSONArray(this.keyError);
                for (i = 0; i < kvArr.length(); i++) {
                    tmpObj = new ErrorEvent();
                    ((ErrorEvent) tmpObj).parse(kvArr.getJSONObject(i));
                    if (((ErrorEvent) tmpObj).isDone()) {
                        this.errorEvents.add((ResultCallback) tmpObj);
                    }
                }
            }
        }
        catch (Exception e2){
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
                    cb = new EventJsonWrapper(this, r);
                } catch (Exception e) {
                    cb = null;
                }
                if (cb != null) {
                    jsonArray.put((Object) cb);
                }
            }
        }
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        return jsonArray;
    }

    /**
     * Only non-empty sections are written into obj.
     */
    @Override
    public final void accept(JSONObject obj) throws JSONException {
        JSONArray launchArr = toJsonArray(this.launchEvents);
        JSONArray terminateArr = toJsonArray(this.terminateEvents);
        JSONArray eventArr = toJsonArray(this.eventEvents);
        JSONArray errorArr = toJsonArray(this.errorEvents);
        JSONArray ekvArr = toJsonArray(this.ekvEvents);
        if (launchArr != null) {
            obj.put(this.keyLaunch, (Object) launchArr);
        }
        if (terminateArr != null) {
            obj.put(this.keyTerminate, (Object) terminateArr);
        }
        if (eventArr != null) {
            obj.put(this.keyEvent, (Object) eventArr);
        }
        if (errorArr != null) {
            obj.put(this.keyError, (Object) errorArr);
        }
        if (ekvArr != null) {
            obj.put(this.keyEkv, (Object) ekvArr);
        }
    }

    /**
     * True only when every held entry is done and at least one list is non-empty. An empty batch
     * is never done.
     */
    @Override
    public final boolean isDone() {
        for (ResultCallback rcb : this.launchEvents) {
            if (!rcb.isDone()) {
                return false;
            }
        }
        for (ResultCallback rcb2 : this.terminateEvents) {
            if (!rcb2.isDone()) {
                return false;
            }
        }
        for (ResultCallback rcb3 : this.eventEvents) {
            if (!rcb3.isDone()) {
                return false;
            }
        }
        for (ResultCallback rcb4 : this.ekvEvents) {
            if (!rcb4.isDone()) {
                return false;
            }
        }
        for (ResultCallback rcb5 : this.errorEvents) {
            if (!rcb5.isDone()) {
                return false;
            }
        }
        return this.launchEvents.size() != 0 || this.terminateEvents.size() != 0 || this.eventEvents.size() != 0 || this.ekvEvents.size() != 0 || this.errorEvents.size() != 0;
    }

    /**
     * The launch, terminate, event and error lists are appended as they are, duplicates included.
     * Ekv groups with the same key are combined into one.
     */
    public final void merge(StatsBatch batch) {
        this.launchEvents.addAll(batch.launchEvents);
        this.terminateEvents.addAll(batch.terminateEvents);
        this.eventEvents.addAll(batch.eventEvents);
        this.errorEvents.addAll(batch.errorEvents);
        ArrayList<ResultCallback> arr = batch.ekvEvents;
        // When the incoming ekv list is empty, existing groups are left untouched, even if their
        // keys repeat.
        if (!arr.isEmpty()) {
            // Example: incoming groups a, a, b and existing groups a, c give three groups, a, b
            // and c. The first incoming a gets the items of the second incoming a and of the
            // existing a. Incoming ConfigSource objects are reused and their item lists grow.
            HashMap<String, ConfigSource> fds = new HashMap<String, ConfigSource>();
            for (ResultCallback k : arr) {
                ConfigSource aRecord = (ConfigSource) k;
                if (fds.containsKey(aRecord.key)) {
                    ((ConfigSource) fds.get(aRecord.key)).items.addAll(aRecord.items);
                } else {
                    fds.put(aRecord.key, aRecord);
                }
            }
            for (ResultCallback origin : this.ekvEvents) {
                ConfigSource aRecord2 = (ConfigSource) origin;
                if (fds.containsKey(aRecord2.key)) {
                    ((ConfigSource) fds.get(aRecord2.key)).items.addAll(aRecord2.items);
                } else {
                    fds.put(aRecord2.key, aRecord2);
                }
            }
            // The new order follows HashMap iteration, not the original order.
            this.ekvEvents.clear();
            for (ConfigSource r : fds.values()) {
                this.ekvEvents.add(r);
            }
        }
    }

    /**
     * Ekv groups count by their records and the other lists by entry. Example: ekv groups with 3
     * and 2 records plus 4 launch entries give 9.
     */
    public final int countItems() {
        int ekvCount = 0;
        for (ResultCallback kv : this.ekvEvents) {
            ekvCount += ((ConfigSource) kv).items.size();
        }
        return ((((ekvCount + this.launchEvents.size()) + this.terminateEvents.size()) + this.eventEvents.size()) + this.errorEvents.size()) + 0;
    }

    /**
     * After this the batch is empty and isDone() returns false.
     */
    public final void clearAll() {
        this.launchEvents.clear();
        this.terminateEvents.clear();
        this.eventEvents.clear();
        this.ekvEvents.clear();
        this.errorEvents.clear();
    }
}
