package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

/**
 * Keyed by the owner's index, so each source gives a tower at most one type 5 effect. The value is
 * per.
 */
class PureAttackEffect extends Tower.SkillEffect {
    final Tower owner;

    PureAttackEffect(Tower owner, Tower source, int level, String name) {
        owner.super(source, level, name);
        this.owner = owner;
    }

    @Override
    public void applyEffect(SkillData skill, Tower t, Tower source) {
        if (t == source ||
                (GameState.distanceSquared(t.posX, t.posY, owner.posX, owner.posY) <= skill.range * skill.range && !owner.hasEffectFrom(t, 5, owner.getIndex())))
            new StatusEffect(5, source, t, owner.getIndex(), skill.per).apply();
    }
}
