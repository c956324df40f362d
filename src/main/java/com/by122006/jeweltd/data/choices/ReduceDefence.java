/*
 * Describes a choice that cuts the armor of monsters whose starting armor is positive, stacking
 * multiplicatively with other reductions. Weight and percent both depend on getLevel(), which must
 * be 0 to 2.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceRegistry.Choice;

public class ReduceDefence extends Choice {

    @Override
    public int getWeight() {
        int lvl = getLevel();
        // Level 0 has weight 60, level 1 has 30 and level 2 has 20.
        return (new int[]{60, 30, 20})[lvl];
    }

    @Override
    public String getDescription(int val) {
        // The percent comes from the level, not val: level 1 shows 35%.
        return "当怪物的初始护甲值为正时，降低其" + getValues()[getLevel()] + "%点护甲\n与其他护甲值降低效果叠乘" +
                "\n\n“血肉如昙花”";
    }

    @Override
    public int[] getValues() {
        return new int[]{30, 35, 40};
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String getIcon() {
        return "choice/choice_reducedefence.png";
    }

    @Override
    public String getName() {
        return "护甲诅咒";
    }
}
