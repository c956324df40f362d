/*
 * Declares a two-level, non-consumable choice (values 15 and 25, weights 20 and 10) plus a static
 * hook taking a jewel and its bullet. When the choice is owned, the hook makes the bullet persist
 * past its hit and stop following a locked target.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Bullet;
import unnamed.ChoiceManager;
import unnamed.Jewel;

public class AttNearEnemy extends ChoiceManager.Choice {
    public static void applyNearEnemyAttack(Jewel monster, Bullet bullet) {
        if (!ChoiceManager.has(AttNearEnemy.class)) return;
        // Keep the bullet alive after a hit and drop its current target
        bullet.removeOnHit = false;
        // The lock is released before the field is cleared, and the null check lets bullets fired
        // without any lock pass through untouched.
        if (bullet.targetLock != null) {
            bullet.targetLock.release();
            bullet.targetLock = null;
        }
    }

    @Override
    public int getWeight() {
        int level = getLevel();
        return (new int[]{20, 10})[level];
    }

    @Override
    public String getDescription(int attLevel) {
        return "弹道攻击中敌方单位时，有" + getCurrentValue() + "%概率对附近5距离单位继续攻击\n\n“弹~”";
    }

    @Override
    public int[] getValues() {
        return new int[]{15, 25};
    }

    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public String getIconPath() {
        return "choice/choice_attnearenemy.png";
    }

    @Override
    public String getName() {
        return "螺旋攻击";
    }
}
