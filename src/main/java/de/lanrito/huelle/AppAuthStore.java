/*
 * Keeps the one pending sign-in transaction in the app's SharedPreferences, so that it outlives
 * the app while the outside browser is in front. take hands it out once.
 */
package de.lanrito.huelle;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class AppAuthStore {
    /** Ten minutes, the longest a transaction waits for the browser's return. */
    private static final long LEBENSDAUER = 10 * 60 * 1000L;
    private final SharedPreferences prefs;

    public AppAuthStore(Context context) {
        prefs = context.getSharedPreferences("anmeldung", Context.MODE_PRIVATE);
    }

    void save(JSONObject transaction) {
        prefs.edit().putString("transaktion", transaction.toString()).commit();
    }

    /**
     * The held transaction, removed on the way out; null when none is held, when state or origin
     * differ, or when it is older than its lifetime.
     */
    JSONObject take(String state, String origin) {
        String text = prefs.getString("transaktion", null);
        if (text == null) return null;
        clear();
        try {
            JSONObject transaction = new JSONObject(text);
            long alter = System.currentTimeMillis() - transaction.getLong("at");
            if (!transaction.getString("state").equals(state) || !transaction.getString("origin").equals(origin)
                || alter < 0 || alter > LEBENSDAUER) return null;
            return transaction;
        } catch (Exception e) {
            return null;
        }
    }

    void clear() {
        prefs.edit().remove("transaktion").commit();
    }
}
