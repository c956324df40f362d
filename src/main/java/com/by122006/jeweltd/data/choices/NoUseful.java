/*
 * Describes a plain stone choice with no effect. It carries only its name, icon, weight 30 and a
 * single value of 100, and it is not selectable.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceRegistry.Choice;

public class NoUseful extends Choice {

    @Override
    public String getName() {
        return "石头";
    }

    @Override
    public String getIcon() {
        return "choice/choice_nouseful.png";
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 30;
    }

    @Override
    public String getDescription(int val) {
        // val is not used, so the text never changes.
        return "路边随处可见的石头\n\n“好像并没有什么用处”";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }
}
