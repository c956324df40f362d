/*
 * Holds mail JSON objects in a shared static list with the oldest first, and shows them
 * newest-first in a dialog list. Each mail opens in one of two ways. A "back"-style mail gets a
 * confirm dialog whose buttons post to the server through confirmMail. Any other mail gets a popup
 * that applies its reward and then marks it read. The "read" flag in each mail lets rewards take
 * effect only on the first open. Every change is written out by save on a new thread through
 * GameSaver. Code that changes or copies the list locks the interned "Mails" string.
 */
package com.by122006.jeweltd.combat;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.GameSaver;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.MyApplication;
import com.by122006.jeweltd.PurchaseDialog;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.activity.SettingActivity;
import com.by122006.jeweltd.tools.Md5Util;
import com.by122006.jeweltd.tools.ToastUtil;
import com.by122006.jeweltd.view.CustomDialog;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailManager {

    /**
     * Created lazily by trimMails. addMail appends at the end and trimMails removes from index 0,
     * so the order runs from oldest to newest.
     */
    public static ArrayList<JSONObject> mails = null;

    public static void showMailBox(final Context context) {
        // A string literal is interned, so every synchronized ("Mails") block in this class locks
        // the same object.
        synchronized ("Mails") {
            trimMails();
        }
        CustomDialog.DialogBuilder b = new CustomDialog.DialogBuilder(context);
        b.setTitle("收件箱");
        // A square dialog whose side is 80% of the screen height.
        b.setSize((int) (Game.screenHeight * 0.8), (int) (Game.screenHeight * 0.8));
        mailListView = new ListView(context);

        mailListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                .MATCH_PARENT));
        mailListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mails.size();
            }

            @Override
            public Object getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Reverses the order so the newest mail is row 0. Example: with 5 mails, row 0
                // shows mails[4].
                JSONObject data = mails.get(getCount() - i - 1);
                LinearLayout l = (LinearLayout) ApiClient.activity.getLayoutInflater().inflate(R.layout.item_mail, null);
                try {
                    ((TextView) l.findViewById(R.id.title)).setText(data.optJSONObject("json") == null ? data.optString("title", "--") : data
                            .optJSONObject
                            ("json").optString("cause", data.optString("title", "--")));
                    ((TextView) l.findViewById(R.id.content)).setText(data.optString("content", "--"));
                    // A mail without getdate is dated now. A relative string starting with "0分钟"
                    // is shown as "刚刚".
                    String result = android.text.format.DateUtils.getRelativeTimeSpanString(data.optLong("getdate", System.currentTimeMillis()))
                            .toString();
                    result = result.startsWith("0分钟") ? "刚刚" : result;
                    ((TextView) l.findViewById(R.id.date)).setText(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Dims to 0.7 only a "back"-style mail that is already read.
                l.setAlpha((data.optJSONObject("json") != null && data.optJSONObject("json").optString("mailstyle") != null && data
                        .optJSONObject("json").optString("mailstyle").equals("back") && data.optBoolean("read", false)) ? 0.7f : 1f);
                // The mail rides on the row's tag so the click handler opens the right one.
                l.setTag(data);
                l.setOnClickListener(new View
                        .OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        showMailDetail(context, (JSONObject) view.getTag());
                    }
                });
                return l;
            }
        });

        mailListView.setDivider(null);
        // No divider is drawn, only a 16 px gap between rows.
        mailListView.setDividerHeight(16);
        b.setContentView(mailListView);
        b.create().show();
    }

    /**
     * Kept so showMailDetail can anchor its popup on the list while it is shown.
     */
    private static ListView mailListView;

    /**
     * A null mail is ignored. Otherwise the mail is stamped with getdate, appended and saved.
     */
    public static void addMail(Context context, JSONObject data) {
        if (data != null) {
            synchronized ("Mails") {
                trimMails();
            }
            try {
                // The receipt time drives the relative date in the list. A JSONException here is
                // ignored.
                data.put("getdate", System.currentTimeMillis());
            } catch (JSONException e) {
            }
            synchronized ("Mails") {
                // Trimming again under the same lock as the add keeps the list at no more than 30
                // once the mail is added.
                trimMails();
                mails.add(data);
                save(context);
            }
        }
    }

    /**
     * Recursively drops the oldest mail until fewer than 30 remain. Example: 32 mails become 29.
     */
    public static void trimMails() {
        if (mails == null) {
            mails = new ArrayList<JSONObject>();
        }
        if (mails.size() >= 30) {
            mails.remove(0);
            trimMails();
        }
    }

    /**
     * Starts a new thread for each call and returns before GameSaver.saveMails finishes.
     */
    public static void save(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameSaver.saveMails(context);
            }
        }).start();
    }

    /**
     * Single-flight flag: a press while a request is in flight is ignored. onResult clears it.
     */
    static boolean fetching = false;

    /**
     * Needs a "json" object in the mail, because onPreExecute reads style and id from it.
     * showMailDetail only calls this for mails whose json mailstyle is "back".
     */
    public static void confirmMail(final Context context, final JSONObject data, final DialogInterface dialog, final boolean retry) {
        if (fetching) return;
        fetching = true;
        new AsyncTask<Void, Void, JSONObject>() {
            ApiClient.RequestParams params;

            @Override
            protected void onPreExecute() {
                params = new ApiClient.RequestParams();
                params.put("userid", ApiClient.getToken(context) + "");
                params.put("style", data.optJSONObject("json").optString("style"));
                params.put("back", true);
                params.put("id", data.optJSONObject("json").optInt("id", -1));
                // The retry flag is false for the negative button and true for the positive one.
                params.put("re", retry);
                params.put("md5", Md5Util.getMd5(context));
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                // The request runs off the UI thread. onPostExecute then hands its result to
                // onResult on the UI thread.
                return params.send("app_otheroptions");
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                onResult(jsonObject);
            }

            protected void onResult(JSONObject json) {
                fetching = false;
                // Only a "success" reply closes the dialog and marks the mail read, and the read
                // mail is saved. A null or other reply leaves the dialog open so the user can press
                // again.
                if (json != null && json.optString("result") != null && json.optString("result").equals("success")) {
                    dialog.dismiss();
                    try {
                        data.put("read", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    save(context);
                }
            }
        }.execute(null, null, null);
    }

    public static void showMailDetail(final Context context, final JSONObject data) {
        if (data == null) return;
        // Captured before anything changes. The popup branch sets read only at its end, so rewards
        // apply only when this is false.
        boolean read = data.optBoolean("read", false);
        Log.i("showMail", "data=" + data);
        // A "back"-style mail gets a confirm dialog. Its buttons are only added while unread, so a
        // read one shows its text alone.
        if (((data.optJSONObject("json") != null && data.optJSONObject("json").optString("mailstyle") != null && data.optJSONObject("json")
                .optString("mailstyle").equals("back")))) {
            CustomDialog.DialogBuilder b = new CustomDialog.DialogBuilder(context);
            b.setTitle(data.optString("title", "确认操作"));
            b.setMessage(data.optString("content", "未获取到信息内容！"));
            if (!read) {
                b.setNegativeButton(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmMail(context, data, dialog, false);
                    }
                });
                b.setPositiveButton(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmMail(context, data, dialog, true);
                    }
                });
                b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
            }
            b.create().show();
        } else {
            try {
                PopupWindow pop = new PopupWindow();
                FrameLayout layout = (FrameLayout) ApiClient.activity.getLayoutInflater().inflate(R.layout.dialog_push, null);
                layout.setBackgroundColor(0);
                String content = data.optString("content");
                String title;
                // The mail's "json" object carries the reward and the cause shown at the top.
                JSONObject reward = data.optJSONObject("json");
                ((TextView) layout.findViewById(R.id.cause)).setText(reward != null ? reward.optString("cause") : "");
                // 没有附加数据的邮件按普通官方信息显示
                if (reward == null) {
                    // A mail without a json object gets an empty one, so every key check below
                    // misses and it shows as 官方信息.
                    reward = new JSONObject();
                }
                if (reward != null && !reward.optString("json").isEmpty()) {
                    reward.optJSONObject("json").optString("title");
                }
                Bitmap b;
                // The first key present decides the mail's kind, in order: hero, jewel, money,
                // nextjewel, timeSpeedMove, savetime, message. Only the message and fallback kinds
                // keep the mail's own content.
                if (reward.opt("hero") != null) {
                    // Each heroes row holds the icon resource at index 0 and the name at index 1.
                    b = BitmapFactory.decodeResource(context.getResources(), (int) SettingActivity.heroes[reward.optInt("hero")][0]);
                    content = "解锁了新英雄 " + (String) SettingActivity.heroes[reward.optInt("hero")][1];
                    title = "解锁英雄";
                } else if (reward.opt("jewel") != null) {
                    // Each jewelConfigs entry is a JSON string, parsed here for its image and
                    // name.
                    b = GameState.loadBitmap(context,
                            new JSONObject(GameState.jewelConfigs.get(reward.optInt("jewel"))).optString("img"));
                    content = "解锁了新宝石 " + new JSONObject(GameState.jewelConfigs.get(reward.optInt("jewel"))).getString("name");
                    title = "解锁宝石";
                } else if (reward.opt("money") != null) {
                    b = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_diamond);
                    content = "获得了 " + reward.optInt("money") + " 钻石";
                    title = "获得钻石";
                    if (!read) {
                        // Diamonds are added and the on-screen count is updated only on the first
                        // open.
                        PurchaseDialog.money += reward.optInt("money");
                        ((TextView) Game.activity.findViewById(R.id.diamond)).setText(PurchaseDialog.money + "");
                    }
                } else if (reward.opt("nextjewel") != null) {
                    if (!read)
                        GameState.nextJewel = reward.optInt("nextjewel");
                    b = GameState.loadBitmap(context,
                            new JSONObject(GameState.jewelConfigs.get(reward.optInt("nextjewel"))).optString("img"));
                    content = "送你一个宝石 " + new JSONObject(GameState.jewelConfigs.get(reward.optInt("nextjewel"))).optString("name");
                    title = "作者君~";
                } else if (reward.opt("timeSpeedMove") != null) {
                    if (!read)
                        GameState.setTimeSpeedMove(context, reward.optInt("timeSpeedMove"));
                    b = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                    // The value is a power of two. Example: timeSpeedMove 2 shows "获得4倍".
                    content = String.format("获得%d倍游戏全局加速速率", 1 << (reward.optInt("timeSpeedMove")));
                    title = "游戏加速";
                } else if (reward.opt("savetime") != null) {
                    boolean die = false;
                    if (!read) {
                        // Example: saveCount 8 and savetime 3 give 5, and the counter then shows
                        // "5/10". The process exits only when the result is 15 or more.
                        GameSaver.saveCount -= reward.optInt("savetime");
                        GameSaver.putSettingInt(context, "lastsavecount", GameSaver.saveCount);
                        if (GameSaver.saveCount >= 15) {
                            ToastUtil.show(context, "游戏被强制要求退出");
                            MyApplication.getInstance().exitProcess();
                            die = true;
                        }
                    }
                    b = BitmapFactory.decodeResource(context.getResources(), R.drawable.save);
                    content = die ? "游戏被强制要求退出" : "你获得了 " + reward.optInt("savetime") + " 次存档次数";
                    title = die ? "强制退出" : "存档次数";
                    ((TextView) Game.activity.findViewById(R.id.savenum)).setText((10 - GameSaver.saveCount) + "/10");
                    if (!read)
                        GameState.saveCountChanged = true;
                } else if (reward.opt("style") != null && reward.opt("style").equals("message")) {
                    b = BitmapFactory.decodeResource(context.getResources(), R.drawable.publicchat);
                    title = "与我相关";
                } else {
                    b = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                    title = "官方信息";
                }
                // Writing the resolved title and content back into the mail lets the list show the
                // reward text afterwards.
                data.put("title", title);
                data.put("content", content);
                ((TextView) layout.findViewById(R.id.content)).setText(content);
                ((TextView) layout.findViewById(R.id.title)).setText(title);

                ((ImageView) layout.findViewById(R.id.icon)).setImageBitmap(b);
                pop.setOutsideTouchable(true);
                pop.update();
                pop.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                pop.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                pop.setBackgroundDrawable(new BitmapDrawable());
                pop.setFocusable(true);
                pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                pop.setContentView(layout);
                // Centres on the mail list while it is shown, and otherwise on the activity's
                // whole window.
                pop.showAtLocation((mailListView != null && mailListView.isShown()) ? mailListView : ApiClient.activity.getWindow().getDecorView(),
                        Gravity.CENTER, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The mail is marked read and saved even when building the popup threw above.
                data.put("read", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            save(context);
        }
    }

    /**
     * Loading is left wholly to GameSaver.
     */
    public static void loadMails(Context context) {
        GameSaver.loadMails(context);
    }

    /**
     * Copies the mails under the shared lock and returns them as a JSON array string, oldest
     * first.
     */
    public static String toJsonString() {
        JSONArray cardsArr = new JSONArray();
        synchronized ("Mails") {
            for (JSONObject it : mails) {
                cardsArr.put(it);
            }
        }
        return cardsArr.toString();
    }
}
