/*
 * Defines a hero-exclusive, non-repeatable choice whose weight and single value come from
 * HeroInfo.valueFor. It describes a skill-range increase by that percentage and overrides no jewel
 * hook.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;
import unnamed.HeroInfo;

public class XB_AddJewelSkillRange extends ChoiceManager.Choice {
	@Override
	public int getWeight() {
		return HeroInfo.valueFor(18, 17, 12, 0);
	}

	@Override
	public String getDescription(int level) {
		return "增加所有宝石塔" + getValues()[getLevel()] + "%的技能基础范围\n\n“小笨小笨天下最笨！”";
	}

	@Override
	public int[] getValues() {
		return new int[]{HeroInfo.valueFor(18, 50, 35, 20)};
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public String getImagePath() {
		return "choice/choice_xb_addjewelskillrange.png";
	}

	@Override
	public String getName() {
		return "猪猪笨";
	}

	@Override
	public boolean isHeroExclusive() {
		return true;
	}
}
