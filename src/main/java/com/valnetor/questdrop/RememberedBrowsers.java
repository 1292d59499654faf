/*
 * Persists browsers paired with this device as one JSON object in preferences. Each entry is keyed
 * by a 32-character hex id and holds a 64-character hex token, a name and the time it was added.
 * list parses and filters the entries, save rewrites them with the new one plus up to seven
 * others, and remove deletes one key. All three methods are synchronized on the instance, so the
 * read-then-rewrite in save does not interleave with the others on the same object.
 */
package com.valnetor.questdrop;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class RememberedBrowsers {
    static final class Browser { final String id, token, name; final long added;
        Browser(String id, String token, String name, long added) {
            this.id = id; this.token = token; this.name = name; this.added = added;
        }
    }

    private final SharedPreferences preferences;

    RememberedBrowsers(Context context) {
        preferences = context.getSharedPreferences("paired_browsers", Context.MODE_PRIVATE);
    }

    synchronized List<Browser> list() {
        List<Browser> browsers = new ArrayList<>();
        try {
            // If the stored text is not valid JSON, the swallowed exception yields an empty list.
            JSONObject records = new JSONObject(preferences.getString("devices", "{}"));
            for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
                String id = keys.next(); JSONObject record = records.optJSONObject(id);
                if (record == null) continue;
                // Only lowercase hex of exactly the required length passes; non-matching records
                // are skipped.
                String token = record.optString("token"); if (!id.matches("[a-f0-9]{32}") || !token.matches("[a-f0-9]{64}")) continue;
                browsers.add(new Browser(id, token, record.optString("name", "Browser"), record.optLong("added")));
            }
        } catch (Exception ignored) { }
        // Most recently added first.
        browsers.sort(Comparator.comparingLong((Browser browser) -> -browser.added));
        return browsers;
    }

    synchronized void save(JSONObject result) {
        // Results not flagged remembered are ignored.
        if (!result.optBoolean("remembered")) return;
        String id = result.optString("deviceId"), token = result.optString("deviceToken"), name = result.optString("browserName", "Browser");
        if (!id.matches("[a-f0-9]{32}") || !token.matches("[a-f0-9]{64}")) return;
        try {
            // existing is newest first, so the seven kept are the most recent. The same id is
            // skipped, so re-pairing replaces the old record with a fresh timestamp instead of
            // duplicating it.
            List<Browser> existing = list(); JSONObject records = new JSONObject();
            records.put(id, new JSONObject().put("token", token).put("name", name).put("added", System.currentTimeMillis()));
            // Keep at most seven other browsers besides the newly saved one.
            int retained = 0;
            // The counter only advances for other ids, because && short-circuits.
            for (Browser browser : existing) if (!browser.id.equals(id) && retained++ < 7)
                records.put(browser.id, new JSONObject().put("token", browser.token).put("name", browser.name).put("added", browser.added));
            preferences.edit().putString("devices", records.toString()).apply();
        } catch (Exception ignored) { }
    }

    synchronized void remove(String id) {
        // Removing an absent id leaves the contents unchanged but still rewrites them.
        try { JSONObject records = new JSONObject(preferences.getString("devices", "{}")); records.remove(id); preferences.edit().putString("devices", records.toString()).apply(); }
        catch (Exception ignored) { }
    }
}
