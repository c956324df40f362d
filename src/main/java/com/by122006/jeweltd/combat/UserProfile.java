/*
 * Holds one player's profile parsed from a server reply and fills the profile layout with it. load
 * reads the player fields from a nested mydata object. When a bestdata object is present, its
 * rank, rank percent and score override those values. showProfilePopup shows the layout in a
 * centered popup at once, fetches another user's data on a background task, and binds it into the
 * already visible layout when the task ends. bindView also wires a button that opens the best game
 * record and one that sends a rename request when renaming is allowed.
 */
package com.by122006.jeweltd.combat;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.R;

import org.json.JSONObject;

public class UserProfile {
    public int score;
    public int rank;
    public int rankPer;
    public int icon;
    public String userId;
    public String name;
    public String authority;
    public String heroes;
    public String jewels;
    public String discount;
    public int money;
    /**
     * The whole reply passed to load, kept so the show-game button can read bestdata when it is
     * clicked.
     */
    JSONObject data;
    /**
     * Chooses which of the two name layouts bindView shows, and gates the rename request.
     */
    boolean canChangeName;
    public int timeSpeedMove;

    public UserProfile() {
    }

    public UserProfile(JSONObject load) {
        load(load);
    }

    public void load(JSONObject load) {
        data = load;
        // Without a mydata object, every player field keeps its previous value. Inside it, each
        // missing key yields that call's default.
        if (load.optJSONObject("mydata") != null) {
            JSONObject myData = load.optJSONObject("mydata");
            userId = myData.optString("userid", "null");
            name = myData.optString("name", "null");
            icon = myData.optInt("icon", 0);
            authority = myData.optString("authority", "null");
            canChangeName = myData.optBoolean("canchangename");
            rank = myData.optInt("rank");
            rankPer = myData.optInt("rankper");
            score = myData.optInt("score");
            money = myData.optInt("money");
            heroes = myData.optString("have_heros");
            jewels = myData.optString("have_jewels");
            // The key is read with this exact capitalisation. A missing value gives 0, which login
            // treats as no speed setting.
            timeSpeedMove = myData.optInt("TimeSpeedMove", 0);
            discount = myData.optString("discount");
        }
        // Read after mydata, so bestdata wins for rank, rankPer and score whenever both are
        // present.
        if (load.optJSONObject("bestdata") != null) {
            rank = load.optJSONObject("bestdata").optInt("rank");
            rankPer = load.optJSONObject("bestdata").optInt("rankper");
            score = load.optJSONObject("bestdata").optInt("score");
        }
    }

    public LinearLayout bindView(final LinearLayout layout, final Activity activity) {
        ((TextView) layout.findViewById(R.id.name)).setText("" + name);
        ((TextView) layout.findViewById(R.id.username)).setText("" + name);
        ((TextView) layout.findViewById(R.id.authority)).setText("" + authority);
        ((TextView) layout.findViewById(R.id.bestscore)).setText("" + score + " ( 排名 " + GameRecord.formatRank(rank, rankPer) + " )");
        // Exactly one of the two name layouts is visible.
        layout.findViewById(R.id.namelayout1).setVisibility(canChangeName ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.namelayout2).setVisibility(!canChangeName ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.showgame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a "bestdata" record there is no game to show.
                JSONObject best = data.optJSONObject("bestdata");
                // The best record's id, or 0 if it is missing, selects the game to show.
                if (best != null) GameRecord.showPopup(activity, best.optInt("id"));
            }
        });
        layout.findViewById(R.id.commitname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canChangeName) {
                    // The name comes from the username field that was filled with the current name
                    // above, so an untouched field sends the old name again.
                    final String newName = ((EditText) layout.findViewById(R.id.username)).getText().toString();
                    if (newName != null && newName.length() > 0) {
                        // Length counts UTF-16 chars: "abcde" is sent, while six characters only
                        // show the toast.
                        if (newName.length() > 5) {
                            Toast.makeText(activity, "名称长度最大为5字符", 1000).show();
                        } else {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // Runs off the main thread and ignores the reply. This
                                    // profile's name fields are not updated afterwards.
                                    ApiClient.RequestParams req = new ApiClient.RequestParams();
                                    req.put("userid", "" + ApiClient.getToken(activity));
                                    req.put("newname", newName);
                                    req.send("app_changename");
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    onDone(aVoid);
                                }

                                protected void onDone(Void aVoid) {
                                }
                            }.execute(null, null, null);
                        }
                    } else {
                        Toast.makeText(activity, "名称不可为空", 1000).show();
                    }
                }
            }
        });
        return layout;

    }


    public static void showProfilePopup(final Activity activity, final String otherId) {
        final LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.userdatalayout, null);
        // The popup is shown before the data arrives, so the layout first appears with its XML
        // values.
        PopupWindow window = new PopupWindow();
        window.setOutsideTouchable(true);
        window.update();
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Setting a background drawable together with outside-touchable lets taps outside the
        // popup dismiss it.
        window.setBackgroundDrawable(new BitmapDrawable());// 背景为透明
        // Not focusable, so the activity keeps key input and no soft keyboard is requested.
        window.setFocusable(false);
        window.setContentView(layout);// 设置悬浮框显示的View
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        new AsyncTask<Void, Void, Void>() {
            private UserProfile profile;

            @Override
            protected Void doInBackground(Void... voids) {
                ApiClient.RequestParams req = new ApiClient.RequestParams();
                req.put("userid", "" + ApiClient.getToken(activity));
                req.put("otherid", "" + otherId);
                // Sends both the viewer's token and the viewed user's id. The reply goes through
                // the same load used for the session profile.
                JSONObject data = req.send("app_getuserdata");
                profile = new UserProfile(data);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onLoaded(aVoid);
            }

            protected void onLoaded(Void aVoid) {
                // Runs on the main thread and binds into the layout already shown. If the popup
                // was dismissed, the views are still updated but stay hidden.
                profile.bindView(layout, activity);
            }
        }.execute(null, null, null);
    }
}
