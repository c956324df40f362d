/*
 * Plays a frame animation over duration, restarting the cycle each time it runs out and finishing
 * after repeats cycles unless repeats is -1. update sets the shared paint's alpha each frame,
 * optionally fading it, and createPaint hands that paint to drawFrame. progress reports elapsed
 * time as a percentage of the current cycle.
 */
package com.by122006.jeweltd.effect;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.by122006.jeweltd.GameState;

import java.util.ArrayList;

public class TimedSprite extends AnimSprite {
	public int frameDuration = 100;

	public long duration;
	public int repeats;

	long startTime;
	long lastTime;

	Paint paint = new Paint();

	public AnimSprite load(String key, ArrayList<AnimSprite> children) {
		return start(key, children);
	}

	public TimedSprite start(String key, ArrayList<AnimSprite> children) {
		super.load(key, children);
		startTime = GameState.currentTime();
		lastTime = startTime;

		// With no duration set, each frame gets frameDuration, e.g. 8 frames give 800.
		if (duration == 0) {
			duration = frames.size() * frameDuration;
		}
		return this;
	}

	public Matrix buildMatrix(int pct) {
		return super.buildMatrix(pct);
	}

	protected void update() {
		super.update();
		int p = 0;

		// restart the cycle; a repeat count of -1 loops forever
		if (GameState.currentTime() - startTime > duration) {
			startTime = GameState.currentTime();
			if (repeats != -1) {
				repeats--;
				// For example, repeats 3 ends the sprite when the third cycle runs out.
				if (repeats <= 0) {
					finished = true;
					return;
				}
			}
		}

		if (fading && GameState.currentTime() - lastTime > fadeDelay) {
			try {
				// The fade runs from fadeDelay after start up to the projected end of all
				// remaining cycles; a zero divisor is caught and leaves p at 0, so alpha stays at
				// fadeFrom.
				p = (int) ((GameState.currentTime() - lastTime - fadeDelay) * 100 / (startTime
						+ repeats * duration - lastTime - fadeDelay));
			} catch (Exception e) {

			}
			int a = ((p * (fadeTo - fadeFrom) / 100) + fadeFrom);
			// The fade value scales the sprite's own alpha, so both apply at once.
			paint.setAlpha(a
					* alpha / 0xff);
		} else {
			paint.setAlpha(alpha);
		}
	}

	private int fadeTo, fadeFrom;
	private long  fadeDelay;
	private boolean fading;

	public void setFade(long d, int from, int to) {
		fading = true;
		fadeDelay = d;
		fadeFrom = from * 0xff / 100;
		fadeTo = to * 0xff / 100;
	}

	protected Paint createPaint(int pct) {
		return paint;
	}

	protected int progress() {
		if (this.finished) {
			return 100;
		}
		// Elapsed time within the current cycle, e.g. 250 of 1000 gives 25.
		return (int) ((GameState.currentTime() - startTime) * 100 / duration);
	}
}
