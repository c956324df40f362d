package com.by122006.jeweltd.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BitmapUtil {
    /**
     * Decoded resources keyed by "resId:mode". Clearing only drops the references: callers such
     * as JewelUtil and SkillInfo keep the returned bitmaps, so nothing here is ever recycled.
     * Every access locks on the map, because the game loop loads while GameSaver clears.
     */
    public static final Map<String, Bitmap> cache = new HashMap<>();
    private static final Random random = new Random();

    /**
     * 读取drawable资源图片，mode为缩小倍数（0与1为原尺寸，2为一半）
     */
    public static Bitmap loadResource(Context context, int resId, int mode) {
        String key = resId + ":" + mode;
        synchronized (cache) {
            Bitmap cached = cache.get(key);
            if (cached != null && !cached.isRecycled()) return cached;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 decodes every second pixel in each direction; 0 counts as 1.
        options.inSampleSize = mode;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        synchronized (cache) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    public static Bitmap loadBitmap(Context context, int resId, int mode) {
        return loadResource(context, resId, mode);
    }

    /**
     * 返回缩放到指定尺寸的副本，原图不回收
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return scaleBitmap(bitmap, width, height);
    }

    /**
     * 截取已布局控件的当前画面
     */
    public static Bitmap capture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 将两张图片左右拼接为一张（主题预览）
     */
    public static Bitmap merge(Bitmap left, Bitmap right) {
        // The ground tiles are decoded without alpha, so they sit side by side rather than one
        // over the other.
        Bitmap merged = Bitmap.createBitmap(left.getWidth() + right.getWidth(),
                Math.max(left.getHeight(), right.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(left, 0, 0, null);
        canvas.drawBitmap(right, left.getWidth(), 0, null);
        return merged;
    }

    /**
     * 从给定的值中随机取一个
     */
    public static int randomPick(int[] values) {
        return values[random.nextInt(values.length)];
    }
}
