/*
 * Provides a choice whose onSelected adds ten jewels through GameData.addJewel and then sets the
 * hero level to 1.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;
import unnamed.GameData;
import unnamed.Jewel;

public class Level2OneForJewel extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        return "choice/choice_level2oneforjewel.png";
    }

    @Override
    public String getDescription(int i) {
        return "你可以立刻获得随机等级的10个宝石\n你的当前英雄等级会变为1级\n\n“邪恶的代价”";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }

    @Override
    public int getWeight() {
        return 10;
    }

    @Override
    public void onSelected() {
        for (int i = 0; i < 10; i++) {
            Jewel jewel = GameData.jewels.get(GameData.jewels.size() - 1);
            // Each pass re-reads the last entry of GameData.jewels. The level is a random digit
            // 0–4 times 10 plus a truncated 0–7.99, so it ranges from 0 to 47. For example,
            // randoms 0.63 and 0.5 give 30 + 4 = 34.
            GameData.addJewel(jewel, (int) (((int) (Math.random() * 5) * 10) + Math.random() * 8));
        }
        GameData.heroLevel = 1;
    }

    @Override
    public String getName() {
        return "献祭卷轴";
    }
}
