/*
 * Gives nearby towers a type 6 StatusEffect that carries a copied skill. The skill is rebuilt from
 * a JSON object stored as the owner skill's "data" string, whose "skill" entry names it, and it is
 * attached with setTarget before apply.
 */
package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

import org.json.JSONException;
import org.json.JSONObject;

class CopySkillEffect extends Tower.SkillEffect {
    final Tower owner;

    CopySkillEffect(Tower owner, Tower source, int level, String name) {
        owner.super(source, level, name);
        this.owner = owner;
    }

    @Override
    public void applyEffect(SkillData skill, Tower t, Tower source) {
        if (t == source ||
                (GameState.distanceSquared(t.posX, t.posY, owner.posX, owner.posY) <= skill.range * skill.range && !owner.hasEffectFrom(t, 6, owner.median))) {
            StatusEffect status = new StatusEffect(6, source, t, owner.getIndex(), skill.per);
            SkillData skillData = null;
            try {
                JSONObject jo = new JSONObject(skill.getString("data"));
                skillData = SkillData.fromJson(jo.getString("skill"), jo);
            } catch (JSONException e) {
                // A JSONException leaves skillData null, and the status is still set up and
                // applied with that null target.
                e.printStackTrace();
            }
            status.setTarget(skillData);
            status.apply();
        }
    }
}
