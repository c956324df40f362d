/*
 * Describes a one-time choice that rerolls every jewel below level 95. Each jewel gets a new type
 * and a random power in [0, 5), then refresh is called.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.MyApplication;

import unnamed.ChoiceRegistry.Choice;
import unnamed.GameLogic;

public class RandomBaseJewels extends Choice {

    @Override
    public void apply() {
        // Jewels at level 95 or above are left unchanged.
        GameLogic.streamJewels().filter(jewel -> jewel.level < 95).forEach(jewel -> {
            int id;
            // Jewels with element -1 always take the special pool. Others enter it with a 20%
            // chance, since Math.random() * 10 < 2.
            if (jewel.element == -1 || Math.random() * 10 < 2) {
                int rand = (int) (Math.random() * 6);
                // One of the six special ids is picked, each equally likely.
                id = (new int[]{90, 91, 92, 93, 94, 182})[rand];
            } else
                id = (int) (Math.random() * 6) * 10 + (int) (Math.random() * 8);
            jewel.setType(GameLogic.jewelTypes.get(id), MyApplication.getAppContext());
            // Power is a float in [0, 5), so it is never 5.
            jewel.power = (float) (Math.random() * 5);
            jewel.refresh();
        });
    }

    @Override
    public int getWeight() {
        return 10;
    }

    @Override
    public String getDescription(int val) {
        return "当你选择了该选项，你的所有基础宝石都会进行重新随机\n"
                + "包括6、7级宝石\n"
                + "有一定概率随机得到元素及6级宝石\n"
                + "新的等级为0-5级\n\n"
                + "“推翻一切，然后寻获希望”";
    }

    @Override
    public String getIcon() {
        return "choice/choice_randombasejewels.png";
    }

    @Override
    public String getName() {
        return "夜色蔷薇";
    }

    @Override
    public int[] getValues() {
        return new int[]{1};
    }
}
