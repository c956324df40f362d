/*
 * A special choice, not repeatable, that caps enemies' base damage at its value. applyToEnemy
 * first runs the base behaviour, then lowers baseDamage to v unless the enemy is a boss or has any
 * outer-god traits.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;
import unnamed.Enemy;
import unnamed.ValueCodec;

public class XB_ReduceEnemyAtt extends Choices.Choice {
    @Override
    public void applyToEnemy(Enemy target, int v) {
        super.applyToEnemy(target, v);
        if (target.boss) return;
        if (!target.outerGodTraits.isEmpty()) return;
        // Math.min only ever lowers the damage. An enemy already below v keeps its own value; with
        // v of 5, a base damage of 3 stays 3.
        target.baseDamage = Math.min(target.baseDamage, v);
    }

    @Override
    public int getType() {
        return ValueCodec.decode(18, 17, 12, 0);
    }

    @Override
    public String getDescription(int level) {
        return "降低所有非Boss、外神怪物的基础伤害到"+ getValues()[getLevel()]+"点\n\n“身法如鸿，小笨是也！”";
    }
    @Override
    public int[] getValues() {
        return new int[]{ValueCodec.decode(18,3,5,7)};
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public String getIconPath() {
        return "choice/choice_xb_reduceenemyatt.png";
    }

    @Override
    public String getTitle() {
        return "笨之敏锐";
    }
}
