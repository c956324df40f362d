/*
 * Describes a one-time choice that turns a jewel, picked after sorting the jewels by power, into
 * one of three ore types, chosen at random.
 */
package com.by122006.jeweltd.data.choices;

import j$.util.Comparator$_CC;

import unnamed.ChoiceRegistry.Choice;
import unnamed.GameLogic;

public class NewKuang extends Choice {
    @Override
    public void apply() {
        // The power is cast to int before comparing, so 3.2 and 3.9 tie when sorting.
        GameLogic.streamJewels().sorted(Comparator$_CC.comparingInt(value1 -> (int) (value1).power)).forLast(value -> {
            Integer gem[] = new Integer[]{171, 172, 173};
            // Math.random() * 3 lies in [0, 3), so the index is always 0, 1 or 2, each equally
            // likely.
            GameLogic.changeJewelType(value, gem[(int) (Math.random() * 3)]);
        });
    }

    @Override
    public int getWeight() {
        return 20;
    }

    @Override
    public String getDescription(int val) {
        return "选择时生效：会获得一个随机额外矿类宝石\n\n" +
                "“我发现了什么！”";
    }

    @Override
    public String getIcon() {
        return "choice/choice_newkuang.png";
    }

    @Override
    public String getName() {
        return "矿工帽";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }
}
