package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

/**
 * Only other towers get it. The type 7 effect is keyed by s's index and worth per.
 */
class SkillNumEffect extends Tower.SkillEffect {
    final Tower s;

    SkillNumEffect(Tower s, Tower s1, int l, String n) {
        s.super(s1, l, n);
        this.s = s;
    }

    @Override
    public void applyEffect(SkillData skill, Tower t, Tower s1) {
        if (t != s1 &&
                (GameState.distanceSquared(t.posX, t.posY, s.posX, s.posY) <= skill.range * skill.range && !s.hasEffectFrom(t, 7, s.getIndex()))) {
            new StatusEffect(7, s1, t, s.getIndex(), skill.per).apply();
        }
    }
}
