package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

/**
 * Keyed by s's index, so each source gives a tower at most one type 5 effect. The value is per.
 */
class PureAttackEffect extends Tower.SkillEffect {
    final Tower s;

    PureAttackEffect(Tower s, Tower s1, int l, String n) {
        s.super(s1, l, n);
        this.s = s;
    }

    @Override
    public void applyEffect(SkillData skill, Tower t, Tower s1) {
        if (t == s1 ||
                (GameState.distanceSquared(t.posX, t.posY, s.posX, s.posY) <= skill.range * skill.range && !s.hasEffectFrom(t, 5, s.getIndex())))
            new StatusEffect(5, s1, t, s.getIndex(), skill.per).apply();
    }
}
