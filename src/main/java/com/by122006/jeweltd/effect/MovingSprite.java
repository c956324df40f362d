/*
 * Shows an image that first grows in place over moveTime, staying on its source tower when one is
 * set, and then fades from fromAlpha to toAlpha until travelTime has passed since start, when it
 * finishes. Timing starts in start or loadBitmap, and both must run before drawing. progress stays
 * at 0, so the first frame is always drawn.
 */
package com.by122006.jeweltd.effect;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;

public class MovingSprite extends AnimSprite {
	long startTime, travelTime;
	long pauseTime = 0;
	int step = 1;

	public AnimSprite load(String key, ArrayList<AnimSprite> children) {
		return start(key, children);
	}

	public MovingSprite start(String key, ArrayList<AnimSprite> children) {
		super.load(key, children);
		startTime = GameState.currentTime();
		return this;
	}

	public MovingSprite loadBitmap(Bitmap bitmap, ArrayList<AnimSprite> children) {
		this.children = children;
		// The key is built from the bitmap's hash code and is not in frameCache, so it only labels
		// the sprite.
		key = String.valueOf(bitmap.hashCode());
		frames = new ArrayList<Bitmap>();
		frames.add(bitmap);
		startTime = GameState.currentTime();

		return this;
	}

	Tower source = null;
	int fromAlpha = 200, toAlpha = 200;
	/**
	 * Despite the names, fromX and toX are the start and end edge sizes in the grow phase, one and
	 * two cells by default.
	 */
	int fromX = Game.cellSize, toX = Game.cellSize*2;
	long moveTime = 0;

	public void setSource(Tower t) {
		if (t != null) {
			source = t;
			setPosition(t.posX, t.posY);
		}
	}

	public void setTravelTime(long time) {
		travelTime = time;
	}

	public void setMove(int fromX, int toX,long time) {
		this.fromX=fromX;
		this.toX=toX;
		moveTime=time;
	}

	public void setAlphaRange(int from, int to) {
		fromAlpha = from;
		toAlpha = to;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
	
	protected void update() {
		super.update();
		float t = 0;

		// grow during the move phase, then fade over the rest of the travel time
		if (GameState.currentTime() - startTime <= moveTime) {
			this.alpha = 200;
			// For example, moveTime 200 at elapsed 100 gives t 0.5, so sizes 40 to 80 give 60.
			t = (float) (GameState.currentTime() - startTime) / moveTime;
			if (source != null) {
				setPosition(source.posX, source.posY);
			}
			setSize((int) (fromX + (toX - fromX) * t),
					(int) (fromX + (toX - fromX) * t));
		} else {
			// For example, travelTime 1000, moveTime 200 and elapsed 600 give t 0.5, so alpha 200
			// to 0 becomes 100.
			t = (float) (GameState.currentTime() - startTime - moveTime)
					/ (travelTime - moveTime);

			this.alpha = (int) (fromAlpha + (toAlpha - fromAlpha) * t);
		}

		if (GameState.currentTime() - startTime > travelTime) {
			finished = true;
		}
	}

	protected int progress() {
		return 0;
	}

	public Matrix buildMatrix(int pct) {
		return super.buildMatrix(pct);
	}
}
