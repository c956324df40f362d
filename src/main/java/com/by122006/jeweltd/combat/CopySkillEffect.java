package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;

import org.json.JSONException;
import org.json.JSONObject;

class CopySkillEffect extends Tower.SkillEffect {
    final Tower s;

    CopySkillEffect(Tower s, Tower s1, int l, String n) {
        s.super(s1, l, n);
        this.s = s;
    }

    /**
     * Hands each tower a type 6 effect carrying a skill parsed from the JSON under "data".
     */
    @Override
    public void applyEffect(SkillData skill, Tower t, Tower s1) {
        if (t == s1 ||
                (GameState.distanceSquared(t.posX, t.posY, s.posX, s.posY) <= skill.range * skill.range && !s.hasEffectFrom(t, 6, s.median))) {
            StatusEffect status = new StatusEffect(6, s1, t, s.getIndex(), skill.per);
            SkillData skillData = null;
            try {
                JSONObject jo = new JSONObject(skill.getString("data"));
                skillData = SkillData.fromJson(jo.getString("skill"), jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            status.setTarget(skillData);
            status.apply();
        }
    }
}
