/*
 * Packs the six fields of a UPI payment result into a JSON string and stores it under tx_data_json
 * in tx_sync_prefs. It then hands the same string to a BackgroundTask on a new single-thread
 * executor, with a UrlResultCallback of code 2 to bring the outcome back to the activity.
 */
package com.telrotor.space.app;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import storage.PrefsHelper;

/** Records a UPI payment's result as tx_data_json and has the app's server verify it. */
public final class TransactionResultRunnable implements Runnable {

    private final MainActivity activity;
    private final String status;
    private final String message;
    private final String txnId;
    private final String txnRef;
    private final String approvalRefNo;
    private final String responseCode;

    public TransactionResultRunnable(MainActivity activity, String status, String message, String txnId,
                                     String txnRef, String approvalRefNo, String responseCode) {
        this.activity = activity;
        this.status = status;
        this.message = message;
        this.txnId = txnId;
        this.txnRef = txnRef;
        this.approvalRefNo = approvalRefNo;
        this.responseCode = responseCode;
    }

    @Override
    public void run() {
        String txData;
        // If building the JSON fails, the method logs the error and returns before anything is
        // stored or sent.
        try {
            txData = new JSONObject()
                    .put("status", status)
                    .put("response", message)
                    .put("transactionId", txnId)
                    .put("transactionRefId", txnRef)
                    .put("approvalRefNo", approvalRefNo)
                    .put("responseCode", responseCode)
                    .toString();
        } catch (JSONException e) {
            Log.e("MainActivity", "Could not record the payment result: " + e.getMessage());
            return;
        }
        // apply writes asynchronously. The string saved here is the same one sent for
        // verification, so the stored record and the request match.
        PrefsHelper.getPrefs(activity).edit().putString("tx_data_json", txData).apply();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new BackgroundTask(activity.getApplicationContext(), txData, new UrlResultCallback(activity, 2), 3));
        // shutdown still lets the queued task run to the end, but lets the executor's thread end
        // after it instead of waiting for more work.
        executor.shutdown();
    }
}
