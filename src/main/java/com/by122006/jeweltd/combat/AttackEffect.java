package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

/**
 * s1 always gets it. Other towers in range get it unless they already carry type 1 keyed by this
 * level.
 */
class AttackEffect extends Tower.SkillEffect {
    final Tower s;

    AttackEffect(Tower s, Tower s1, int l, String n) {
        s.super(s1, l, n);
        this.s = s;
    }

    @Override
    public void applyEffect(SkillData skill, Tower t, Tower s1) {
        if (t == s1 ||
                (GameState.distanceSquared(t.posX, t.posY, s.posX, s.posY) <= skill.range * skill.range && !s.hasEffectFrom(t, 1, skill.level)))
            new StatusEffect(1, s1, t, skill.level, skill.num).apply();
    }
}
