/*
 * Persists game progress, settings and mail in three Android SharedPreferences files: gamedata,
 * settingdata and mails. Every write to gamedata is followed by an MD5 over its sorted values,
 * stored in the same file under "MD5", and loadGame recomputes it before reading and warns when it
 * differs from the stored one. The hash is mirrored in saveHash and folded into saveChecksum, and
 * BitmapUtil.cache is cleared each time they change. Towers are serialized to one JSON string
 * holding the full list, the round's selection and the selection history. All state lives in
 * static fields of other classes, so each load overwrites what is in memory.
 */
package com.by122006.jeweltd;

import android.content.Context;
import android.content.SharedPreferences;

import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.activity.SettingActivity;
import com.by122006.jeweltd.combat.DayNightCycle;
import com.by122006.jeweltd.combat.MailManager;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.service.PublicChatService;
import com.by122006.jeweltd.theme.GameTheme;
import com.by122006.jeweltd.tools.BitmapUtil;
import com.by122006.jeweltd.tools.Md5Util;
import com.by122006.jeweltd.tools.PlayState;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//读取与存储游戏部分类

public class GameSaver {
    /**
     * Written to settingdata as "lastsavecount" by saveSettings and read back by loadSettings;
     * nothing in this class changes it otherwise.
     */
    public static int saveCount = 0;
    /**
     * Filled only by loadSettings from "lastvar", with "0" when absent; saveSettings stores the
     * current version name there, so this holds the version from the last settings save.
     */
    public static String lastVar = "0";
    /**
     * MD5 last computed over gamedata; the initial text only feeds computeChecksum until the first
     * save or load replaces it.
     */
    public static String saveHash = "nosavetasfawwaefaf";
    /**
     * Derived from saveHash and recomputed right after every saveHash update, so the two stay in
     * step.
     */
    public static long saveChecksum = computeChecksum(saveHash);

