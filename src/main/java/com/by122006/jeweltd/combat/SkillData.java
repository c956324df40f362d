/*
 * Turns the JSON of a jewel's skills into SkillData records and answers targeting checks for them.
 * Each skill keeps its raw JSON values in the attributes map. applyField copies selected keys into
 * typed fields after scaleValue has converted them: range becomes pixels based on Game.cellSize,
 * and while JewelUtil highlight 10 is on, num, range, keeptime and per grow by a percentage. The
 * "to" string decides whether a skill hits flying monsters, ground monsters, or both when it names
 * neither. The canTarget methods combine a monster's state, immunity and fly flag with these
 * fields, and two of them also compare squared distance with range.
 */
package com.by122006.jeweltd.combat;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * skill data container. each skill type has different attributes.
 */
public class SkillData {
    public String name;
    /**
     * A pixel radius, not a cell count: scaleValue multiplies the JSON value by Game.cellSize
     * before applyField stores it here.
     */
    public int range;
    public long keepTime;
    public long durTime;
    public int num;
    public int level;
    public int per;
    public boolean hidden;
    /**
     * Raw JSON values keyed by attribute name, before any scaling. getInt, getString and
     * getBoolean read from here, and the typed fields are derived from it.
     */
    public HashMap<String, Object> attributes = new HashMap<String, Object>();
    public boolean targetAir = false;
    public boolean targetGround = false;
    /**
     * Starts true. A "hide" attribute sets it to the opposite of hidden unless the attributes also
     * hold an explicit canCopy, which then decides.
     */
    public boolean canCopy = true;
    public boolean locked = false;
    /**
     * When true, the canTarget checks also accept immune monsters.
     */
    public boolean ignore = false;

    public SkillData(String name2) {
        name = name2;
    }

    /**
     * Each key is stored raw and applied through scaleValue in the JSON's iteration order. If
     * "hide" arrives before "canCopy", the later canCopy key still overwrites the derived value,
     * so an explicit canCopy always wins.
     */
    public static SkillData fromJson(String skillName, JSONObject obj) {
        SkillData sd = new SkillData(skillName);
        Iterator<?> it = obj.keys();
        while (it.hasNext()) {
            String key = it.next().toString();
            Object val = obj.opt(key);
            sd.attributes.put(key, val);
            sd.applyField(key, scaleValue(skillName, key, val));
        }
        try {
            // getString returns "" when "to" is missing or not a string, so neither letter is
            // found and the skill falls back to both air and ground. For example, "f" gives air
            // only and "fg" gives both.
            sd.targetAir = sd.getString("to").indexOf("f") != -1;
            sd.targetGround = sd.getString("to").indexOf("g") != -1;
            if (!sd.targetAir && !sd.targetGround) {
                sd.targetAir = true;
                sd.targetGround = true;
            }
        } catch (Exception e2) {
        }
        return sd;
    }

    /** parse all skill data from a JSONObject, scaling values via scaleValue */
    public static ArrayList<SkillData> parseAll(JSONObject jewelObj) {
        ArrayList<SkillData> list = new ArrayList<SkillData>();
        Iterator<?> it = jewelObj.keys();
        while (it.hasNext()) {
            String key = it.next().toString();
            // Only nested JSON objects become skills: the bulletlinecolor entry and any non-object
            // value are skipped.
            if (key.equals("bulletlinecolor")) continue;
            JSONObject skillObj = jewelObj.optJSONObject(key);
            if (skillObj == null) continue;
            SkillData sd = new SkillData(key);
            Iterator<?> it2 = skillObj.keys();
            while (it2.hasNext()) {
                String innerKey = it2.next().toString();
                Object val = skillObj.opt(innerKey);
                sd.attributes.put(innerKey, val);
            }
            sd.targetAir = sd.getString("to").indexOf("f") != -1;
            sd.targetGround = sd.getString("to").indexOf("g") != -1;
            if (!sd.targetAir && !sd.targetGround) {
                sd.targetAir = true;
                sd.targetGround = true;
            }
            // This pass fills the typed fields before the highlight-4 adjustment. The pass at the
            // end applies them again over the final attributes, so num reflects the bonus.
            for (Object k : sd.attributes.keySet()) {
                String s = k.toString();
                sd.applyField(s, scaleValue(sd.name, s, sd.attributes.get(s)));
            }
            list.add(sd);
        }
        // when highlight 4 is active: boost or add the sputter skill in the returned list
        if (JewelUtil.isHighlighted(4)) {
            boolean found = false;
            for (SkillData sd : list) {
                if (sd.name.equals("att_sputter")) {
                    // getInt returns -1 when num is missing or not an Integer, so the bonus then
                    // lands one lower. For example, an existing num 30 with a bonus of 40 becomes
                    // 70, while a missing num becomes 39.
                    sd.attributes.put("num", sd.getInt("num") + JewelUtil.selectIfPair(40, 25));
                    found = true;
                    break;
                }
            }
            if (!found) {
                // The added sputter skill has level 0 and no "to" key, so the loop below gives it
                // both air and ground. Its range is stored in cells and turned into pixels by the
                // final pass.
                SkillData sd = new SkillData("att_sputter");
                sd.attributes.put("lv", 0);
                sd.attributes.put("num", JewelUtil.selectIfPair(40, 25));
                sd.attributes.put("range", JewelUtil.selectIfPair(3, 2));
                list.add(sd);
            }
        }
        // Targeting is recomputed for every skill so the sputter skill added above gets it too.
        for (SkillData sd : list) {
            try {
                sd.targetAir = sd.getString("to").indexOf("f") != -1;
                sd.targetGround = sd.getString("to").indexOf("g") != -1;
                if (!sd.targetAir && !sd.targetGround) {
                    sd.targetAir = true;
                    sd.targetGround = true;
                }
            } catch (Exception e2) {
            }
        }
        // apply scaled values
        for (SkillData sd : list) {
            // Scaling never writes back into attributes, so this pass scales the raw values again
            // instead of scaling already-scaled fields twice.
            for (Object k : sd.attributes.keySet()) {
                String s = k.toString();
                sd.applyField(s, scaleValue(sd.name, s, sd.attributes.get(s)));
            }
        }
        return list;
    }

