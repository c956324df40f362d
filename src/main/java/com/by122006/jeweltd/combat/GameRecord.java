/*
 * Holds one played game's summary, parsed from a server JSON object, and draws it into a row or
 * popup layout. showPopup shows an empty popup at once and fetches the record on an AsyncTask
 * background thread. It then calls fillView on the UI thread, so fillView always runs after
 * parseJson has set the fields. buildRecordList turns a comma-separated name string into jewel
 * config objects and orders them with RankComparator by recipe category, highest first. fillView
 * uses formatRank to show either a plain rank or a percentile.
 */
package com.by122006.jeweltd.combat;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.GameSaver;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.view.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRecord {
    public int gameId;
    public String gameName;
    public int heroId;
    public String variant;
    public String jewelList;
    /**
     * Stays null when "jewellist2" is absent or is not an array; fillView uses that null to dim
     * the map button.
     */
    private JSONArray jewelList2;
    public JSONObject json;
    public String time;
    public int chapter;
    public long score;
    public int rank;
    public int rankPercent;
    public int difficulty;
    public String userId;

    public GameRecord() {

    }

    public GameRecord(JSONObject json) {
        parseJson(json);
    }

    /**
     * Every field is read with an opt* call, so a missing key gives 0, an empty string or null
     * instead of throwing. A reply without "usehero" therefore gets heroId 0, not -1.
     */
    public void parseJson(JSONObject json) {
        this.json = json;
        gameName = json.optString("name");
        variant = json.optString("var");
        jewelList = json.optString("jewellist");
        jewelList2 = json.optJSONArray("jewellist2");
        heroId = json.optInt("usehero");
        difficulty = json.optInt("difficulty");
        score = json.optLong("score");
        chapter = json.optInt("chapter");
        rank = json.optInt("rank");
        rankPercent = json.optInt("rankper");
        gameId = json.optInt("gameid");
        userId = json.optString("userid");
        time = json.optString("time");
    }

    /**
     * Writes the fields into views found by id inside view and returns that same view. The
     * difficulty label comes from a five-entry array at index difficulty + 1: -1 shows the first
     * label and 3 the last. Any value outside -1..3 throws ArrayIndexOutOfBoundsException.
     */
    public LinearLayout fillView(LinearLayout view, Activity act){
        // Only an explicit -1 skips the hero image.
        if (heroId != -1)
            ((ImageView) view.findViewById(R.id.hero)).setImageBitmap(JewelUtil.getJewelBitmap(act, heroId));
        ((TextView) view.findViewById(R.id.score)).setText("" + score);
        ((TextView) view.findViewById(R.id.var)).setText("" + variant);
        ((TextView) view.findViewById(R.id.chapter)).setText("" + chapter);
        ((TextView) view.findViewById(R.id.jewellist)).setText("" + jewelList);
        ((TextView) view.findViewById(R.id.difficulty)).setText(new String[]{"未知", "划水", "简单", "普通", "脸石"}[difficulty + 1]);
        ((TextView) view.findViewById(R.id.rank)).setText("" + formatRank(rank, rankPercent));
        ((TextView) view.findViewById(R.id.gamername)).setText("" + gameName);
        view.findViewById(R.id.gamername).setClickable(true);
        // Tapping the player name opens the profile popup for this record's userId.
        view.findViewById(R.id.gamername).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfile.showProfilePopup(act, userId);
            }
        }));
        // The map button is live only when the record carries jewellist2 data. Otherwise it is
        // drawn at 30% opacity and gets no listener here.
        if (jewelList2 != null) {
            view.findViewById(R.id.showothersmap).setAlpha(1f);
            view.findViewById(R.id.showothersmap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebuilds the other player's towers from jewelList2. It shows them in a
                    // square popup whose side equals the display height, centred on the activity
                    // window.
                    MapView mapView = new MapView(act);
                    ArrayList<Tower> temp = GameSaver.jewelsFromJson(jewelList2);
                    Display display = act.getWindowManager().getDefaultDisplay();
                    display.getWidth();
                    int height = display.getHeight();
                    mapView.setItems(temp, height);
                    PopupWindow popupWindow = new PopupWindow();
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.update();
                    popupWindow.setWidth(height);
                    popupWindow.setHeight(height);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.setFocusable(false);
                    popupWindow.setContentView(mapView);
                    popupWindow.showAtLocation(act.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
            });
        } else {
            view.findViewById(R.id.showothersmap).setAlpha(0.3f);
        }
        return view;
    }

    /**
     * Shows the popup before any data exists, so the inflated layout appears with its default
     * contents until the request returns. If the request fails or has no game data, it stays that
     * way.
     */
    public static void showPopup(final Activity act, final int gameId) {
        final LinearLayout view = (LinearLayout) act.getLayoutInflater().inflate(R.layout.popup_gamedatalayout, null);
        PopupWindow popupWindow = new PopupWindow();
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(false);
        popupWindow.setContentView(view);
        popupWindow.showAtLocation(act.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        (new AsyncTask<Void, Void, Void>() {
            private GameRecord record;
            @Override
            protected Void doInBackground(Void... voids) {
                // Sends the stored token under "userid" together with the game id, and reads the
                // "gamedata" object from the reply.
                ApiClient.RequestParams params = new ApiClient.RequestParams();
                params.put("userid", "" + ApiClient.getToken(act));
                params.put("gameid", "" + gameId);
                JSONObject reply = params.send("app_getgemedata");
                JSONObject jsonObject = reply == null ? null : reply.optJSONObject("gamedata");
                // A reply without the game leaves record null and the popup empty.
                if (jsonObject != null) record=new GameRecord(jsonObject);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the UI thread, which is why the views are filled here and
                // not in doInBackground.
                if (record != null) record.fillView(view,act);
            }
        }).execute(null, null, null);
    }

    /**
     * Percentiles apply only from rank 100 up and only when a percentage is known. For example,
     * rank 150 with 12 gives "12%", rank 150 with 0 gives "150", and rank 50 with 12 gives "50".
     */
    public static String formatRank(int rank, int percent) {
        return rank >= 100 && percent != 0 ? percent + "%" : rank + "";
    }

    /**
     * 将逗号分隔的名称字符串转为对应的JSONObject，并按配方类别排序
     *
     * @param string 逗号分隔的名称字符串
     */
    public static ArrayList<JSONObject> buildRecordList(String string) {
        // Splits the input on commas and matches each piece against the jewel configs by name
        // prefix. The string must not be null, since split is called on it directly.
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        try {
            for (String str : string.split(",")) {
                // Only configs with keys of 99 or more are candidates. Each one whose smallname is
                // a prefix of the piece is added, so a piece may add several configs or none, and
                // a repeated piece adds its matches again.
                for (Integer integer : GameState.jewelConfigs.keySet()) {
                    if (integer >= 99) {
                        JSONObject temp = new JSONObject(GameState.jewelConfigs.get(integer));
                        if (str.startsWith(temp.getString("smallname"))) {
                            list.add(temp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception here stops the scan but keeps the configs already collected.
            e.printStackTrace();
        }
        try {
            // A failed sort is logged, and the list is returned in match order.
            Collections.sort(list, new RankComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static class RankComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByRank((JSONObject) o1, (JSONObject) o2);
        }

        /**
         * Looks up the category of the first recipe that produces each object's "id". When there
         * is no recipe, or the lookup throws, the category stays 9999.
         */
        public int compareByRank(JSONObject r1, JSONObject r2) {
            int category1 = 9999, category2 = 9999;
            try {
                category1 = JewelRecipe.findRecipesByResult(r1.optInt("id")).get(0).category;
            } catch (Exception ignored) {
            }
            try {
                category2 = JewelRecipe.findRecipesByResult(r2.optInt("id")).get(0).category;
            } catch (Exception ignored) {
            }
            // Orders by descending category. For example, categories 3 and 5 give 1, so the
            // category-5 object sorts first. An object with no recipe (9999) sorts ahead of any
            // smaller category.
            return category1 < category2 ? 1 : category1 > category2 ? -1 : 0;
        }
    }
}
