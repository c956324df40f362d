/*
 * Keeps one shared theme instance, which getTheme builds lazily from the themeClasses entry whose
 * simple class name equals themeName. setTheme and reloadTheme replace that instance and push its
 * stone bitmap and text colour into the running game. Subclasses override the image and colour
 * hooks. The base versions read raw drawable resources through a bitmap cache, or files under a
 * per-theme asset folder.
 */
package com.by122006.jeweltd.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.widget.TextView;
import android.widget.Toast;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.MyApplication;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.tools.BitmapUtil;
import com.by122006.jeweltd.view.Game;

import java.io.IOException;
import java.io.InputStream;

public abstract class GameTheme {
	/**
	 * Must equal the simple name of an entry in themeClasses; otherwise getTheme falls back to
	 * Default.
	 */
	public static String themeName = NewYear.class.getSimpleName();
	public static Class[] themeClasses = {Default.class, Snow.class, Drain.class, DefaultTest.class, NewYear.class};
	
	public static GameTheme currentTheme;
	
	public static void setTheme(Class<GameTheme> theme) {
		themeName = theme.getSimpleName();
		reloadTheme();
	}
	
	public static void reloadTheme() {
		// Clear first so getTheme builds the new theme. The stone bitmap and text colour are then
		// read from it, Tower.图标 is cleared and the board's ground is drawn again.
		currentTheme = null;
		Game.forceRedraw = true;
		GameState.stoneBitmap = GameTheme.getTheme().getStone();
		Tower.图标 = null;
		GameTheme.getTheme().applyTextColor();
	}
	
	public static GameTheme getTheme() {
		try {
			if (currentTheme == null) {
				synchronized (GameTheme.class) {
					// Checked again inside the lock, so two threads that both saw null build only
					// one instance.
					if (currentTheme == null) {
						boolean created = false;
						for (Class c : themeClasses) {
							if (c.getSimpleName().equals(themeName)) {
								try {
									currentTheme = (GameTheme) c.newInstance();
									created = true;
								} catch (InstantiationException e) {
									e.printStackTrace();
									created = true;
								} catch (IllegalAccessException e) {
									e.printStackTrace();
									created = true;
								}
								break;
							}
						}
						if (!created) currentTheme = new Default();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(MyApplication.getInstance(), "主题打开错误！", Toast.LENGTH_LONG).show();
			return new Default();
		}
		
		if (currentTheme == null) {
			Toast.makeText(MyApplication.getInstance(), "主题打开错误！", Toast.LENGTH_LONG).show();
			return new Default();
		} else return currentTheme;
	}
	
	public static Bitmap loadRawBitmap(int resid) {
		// The cache key is the resource id in brackets, so id 42 gives "[42]". A cached bitmap
		// that has been recycled is decoded again.
		Bitmap b = GameState.bitmapCache.get("[" + resid + "]");
		if (b == null || b.isRecycled()) {
			try {
				InputStream is = MyApplication.getInstance().getResources().openRawResource(resid);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 keeps no alpha and uses two bytes per pixel.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				b = BitmapFactory.decodeStream(is, null, options);
				is.close();
				GameState.bitmapCache.put("[" + resid + "]", b);
			} catch (Resources.NotFoundException | IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return b;
	}
	
	public static Bitmap loadThemeBitmap(String dir, String filename) {
		return GameState.loadBitmap(MyApplication.getInstance(), dir + "/" + filename);
	}
	
	public String getThemeDir() {
		// Uses the lowercased class name, so Snow gives theme/snow.
		return "theme/" + getClass().getSimpleName().toLowerCase();
	}
	
	public abstract String getName();
	
	public Bitmap getGround1(int i, int j) {
		return loadRawBitmap(R.drawable.ground_1);
	}
	
	public Bitmap getGround2(int i, int j) {
		return loadRawBitmap(R.drawable.ground_2);
	}
	
	public Bitmap getStone() {
		return loadThemeBitmap("jewel", "jewel_p1.png");
	}
	
	public Bitmap getPutPlace() {
		return loadRawBitmap(R.drawable.img_putplace_1);
	}
	
	public Bitmap getPreview() {
		// Coordinates of -1 are passed because the ground hooks shown here ignore their arguments.
		return BitmapUtil.merge(getGround1(-1, -1), getGround2(-1, -1));
	}
	
	public final void applyTextColor() {
		int color = getTextColor();
		try {
			((TextView) Game.activity.findViewById(R.id.gamer_name)).setTextColor(color);
			((TextView) Game.activity.findViewById(R.id.diamond)).setTextColor(color);
			((TextView) Game.activity.findViewById(R.id.rank)).setTextColor(color);
			((TextView) Game.activity.findViewById(R.id.score)).setTextColor(color);
			((TextView) Game.activity.findViewById(R.id.savenum)).setTextColor(color);
		} catch (Exception e) {
			// errors while the game views are unavailable are ignored
		}
	}
	
	public int getTextColor() {
		return 0xffffffff;
	}
	
	/**
	 * Uses the text colour unless a theme overrides this method.
	 */
	public int getScoreColor() {
		return getTextColor();
	}
	
	public Bitmap getTileBitmap(int i, int j) {
		return null;
	}
	
	public Paint getTilePaint(int i, int j) {
		// Returns a new Paint on each call, so callers may change it freely; NewYear instead
		// returns one shared instance.
		return new Paint();
	}
	
	public boolean hasAnimation() {
		return false;
	}
	
	public int getOffsetY() {
		return 0;
	}
}
