/*
 * Choice with draw weight 10, not cursed, supplying display data only; its single value, 8,
 * matches the speed multiplier named in the description, so getLevel must be 0.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;

public class AddGameSpeed extends Choices.Choice {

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
        return "你该局的游戏加速度会变为8倍速\n高倍速游戏对于手机要求较高,且需要设置性能模式\n\n“是时候亮出眨眼补帧的神功了！”";
    }

    @Override
    public String getImage() {
        return "choice/choice_addgamespeed.png";
    }

    @Override
    public String getName() {
        return "时之砂";
    }

    @Override
    public int[] getValues() {
        return new int[]{8};
    }
}
