/*
 * Declares a choice with weight 20 and a single value of 10 that carries only a name, icon and
 * joke text; it defines no hook and leaves isConsumable to the base class.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class BadConnect extends ChoiceManager.Choice {
    @Override
    public int getWeight() {
        return 20;
    }

    @Override
    public String getDescription(int attLevel) {
        return "好像有些不对劲\n\n“不是bug!!!”";
    }

    @Override
    public String getIconPath() {
        return "choice/choice_badconnect.png";
    }

    @Override
    public String getName() {
        return "坏表";
    }

    @Override
    public int[] getValues() {
        return new int[]{10};
    }
}