    /**
     * Writes one int to gamedata and then recomputes the stored MD5, so the next loadGame check
     * includes the new value instead of reporting a mismatch.
     */
    public static synchronized void putGameInt(Context context, String key, int value) {
        SharedPreferences gamedata = context.getSharedPreferences("gamedata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = gamedata.edit();
        editor.putInt(key, value);
        editor.commit();
        // Hashing must follow commit, which writes synchronously, or the new value would be
        // missing from the hash.
        saveHash = computePrefsHash(context, "gamedata");
        synchronized (BitmapUtil.cache) {
            BitmapUtil.cache.clear();
        }
        saveChecksum = computeChecksum(saveHash);
    }

    /**
     * Settings go to settingdata, which is never hashed, so no MD5 update follows here or in
     * putSettingString.
     */
    public static synchronized void putSettingInt(Context context, String key, int value) {
        SharedPreferences gamedata = context.getSharedPreferences("settingdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = gamedata.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static synchronized void putSettingString(Context context, String key, String value) {
        SharedPreferences gamedata = context.getSharedPreferences("settingdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = gamedata.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The whole mail list is written as one string under "list", replacing the previous one.
     */
    public static synchronized void saveMails(Context context) {
        SharedPreferences gamedata = context.getSharedPreferences("mails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = gamedata.edit();
        editor.putString("list", MailManager.toJsonString());
        editor.commit();
    }

    public static synchronized void loadMails(Context context) {
        SharedPreferences gamedata = context.getSharedPreferences("mails", Context.MODE_PRIVATE);
        JSONArray mails_json;
        try {
            // A missing key falls back to an empty array, and text that does not parse also yields
            // an empty list through the catch.
            mails_json = new JSONArray(gamedata.getString("list", new JSONArray().toString()));
        } catch (JSONException e) {
            mails_json = new JSONArray();
        }
        try {
            // Locks on an interned string literal, so it excludes any other code synchronizing on
            // the same "Mails" literal.
            synchronized ("Mails") {
                MailManager.mails = new ArrayList<>();
                MailManager.mails.clear();
                for (int i = 0; i < mails_json.length(); i++) {
                    // optJSONObject returns null for entries that are not objects, so such entries
                    // are added as null.
                    MailManager.mails.add(mails_json.optJSONObject(i));
                }
            }
        } catch (Exception ignored) {
        }
    }

    //游戏数据存档部分
    public static synchronized void saveGame(Context context) {
        // All progress goes to gamedata in one commit; a JSONException while building the tower
        // JSON skips the commit, yet the hash below is still recomputed over the data stored
        // before.
        try {
            SharedPreferences gamedata = context.getSharedPreferences("gamedata", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = gamedata.edit();
            editor.putInt("difficulty", GameState.difficulty);
            // Stored as a float; loadGame clamps it to 1..5.
            editor.putFloat("lv", GameState.level);
            editor.putInt("hero", GameState.hero);
            editor.putInt("golden", GameState.gold);
            editor.putInt("hp", GameState.castleHp);
            editor.putLong("score", GameState.score);
            editor.putInt("thisaction", GameState.thisAction);
            editor.putInt("thisChapter", GameState.chapter);
            editor.putInt("times_bugjewel", MainActivity.buyJewelTimes);
            editor.putInt("lastchoosechapter", MainActivity.lastChapterChoice);
            editor.putInt("nextjewel", GameState.nextJewel);
            editor.putBoolean("startgame", GameState.startGame);
            editor.putBoolean("gameend", GameState.gameEnd);
            editor.putFloat("zoom", Game.zoom);
            // If reading the chat window position throws, for example while layoutParams is null,
            // the same 100, 200 defaults that loadGame uses are stored.
            try {
                editor.putInt("wmParamsx", PublicChatService.layoutParams.x);
                editor.putInt("wmParamsy", PublicChatService.layoutParams.y);
            } catch (Exception ignored) {
                editor.putInt("wmParamsx", 100);
                editor.putInt("wmParamsy", 200);
            }
            // Offsets are truncated to int, and since these keys end in x and y they are left out
            // of the MD5.
            editor.putInt("thisx", (int) Game.targetOffsetX);
            editor.putInt("thisy", (int) Game.targetOffsetY);
            editor.putInt("nocheckg", GameState.noCheckG);
            // Layout of the "jewels" string: "alljewels" holds every tower with all saved fields,
            // "choosejewels" the round's towers with fewer fields, "operategroup" the selection
            // history as arrays of ints.
            JSONObject jewels_json = new JSONObject();
            jewels_json.put("alljewels", jewelsToJson());
            JSONArray array = new JSONArray();
            for (Tower jewel : GameState.roundJewels) {
                JSONObject data = new JSONObject();
                // "level" carries exp, as in jewelsToJson.
                data.put("level", jewel.exp);
                data.put("id", jewel.median);
                data.put("x", jewel.posX);
                data.put("y", jewel.posY);
                data.put("isstone", jewel.dead);
                data.put("buy", jewel.selected);
                array.put(data);
            }
            jewels_json.put("choosejewels", array);
            // Without a history the key is omitted, and loadGame then leaves selectionHistory as
            // it was.
            if (Game.selectionHistory != null) {
                JSONArray groups = new JSONArray();
                for (ArrayList<Integer> sub : Game.selectionHistory) {
                    JSONArray group = new JSONArray();
                    for (Integer integer : sub) {
                        group.put(integer);
                    }
                    groups.put(group);
                }
                jewels_json.put("operategroup", groups);
            }
            editor.putString("jewels", jewels_json.toString());
            editor.putString("have_jewels_thisgame", SettingActivity.haveJewelsThisGame);
            editor.putInt("ifsun", DayNightCycle.phase);
            editor.putInt("thisresttime", DayNightCycle.phaseTimeLeft);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Rehashing after the commit stores the MD5 of the data just written, so the next loadGame
        // finds no mismatch.
        saveHash = computePrefsHash(context, "gamedata");
        synchronized (BitmapUtil.cache) {
            BitmapUtil.cache.clear();
        }
        saveChecksum = computeChecksum(saveHash);
    }

    /**
     * hero and difficulty are written here and also to gamedata by saveGame, so whichever of
     * loadSettings and loadGame runs last decides their values.
     */
    public static synchronized void saveSettings(Context context) {
        SharedPreferences gamedata = context.getSharedPreferences("settingdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = gamedata.edit();
        editor.putInt("hero", GameState.hero);
        editor.putInt("difficulty", GameState.difficulty);
        editor.putBoolean("canrotate", GameState.canRotate);
        editor.putBoolean("sun", MainActivity.showFullInfo);
        editor.putBoolean("showenemyatt", MainActivity.showDamage);
        editor.putBoolean("playable", PlayState.playable);
        editor.putBoolean("ifmoreoptions", MainActivity.showMoreOptions);
        editor.putBoolean("showdataanim", Game.drawFrontEffects);
        editor.putBoolean("showsayanim", Game.showLayer);
        editor.putBoolean("quickput", GameState.quickPut);
        editor.putInt("refresh_frequency_style", GameState.refreshFrequencyStyle);
        editor.putInt("timeSpeedMove", GameState.timeSpeedMove);
        editor.putBoolean("newgame", GameState.newGame);
        editor.putBoolean("putstyle_button", GameState.putStyleButton);
        editor.putBoolean("showmagicdefencerange", Game.showRanges);
        editor.putBoolean("showfps", Game.debugFps);
        editor.putBoolean("ShowPopupWindow", PublicChatService.showWindow);
        editor.putInt("lastnoticeid", PublicChatService.lastNoticeId);
        editor.putInt("lastsavecount", saveCount);
        editor.putString("lastvar", GameState.getVersionName(context));
        editor.putString("NowThemeClassName", GameTheme.themeName);
        editor.commit();
    }

    /**
     * Folds the first eight bytes of text in the platform default charset into a long; text must
     * encode to at least eight bytes or indexing throws. Bytes are signed and the arithmetic is
     * done in int, then widened to long.
     */
    public static long computeChecksum(String text) {
        byte[] ts = text.getBytes();
        long high = ts[0] * 256 * ts[1] + ts[2] * 65536 + ts[3] * 16777216;
        int low = ts[4] * 256 * ts[5] + ts[6] * 65536;
        // Since + binds tighter than ^, this is (ts[7]*16777216 + low) ^ high; eight bytes of
        // value 1 give high 16843008 and low 65792, so (16777216 + 65792) ^ 16843008 = 0.
        return ts[7] * 16777216 + low ^ high;
    }

    /**
     * Verifies and refreshes the stored MD5 before reading, so the check sees the file as stored.
     * Each key is then copied into its static field, keeping the in-memory value when a key is
     * missing unless a fixed default is given; JSON errors in the tower data reach the caller
     * after the scalar fields are already set.
     */
    public static synchronized void loadGame(Context context) throws JSONException {
        saveHash = verifyPrefsHash(context, "gamedata");
        synchronized (BitmapUtil.cache) {
            BitmapUtil.cache.clear();
        }
        saveChecksum = computeChecksum(saveHash);
        SharedPreferences gamedata = context.getSharedPreferences("gamedata", Context.MODE_PRIVATE);
        GameState.difficulty = gamedata.getInt("difficulty", GameState.difficulty);
        GameState.hero = gamedata.getInt("hero", GameState.hero);
        GameState.gold = gamedata.getInt("golden", GameState.gold);
        GameState.castleHp = gamedata.getInt("hp", GameState.castleHp);
        GameState.score = gamedata.getLong("score", GameState.score);
        GameState.thisAction = gamedata.getInt("thisaction", GameState.thisAction);
        GameState.chapter = gamedata.getInt("thisChapter", GameState.chapter);

        GameState.level = gamedata.getFloat("lv", GameState.level);
        // Clamps to 1..5: a saved 7.5 becomes 5 and 0 becomes 1.
        GameState.level = Math.max(1, Math.min(GameState.level, 5));

        Game.zoom = gamedata.getFloat("zoom", Game.zoom);
        Game.targetOffsetX = gamedata.getInt("thisx", (int) Game.targetOffsetX);
        Game.targetOffsetY = gamedata.getInt("thisy", (int) Game.targetOffsetY);
        PublicChatService.windowX = gamedata.getInt("wmParamsx", 100);
        PublicChatService.windowY = gamedata.getInt("wmParamsy", 200);
        GameState.noCheckG = gamedata.getInt("nocheckg", GameState.noCheckG);
        GameState.startGame = gamedata.getBoolean("startgame", GameState.startGame);
        GameState.gameEnd = gamedata.getBoolean("gameend", GameState.gameEnd);
        // Fixed defaults when missing: phase 1 and phaseTimeLeft 4*60*1000 = 240000.
        DayNightCycle.phase = gamedata.getInt("ifsun", 1);
        DayNightCycle.phaseTimeLeft = gamedata.getInt("thisresttime", 4 * 60 * 1000);
        MainActivity.showDamage = gamedata.getBoolean("showenemyatt", MainActivity.showDamage);
        MainActivity.buyJewelTimes = gamedata.getInt("times_bugjewel", 0);
        MainActivity.lastChapterChoice = gamedata.getInt("lastchoosechapter", 0);
        GameState.nextJewel = gamedata.getInt("nextjewel", -1);
        SettingActivity.haveJewelsThisGame = gamedata.getString("have_jewels_thisgame", "");

        String j_data = gamedata.getString("jewels", "");
        // "{}" is the shortest JSON object text, so anything shorter, including the empty default,
        // skips tower restoring and leaves towers, round selections and history unchanged.
        if (j_data.length() >= 2) {
            JSONObject jewels_data = new JSONObject(j_data);
            JSONArray all = jewels_data.optJSONArray("alljewels");
            // towers now holds new Tower objects, so roundJewels is rebuilt below by matching
            // positions against them.
            GameState.towers.clear();
            GameState.towers.addAll(jewelsFromJson(all));
            JSONArray choose = jewels_data.optJSONArray("choosejewels");

            // A missing or empty "choosejewels" leaves roundJewels as it was before the reload.
            if (choose != null && choose.length() > 0) {
                GameState.roundJewels.clear();
                for (int i = 0; i < choose.length(); i++) {
                    JSONObject j = (JSONObject) choose.get(i);
                    for (Tower gameJewel : GameState.towers) {
                        // Matching uses x and y only: every tower at a saved position is added, so
                        // two towers sharing a position are both added, and an entry with no tower
                        // there adds nothing.
                        if (gameJewel.posX == j.getInt("x") && gameJewel.posY == j.getInt("y"))
                            GameState.roundJewels.add(gameJewel);
                    }
                }
            }
            JSONArray operates = jewels_data.optJSONArray("operategroup");
            if (operates != null && operates.length() > 0) {
                Game.selectionHistory.clear();
                for (int i = 0; i < operates.length(); i++) {
                    // A non-array entry throws ClassCastException and a non-int value
                    // JSONException, ending the load partway.
                    JSONArray j = (JSONArray) operates.get(i);
                    ArrayList<Integer> group = new ArrayList<>();
                    for (int k = 0; k < j.length(); k++) {
                        group.add(j.getInt(k));
                    }
                    Game.selectionHistory.add(group);
                }
            }
        }
    }

    /**
     * Mirrors saveSettings; "newgame" and "putstyle_button" default to true when missing, most
     * other keys to the current in-memory value.
     */
    public static synchronized void loadSettings(Context context) {
        SharedPreferences gamedata = context.getSharedPreferences("settingdata", Context.MODE_PRIVATE);
        GameState.hero = gamedata.getInt("hero", GameState.hero);
        GameState.difficulty = gamedata.getInt("difficulty", GameState.difficulty);
        GameState.timeSpeedMove = gamedata.getInt("timeSpeedMove", GameState.timeSpeedMove);
        GameState.canRotate = gamedata.getBoolean("canrotate", GameState.canRotate);
        GameState.quickPut = gamedata.getBoolean("quickput", GameState.quickPut);
        Game.drawFrontEffects = gamedata.getBoolean("showdataanim", Game.drawFrontEffects);
        Game.showLayer = gamedata.getBoolean("showsayanim", Game.showLayer);
        GameState.refreshFrequencyStyle = gamedata.getInt("refresh_frequency_style", GameState.refreshFrequencyStyle);
        PlayState.playable = gamedata.getBoolean("playable", PlayState.playable);
        MainActivity.showMoreOptions = gamedata.getBoolean("ifmoreoptions", MainActivity.showMoreOptions);
        MainActivity.showFullInfo = gamedata.getBoolean("sun", MainActivity.showFullInfo);
        MainActivity.showDamage = gamedata.getBoolean("showenemyatt", MainActivity.showDamage);
        GameState.newGame = gamedata.getBoolean("newgame", true);
        GameState.putStyleButton = gamedata.getBoolean("putstyle_button", true);
        PublicChatService.lastNoticeId = gamedata.getInt("lastnoticeid", 0);
        saveCount = gamedata.getInt("lastsavecount", 0);
        lastVar = gamedata.getString("lastvar", "0");
        Game.showRanges = gamedata.getBoolean("showmagicdefencerange", Game.showRanges);
        Game.debugFps = gamedata.getBoolean("showfps", Game.debugFps);
        GameTheme.themeName = gamedata.getString("NowThemeClassName", GameTheme.themeName);
        // Must run after themeName is assigned so the theme for the stored name is loaded.
        GameTheme.reloadTheme();
        PublicChatService.showWindow = gamedata.getBoolean("ShowPopupWindow", PublicChatService.showWindow);
    }

    //----宝石存档部分
    public static JSONArray jewelsToJson() {
        JSONArray array = new JSONArray();
        synchronized (GameState.towers) {
            try {
                for (Tower jewel : GameState.towers) {
                    JSONObject data = new JSONObject();
                    data.put("level", jewel.exp);
                    data.put("id", jewel.median);
                    // "hold" and "attai" are saved only in this full list, not in "choosejewels".
                    data.put("hold", jewel.被缴械);
                    data.put("attai", jewel.priority);
                    data.put("x", jewel.posX);
                    data.put("y", jewel.posY);
                    data.put("isstone", jewel.dead);
                    data.put("buy", jewel.selected);
                    array.put(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Each entry starts from the definition looked up by its id in GameState.jewelConfigs, then the
     * saved fields override it. An entry that throws JSONException is skipped. "level" holds exp
     * and is read back as float.
     */
    public static ArrayList<Tower> jewelsFromJson(JSONArray array) {
        ArrayList<Tower> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject data = (JSONObject) array.get(i);
                String info = GameState.jewelConfigs.get(data.getInt("id"));
                Tower jewel = new Tower();
                jewel.parseJson(info, Game.activity);
                // The opt getters fill missing fields with 0 for ints, false for booleans and NaN
                // for a missing "level".
                jewel.posX = data.optInt("x");
                jewel.posY = data.optInt("y");
                jewel.priority = data.optInt("attai");
                jewel.被缴械 = data.optBoolean("hold");
                // Set after parseJson so the saved id wins over any value parseJson set.
                jewel.median = data.optInt("id");
                jewel.exp = (float) data.optDouble("level");
                jewel.dead = data.optBoolean("isstone");
                jewel.selected = data.optBoolean("buy");
                list.add(jewel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Concatenates the values of prefs in key order, skipping "MD5", "zoom" and every key ending
     * in x or y, which also drops "difficulty", "thisx" and "wmParamsy". The string is MD5-hashed,
     * stored under "MD5" and returned; with only hp=100 and golden=50 the keys sort as golden, hp
     * and the hashed text is "50100".
     */
    public static synchronized String computePrefsHash(Context context, String prefs) {
        SharedPreferences spf = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        String checksum = "";

        Map<String, ?> all_data = spf.getAll();
        // Ordering keys by their string form makes the concatenation independent of the order
        // getAll returns.
        TreeMap<String, Object> new_all_data = new TreeMap<>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 == null || o2 == null) return 0;
                return String.valueOf(o1).compareTo(String.valueOf(o2));
            }
        });
        new_all_data.putAll(all_data);

        for (Object key : new_all_data.keySet()) {
            String key_need = key.toString();
            if (key_need.equals("MD5") || key_need.equals("zoom")
                    || key_need.endsWith("x") || key_need.endsWith("y")) continue;
            // Values are appended in string form with no separator.
            checksum += all_data.get(key_need);
        }
        checksum = Md5Util.hash(checksum);
        // apply writes asynchronously; callers keep the returned value in saveHash.
        spf.edit().putString("MD5", checksum).apply();
        return checksum;
    }

    /**
     * Computes the same hash as computePrefsHash and compares it with the stored one; a mismatch
     * is logged and shown only when both are non-empty, so a file with no stored MD5 passes
     * silently.
     */
    public static synchronized String verifyPrefsHash(Context context, String prefs) {
        SharedPreferences spf = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        String old_checksum = spf.getString("MD5", "");
        String checksum = "";

        Map<String, ?> all_data = spf.getAll();
        TreeMap<String, Object> new_all_data = new TreeMap<>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 == null || o2 == null) return 0;
                return String.valueOf(o1).compareTo(String.valueOf(o2));
            }
        });
        new_all_data.putAll(all_data);

        for (Object key : new_all_data.keySet()) {
            String key_need = key.toString();
            if (key_need.equals("MD5") || key_need.equals("zoom")
                    || key_need.endsWith("x") || key_need.endsWith("y")) continue;
            checksum += all_data.get(key_need);
        }
        checksum = Md5Util.hash(checksum);
        if (old_checksum.length() > 0 && checksum.length() > 0 && !old_checksum.equals(checksum)) {
            LogUtil.logInfo("MD5:作弊");
            GameState.showMessage("检测到作弊：存档异常");
        }
        // The new hash is stored even after a mismatch, so the next check compares against the
        // current data.
        spf.edit().putString("MD5", checksum).apply();
        return checksum;
    }

}
