/*
 * Drain theme loads its ground, stone and put-place images from its own folder, theme/drain. It
 * sets its own text colour and keeps scores white.
 */
package com.by122006.jeweltd.theme;

import android.graphics.Bitmap;

public class Drain extends GameTheme {
	@Override
	public String getName() {
		return "枯竭";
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
		// ARGB with full alpha; applyTextColor applies it to the header labels.
		return 0xff795548;
	}
	
	@Override public int getScoreColor() {
		return 0xffffffff;
	}
}
