/*
 * Choice that only supplies display data and a fixed weight of 15; its one value, 45, is shown as
 * a per-mille chance, i.e. 4.5%, so getLevel must be 0 to index it.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;

public class AchieveChoiceAfterKillAllEnemy extends Choices.Choice {
    @Override
    public String getDescription(int i) {
        return "当你消灭一个关卡的所有敌人后，你有"+getValues()[getLevel()]+"‰的概率获得一个宝箱\n与关卡清空随机宝箱事件互斥\n\n“此路是我开”";
    }

    @Override
    public int getWeight() {
        return 15;
    }

    @Override
    public String getImage() {
        return "choice/choice_achievechoiceafterkillallenemy.png";
    }

    @Override
    public String getName() {
        return "征服者";
    }

    @Override
    public int[] getValues() {
        return new int[]{45};
    }
}
