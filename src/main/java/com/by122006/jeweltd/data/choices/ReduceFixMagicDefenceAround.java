/*
 * Defines a non-repeatable choice with weight 100 that adds a fixed magic-resistance cut to
 * level-based reduction auras. calcScaledValue computes that amount from the aura base, the stored
 * choice value and the jewel level.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Aura;
import unnamed.ChoiceManager;
import unnamed.Jewel;

public class ReduceFixMagicDefenceAround extends ChoiceManager.Choice {

	@Override
	public String getDescription(int level) {
		return "等级魔抗降低光环会额外降低 基数*" + getValues()[getLevel()] + " 固定值的魔抗\n宝石塔每10级提升一倍\n\n一个能让麻瓜都能释放魔法的道具\n只需要拿着它念动咒语“偶来巴黎红！”";

	}

	// base value times this choice's value, doubled for every 10 jewel levels
	public static int calcScaledValue(Jewel jewel, Aura e) {
		// The scaling is linear: base 2, choice value 30 and jewel level 15 give 2*30*2.5 = 150,
		// truncated to int.
		return (int) (e.base*ChoiceManager.getChoiceValue(ReduceFixMagicDefenceAround.class)*(1+jewel.level/10.));
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public int getWeight() {
		return 100;
	}

	@Override
	public String getImagePath() {
		return "choice/choice_basemagicdefence.png";
	}

	@Override
	public String getName() {
		return "麻瓜小帽";
	}

	@Override
	public int[] getValues() {
		return new int[]{30};
	}
}
