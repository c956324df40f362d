/*
 * Plays a bitmap animation picked from folders of asset images: loadAssets decodes every folder
 * under animationDir once into the shared frameCache, and load then binds a sprite to one folder's
 * frame list by name. Each draw call runs update, clamps progress() to 0..100, draws the matching
 * frame, then runs updateChildren, and stops doing anything once finished is set. Subclasses
 * change behaviour by overriding update, progress, drawFrame and createPaint. Positions are in
 * world units with posX/posY at the sprite's centre, and are turned into screen pixels through
 * Game's view offset and zoom.
 */
package com.by122006.jeweltd.effect;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.by122006.jeweltd.view.Game;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.HashMap;

public class AnimSprite {
	/**
	 * Maps a folder name to its decoded frames; it is filled by loadAssets, so load must run after
	 * it.
	 */
	public static HashMap<String, ArrayList<Bitmap>> frameCache = new HashMap<String, ArrayList<Bitmap>>();
	public static String animationDir = "animation";
	private static Context appContext = null;

	// animation frames
	public ArrayList<Bitmap> frames = new ArrayList<Bitmap>();

	// location and size
	public int posX, posY;
	public int width, height;

	float scaleX, scaleY;
	int bitmapWidth, bitmapHeight;

	// name of animation
	public String key = "";

	public boolean finished = false;

	ArrayList<AnimSprite> children = null;

	public static void loadAssets(Context context) throws IOException {
		appContext = context;
		AssetManager am = context.getResources().getAssets();
		// Robolectric lists the files below a folder ("veto/0.png") where a device lists "veto".
		TreeSet<String> folders = new TreeSet<String>();
		// The first path segment is kept whatever form the listing takes, and the TreeSet removes
		// duplicate names and sorts them.
		for (String entry : am.list(animationDir)) folders.add(entry.split("/")[0]);

		for (String f : folders) {
			String[] files = am.list(animationDir + "/" + f);
			ArrayList<Bitmap> folderFrames = new ArrayList<Bitmap>();

			for (String fileName : files) {

				try {
					// A file that fails to open is logged and skipped, so that folder simply ends
					// up with fewer frames.
					InputStream assetFile = context.getAssets().open(
							animationDir + "/" + f + "/" + fileName);
					BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
					// RGB_565 stores no alpha channel, so transparency in the images is dropped.
					bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmapFactoryOptions.inPurgeable = true;
					bitmapFactoryOptions.inInputShareable = true;
					Bitmap frame = BitmapFactory.decodeStream(assetFile, null,
							bitmapFactoryOptions);
					assetFile.close();
					folderFrames.add(frame);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			frameCache.put(f, folderFrames);
		}
	}

	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(value, max));
	}
	
	int alpha = 200;

	public AnimSprite load(String key, ArrayList<AnimSprite> children) {
		this.children = children;
		this.key = key;
		try {
			frames = frameCache.get(key);
		} catch (Exception e) {
			return this;
		}

		// An empty or null key is treated as "no animation" and is not logged, but frames still
		// ends up null.
		if (key != null && key.length() > 0 && frames == null) {
			Log.e("", key + " 动画文件不正确！");
		}

		return this;
	}

	public void reload() {
		load(key, children);
	}

	public Bitmap getFrame(int pct) {
		return frameAt(pct);
	}

	public void draw(Canvas c) {
		if (!finished) {
			update();
			// Clamping here means subclasses may return progress past 100 or below 0 without
			// choosing a frame index out of range.
			int p = clamp(progress(), 0, 100);
			drawFrame(c, p);
			updateChildren(children, p);
		}
	}

	protected void update() {

	}

	protected void drawFrame(Canvas c, int pct) {
		// draw only when the sprite overlaps the visible area
		if (posX + width / 2 > Game.viewOffsetX
				&& posX - width / 2 < Game.viewOffsetX
						+ (int) (Game.screenWidth / Game.zoom)
				&& posY + height / 2 > Game.viewOffsetY
				&& posY - height / 2 < Game.viewOffsetY
						+ (int) (Game.screenHeight / Game.zoom)) {
			Matrix matrix = buildMatrix(pct);
			c.drawBitmap(getFrame(pct), matrix, createPaint(pct));
		}
	}

	protected void updateChildren(ArrayList<AnimSprite> children, int pct) {
		if (finished) {
			finish();
		}
	}

	protected Paint createPaint(int pct) {
		Paint paint = new Paint();
		paint.setAlpha(alpha);
		return paint;
	}

	protected int progress() {
		return 0;
	}

	public void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public void setSize(int w, int h) {
		this.width = w;
		this.height = h;
	}

	public Matrix buildMatrix(int pct) {
		Matrix matrix = new Matrix();
		matrix.setTranslate((posX - width / 2 - Game.viewOffsetX) * Game.zoom,
				(posY - height / 2 - Game.viewOffsetY) * Game.zoom);

		// Only the first frame is measured, and only once, so every frame is scaled as if it had
		// that size.
		if (bitmapWidth == 0 || bitmapHeight == 0) {
			Bitmap b = frames.get(0);
			bitmapWidth = b.getWidth();
			bitmapHeight = b.getHeight();
		}

		// For example, width 60 over a 30-pixel bitmap at zoom 2 gives a scale of 4.
		scaleX = (float) width / (bitmapWidth) * Game.zoom;
		scaleY = (float) height / (bitmapHeight) * Game.zoom;
		matrix.preScale(scaleX, scaleY);
		return matrix;
	}

	protected Bitmap frameAt(int pct) {
		// Percent maps to an index by size*pct/100; pct is capped at 99 so 100 still gives the
		// last index, e.g. 10 frames at pct 100 gives index 9.
		return frames.get(frames.size() * clamp(pct, 0, 99) / 100);
	}

	public void setAlpha(int a) {
		alpha = clamp(a, 0, 255);
	}

	public void finish() {
		finished = true;
	}
}
