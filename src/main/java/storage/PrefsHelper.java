/*
 * Reads and writes the private tx_sync_prefs file, always through the application context, so
 * every caller shares one store. savePending records a payment's reference, amount, cookies and
 * return URL, and sets an in-progress flag. clearPending removes those and both stored result JSON
 * strings.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's tx_sync_prefs: the pending UPI payment and its verification state. */
public final class PrefsHelper {

    private PrefsHelper() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("tx_sync_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Null cookies are stored as an empty string; the other values are stored as given.
     */
    public static void savePending(Context context, String txnRef, String amount, String cookies, String returnUrl) {
        getPrefs(context).edit()
                .putString("tx_ref", txnRef)
                .putString("amount", amount)
                .putString("auth_cookie", cookies != null ? cookies : "")
                .putString("return_url", returnUrl)
                .putBoolean("in_progress", true)
                .apply();
    }

    /**
     * Also drops the tx_data_json and server_result_json strings, so no result from an earlier
     * payment survives.
     */
    public static void clearPending(Context context) {
        getPrefs(context).edit()
                .remove("tx_ref")
                .remove("amount")
                .remove("auth_cookie")
                .remove("return_url")
                .remove("in_progress")
                .remove("tx_data_json")
                .remove("server_result_json")
                .apply();
    }
}
