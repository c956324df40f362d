/*
 * Two-level choice that raises jewel attack speed in apply after the base Choice handling. Weights
 * 30 and 20 make level 1 rarer, and getValues supplies the 15 and 20 shown in the description.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;
import unnamed.Jewel;

public class AddAttSpeed extends Choices.Choice {

    @Override
    public void apply(Jewel jewel, int level) {
        super.apply(jewel, level);
        // Jewels whose speed is zero or negative are left unchanged; only positive speeds get
        // addSpeed with the level argument passed in.
        if (jewel.speed > 0) jewel.addSpeed(level);
    }

    @Override
    public int getWeight() {
        return new int[]{30, 20}[getLevel()];
    }

    @Override
    public String getDescription(int i) {
        return "提高所有宝石" + getValues()[getLevel()] + "%的基础攻击速度\n\n“嗨起来”";
    }

    @Override
    public int[] getValues() {
        return new int[]{15, 20};
    }

    @Override
    public boolean isCursed() {
        return false;
    }

    @Override
    public String getImage() {
        return "choice/choice_addattspeed.png";
    }

    @Override
    public String getName() {
        return "炽热宝石";
    }
}
