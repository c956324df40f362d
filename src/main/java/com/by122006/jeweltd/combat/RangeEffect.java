package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

/**
 * s1 itself never gets it. Other towers in range get type 3 unless they already carry it for this
 * level.
 */
class RangeEffect extends Tower.SkillEffect {
    final Tower s;

    RangeEffect(Tower s, Tower s1, int l, String n) {
        s.super(s1, l, n);
        this.s = s;
    }

    @Override
    public void applyEffect(SkillData skill, Tower t, Tower s1) {
        if (t != s1 &&
                (GameState.distanceSquared(t.posX, t.posY, s.posX, s.posY) <= skill.range * skill.range) && !s.hasEffectFrom(t, 3, skill.level))
            new StatusEffect(3, s1, t, skill.level, skill.num).apply();
    }
}
