/*
 * Defines a hero-exclusive, non-repeatable choice whose weight and single percentage both come
 * from HeroInfo.valueFor. applyToJewel raises the attack of jewels with id 100 or more by that
 * percentage, then adds a flat 100 from getBaseAttBonus.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;
import unnamed.HeroInfo;
import unnamed.Jewel;

public class XB_AddJewelAttPer extends ChoiceManager.Choice {
	@Override
	public int getWeight() {
		return HeroInfo.valueFor(18, 17, 12, 0);
	}

	@Override
	public String getDescription(int level) {
		return "增加所有非基础宝石塔 " + getValues()[getLevel()] + "%+" + getBaseAttBonus() + " 的基础攻击力\n和其他百分比基础攻击力提升效果叠乘\n\n“拥有能够拍飞猫抓板的强大力量”";
	}

	@Override
	public void applyToJewel(Jewel jewel, int level) {
		super.applyToJewel(jewel, level);
		// only non-basic jewels
		if (jewel.id >= 100) {
			// Only positive attack is changed: attack 300 at level 100 becomes 300*200/100 = 600,
			// plus 100, giving 700.
			if (jewel.attack > 0) jewel.attack = (jewel.attack = (jewel.attack * (level + 100) / 100)) + getBaseAttBonus();
		}
	}

	public int getBaseAttBonus(){
		return 100;
	}

	@Override
	public int[] getValues() {
		return new int[]{HeroInfo.valueFor(18, 100, 60, 30)};
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public String getImagePath() {
		return "choice/choice_xb_addjewelattper.png";
	}

	@Override
	public String getName() {
		return "笨之力量";
	}

	@Override
	public boolean isHeroExclusive() {
		return true;
	}
}
