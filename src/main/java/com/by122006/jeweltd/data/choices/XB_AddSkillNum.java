/*
 * Defines a hero-exclusive, non-repeatable choice whose weight and single value come from
 * HeroInfo.valueFor. applyToJewel raises each given jewel's strongValue after the superclass step.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;
import unnamed.HeroInfo;
import unnamed.Jewel;

public class XB_AddSkillNum extends ChoiceManager.Choice {
	@Override
	public int getWeight() {
		return HeroInfo.valueFor(18, 17, 12, 0);
	}

	@Override
	public String getDescription(int level) {
		return "增加所有宝石塔 " + getValues()[getLevel()] + "% 的强效值\n\n“嗝~”";
	}

	@Override
	public void applyToJewel(Jewel jewel, int level) {
		super.applyToJewel(jewel, level);
		// The level is added as a flat amount, so a level of 40 adds exactly 40 to strongValue.
		jewel.strongValue += level;
	}

	@Override
	public int[] getValues() {
		return new int[]{HeroInfo.valueFor(18, 40, 25, 10)};
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public String getImagePath() {
		return "choice/choice_xb_addskillnum.png";
	}

	@Override
	public String getName() {
		return "机器猫";
	}

	@Override
	public boolean isHeroExclusive() {
		return true;
	}
}
