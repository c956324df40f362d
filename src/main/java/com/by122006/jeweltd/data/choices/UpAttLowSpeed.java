/*
 * Defines a non-repeatable choice that trades speed for damage. Each jewel it is applied to loses
 * 30 attack speed and gains the passed attack percentage, 30 or 40 by level.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;
import unnamed.Jewel;

public class UpAttLowSpeed extends ChoiceManager.Choice {

	@Override
	public int getWeight() {
		int level = getLevel();
		// Weight is 20 at level 0 and 10 at level 1.
		return new int[]{20, 10}[level];
	}

	@Override
	public void applyToJewel(Jewel jewel, int level) {
		jewel.addAttackSpeed(-30);
		// The level acts as a percent: attack 200 with level 30 becomes 200/100.*130 = 260.
		jewel.attack = (int) (jewel.attack/100.*(100+level));
	}

	@Override
	public String getDescription(int level) {
		return "提升所有宝石" + getCurrentValue() + "%攻击力，并增加30%基础攻击间隔\n基础攻击间隔惩罚不会叠加\n\n“沉重”";

	}

	@Override
	public int[] getValues() {
		return new int[]{30, 40};
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public String getImagePath() {
		return "choice/choice_upattlowspeed.png";
	}

	@Override
	public String getName() {
		return "沉重打击";
	}
}
