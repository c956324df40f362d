/*
 * Builds and refreshes the referral tab of the settings screen. createTab inflates or reuses a
 * cached layout, wires a tap that copies the user's token to the clipboard, shows that token, and
 * starts an "init" request. Each of the three background requests posts to "app_extension" and, on
 * a non-null reply, passes it to bindExtension. bindExtension fills the reward figures and
 * switches the referrer field and the two claim buttons on or off. Every method reads
 * SettingActivity.instance, and the static tabView is state written by createTab and read by
 * bindExtension and setViewText.
 */
package com.by122006.jeweltd.settingpanels;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.activity.Lucky;
import com.by122006.jeweltd.activity.SettingActivity;

import org.json.JSONObject;

public class ExtensionTab {
    /**
     * Kept across calls and inflated again only when null or when its context is not the current
     * SettingActivity.instance, so a new activity gets its own view.
     */
    public static FrameLayout tabView = null;

    public static FrameLayout createTab() {
        Context cxt = SettingActivity.instance;
        if (tabView == null || !tabView.getContext().equals(cxt)) {
            tabView = (FrameLayout) SettingActivity.instance.getLayoutInflater().inflate(R.layout.settingtab_extension, null);
        }
        // setOnClickListener keeps a single listener, so calling createTab again replaces the copy
        // handler rather than stacking a second one.
        LinearLayout clip = (LinearLayout) tabView.findViewById(R.id.clip);
        clip.setClickable(true);
        clip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager cmb = (ClipboardManager) SettingActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(ApiClient.getToken(SettingActivity.instance));
                } catch (Exception e) {
                    // Fall back to the newer clipboard API when the legacy one fails
                    android.content.ClipboardManager cmb = (android.content.ClipboardManager) SettingActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText(null, ApiClient.getToken(SettingActivity.instance)));
                }
                Toast.makeText(SettingActivity.instance, "复制成功，可以发给小伙伴了。", Toast.LENGTH_LONG).show();
            }
        });
        setViewText(R.id.userid, ApiClient.getToken(SettingActivity.instance));
        // The reply arrives later on the UI thread and fills the reward fields through
        // bindExtension, so the tab is returned before those fields are filled.
        loadInitialData();
        return tabView;
    }

    public static FrameLayout bindExtension(JSONObject j) {
        // createTab also starts its own init request, so this path can trigger an extra refresh.
        if (tabView == null) createTab();
        JSONObject extension;
        // A reply without an "extension" object leaves the tab as it is.
        if ((extension = j.optJSONObject("extension")) == null) return tabView;
        // With no "fromer" value, the field is cleared and made tappable to open an input dialog.
        // With a value, the field shows it and stops responding to taps.
        if ((extension.optString("fromer", null)) == null) {
            TextView fromer = (TextView) tabView.findViewById(R.id.fromer);
            fromer.setClickable(true);
            fromer.setText("");
            fromer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText et = new EditText(SettingActivity.instance);
                    new AlertDialog.Builder(SettingActivity.instance)
                            .setTitle("请输入向你推广的玩家推广号：(区分大小写)")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setView(et)
                            .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The typed text is sent unchanged, even when empty, and the
                                    // reply rebinds the tab.
                                    sendFromerId(et.getText().toString());
                                }
                            }).show();
                }
            });
        } else {
            TextView fromer = (TextView) tabView.findViewById(R.id.fromer);
            fromer.setClickable(false);
            fromer.setText(extension.optString("fromer", null));
        }
        // Missing counts default to -1, so the text ends in "-1" and setViewText leaves the old
        // text in place. For example, a missing reward_1_gainer_diamond gives " x -1" and is
        // skipped.
        setViewText(R.id.reward_1_gainer_diamond, " x " + extension.optInt("reward_1_gainer_diamond", -1));
        setViewText(R.id.reward_1_fromer_diamond, " x " + extension.optInt("reward_1_fromer_diamond", -1) + "/人");
        setViewText(R.id.reward_2_gainer_diamond, " x " + extension.optInt("reward_2_gainer_diamond", -1));
        setViewText(R.id.reward_2_fromer_diamond, " x " + extension.optInt("reward_2_fromer_diamond", -1) + "/人");
        setViewText(R.id.reward_1_gainer_lucky, " x " + extension.optInt("reward_1_gainer_lucky", -1));
        setViewText(R.id.reward_2_gainer_lucky, " x " + extension.optInt("reward_2_gainer_lucky", -1));
        setViewText(R.id.havenum, extension.optInt("haveJewelNum", -1) + "");
        setViewText(R.id.reward_1_gainer_discount, extension.optString("reward_1_gainer_discount", "未知"));
        setViewText(R.id.reward_2_gainer_discount, extension.optString("reward_2_gainer_discount", "未知"));
        // A claim button is clickable, fully opaque and on the active background only when its
        // server flag is true; a missing flag counts as false.
        boolean canClaim = extension.optBoolean("ifcangetreward_1", false);
        TextView rewardButton1 = (TextView) tabView.findViewById(R.id.getreward_1);
        rewardButton1.setClickable(canClaim);
        rewardButton1.setAlpha(canClaim ? 1 : 0.6f);
        rewardButton1.setBackgroundResource(canClaim ? R.drawable.layout_bg_14 : R.drawable.layout_bg_17);
        // With canClaim false, the old listener stays attached, but setClickable(false) keeps it from
        // firing.
        if (canClaim) {
            rewardButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled at once so repeat taps send no second claim. It
                    // becomes clickable again only when a later reply rebinds with the flag set to
                    // true.
                    v.setClickable(false);
                    claimReward(1);
                }
            });
        }
        canClaim = extension.optBoolean("ifcangetreward_2", false);
        TextView rewardButton2 = (TextView) tabView.findViewById(R.id.getreward_2);
        rewardButton2.setClickable(canClaim);
        rewardButton2.setAlpha(canClaim ? 1 : 0.6f);
        rewardButton2.setBackgroundResource(canClaim ? R.drawable.layout_bg_14 : R.drawable.layout_bg_17);
        if (canClaim) {
            rewardButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setClickable(false);
                    claimReward(2);
                }
            });
        }
        return tabView;
    }

    public static void setViewText(int id, String s) {
        // Any text that ends in "-1", or equals the fallback used for missing discount strings, is
        // ignored, and the view keeps what it already shows.
        if (s.endsWith("-1") || s.equals("未知")) return;
        TextView tv = (TextView) tabView.findViewById(id);
        tv.setText(s);
    }

    public static void loadInitialData() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                ApiClient.RequestParams rp = new ApiClient.RequestParams();
                // Each request names the user by the token, and "action" selects init, fromer or
                // getrewards.
                rp.put("userid", "" + ApiClient.getToken(SettingActivity.instance));
                rp.put("action", "init");
                return rp.send("app_extension");
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // A null reply is ignored and the tab keeps its current contents.
                if (result != null) {
                    bindExtension(result);
                }
            }
        }.execute(null, null, null);
    }

    public static void sendFromerId(final String s) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                ApiClient.RequestParams rp = new ApiClient.RequestParams();
                rp.put("userid", "" + ApiClient.getToken(SettingActivity.instance));
                rp.put("action", "fromer");
                rp.put("fromerid", s);
                return rp.send("app_extension");
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                if (result != null) {
                    bindExtension(result);
                }
            }
        }.execute(null, null, null);
    }

    public static void claimReward(final int i) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                ApiClient.RequestParams rp = new ApiClient.RequestParams();
                rp.put("userid", "" + ApiClient.getToken(SettingActivity.instance));
                rp.put("action", "getrewards");
                // rewardid is the claim button number, 1 or 2.
                rp.put("rewardid", i);
                return rp.send("app_extension");
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                if (result != null) {
                    bindExtension(result);
                    JSONObject j;
                    // After rebinding, a "lucky" entry in the reply opens the Lucky activity and
                    // passes its integer value as "resttime", or 1 if the value is not an integer.
                    if ((j = result.optJSONObject("extension")) != null && j.opt("lucky") != null) {
                        int resttime = j.optInt("lucky", 1);
                        Intent intent = new Intent(SettingActivity.instance, Lucky.class);
                        intent.putExtra("resttime", resttime);
                        SettingActivity.instance.startActivity(intent);
                    }
                }
            }
        }.execute(null, null, null);
    }
}
