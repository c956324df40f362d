/*
 * Floating text that moves with a monster, re-placed at its position minus a fixed offset on each
 * update.
 */
package com.by122006.jeweltd.effect;

import com.by122006.jeweltd.combat.Monster;

public class FollowTextSprite extends TextSprite {
	private Monster target;
	int offsetX;
	int offsetY;

	@Override
	protected void update() {
		super.update();
		this.setPosition((int) this.target.posX - this.offsetX,
				(int) this.target.posY - this.offsetY);
	}

	public void setTarget(Monster target) {
		this.target = target;
		this.setPosition((int) this.target.posX - this.offsetX,
				(int) this.target.posY - this.offsetY);
	}
}
