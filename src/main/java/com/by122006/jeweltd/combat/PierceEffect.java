package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

/**
 * The source itself never gets it. Other towers in range get type 4 unless they already carry it
 * for this level.
 */
class PierceEffect extends Tower.SkillEffect {
    final Tower owner;

    PierceEffect(Tower owner, Tower source, int level, String name) {
        owner.super(source, level, name);
        this.owner = owner;
    }

    @Override
    public void applyEffect(SkillData skill, Tower t, Tower source) {
        if (t != source &&
                (GameState.distanceSquared(t.posX, t.posY, owner.posX, owner.posY) <= skill.range * skill.range) && !owner.hasEffectFrom(t, 4, skill.level))
            new StatusEffect(4, source, t, skill.level, skill.num).apply();
    }
}
