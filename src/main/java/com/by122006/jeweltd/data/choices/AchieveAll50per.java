/*
 * Choice with a fixed draw weight of 10 that only supplies display data: a description, an image
 * path, a name and a one-entry value array, so getLevel must be 0 for any lookup into it.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;

public class AchieveAll50per extends Choices.Choice {
    @Override
    public int getWeight() {
        return 10;
    }

    @Override
    public String getDescription(int level) {
        return "获得此效果后，每次你进行选择时，你都有50%获得所有选项，但同时，你也有50%概率一无所有。\n\n“天堂地狱一线隔”";
    }

    @Override
    public String getImage() {
        return "choice/choice_achieveall50per.png";
    }

    @Override
    public String getName() {
        return "伪造硬币";
    }

    @Override
    public int[] getValues() {
        return new int[]{1};
    }
}
