package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

/**
 * Only other towers get it. The type 7 effect is keyed by the owner's index and worth per.
 */
class SkillNumEffect extends Tower.SkillEffect {
    final Tower owner;

    SkillNumEffect(Tower owner, Tower source, int level, String name) {
        owner.super(source, level, name);
        this.owner = owner;
    }

    @Override
    public void applyEffect(SkillData skill, Tower t, Tower source) {
        if (t != source &&
                (GameState.distanceSquared(t.posX, t.posY, owner.posX, owner.posY) <= skill.range * skill.range && !owner.hasEffectFrom(t, 7, owner.getIndex()))) {
            new StatusEffect(7, source, t, owner.getIndex(), skill.per).apply();
        }
    }
}
