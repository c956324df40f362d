/*
 * Describes a one-time choice that turns the most recently listed jewel into type 182. Its icon is
 * the first frame of that jewel's animation.
 */
package com.by122006.jeweltd.data.choices;

import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ChoiceRegistry.Choice;
import unnamed.GameLogic;
import unnamed.Jewel;

public class OneCrystal extends Choice {
    @Override
    public void apply() {
        CopyOnWriteArrayList<Jewel> s = GameLogic.jewels;
        // This takes the last element of GameLogic.jewels and needs at least one jewel. With an
        // empty list, get(-1) throws IndexOutOfBoundsException.
        GameLogic.changeJewelType(s.get(s.size() - 1), 182);
    }

    @Override
    public int getWeight() {
        return 40;
    }

    @Override
    public String getDescription(int val) {
        return "选择时生效：获得1个炫彩结晶\n\n“天降之物”";
    }

    @Override
    public String getIcon() {
        return "animation/jewel182/00.png";
    }

    @Override
    public String getName() {
        return "馈赠";
    }

    @Override
    public int[] getValues() {
        // A single value means a single level.
        return new int[]{1};
    }


}
