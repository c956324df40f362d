/*
 * Sends one options form to the "app_otheroptions" endpoint off the UI thread. onPreExecute builds
 * the request from the listener's fields, style and an md5 value, and doInBackground sends it.
 * handleResult then either dismisses the dialog or makes the confirm button clickable again for a
 * retry.
 */
package com.by122006.jeweltd.settingpanels;

import android.os.AsyncTask;
import android.view.View;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.tools.Md5Util;

import org.json.JSONException;
import org.json.JSONObject;

class SubmitTask extends AsyncTask<Void, Void, JSONObject> {
    final ConfirmListener listener;
    final View button;
    /**
     * Built in onPreExecute and read by sendRequest in the background step.
     */
    ApiClient.RequestParams request;


    SubmitTask(ConfirmListener confirmListener, View v) {
        this.listener = confirmListener;
        this.button = v;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return sendRequest(params);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        request = new ApiClient.RequestParams();
        request.put("userid", "" + ApiClient.getToken(OtherOptionsPanel.context));
        JSONObject j = new JSONObject();
        for (OtherOptionsPanel.OptionField f : listener.options) {
            try {
                // A field whose view was never created is sent as the string "NULL". A repeated
                // key in one form overwrites the earlier value in the JSON.
                if (f.input == null) {
                    j.put(f.key, "NULL");
                } else j.put(f.key, f.input.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        request.put("style", listener.style);
        request.put("md5", Md5Util.getMd5(OtherOptionsPanel.context));
        request.put("data", j.toString());
    }

    protected JSONObject sendRequest(Void... voids) {
        return request.send("app_otheroptions");
    }


    protected void handleResult(JSONObject result) {
        // Only a "result" of "success" closes the dialog. A null reply or any other result leaves
        // it open and makes the button clickable again.
        if (result == null) this.button.setClickable(true);
        else if (result.optString("result") != null && result.optString("result").equals("success"))
            this.listener.dialog.dismiss();
        else this.button.setClickable(true);
    }
}
