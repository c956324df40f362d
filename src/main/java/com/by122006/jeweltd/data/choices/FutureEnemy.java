/*
 * Holds per-level data for a chance-based extra enemy. getValues gives 20 at level 0 and 30 at
 * level 1, and the description prints it as a percentage. The weight falls from 40 to 30, and
 * isRepeatable is false.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class FutureEnemy extends ChoiceManager.Choices {
    @Override
    public int getWeight() {
        return new int[]{40, 30}[getLevel()];
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public String getDescription(int index) {
        return getValues()[getLevel()] + "%概率额外出现1个后续关卡的精英怪物\n" +
                "\n“我看到的未来”";
    }

    @Override
    public int[] getValues() {
        return new int[]{20,30};
    }

    @Override
    public String getIcon() {
        return "choice/choice_futureenemy.png";
    }

    @Override
    public String getName() {
        return "时之预兆";
    }
}