    /**
     * The casts expect JSON integers and booleans. Only num also accepts a numeric string, so "12"
     * gives 12. Keys not listed here stay only in attributes.
     */
    private void applyField(String key, Object val) {
        if (key.equals("range")) this.range = (Integer) val;
        else if (key.equals("lv")) this.level = (Integer) val;
        else if (key.equals("num")) {
            if (val instanceof String) this.num = Integer.valueOf((String) val);
            else this.num = (Integer) val;
        } else if (key.equals("keeptime")) this.keepTime = (Integer) val;
        else if (key.equals("durtime")) this.durTime = (Integer) val;
        else if (key.equals("per")) this.per = (Integer) val;
        else if (key.equals("ignore")) this.ignore = (Boolean) val;
        else if (key.equals("hide")) {
            this.hidden = (Boolean) val;
            if (!this.attributes.containsKey("canCopy")) this.canCopy = !this.hidden;
        } else if (key.equals("canCopy")) this.canCopy = (Boolean) val;
    }

    /**
     * Highlight 10 raises num, range, keeptime and per by a percentage using integer division. For
     * example, with a 20 bonus, num 10 becomes 10*120/100 = 12. Values that are not integers hit
     * the catch and stay unchanged.
     */
    private static Object scaleValue(String skillName, String key, Object val) {
        if (JewelUtil.isHighlighted(10)) {
            int rngBoost = 100 + JewelUtil.selectIfPair(20, 13);
            try {
                if (key.equals("num") || key.equals("range") || key.equals("keeptime") || key.equals("per")) {
                    val = (int) val * rngBoost / 100;
                }
            } catch (Exception e) { /* keep original */ }
        }
        // Range is then converted from cells to pixels, after any boost. The two uparound skills
        // add four fifths of a cell, and all others add 3 pixels. With cellSize 50, a range of 2
        // becomes 140 or 103.
        if (skillName.equals("uparound_attspeed") || skillName.equals("uparound_att")) {
            if (key.equals("range")) {
                val = (int) val * Game.cellSize + 4 * Game.cellSize / 5;
            }
        } else {
            if (key.equals("range")) {
                val = (int) val * Game.cellSize + 3;
            }
        }
        return val;
    }

    /**
     * Returns -1 for a missing or non-Integer value, and callers receive it as an ordinary number.
     */
    public int getInt(String attrName) {
        Object v = attributes.get(attrName);
        if (v instanceof Integer) return (Integer) v;
        return -1;
    }

    /** returns the attribute value divided by 1000, with one decimal digit if not a whole number */
    public String getDisplayValue(String attrName) {
        // Reads the value as thousandths and keeps one truncated decimal digit. For example, 2500
        // and 2560 both give "2.5", and 3000 gives "3". A missing attribute reads as -1 and prints
        // "0.0".
        int v = getInt(attrName);
        return v % 1000 == 0 ? "" + (v / 1000) : (v / 1000 + "." + (v % 1000 / 100));
    }

    /** formats a long value (milliseconds) to string (divide by 1000) */
    public String formatValue(long v) {
        return v % 1000 == 0 ? "" + (v / 1000) : (v / 1000 + "." + (v % 1000 / 100));
    }

    public String getString(String attrName) {
        return getStringOr(attrName, "");
    }

    public String getStringOr(String attrName, String def) {
        Object v = attributes.get(attrName);
        if (v instanceof String) return (String) v;
        return def;
    }

    /**
     * Returns false, never null, for a missing or non-Boolean value.
     */
    public Boolean getBoolean(String attrName) {
        Object v = attributes.get(attrName);
        if (v instanceof Boolean) return (Boolean) v;
        return false;
    }

    /**
     * Checks if this skill can target the given monster.
     */
    public boolean canTarget(Tower attacker, Monster m) {
        // Only monsters in state 1 qualify. An immune monster passes only when ignore is set, and
        // then the skill's air or ground flag must match the monster's fly flag.
        if (m.state != 1) return false;
        if (m.immune && !ignore) return false;
        boolean airMatch = m.fly && targetAir;
        boolean groundMatch = !m.fly && targetGround;
        return airMatch || groundMatch;
    }

    /**
     * Checks if this skill can target the given monster within range.
     */
    public boolean canTargetInRange(Tower attacker, Monster m) {
        if (m.state != 1) return false;
        // Squared distances keep the test in integers. Because the test uses >, a monster exactly
        // at range distance still counts as in range.
        if (GameState.distanceSquared(m.posX, m.posY, attacker.posX, attacker.posY) > range * range) return false;
        if (m.immune && !ignore) return false;
        boolean airMatch = m.fly && targetAir;
        boolean groundMatch = !m.fly && targetGround;
        return airMatch || groundMatch;
    }

    /**
     * Checks if the given monster is within range of position (px, py).
     */
    public boolean canTargetAt(int px, int py, Monster m) {
        if (m.state != 1) return false;
        // Same test as canTargetInRange, but measured from the given point instead of from the
        // attacker.
        if (GameState.distanceSquared(m.posX, m.posY, px, py) > range * range) return false;
        if (m.immune && !ignore) return false;
        boolean airMatch = m.fly && targetAir;
        boolean groundMatch = !m.fly && targetGround;
        return airMatch || groundMatch;
    }

}
