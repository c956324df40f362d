/*
 * Sends a purchase request to the server, either at once or after a centered confirmation popup
 * showing content and price. The request runs in an AsyncTask, and the static requesting flag is
 * set while the network call runs; during that time the popup reopens itself if dismissed. When
 * the response arrives on the UI thread, the popup is closed, money is updated from the response
 * and the callback learns success or failure. One popup at a time is kept in a static field.
 */
package com.by122006.jeweltd;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.by122006.jeweltd.tools.Md5Util;
import com.by122006.jeweltd.view.Game;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDialog {
    /**
     * Taken from the "money" field of each response that has one; otherwise it keeps its last
     * value.
     */
    public static int money = 0;
    /**
     * Set on the worker thread for the duration of the request and read by the popup's dismiss
     * listener on the UI thread.
     */
    private static boolean requesting = false;
    /**
     * Replaced by create only when no popup is showing.
     */
    private static PopupWindow dialog = null;

    /**
     * With isServer true a confirmation popup appears and the request waits for its yes button;
     * otherwise the request starts at once.
     */
    public static void show(final Activity activity, String content, int num, PurchaseCallback callback, String cause, boolean isServer) {
        if (isServer)
            create(activity, content, num, callback, cause);
        else purchase(content, cause, num, callback);
    }

    public static void show(final Activity activity, String content, int num, PurchaseCallback callback, boolean isServer) {
        // "玩家购买" is used as the cause when none is given.
        if (isServer) create(activity, content, num, callback, "玩家购买");
        else purchase(content, "玩家购买", num, callback);
    }

    /**
     * num > 0 chooses the popup: num 5 asks first, while num 0 or below requests directly.
     */
    public static void show(final Activity activity, String content, int num, PurchaseCallback callback) {
        show(activity, content, num, callback, num > 0);
    }

    private static void create(final Activity activity, final String content, final int num, final PurchaseCallback callback, final String cause) {
        // A call while the popup is showing does nothing, so its content and callback are dropped.
        if (dialog == null || !dialog.isShowing()) {
            if (dialog != null && !dialog.isShowing()) dialog.dismiss();
            dialog = new PopupWindow();

            FrameLayout layout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.dialog_shopping_confirm, null);
            layout.setBackgroundColor(0);
            layout.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the button keeps a second tap on the same popup from starting
                    // another request.
                    v.setClickable(false);
                    purchase(content, cause, num, callback);
                }
            });
            layout.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ((TextView) layout.findViewById(R.id.shoppingcontext)).setText(content);
            ((TextView) layout.findViewById(R.id.moneynum)).setText("" + num);
            dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // keep the dialog on screen while a purchase request is running
                    if (requesting) dialog.showAtLocation(activity.getWindow().getDecorView(),
                            Gravity.CENTER, 0, 0);
                }
            });
            dialog.setOutsideTouchable(false);
            dialog.update();
            dialog.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setBackgroundDrawable(new BitmapDrawable());
            dialog.setFocusable(true);
            dialog.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.setContentView(layout);
            // Touches outside dismiss the popup, but the dismiss listener reopens it while
            // requesting is set.
            dialog.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            // showAtLocation is posted to the UI thread, so create may be called from another
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.showAtLocation(activity.getWindow().getDecorView(),
                            Gravity.CENTER, 0, 0);
                }
            });
        }
    }

    /**
     * The request is sent in doInBackground on a worker thread, and handleResult runs in
     * onPostExecute on the UI thread, where the popup can be touched.
     */
    public static void purchase(final String content, final String cause, final int num, final PurchaseCallback callback) {
        new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... params) {
                return sendRequest(params);
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                handleResult(json);
            }

            protected JSONObject sendRequest(Void... params) {
                requesting = true;
                ApiClient.RequestParams requestParams = new ApiClient.RequestParams();
                requestParams.put("userid", "" + ApiClient.getToken(Game.activity));
                requestParams.put("md5", "" + Md5Util.sign(Game.activity));
                requestParams.put("cause", cause);
                requestParams.put("num", num);
                requestParams.put("content", content);
                JSONObject response = requestParams.send("app_shopping");
                // Cleared before onPostExecute, so the dismiss calls in handleResult close the
                // popup instead of reopening it.
                requesting = false;
                return response;
            }

            protected void handleResult(JSONObject result) {
                // A null response is reported as a failure built from {"result":"fail"}; the popup
                // is closed only when a callback was given.
                if (result == null) {
                    if (callback != null) {
                        try {
                            callback.onFailure(new JSONObject("{\"result\":\"fail\"}"));
                        } catch (JSONException e) {
                        }
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    }
                    return;
                } else {
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    if (callback != null) {
                        // money keeps its previous value when the response has no money field.
                        if (result.has("money")) {
                            money = result.optInt("money");
                        }
                        // Any result text other than "success", including a missing field, counts
                        // as failure, and the full response goes to onFailure.
                        if (result != null && result.optString("result") != null && result.optString("result").equals("success")) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(result);
                        }
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    }
                }
            }
        }.execute(null, null, null);
    }

    public static void onPurchaseDone(JSONObject result) {

    }
}
