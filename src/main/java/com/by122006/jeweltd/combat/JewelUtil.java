/*
 * Encodes pairs of jewel types into one id, draws and caches jewel images, and answers highlight
 * and data queries about the jewel id in GameState.hero. Ids below 100 are single jewels that
 * index SettingActivity.jewelInfo. Ids of 100 or more are pairs, decoded as id / 100 - 1 and id %
 * 100, which matches encodePair.
 */
package com.by122006.jeweltd.combat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.activity.SettingActivity;
import com.by122006.jeweltd.tools.BitmapUtil;

import java.util.HashMap;

public class JewelUtil {
    /**
     * Bitmaps by jewel id, filled on first request and returned from here afterwards.
     */
    static HashMap<Integer, Bitmap> BitmapMap = new HashMap<>();

    /**
     * 将两种类型值编码成一个整数（小的在前）
     */
    public static int encodePair(int t1, int t2) {
        // The smaller type goes in the hundreds: encodePair(7, 3) and encodePair(3, 7) both give
        // (3 + 1) * 100 + 7 = 407, which decodes to 3 and 7. The +1 makes every pair at least 100,
        // and the larger type must stay below 100 to decode back.
        if (t1 > t2) {
            return (t2 + 1) * 100 + t1;
        } else {
            return (t1 + 1) * 100 + t2;
        }
    }

    /**
     * 获取宝石图片，组合宝石由两张图片叠加而成并缓存
     */
    public static Bitmap getJewelBitmap(Context c, int id) {
        if (BitmapMap.containsKey(id)) {
            return BitmapMap.get(id);
        } else if (id < 100) {
            BitmapMap.put(id, BitmapUtil.loadBitmap(c, (Integer) SettingActivity.jewelInfo[id][0], 0));
            return BitmapMap.get(id);
        } else {
            int type1 = (id / 100) - 1;
            int type2 = id % 100;

            // jewel1 fills the top left (0,0 to 260,140) and jewel2 the bottom right (60,60 to
            // 320,200); the two overlap in 60,60 to 260,140.
            Bitmap combined = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(combined);

            Bitmap jewel1 = BitmapUtil.loadBitmap(c, (Integer) SettingActivity.jewelInfo[type1][0], 0);
            Bitmap jewel2 = BitmapUtil.loadBitmap(c, (Integer) SettingActivity.jewelInfo[type2][0], 0);

            Paint paint = new Paint();
            paint.setAlpha(255);
            canvas.drawBitmap(jewel2, null, new Rect(60, 60, 320, 200), paint);
            canvas.drawBitmap(jewel1, null, new Rect(0, 0, 260, 140), paint);
            paint.setAlpha(180);
            // The overlap is the top-left 200/260 by 80/140 of jewel2's scaled image, so taking
            // that fraction of the bitmap and redrawing it at alpha 180 lays jewel2
            // semi-transparently over jewel1.
            canvas.drawBitmap(jewel2,
                    new Rect(0, 0, jewel2.getWidth() * 200 / 260, jewel2.getHeight() * 80 / 140),
                    new Rect(60, 60, 260, 140), paint);

            BitmapMap.put(id, combined);
            return BitmapMap.get(id);
        }
    }

    /**
     * 判断是否是当前选中的宝石
     */
    public static boolean isCurrentJewel(int jewelId) {
        return jewelId == GameState.hero;
    }

    /**
     * 判断是否是当前宝石的组合成分
     */
    public static boolean isInCurrentPair(int jewelId) {
        // For a pair hero of 407, ids 3 and 7 count as components; for a single hero this is
        // always false.
        return hasPairSelected() &&
                (jewelId == (GameState.hero / 100) - 1 || jewelId == GameState.hero % 100);
    }

    /**
     * 判断是否需要高亮显示（当前宝石或组合成分）
     */
    public static boolean isHighlighted(int jewelId) {
        return isCurrentJewel(jewelId) || isInCurrentPair(jewelId);
    }

    /**
     * 判断宝石ID是否相同
     */
    public static boolean isSameJewel(int id1, int id2) {
        return id1 == id2;
    }

    /**
     * 判断宝石是否是另一组合的成分
     */
    public static boolean isPairComponentOf(int jewelId, int pairId) {
        return isPair(pairId) &&
                (jewelId == (pairId / 100) - 1 || jewelId == pairId % 100);
    }

    /**
     * 判断宝石ID是否相同或是另一组合的成分
     */
    public static boolean isSameOrComponent(int id1, int id2) {
        return isSameJewel(id1, id2) || isPairComponentOf(id1, id2);
    }

    /**
     * 判断当前是否选中了组合宝石
     */
    public static boolean hasPairSelected() {
        return GameState.hero >= 100;
    }

    /**
     * 判断ID是否是组合宝石
     */
    public static boolean isPair(int id) {
        return id >= 100;
    }

    /**
     * 根据是否有组合，返回不同的值
     */
    public static int selectIfPair(int singleValue, int pairValue) {
        return hasPairSelected() ? pairValue : singleValue;
    }

    /**
     * 根据是否有组合，返回不同的浮点值
     */
    public static float selectIfPairFloat(float singleValue, float pairValue) {
        return hasPairSelected() ? pairValue : singleValue;
    }

    /**
     * 获取指定宝石ID的数据
     */
    public static Object[] getJewelData(int jewelId) {
        Object[] data;
        if (!isPair(jewelId)) {
            // A single id returns the stored jewelInfo row itself, while a pair gets a new array,
            // a shallow clone of type1's row.
            data = (SettingActivity.jewelInfo[jewelId]);
        } else {
            int type1 = (jewelId / 100) - 1;
            int type2 = jewelId % 100;
            Object[] data1 = (SettingActivity.jewelInfo[type1]);
            Object[] data2 = (SettingActivity.jewelInfo[type2]);
            data = data1.clone();
            // Only entries 1, 2 and 5 are joined, with " & ", a newline and a divider line; the
            // rest come from type1 alone. Those entries must be Strings, or the cast throws.
            for (int i = 0; i < data.length; i++) {
                if (i == 1) {
                    data[i] = (String) data[i] + " & " + (String) data2[i];
                }
                if (i == 2) {
                    data[i] = (String) data[i] + "\n" + (String) data2[i];
                }
                if (i == 5) {
                    data[i] = (String) data[i] + "\n------------------\n" + (String) data2[i];
                }
            }
        }
        return data;
    }

    /**
     * 获取当前选中宝石的数据
     */
    public static Object[] getCurrentJewelData() {
        return getJewelData(GameState.hero);
    }
}
