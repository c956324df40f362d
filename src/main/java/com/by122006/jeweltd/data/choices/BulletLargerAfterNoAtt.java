/*
 * Adds a charge bonus to a jewel's next bullet after it has been idle. The static hook measures
 * the time since the jewel's last attack, and from 3 seconds on adds a percent bonus that grows by
 * the choice value per whole second. It then scales the bullet's minimum and maximum damage by
 * that percent.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Bullet;
import unnamed.ChoiceManager;
import unnamed.GameState;
import unnamed.Jewel;

public class BulletLargerAfterNoAtt extends ChoiceManager.Choice {
    public static void applyIdleChargeBonus(Jewel monster, Bullet bullet) {
        if (!ChoiceManager.has(BulletLargerAfterNoAtt.class)) return;
        // A last-attack time of 0 skips the bonus, so a jewel with no recorded attack gets none.
        if (monster.lastAttackTime == 0) return;
        long time = GameState.now() - monster.lastAttackTime;
        if (time < 3000) return;
        int attLevel = ChoiceManager.getValue(BulletLargerAfterNoAtt.class);
        // Whole seconds plus one, times the value: at 3.5 s with value 10 this is (3+1)*10 = 40,
        // so a damage of 50 becomes 70.
        long per = ((time / 1000) + 1) * attLevel;
        bullet.damageBonus += per;
        bullet.minDamage = (int) (bullet.minDamage * (100 + per) / 100);
        bullet.maxDamage = (int) (bullet.maxDamage * (100 + per) / 100);
    }

    @Override
    public String getDescription(int attLevel) {
        return "宝石塔攻击时，当距离上次攻击大于3秒时，每1秒提升下一次攻击的" + getCurrentValue() + "%伤害\n\n“蓄力待发”";
    }

    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 30;
    }

    @Override
    public String getIconPath() {
        return "choice/choice_bulletlargerafternoatt.png";
    }

    @Override
    public String getName() {
        return "蓄力打击";
    }

    @Override
    public int[] getValues() {
        return new int[]{10};
    }
}
