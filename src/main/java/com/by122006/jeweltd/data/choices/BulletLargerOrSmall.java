/*
 * Scales each bullet's damage by a bonus tied to the game clock when the choice is owned. The hook
 * turns the clock's place in a 2-second cycle into a percent between plus and minus the choice
 * value, floors it at -80, adds it to the bullet's bonus and applies it to both damage bounds.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Bullet;
import unnamed.ChoiceManager;
import unnamed.GameState;
import unnamed.Jewel;

public class BulletLargerOrSmall extends ChoiceManager.Choice {
    public static void applyRandomSizeBonus(Jewel monster, Bullet bullet) {
        if (!ChoiceManager.has(BulletLargerOrSmall.class)) return;
        int attLevel = ChoiceManager.getValue(BulletLargerOrSmall.class);
        // Bonus sweeps from +attLevel% down to -attLevel% over a 2-second cycle
        long per = (1000 - (GameState.now() % 2000)) * attLevel / 1000;
        // With value 50 the range is -50..+50, so the floor only comes into play for values above
        // 80; at now mod 2000 = 1500, per = -500*50/1000 = -25.
        per = per < -80 ? -80 : per;
        bullet.damageBonus += per;
        // Integer division truncates, so a minDamage of 10 at -25 becomes 7 (750/100).
        bullet.minDamage = (int) (bullet.minDamage * (100 + per) / 100);
        bullet.maxDamage = (int) (bullet.maxDamage * (100 + per) / 100);
    }

    @Override
    public String getDescription(int attLevel) {
        return "宝石塔攻击时,造成" + (100 - getCurrentValue()) + "%~" + (getCurrentValue() + 100) + "%伤害\n\n“又搞砸了”";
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
        return "choice/choice_bulletlargerorsmall.png";
    }

    @Override
    public String getName() {
        return "不稳定化合物";
    }

    @Override
    public int[] getValues() {
        return new int[]{50};
    }
}
