package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

/**
 * Built with `owner.super`, so the skill is read from the owner tower.
 */
class LevelEffect extends Tower.SkillEffect {
    final Tower owner;

    LevelEffect(Tower owner, Tower source, int level, String name) {
        owner.super(source, level, name);
        this.owner = owner;
    }

    @Override
    public void applyEffect(SkillData skill, Tower t, Tower source) {
        // With num 0 and per above 0, other towers in range get per% of the owner's level progress.
        // Progress 6.5 with per 40 gives 2.
        if (skill.num == 0) {
            if (skill.per > 0) {
                if (t != source &&
                        (GameState.distanceSquared(t.posX, t.posY, owner.posX, owner.posY) <= skill.range * skill.range && !owner.hasEffectFrom(t, 9, owner.getIndex()))) {
                    int num = (int) (owner.getLevelProgress() * skill.per / 100f);
                    new StatusEffect(9, source, t, owner.getIndex(), num).apply();
                }
            }
        }
        // With a nonzero num and per 0, the flat num also goes to the source itself.
        if (skill.num != 0) {
            if (skill.per == 0) {
                if (t == source || (GameState.distanceSquared(t.posX, t.posY, owner.posX, owner.posY) <= skill.range * skill.range && !owner.hasEffectFrom(t, 9, owner.getIndex()))) {
                    int num = skill.num;
                    new StatusEffect(9, source, t, owner.getIndex(), num).apply();
                }
            }
        }
    }
}
