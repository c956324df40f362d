/*
 * Declares a three-level, non-consumable choice raising base jewel attack by 80, 150 or 220 per
 * ten stages, with pick weight 20, 7 or 3 by level.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;
import unnamed.GameState;
import unnamed.Jewel;

public class AddWhiteAtt extends ChoiceManager.Choice {
    @Override
    public void onPick() {
        // Picking the choice makes every jewel in the game state recompute its base attack at
        // once, so the new bonus shows on existing jewels right away.
        GameState.getJewels().forEach(Jewel::updateBaseAttack);
    }

    @Override
    public int getWeight() {
        int level = getLevel();
        return (new int[]{20, 7, 3})[level];
    }

    @Override
    public String getDescription(int attLevel) {
        return "所有宝石基础攻击力每10关提升" + getValues()[getLevel()] + "\n初始拥有多个攻击目标会降低提升的攻击力\n拥有魔力打击会大幅降低提升的攻击力\n最多提升初始攻击力的100%\n基础宝石效果减半\n\n”人人如龙“";
    }

    @Override
    public int[] getValues() {
        return new int[]{80, 150, 220};
    }

    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public String getIconPath() {
        return "choice/choice_addwhiteatt.png";
    }

    @Override
    public String getName() {
        return "力量之锤";
    }
}
