/*
 * Exposes the choice as an active skill through SkillSource, built by createSkill. The skill is
 * enabled only in game phase 2, and counts as usable while money covers a cost of one tenth of
 * money plus 100. Using it pays that cost, makes the highest base-level jewel attack every enemy
 * in state 1 with multiplier 10, then refreshes the game view.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import j$.util.Collection$_EL;
import j$.util.Comparator$_CC;

import unnamed.ChoiceManager;
import unnamed.GameData;
import unnamed.SkillSource;
import unnamed.Skills;

public class UseMoneyToAtt extends ChoiceManager.Choice implements SkillSource {
	@Override
	public int getWeight() {
		return 4;
	}

	@Override
	public Skills.ActiveSkill createSkill() {
		Skills.ActiveSkill.Builder builder = Skills.ActiveSkill.builder();
		builder.setName("魔法手指");
		builder.setDescription(getDescription(getValues()[getLevel()]));
		builder.setEnabled(() -> GameData.phase == 2);
		// usable only while the money covers the cost
		builder.setCount(skill -> GameData.money-(GameData.money/10+100)>=0? 1 : 0);
		builder.setImage(this::getImagePath);
		builder.setTargetSelector(null);
		builder.setOnUse((skill, target) -> {
			GameData.money -= GameData.money / 10 + 100;
			// With no jewel the money is still spent, but no attack or refresh happens.
			GameData.jewels().max(Comparator$_CC.comparing(x -> x.getBaseLevel())).ifPresent(jewel -> {
				Collection$_EL.stream(GameData.enemies).filter(enemy -> enemy.state == 1).forEach(enemy -> {
					jewel.attack(enemy, getValues()[getLevel()]);
				});
				Game.current.refresh();
			});
		});
		return builder.build();
	}

	@Override
	public String getDescription(int level) {
		return "战斗阶段可以主动使用，消耗(当前" + 10 + "%+" + 100 + ")金币，对当前所有怪物造成等级最高宝石塔" + getValues()[getLevel()] + "倍伤害的攻击";
	}

	@Override
	public String getImagePath() {
		return "choice/choice_usemoneytoatt.png";
	}

	@Override
	public int[] getValues() {
		return new int[]{10};
	}

	@Override
	public String getName() {
		return "魔法手指";
	}
}
