/*
 * Describes a choice that stops chests from spawning; each chest it blocks raises the strongest
 * jewel's power. boostTowersLevel is the hook for this: it does nothing unless the choice is held.
 */
package com.by122006.jeweltd.data.choices;

import j$.util.Comparator$_CC;

import unnamed.ChoiceRegistry;
import unnamed.ChoiceRegistry.Choice;
import unnamed.GameLogic;

public class NoChoice extends Choice {
    /**
     * Returns true only when the choice is held. In that case it first adds the choice level to
     * the power of the jewel passed to forLast after an ascending power sort.
     */
    public static boolean boostTowersLevel() {
        if (ChoiceRegistry.hasChoice(NoChoice.class)) {
            int lvl = ChoiceRegistry.getChoiceLevel(NoChoice.class);
            GameLogic.streamJewels().sorted(Comparator$_CC.comparingDouble(value -> value.power)).forLast(value -> {
                value.power += lvl;
                // refresh runs after the power change, so derived stats pick up the new level.
                value.refresh();
            });
            return true;
        }
        return false;
    }

    @Override
    public String getDescription(int val) {
        return "当前游戏不再生成宝箱\n每阻止一次宝箱的生成，最高宝石塔获得" + getLevelBonus() + "等级提升。\n\n“别再来了”";
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 14;
    }

    @Override
    public String getIcon() {
        return "choice/choice_nochoice.png";
    }

    @Override
    public String getName() {
        return "no!";
    }

    @Override
    public int[] getValues() {
        return new int[]{5};
    }

}
