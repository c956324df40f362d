/*
 * Describes an ordinary bone choice with no effect. It supplies only its name, icon, weight 30 and
 * a single value of 100, and it is not selectable.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceRegistry.Choice;

public class NoUseful2 extends Choice {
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
        // The description ignores val, so it reads the same at every level.
        return "不知道哪个可怜小动物最后的遗留\n\n“好像并没有什么用处”";
    }

    @Override
    public String getIcon() {
        return "choice/choice_nouseful2.png";
    }

    @Override
    public String getName() {
        return "普通的骨头";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }

}
