/*
 * Defines a non-repeatable choice with draw weight 50. Its text promises non-boss enemies reaching
 * the base a 15, 20 or 25 percent chance, by current level, of dealing no damage.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class ReduceEnemyAtt extends ChoiceManager.Choice {
	@Override
	public String getDescription(int level) {
		return "当非boss怪物进入基地时，有" + getValues()[getLevel()] + "%的概率不会造成伤害" + "\n\n“这些笨蛋好像找错了目标？”";
	}

	@Override
	public int[] getValues() {
		return new int[]{15, 20, 25};
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public int getWeight() {
		return 50;
	}

	@Override
	public String getImagePath() {
		return "choice/choice_reduceenemyatt.png";
	}

	@Override
	public String getName() {
		return "稻草人";
	}
}
