/*
 * A theme that draws its background, secondary ground, placement and stone images from its own
 * asset directory, with no primary-ground bitmap. Its background colour follows the global
 * theme-colour switch.
 */
package com.by122006.jeweltd.theme;

import android.graphics.Bitmap;

import com.by122006.jeweltd.activity.MainActivity;

public class Seabed extends GameTheme {

    @Override
    public String getName() {
        return "丰饶海床";
    }

    @Override
    public Bitmap getBackground() {
        return GameTheme.loadBitmap(getAssetDir(),"bg.png");
    }

    @Override
    public Bitmap getSecondaryGround(int v, int dir) {
        return GameTheme.loadBitmap(getAssetDir(),"ground_2.png");
    }

    @Override
    public Bitmap getPrimaryGround(int v, int dir) {
        // No bitmap is returned for the primary ground, whatever v and dir are.
        return null;
    }

    @Override
    public Bitmap getPlaceBitmap() {
        return GameTheme.loadBitmap(getAssetDir(),"putplace.png");
    }

    @Override
    public Bitmap getStoneBitmap() {
        return GameTheme.loadBitmap(getAssetDir(),"stone.png");
    }

    @Override
    public int getBackgroundColor() {
        // Gives the theme colour only while MainActivity.themeColorEnabled is set, and -1
        // otherwise.
        return MainActivity.themeColorEnabled?getThemeColor():-1;
    }

    @Override
    public int getThemeColor() {
        return 0xFF03A9F4;
    }
}
