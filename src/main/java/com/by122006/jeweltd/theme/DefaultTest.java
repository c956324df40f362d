/*
 * Test theme that marks a few random board cells with flower types 1 to 3 when it is built. It
 * then draws each marked cell with the matching flower image, and leaves unmarked cells empty.
 */
package com.by122006.jeweltd.theme;

import android.graphics.Bitmap;

import com.by122006.jeweltd.view.Game;

public class DefaultTest extends GameTheme {
	public DefaultTest() {
		cells = new int[Game.gridColumns][Game.gridRows];
		// The random bound is drawn again on each pass, so the number of marks varies. A later
		// loop may overwrite an earlier mark in the same cell.
		for (int i = 0; i < Math.random() * 5; i++) {
			cells[(int) (Math.random() * Game.gridColumns)][(int) (Math.random() * Game.gridRows)] = 1;
		}
		for (int i = 0; i < Math.random() * 10; i++) {
			cells[(int) (Math.random() * Game.gridColumns)][(int) (Math.random() * Game.gridRows)] = 2;
		}
		for (int i = 0; i < Math.random() * 3; i++) {
			cells[(int) (Math.random() * Game.gridColumns)][(int) (Math.random() * Game.gridRows)] = 3;
		}
	}
	
	private int[][] cells;
	
	@Override public String getName() {
		return "草地(测试)";
	}
	
	public String getFlowerFileName(int type) {
		switch (type) {
			case 1 : return "flower1.png";
			case 2 : return   "flower2.png";
			case 3 : return  "flower3.png";
		}
		return "flower1.png";
	}
	
	@Override public Bitmap getTileBitmap(int i, int j) {
		if (cells[i][j] == 0) return null;
		return loadThemeBitmap(getThemeDir(), getFlowerFileName(cells[i][j]));
	}
	
	@Override public String getThemeDir() {
		// Takes Default's class name, so the images come from theme/default rather than
		// theme/defaulttest.
		return "theme/" + Default.class.getSimpleName().toLowerCase();
	}
	
	@Override public boolean hasAnimation() {
		return false;
	}
}
