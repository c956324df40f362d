/*
 * Doubles GameData.gold once, at the moment of choice; for example, 150 becomes 300. It has one
 * level and a weight of 20.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;
import unnamed.GameData;

public class DoubleGolden extends ChoiceManager.Choices {
    @Override
    public void onChoose() {
        GameData.gold*=2;
    }

    @Override
    public int getWeight() {
        return 20;
    }

    @Override
    public String getDescription(int index) {
        return "让你当前的金币数量翻倍\n" +
                "\n“一分钱两次花”";
    }

    @Override
    public String getIcon() {
        return "choice/choice_doublegolden.png";
    }

    @Override
    public String getName() {
        return "双倍金币";
    }

    @Override
    public int[] getValues() {
        return new int[]{1};
    }
}
