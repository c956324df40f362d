/*
 * Defines a rare, repeatable choice. onSelected records the id and name of the highest base-level
 * jewel in the choice data. Each onBattleStart compares that id with the current leader: it buffs
 * the leader if it is the recorded jewel, and weakens it otherwise. getDescription reads the same
 * data to show the recorded and penalised jewels.
 */
package com.by122006.jeweltd.data.choices;

import j$.util.Comparator$_CC;

import unnamed.ChoiceManager;
import unnamed.GameData;
import unnamed.Jewel;
import unnamed.JewelBuffEffect;
import unnamed.TextUtil;

public class UpdateJewelAll extends ChoiceManager.Choice {
	@Override
	public int getWeight() {
		return 1;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public String getImagePath() {
		return "choice/choice_updateall.png";
	}

	@Override
	public void onSelected() {
		Jewel jewel = GameData.jewels().max(Comparator$_CC.comparing(j -> j.getBaseLevel())).orElse(null);
		if (jewel == null) return;
		// The keys ji and jn are read back by onBattleStart and getDescription.
		getData().put("ji", jewel.id);
		getData().put("jn", jewel.name);
	}

	@Override
	public void onBattleStart(int level) {
		int beBuffJewelId = getData().getInt("ji");
		Jewel jewel = GameData.jewels().max(Comparator$_CC.comparing(j -> j.getBaseLevel())).orElse(null);
		if (jewel == null) return;
		if (jewel.id == beBuffJewelId) {
			// the recorded jewel is still the highest one: buff it
			if (jewel.attackSpeed>0) jewel.addAttackSpeed(level);
			// Integer percent: attack 250 at level 15 gains 250*15/100 = 37.
			jewel.attack += jewel.attack*level/100;
			jewel.skillPower += jewel.skillPower*level/100;
			new JewelBuffEffect(7, getImagePath(), jewel, -1, level).show();
		} else {
			// another jewel took the lead: weaken it
			if (jewel.attackSpeed>0)jewel.addAttackSpeed(-level);
			jewel.attack -= jewel.attack*level/100;
			jewel.skillPower -= jewel.skillPower*level/100;
			JewelBuffEffect effect = new JewelBuffEffect(7, getImagePath(), jewel, -1, -level);
			// Flags the effect as not positive before it is shown.
			effect.positive = false;
			effect.show();
		}
	}

	@Override
	public void applyToJewel(Jewel jewel, int level) {
		super.applyToJewel(jewel, level);
	}

	@Override
	public String getDescription(int level) {
		String name = getData().getString("jn");
		String text;
		// With no recorded name the extra lines are left out. The penalty line appears only when
		// the current leader's id differs from the recorded one.
		if (TextUtil.isEmpty(name)) {
			text = "";
		} else {
			text = "\n当前已记录: “" + name + "”";
			Jewel jewel = GameData.jewels().max(Comparator$_CC.comparing(j -> j.getBaseLevel())).orElse(null);
			int beBuffJewelId = getData().getInt("ji");
			if (jewel != null && jewel.id != beBuffJewelId) {
				text += "\n惩罚宝石: “" + jewel.name + "”";
			}
		}
		return "选择时生效，记录当前基础等级最高的宝石。\n后续战斗阶段，如果该宝石仍然是基础等级最高的宝石，提升" + getValues()[getLevel()] + "%所有属性。否则降低最高宝石的所有基础属性" + text + "\n\n" + "“神权天授”";
	}

	@Override
	public int[] getValues() {
		return new int[]{15};
	}

	@Override
	public String getName() {
		return "金皇冠";
	}
}
