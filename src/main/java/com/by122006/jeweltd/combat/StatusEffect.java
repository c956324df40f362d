/*
 * A timed change to a tower's stats, chosen by a numeric type. apply() records the effect in the
 * tower's statusEffects list and adds amount to the field that type names. revert() subtracts the
 * same amount and then sets the applied flag, so only the first revert has any effect. The three
 * constructors differ only in where the icon comes from: a given bitmap, a file loaded by name, or
 * the source tower's bitmap.
 */
package com.by122006.jeweltd.combat;

import android.graphics.Bitmap;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.effect.TimedSprite;
import com.by122006.jeweltd.view.Game;

/**
 * Temporary modifier on a tower: apply() adds it, revert() undoes it once.
 */
public class StatusEffect {
    public Bitmap icon = null;
    /**
     * The tower whose stats this effect changes.
     */
    Tower unit;
    int type;
    int duration;
    int amount;
    /**
     * Set only by the third constructor, which needs it to be non-null because loadIcon reads its
     * bitmap.
     */
    Tower source = null;
    /**
     * The skill that type 6 adds and later removes; setTarget must run before apply for that type.
     */
    SkillData target;
    /**
     * Created only by type 8; revert finishes it.
     */
    TimedSprite sprite;
    /**
     * Set once revert() has run: the effect is no longer on the tower.
     */
    boolean applied = false;

    public StatusEffect(int type, Bitmap icon, Tower unit, int duration, int amount) {
        this.unit = unit;
        this.type = type;
        this.duration = duration;
        this.amount = amount;
        this.icon = icon;
    }

    public StatusEffect(int type, String iconName, Tower unit, int duration, int amount) {
        this.unit = unit;
        this.type = type;
        this.duration = duration;
        this.amount = amount;
        try {
            // If loading fails, the trace is printed and icon stays null.
            this.icon = GameState.loadBitmap(Game.activity, iconName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public StatusEffect(int type, Tower source, Tower unit, int duration, int amount) {
        this.source = source;
        this.unit = unit;
        this.type = type;
        this.duration = duration;
        this.amount = amount;
        loadIcon();
    }

    public void setTarget(SkillData target) {
        this.target = target;
    }

    private void loadIcon() {
        // Every type takes the source tower's bitmap as its icon; the switch has only its default
        // branch.
        icon = source.bitmap;
        switch (type) {
            default: {
                break;
            }
        }
    }

    /**
     * Adds this effect to unit.statusEffects under that list's lock, then changes the tower's stats by
     * type. Nothing guards against a second call, so each call adds the amount again.
     */
    public void apply() {
        // The add runs under the list's monitor, so it can't interleave with other code that
        // synchronizes on the same list.
        synchronized (unit.statusEffects) {
            unit.statusEffects.add(this);
        }
        switch (type) {
            case 0:
                unit.原本攻速 += amount;
                break;
            case 1:
                unit.bonusPercent += amount;
                break;
            case 3:
                unit.attRange += (amount * Game.cellSize);
                break;
            case 4:
                // Only the skills present now are widened; revert narrows whatever skills the list
                // holds at that time.
                for (SkillData d : unit.skills)d.range += (amount * Game.cellSize);
                break;
            case 5:
                unit.hitCount += amount;
                break;
            case 6:
                unit.skills.add(target);
                if (Game.activity.selected == unit) {
                    Game.activity.refreshData(true);
                }
                break;
            case 7:
                for (SkillData t : unit.skills) {
                    // Scales num and per by (100+amount)% in integers: num 7 with amount 50
                    // becomes 10, since 10.5 is truncated.
                    t.num = t.num * (100 + amount) / 100;
                    t.per = t.per * (100 + amount) / 100;
                }
                break;
            case 8:
                unit.原本攻速 -= amount;
                sprite = new TimedSprite();
                sprite.frameDuration = 150;
                // Loops until revert finishes it.
                sprite.repeats = -1;
                sprite.setPosition(unit.posX, unit.posY);
                sprite.setSize((int) (Game.cellSize * 1.5), (int) (Game.cellSize * 1.5));
                sprite.start("skill_meihuo", Game.frontEffects);
                sprite.setAlpha(220);
                Game.frontEffects.add(sprite);
                break;
            case 9:
                unit.exp += amount;
                // exp and 升级基准 move by the same amount.
                unit.升级基准 += amount;
                break;
            case 10:
                // Type 10 ignores amount. revert tests the same 不夜能 and attack values, so they
                // must be the same then for the change to be undone.
                if (!unit.不夜能) {
                    if (unit.attack > 0) unit.attRange -= Game.cellSize;
                    if (unit.attack > 0) unit.原本攻速 -= 30;
                }
                break;
            default:
                break;
        }
    }

    public void revert() {
        // The effect was already undone, so a second call does nothing.
        if (applied) return;
        if (sprite != null) sprite.finish();
        switch (type) {
            case 0:
                unit.原本攻速 -= amount;
                break;
            case 1:
                unit.bonusPercent -= amount;
                break;
            case 3:
                unit.attRange -= (amount * Game.cellSize);
                break;
            case 4:
                for (SkillData d : unit.skills) d.range -= (amount * Game.cellSize);
                break;
            case 5:
                unit.hitCount -= amount;
                break;
            case 6:
                unit.skills.remove(target);
                if (Game.activity.selected == unit) {
                    Game.activity.refreshData(true);
                }
                break;
            case 7:
                // Divide back, rounding up when a remainder was lost
                for (SkillData t : unit.skills) {
                    // num 10 with amount 50: 10*100/150 is 6, and 10*1000/150 is 66, whose last
                    // digit 6 is not 0, so 1 is added to give 7. That restores the value from the
                    // example above.
                    t.num = t.num * 100 / (100 + amount) + (t.num * 1000 / (100 + amount) % 10 == 0 ? 0 : 1);
                    t.per = t.per * 100 / (100 + amount) + (t.per * 1000 / (100 + amount) % 10 == 0 ? 0 : 1);
                }
                break;
            case 8:
                unit.原本攻速 += amount;
                break;
            case 9:
                unit.exp -= amount;
                unit.升级基准 -= amount;
                break;
            case 10:
                if (!unit.不夜能) {
                    if (unit.attack > 0) unit.attRange += Game.cellSize;
                    if (unit.attack > 0) unit.原本攻速 += 30;
                }
                break;
            default:
                break;
        }
        // Marks the undo as done; see the guard at the top.
        applied = true;
    }

}
