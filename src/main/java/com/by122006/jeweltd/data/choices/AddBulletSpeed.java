/*
 * Choice with draw weight 50 that reports itself as cursed and supplies display data only; its one
 * value, 100, is shown as the bullet-speed increase, so getLevel must be 0.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;

public class AddBulletSpeed extends Choices.Choice {
    @Override
    public String getDescription(int i) {
        return "提升所有宝石塔" + getValues()[getLevel()] + "弹道速度\n\n“爸爸去哪了”";
    }

    @Override
    public boolean isCursed() {
        return true;
    }

    @Override
    public int getWeight() {
        return 50;
    }

    @Override
    public String getImage() {
        return "choice/choice_addbulletspeed.png";
    }

    @Override
    public String getName() {
        return "撕碎的相片";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }
}
