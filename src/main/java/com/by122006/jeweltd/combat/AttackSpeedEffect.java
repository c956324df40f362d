package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

/**
 * The source always gets it. Other towers in range get it unless they already carry type 0 keyed by
 * this level.
 */
class AttackSpeedEffect extends Tower.SkillEffect {
    final Tower owner;

    AttackSpeedEffect(Tower owner, Tower source, int level, String name) {
        owner.super(source, level, name);
        this.owner = owner;
    }

    @Override
    public void applyEffect(SkillData skill, Tower t, Tower source) {
        if (t == source ||
                (GameState.distanceSquared(t.posX, t.posY, owner.posX, owner.posY) <= skill.range * skill.range && !owner.hasEffectFrom(t, 0, skill.level)))
            new StatusEffect(0, source, t, skill.level, skill.num).apply();
    }
}
