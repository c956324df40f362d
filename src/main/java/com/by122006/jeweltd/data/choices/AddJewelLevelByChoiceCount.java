/*
 * Defines a non-consumable choice with pick weight 20 whose battle-start hook applies a buff to
 * the given jewel. Its single value is read live from the size of the owned-choice list, so the
 * level count shown in its text grows as more choices are owned.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;
import unnamed.Jewel;
import unnamed.JewelBuff;

public class AddJewelLevelByChoiceCount extends ChoiceManager.Choice {
    @Override
    public void onBattleStart(Jewel monster, int attLevel) {
        super.onBattleStart(monster, attLevel);
        // super runs first so the base class's battle-start handling still happens; the buff then
        // carries this choice's own icon path and the attack level passed into the hook.
        new JewelBuff(9, getIconPath(), monster, -1, attLevel).apply();
    }

    @Override
    public String getDescription(int attLevel) {
        return "战斗时提升所有宝石塔等级 " + getValues()[getLevel()] + "级\n提升的等级数量与已拥有宝物有关\n\n“没有无用的宝物”";
    }

    // One level per owned choice
    @Override
    public int[] getValues() {
        return new int[]{ChoiceManager.getOwned().size()};
    }

    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 20;
    }

    @Override
    public String getIconPath() {
        return "choice/choice_addjewellevelbychoicecount.png";
    }

    @Override
    public String getName() {
        return "龙之财宝";
    }
}
