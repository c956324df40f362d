/*
 * Damage bonus that grows with the time an enemy has existed. calculateBonus is static and reads
 * every selected instance through Choices.count, while the instance methods only supply display
 * data and weight 30.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;
import unnamed.Enemy;
import unnamed.Game;

public class AddDamageByTime extends Choices.Choice {
    public static int calculateBonus(Enemy enemy) {
        if (Choices.has(AddDamageByTime.class)) {
            int i = Choices.count(AddDamageByTime.class);
            // The stack count is capped at 100, and the returned bonus at the promised 100%.
            int count = i > 100 ? 100 : i;
            // Each 500 ms since enemy.spawnTime adds count percent: 3 stacks and 2500 ms elapsed
            // give 5 * 3 = 15, while 40 stacks after 1500 ms give 120, clamped to 100.
            return (int) Math.min(100, (Game.getTime() - enemy.spawnTime) / 500 * count);
        } else {
            return 0;
        }
    }

    @Override
    public String getDescription(int i) {
        return "宝石攻击时，弹道每经过0.5秒，额外提升" + getValues()[getLevel()] + "%伤害加成\n最高伤害加成为100%" +
                "\n\n“随着时间过去，我们更强了！”";
    }

    @Override
    public int getWeight() {
        return 30;
    }

    @Override
    public String getImage() {
        return "choice/choice_adddamagebytime.png";
    }

    @Override
    public String getName() {
        return "螺旋";
    }

    @Override
    public int[] getValues() {
        return new int[]{10};
    }
}
