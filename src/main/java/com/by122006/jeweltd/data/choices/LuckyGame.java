/*
 * Defines a non-stackable choice with weight 5 and a single value of 100. Nothing in it changes
 * game state; it only supplies name, image, text and weight.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class LuckyGame extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        return "choice/choice_lucky.png";
    }

    @Override
    public boolean isStackable() {
        return false;
    }

    @Override
    public String getDescription(int i) {
        return "让你变得更加幸运一点\n\n“你一定不想错过”";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }

    @Override
    public int getWeight() {
        return 5;
    }


    @Override
    public String getName() {
        return "幸运草";
    }
}
