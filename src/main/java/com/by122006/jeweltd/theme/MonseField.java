/*
 * A theme with its own ground, placement and stone bitmaps and a fixed theme colour. It also has
 * static helpers that build comma-separated name lists from the codes of the rank records.
 * Creating an instance triggers refresh, which loads the rank records inline on a worker thread or
 * through MonseFieldLoadTask. namesInRange and firstName read those records through joinNames,
 * which strips code entries with the listed letter prefixes and removes duplicates.
 */
package com.by122006.jeweltd.theme;

import android.graphics.Bitmap;

import com.by122006.jeweltd.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.Api;
import unnamed.GameRecord;
import unnamed.MonseFieldLoadTask;
import unnamed.RankRecords;
import unnamed.ThreadUtil;

public class MonseField extends GameTheme {
    {
        refresh();
    }


    /**
     * Collects the codes of records from startIndex up to endIndex, exclusive. It stops at the end
     * of the list and skips null entries. The joined names get the fixed letter list appended.
     * With no records the result is "ALL", and on an exception it is only the fixed letter list.
     */
    public static String namesInRange(int startIndex, int endIndex) {
        try {
            if(RankRecords.records==null||RankRecords.records.size()==0){
                RankRecords.load(Api.context);
            }
            if(RankRecords.records.size()==0)return "ALL";
            List<String> names = new ArrayList<>();
            for (int i = startIndex; i < endIndex; i++) {
                if (i >= RankRecords.records.size()) {
                    break;
                }
                if (RankRecords.records.get(i) == null) {
                    continue;
                }
                names.add(RankRecords.records.get(i).codes);
            }
            return joinNames(names)+",E,P,Q,D,Y,R,B,G";
        }catch (Exception e) {
            e.printStackTrace();
            return "E,P,Q,D,Y,R,B,G";
        }
    }
    /**
     * Returns the top-ranked record, or null when the list is null or empty. Unlike the other
     * helpers, it never loads the records.
     */
    public static GameRecord firstGameData(){
        if(RankRecords.records==null){
            return null;
        }
        if(RankRecords.records.size()==0){
            return null;
        }
        return RankRecords.records.get(0);
    }

    /**
     * Joins only the top record's codes. If the list is empty or its first entry is null, the
     * result is "". A null list throws inside the try, which also yields "".
     */
    public static String firstName() {
        try {
            if(RankRecords.records.size()==0||RankRecords.records.get(0)==null){
                return "";
            }
            return joinNames(Arrays.asList(RankRecords.records.get(0).codes));
        }catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Each name is split on commas. Entries starting with P, E, Q, G, D, B, Y or R are dropped,
     * and the rest are cut before the first "(". The HashSet removes duplicates but gives no fixed
     * order. For example, "Ab(2),P1,Cd,Ab" gives "Ab" and "Cd" in either order.
     */
    public static String joinNames(List<String> names) {
        try {
            Set<String> tmp = new HashSet<>();
            for (String name : names) {
                String[] nameArr = name.split(",");
                for (String s : nameArr) {
                    if(
                            s.startsWith("P")
                            ||s.startsWith("E")
                            ||s.startsWith("Q")
                            ||s.startsWith("G")
                            ||s.startsWith("D")
                            ||s.startsWith("B")
                            ||s.startsWith("Y")
                            ||s.startsWith("R")){
                        continue;
                    }
                    // The "(" is escaped because split takes a regular expression; "Ab(2)" becomes
                    // "Ab".
                    tmp.add(s.split("\\(")[0]);
                }
            }
            String ans = "";
            for (String s : tmp) {
                ans+=s+",";
            }
            // Trims the comma the loop leaves after the last name. An empty set gives "".
            if(ans.endsWith(",")){
                ans = ans.substring(0,ans.length()-1);
            }
            return ans;
        }catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    @Override
    public String getName() {
        return "雪后鼠田";
    }

    @Override
    public Bitmap getBackground() {
        return null;
    }

    @Override
    public Bitmap getSecondaryGround(int v, int dir) {
        return GameTheme.loadBitmap(getAssetDir(),"ground_2.png");
    }

    @Override
    public Bitmap getPrimaryGround(int v, int dir) {
        return GameTheme.loadBitmap(getAssetDir(),"ground_1.png");
    }

    @Override
    public Bitmap getPlaceBitmap() {
        return GameTheme.loadBitmap(getAssetDir(),"putplace.png");
    }

    @Override
    public Bitmap getStoneBitmap() {
        return GameTheme.loadBitmap(getAssetDir(),"stone3.png");
    }



    @Override
    public int getBackgroundColor() {
        // Uses the theme colour only while MainActivity.themeColorEnabled is on; otherwise it
        // returns -1.
        return MainActivity.themeColorEnabled?getThemeColor():-1;
    }

    @Override
    public int getThemeColor() {
        return 0xFF6495ED;
    }

    /**
     * Only makes sure the rank records are loaded; the static helpers read them later. Failures
     * are printed and ignored.
     */
    public void loadData(){
        try {
            if(RankRecords.records==null||RankRecords.records.size()==0){
                RankRecords.load(Api.context);
            }
            if(RankRecords.records.size()==0)return;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final void refresh() {
        if(ThreadUtil.isWorkerThread()){
            loadData();
        }else {
            new MonseFieldLoadTask().execute(this);
        }
    }
}
