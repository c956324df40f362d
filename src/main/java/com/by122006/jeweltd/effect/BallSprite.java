/*
 * Shows an animation or single image that follows a Creep each update and loops until that creep
 * is hit, is gone from GameState.creeps, or the sprite is older than 10000.
 */
package com.by122006.jeweltd.effect;

import android.graphics.Bitmap;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.combat.Creep;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;

public class BallSprite extends TimedSprite {
	Creep ball;

	public void setSource(String name, long time) {
		// duration is set before start, so start keeps it instead of deriving it from the frame
		// count.
		duration = time;
		repeats = -1;
		if (!name.endsWith(".png") && !name.endsWith(".jpg")) {
			super.start(name, null);
		} else {
			// a single image file instead of an animation folder
			super.start(null, null);
			frames = new ArrayList<Bitmap>();
			frames.add(GameState.loadBitmap(Game.activity, name));
		}
		setSize(30, 30);
	}

	public void setBall(Creep b) {
		ball = b;
	}

	protected void update() {
		super.update();
		setPosition(ball.x, ball.y);
		// Because repeats is -1, the timed cycle never ends the sprite, so these checks are the
		// only way it stops.
		if (ball.hit || GameState.currentTime() - this.startTime > 10000
				|| GameState.creeps.indexOf(ball) == -1) {
			finish();
		}
	}
}
