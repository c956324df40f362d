package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

class KingEffect extends Tower.SkillEffect {
    final Tower s;

    KingEffect(Tower s, Tower s1, int l, String n) {
        s.super(s1, l, n);
        this.s = s;
    }

    /**
     * s1 gets the full king bonus. Other towers get per% of it, so a bonus of 30 with per 50 gives
     * 15.
     */
    @Override
    public void applyEffect(SkillData skill, Tower t, Tower s1) {
        if (t == s1 ||
                (GameState.distanceSquared(t.posX, t.posY, s.posX, s.posY) <= skill.range * skill.range && !s.hasEffectFrom(t, 1, skill.level))) {
            int index = s.getIndex();
            float kingBonus = s.getKingBonus();
            float r = t == s1 ? 1 : skill.per / 100f;
            new StatusEffect(0, s1, t, index, (int) (r * kingBonus)).apply();
        }
    }
}
