package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

/**
 * Built with `s.super`, so the skill is read from tower s.
 */
class LevelEffect extends Tower.SkillEffect {
    final Tower s;

    LevelEffect(Tower s, Tower s1, int l, String n) {
        s.super(s1, l, n);
        this.s = s;
    }

    @Override
    public void applyEffect(SkillData skill, Tower t, Tower s1) {
        // With num 0 and per above 0, other towers in range get per% of s's level progress.
        // Progress 6.5 with per 40 gives 2.
        if (skill.num == 0) {
            if (skill.per > 0) {
                if (t != s1 &&
                        (GameState.distanceSquared(t.posX, t.posY, s.posX, s.posY) <= skill.range * skill.range && !s.hasEffectFrom(t, 9, s.getIndex()))) {
                    int num = (int) (s.getLevelProgress() * skill.per / 100f);
                    new StatusEffect(9, s1, t, s.getIndex(), num).apply();
                }
            }
        }
        // With a nonzero num and per 0, the flat num also goes to s1 itself.
        if (skill.num != 0) {
            if (skill.per == 0) {
                if (t == s1 || (GameState.distanceSquared(t.posX, t.posY, s.posX, s.posY) <= skill.range * skill.range && !s.hasEffectFrom(t, 9, s.getIndex()))) {
                    int num = skill.num;
                    new StatusEffect(9, s1, t, s.getIndex(), num).apply();
                }
            }
        }
    }
}
