/*
 * On choice, calls GameData.addJewel between 1 and 5 times, passing the last entry of
 * GameData.jewelList and a random two-digit code.
 */
package com.by122006.jeweltd.data.choices;

import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ChoiceManager;
import unnamed.GameData;
import unnamed.JewelTower;

public class GiftJewel extends ChoiceManager.Choices {
    @Override
    public void onChoose() {
        int count = (int)(Math.random()*5)+1;// 1-5
        for (int i = 0; i < count; i++) {
            // The list is read again on every pass, so each call gets whatever entry is last at
            // that moment.
            CopyOnWriteArrayList<JewelTower> jewels = GameData.jewelList;
            JewelTower last = jewels.get(jewels.size()-1);
            // The tens digit runs 0–4 and the units digit 0–7, giving 0 to 47. For example, random
            // values 0.65 and 0.40 give 3*10+3 = 33.
            GameData.addJewel(last,(int)(Math.random()*5)*10+(int)(Math.random()*8));
        }
    }

    @Override
    public int getWeight() {
        return 40;
    }

    @Override
    public String getDescription(int index) {
        return "选择时生效：你会获得1-5个随机宝石\n" +
                "宝石品质不会高于英雄等级\n" +
                "\n“神奇的礼物盒，瞧瞧里面藏了多少好东西”";
    }

    @Override
    public String getIcon() {
        return "choice/choice_giftjewel.png";
    }

    @Override
    public String getName() {
        return "宝石礼物盒";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }
}
