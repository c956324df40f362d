/*
 * Declares a three-level choice that shifts the chapter backwards when picked; values 2, 3 and 5
 * with weights 6, 3 and 1, so deeper rewinds are rarer.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.data.Chapters;

import unnamed.ChoiceManager;

public class BackChapter extends ChoiceManager.Choice {
    @Override
    public void onPick() {
        // The value is negated before the shift, so at level 1 the chapter moves by -3, three
        // stages back.
        Chapters.shiftChapter(-getValues()[getLevel()]);
    }

    @Override
    public int getWeight() {
        int level = getLevel();
        return (new int[]{6, 3, 1})[level];
    }

    @Override
    public String getDescription(int attLevel) {
        return "这是一根凤凰的羽毛，涌动着不死的神力\n选择时生效：回到前" + getValues()[getLevel()] + "关关卡，所有已获得的效果保留。\n不会跨越线路\n\n“时光回溯”";
    }

    @Override
    public int[] getValues() {
        return new int[]{2, 3, 5};
    }

    @Override
    public String getIconPath() {
        return "choice/choice_backchapter.png";
    }

    @Override
    public String getName() {
        return "凤凰羽";
    }
}
