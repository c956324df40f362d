/*
 * Draws text instead of a bitmap, rising by riseHeight over duration and finishing once duration
 * has passed. An optional fade, set by setFade, moves the paint alpha from fadeFrom to fadeTo
 * after fadeDelay. show must run first to set the text and start time.
 */
package com.by122006.jeweltd.effect;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;

public class TextSprite extends AnimSprite {
	String text;
	long startTime;
	long duration;

	int riseHeight = 100;
	Paint paint = new Paint();
	float textSize = 0;

	public void show(String text, long duration, int rise,
			ArrayList<AnimSprite> children) {
		try {
			// The empty key makes load skip the missing-animation log, and no frames are needed
			// because drawFrame draws text.
			super.load("", children);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.text = text;
		this.duration = duration;
		riseHeight = rise;
		startTime = GameState.currentTime();
	}

	@Override
	protected void update() {
		super.update();
		if (GameState.currentTime() - startTime > duration || paint == null) {
			finished = true;
		} else {
			if (fading && GameState.currentTime() - startTime > fadeDelay) {
				// For example, duration 1000 and fadeDelay 400 at elapsed 700 give p 50, so alpha
				// 255 to 0 becomes 128.
				int p = (int) ((GameState.currentTime() - startTime - fadeDelay) * 100 / (duration - fadeDelay));
				int a = ((p * (fadeTo - fadeFrom) / 100) + fadeFrom);
				paint.setAlpha(a);

			}
		}
	}

	protected int progress() {
		return (int) ((GameState.currentTime() - startTime) * 100 / duration);
	}

	public void setPaint(Paint paint) {
		paint.setAntiAlias(true);
		this.paint = paint;
	}

	protected void drawFrame(Canvas c, int pct) {
		// The first text size is kept so that zoom is applied to that base each frame instead of
		// building up.
		if (textSize == 0) {
			textSize = paint.getTextSize();
		}
		paint.setTextSize(textSize * Game.zoom);
		c.drawText(text, (posX - Game.viewOffsetX) * Game.zoom,
				(posY - riseHeight * pct / 100 - Game.viewOffsetY)
						* Game.zoom, paint);
	}

	private int fadeTo, fadeFrom;
	private long fadeDelay;
	private boolean fading;

	public void setFade(long d, int from, int to) {
		fading = true;
		fadeDelay = d;
		// Percent becomes a 0..255 alpha, e.g. 50 becomes 127.
		fadeFrom = from * 0xff / 100;
		fadeTo = to * 0xff / 100;
	}
	
	public void setPosition(int x,int y){
		posX=x;
		posY=y;
	}
}
