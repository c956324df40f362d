/*
 * Keeps the signed-in player's session and the ranking list in static fields shared across the
 * app. refreshRanking and login call send directly, so the request blocks whichever thread calls
 * them. login fills currentUser, the purchase balance, the player's own record and the jewel,
 * enemy and compose config strings in GameState, then makes a second request for the icon. Parsing
 * failures are printed, and fields not yet reached keep their earlier values.
 */
package com.by122006.jeweltd.combat;

import android.content.Context;
import android.os.Build;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.PurchaseDialog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * User ranking and login manager.
 * Fetches and caches ranking data, manages login session.
 */
public class UserManager {
    public static GameRecord myRank = new GameRecord();
    public static ArrayList<GameRecord> ranks = new ArrayList<GameRecord>();
    /**
     * Set to myRank.score each time a mydata section is parsed.
     */
    public static long lastRank = 0;
    public static UserProfile currentUser = null;
    /**
     * Lock object guarding ranks while it is rebuilt.
     */
    public static String rankLock = "";

    /** Fetch ranking data from the server */
    public static void refreshRanking(Context context) {
        ApiClient.RequestParams param = new ApiClient.RequestParams();
        param.put("userid", ApiClient.getToken(context) + "");
        JSONObject obj = param.send("app_getuserrank");
        // If the reply or a section is missing, the exception is caught and printed. myRank may
        // already have been replaced before a later step fails.
        try {
            JSONObject mydata = obj.optJSONObject("mydata");
            myRank = new GameRecord(mydata);
            lastRank = myRank.score;
            JSONObject rankslistobj = obj.getJSONObject("rankslist");
            synchronized (rankLock) {
                ranks.clear();
                // Entries are keyed by the strings "1", "2" and so on, up to the object's length,
                // so the list is built in that order. A gap in the keys throws and leaves the list
                // partly filled.
                for (int i = 1; i <= rankslistobj.length(); i++) {
                    ranks.add(new GameRecord(rankslistobj.getJSONObject(i + "")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Login to server, fetch user data, jewel/enemy config */
    public static void login(Context context) {
        ApiClient.RequestParams param = new ApiClient.RequestParams();
        param.put("userid", ApiClient.getToken(context) + "");
        param.put("model", Build.MODEL + "");
        JSONObject obj = param.send("app_login");
        try {
            JSONObject mydata = obj.optJSONObject("mydata");
            // UserProfile receives the whole reply and reads its own mydata section. myRank is
            // built from the same section below.
            currentUser = new UserProfile(obj);
            // A fixed name value makes the app show a message and end the process at once.
            if (currentUser.name != null && currentUser.name.equals("\u4f5c\u8005\u541b")) {
                GameState.showMessage("\u68c0\u6d4b\u5230\u5f02\u5e38\u4f5c\u8005\u6743\u9650");
                System.exit(0);
            }
            PurchaseDialog.money = currentUser.money;
            myRank = new GameRecord(mydata);
            lastRank = myRank.score;
            if (currentUser.timeSpeedMove > 0) {
                GameState.setTimeSpeedMove(context, currentUser.timeSpeedMove);
            }
            // The three config strings are stored raw. A missing gamedata object throws here and
            // leaves the previous configs in place.
            JSONObject gamedata = obj.optJSONObject("gamedata");
            GameState.jewelConfig = gamedata.getString("jewel");
            GameState.enemyConfig = gamedata.getString("enemy");
            GameState.composeConfig = gamedata.getString("compose");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This request runs even if the block above threw. Its icon replaces the one from the
        // login reply.
        ApiClient.RequestParams myDataParam = new ApiClient.RequestParams();
        myDataParam.put("userid", ApiClient.getToken(context) + "");
        try {
            JSONObject mydata = myDataParam.send("app_getmydata");
            UserProfile profile = new UserProfile(mydata);
            currentUser.icon = profile.icon;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
