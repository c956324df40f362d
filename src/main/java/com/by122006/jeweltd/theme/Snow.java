/*
 * Snow theme loads its ground, stone and put-place images from theme/snow and uses its own text
 * colour.
 */
package com.by122006.jeweltd.theme;

import android.graphics.Bitmap;

import com.by122006.jeweltd.activity.MainActivity;

public class Snow extends GameTheme {
	@Override public String getName() {
		return "雪地";
	}
	
	@Override public Bitmap getGround1(int i, int j) {
		return loadThemeBitmap(getThemeDir(), "ground_1.png");
	}
	
	@Override public Bitmap getGround2(int i, int j) {
		return loadThemeBitmap(getThemeDir(), "ground_2.png");
	}
	
	@Override public Bitmap getStone() {
		return loadThemeBitmap(getThemeDir(), "stone.png");
	}
	
	@Override public Bitmap getPutPlace() {
		return loadThemeBitmap(getThemeDir(), "putplace.png");
	}
	
	@Override public int getTextColor() {
		return 0xff03a9f4;
	}
	
	@Override public int getScoreColor() {
		// Scores share the text colour only while MainActivity.showFullInfo is set; otherwise they
		// are white.
		return MainActivity.showFullInfo ? getTextColor() : 0xffffffff;
	}
}
