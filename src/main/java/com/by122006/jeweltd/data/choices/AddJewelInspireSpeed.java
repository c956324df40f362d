/*
 * Choice with draw weight 10, not cursed, supplying display data only; its single value, 100,
 * matches the percentage boost named in the description, so getLevel must be 0.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;

public class AddJewelInspireSpeed extends Choices.Choice {
    @Override
    public boolean isCursed() {
        return false;
    }

    @Override
    public int getWeight() {
        return 10;
    }

    @Override
    public String getDescription(int i) {
        return "鼓舞宝石的需要的金币翻倍，效果提升100%\n\n”流淌着金子的闪耀“";
    }

    @Override
    public String getImage() {
        return "choice/choice_addjewelinspirespeed.png";
    }

    @Override
    public String getName() {
        return "液金药剂";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }
}
