/*
 * Loops an animation over a monster, sized from cell size and the monster's kind, and moved onto
 * it each update. Its own setFade drives the sprite alpha through setAlpha instead of the base
 * paint fade, and TimedSprite.update then copies that alpha to the paint on the next frame.
 */
package com.by122006.jeweltd.effect;

import android.graphics.Canvas;

import com.by122006.jeweltd.combat.Monster;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.view.Game;

public class TrackingSprite extends TimedSprite {

	Monster target = null;

	public void setTarget(Monster monster) {
		target = monster;
		this.setPosition((int) monster.posX, (int) monster.posY);

		// Base size is 1.3 cells, e.g. a boss that is also essence gets 1.3*4*1.8, about 9.4
		// cells.
		double size = 1.3;

		if (monster.boss) {
			size *= 4;
		}

		if (monster.essence) {
			size *= 1.8;
		}
		repeats = -1;
		this.setSize((int) (Game.cellWidth * size),
				(int) (Game.cellHeight * size));
	}

	private int trackFrom, trackTo;
	private long trackDelay;
	private boolean tracking;

	public void setFade(long d, int from, int to) {
		tracking = true;
		trackDelay = d;
		// -1 keeps the current alpha as the starting value
		trackFrom = from == -1 ? alpha : from * 0xff / 100;
		trackTo = to * 0xff / 100;
	}

	@Override
	protected void update() {
		super.update();
		this.setPosition((int) target.posX, (int) target.posY);

		if (tracking) {
			if (GameState.currentTime() - startTime > trackDelay) {
				// For example, duration 1000 and trackDelay 200 at elapsed 600 give p 50, and
				// setAlpha keeps the result within 0..255.
				int p = (int) ((GameState.currentTime() - startTime - trackDelay) * 100 / (duration - trackDelay));
				int a = ((p * (trackTo - trackFrom) / 100) + trackFrom);
				setAlpha(a);
			}
		}
	}

	public void setScale(float sX, float sY) {
		// Scaling multiplies the current size, so repeated calls build on each other.
		setSize((int) (width * sX), (int) (height * sY));
	}

	public void drawFrame(Canvas c, int pct) {
		super.drawFrame(c, pct);
	}
}
