/*
 * Timed animation pinned to a tower, moved back onto the tower's position on every update.
 */
package com.by122006.jeweltd.effect;

import com.by122006.jeweltd.combat.Tower;

import java.util.ArrayList;

public class PositionSprite extends TimedSprite {
	Tower source = null;

	/**
	 * load, start and init all end in TimedSprite.start, so whichever one is called, the clock is
	 * reset the same way.
	 */
	public AnimSprite load(String key, ArrayList<AnimSprite> children) {
		return init(key, children);
	}

	public TimedSprite start(String key, ArrayList<AnimSprite> children) {
		return init(key, children);
	}

	public PositionSprite init(String key, ArrayList<AnimSprite> children) {
		super.start(key, children);
		return this;
	}

	
	public PositionSprite setSource(Tower source) {
		this.source = source;
		this.setPosition(source.posX, source.posY);
		return this;
	}

	@Override
	protected void update() {
		super.update();
		this.setPosition(source.posX, source.posY);
	}

}
