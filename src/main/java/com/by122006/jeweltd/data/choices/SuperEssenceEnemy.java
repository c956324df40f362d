/*
 * Defines a non-repeatable choice whose text promises elite enemies an extra stacked boost and 10,
 * 15 or 20 percent more experience, by level.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class SuperEssenceEnemy extends ChoiceManager.Choice {
	@Override
	public int getWeight() {
		// Weight falls as the level rises: 5 at level 0, 2 at level 1, 1 at level 2.
		return new Integer[]{5, 2, 1}[getLevel()];
	}

	@Override
	public String getDescription(int level) {
		return "你遇到的精英怪会获得额外一次加成(叠加)\n提升精英怪" + getValues()[getLevel()] + "%经验值\n\n“无所畏惧？”";
	}

	@Override
	public int[] getValues() {
		return new int[]{10, 15, 20};
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public String getImagePath() {
		return "choice/choice_superessenceenemy.png";
	}

	@Override
	public String getName() {
		return "无畏者";
	}
}
