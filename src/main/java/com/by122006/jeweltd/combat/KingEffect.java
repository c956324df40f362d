package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

class KingEffect extends Tower.SkillEffect {
    final Tower owner;

    KingEffect(Tower owner, Tower source, int level, String name) {
        owner.super(source, level, name);
        this.owner = owner;
    }

    /**
     * The source gets the full king bonus. Other towers get per% of it, so a bonus of 30 with per
     * 50 gives 15.
     */
    @Override
    public void applyEffect(SkillData skill, Tower t, Tower source) {
        if (t == source ||
                (GameState.distanceSquared(t.posX, t.posY, owner.posX, owner.posY) <= skill.range * skill.range && !owner.hasEffectFrom(t, 1, skill.level))) {
            int index = owner.getIndex();
            float kingBonus = owner.getKingBonus();
            float r = t == source ? 1 : skill.per / 100f;
            new StatusEffect(0, source, t, index, (int) (r * kingBonus)).apply();
        }
    }
}
