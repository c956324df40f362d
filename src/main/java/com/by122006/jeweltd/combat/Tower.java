/*
 * Models one placed tower: parseJson loads its stats, skills and art from a JSON object, and
 * update(dt) runs once per tick. Each update fires at up to targetNum monsters in range, then runs
 * each skill block, each timed by its own timestamp field. Shared state flows through
 * GameState.towers, GameState.monsters, GameState.creeps and Game.frontEffects, and a tower's
 * position in GameState.towers (getIndex) serves as a key for effects. initSkillActions rebuilds
 * the SkillEffect list and clears the cached king bonus, so getKingBonus recomputes it on its next
 * call.
 */
package com.by122006.jeweltd.combat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.effect.AnimSprite;
import com.by122006.jeweltd.effect.MovingSprite;
import com.by122006.jeweltd.effect.PositionSprite;
import com.by122006.jeweltd.effect.TextSprite;
import com.by122006.jeweltd.effect.TimedSprite;
import com.by122006.jeweltd.tools.BitmapUtil;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Tower {
    public String name;
    public boolean active = false;
    public boolean exit = false;

    /**
     * Boxed flag, unboxed wherever it is tested; set by die, cleared by revive, and dead towers
     * are skipped by SkillEffect.apply, getKingBonus and the cutting skill's random pick.
     */
    public Boolean dead = false;
    public Bitmap bitmap = null;
    /**
     * Built by parseJson only when "anim" is non-empty: it loops (repeats -1), follows this tower
     * and is sized to 0.9 of a cell.
     */
    public PositionSprite 本体动画 = null;
    /**
     * Running experience total; getLevelProgress subtracts 升级基准 from it, and getDamage adds attack
     * × (int) exp / 10.
     */
    public float exp = 0;
    public int 升级基准 = 0;
    public boolean 周云状态 = false;
    public boolean magicAttack = false;
    public float bonus = 0;
    public int groundColor = Color.WHITE;
    public int centerColor = Color.WHITE;
    public int type = 0;
    public int star = 0;
    public int posX, posY;
    /**
     * Divisor in getAttackDelay: a value of 0 or less gives a 10,000,000 ms delay, so the tower in
     * practice stops firing.
     */
    public float 攻击速度 = 100;
    /**
     * Clamped to at least 20 wherever it is read, both in getAttackDelay and in castInspire.
     */
    public float 原本攻速 = 100;
    /**
     * Reach in pixels, compared against squared distances in update; parseJson sets it to attrange
     * cells × cellSize + 3.
     */
    public int attRange = 100;
    public int targetNum = 1;
    /**
     * Searched by hasEffectFrom and hasEffect, which match entries on their duration field; die
     * reverts every entry but leaves the list intact.
     */
    public final ArrayList<StatusEffect> statusEffects = new ArrayList<>();
    /**
     * While set, update skips basic attacks, around_flame, sl and qingjin, and it is the only
     * state in which yuehua runs.
     */
    public boolean 被缴械 = false;
    public int height = 0;
    public int replace = 0;
    public boolean 不夜能 = false;
    /**
     * Looked up by name with a linear scan; hasSkill and getSkill both stop at the first match.
     */
    public ArrayList<SkillData> skills = new ArrayList<>();
    /**
     * Loaded from the JSON "id"; used as the key for most monster buffs, compared in selectTarget
     * mode 5, and the value 133 turns on dodge filtering.
     */
    public int median = 0;
    public int attack;
    /**
     * Preferred over selectTarget for as long as it is still present in GameState.monsters.
     */
    public Monster lockedTarget = null;
    public ArrayList<AnimSprite> effects = new ArrayList<>();
    public JSONObject json = null;
    public boolean 周枯 = false;
    public int interval = 0;
    public int tag = 0;
    /**
     * Reset to false on every tick by the around_burst and around_bind blocks, and set back to
     * true once their countdown has run out.
     */
    public boolean 装死 = false;
    public int priority = -1;   // -1: chosen from the tower's skills
    public String shortname;
    public long lastAttackTime = 0;
    /**
     * Adds attack × bonusPercent / 100 to getDamage.
     */
    public int bonusPercent;
    public long lastRecoverTime;
    /**
     * Together with point, raised by removearound_magicdefence_fromlevel to at least s.range and
     * s.num; nothing shown here lowers them.
     */
    public int motive;
    public int point;
    /**
     * Inspired in this round: one inspire per tower per round, cleared when the round ends.
     */
    public boolean inspired = false;
    /**
     * Percent of each hit dealt as true damage (StatusEffect type 5 adds to it).
     */
    public int hitCount = 0;
    /**
     * Placed from a bought jewel; saved as "buy".
     */
    public boolean selected = false;
    /**
     * Drawn smaller in its cell (Game.jewelBounds).
     */
    public boolean compact = false;
    /**
     * Current map position of the riwu wandering point; it moves each tick along wanderDirX and
     * wanderDirY.
     */
    int wanderX;
    int wanderY;
    double wanderDirX;
    double wanderDirY;
    /**
     * Each of these holds the last time one skill block in update fired, against which that
     * block's repeat interval is checked.
     */
    private long lastReduceDefenseTime;
    private long lastDecelerateTime;
    private long lastYuehuaTime;
    private long lastDodgeTime;
    private long burstStartTime;
    private long bindStartTime;
    private long lastAntiMagicTime;
    /**
     * Whole second of the burst countdown last shown as text, so that a text sprite appears only
     * when the second changes.
     */
    private long burstLastSecond;
    private long bindLastSecond;
    private long lastQizhaTime;
    private long lastMoreDamageTime;
    private long lastDecelerateAlwaysTime;
    private long lastCutHpTime;
    private long lastQingjinTime;
    private long lastWanderHitTime;
    private long lastSlTime;
    private long wanderChangeTime;
    private long lastCuttingTime;
    private long lastMagicDefenceTime;
    private long lastFlameTime = 0L;
    private long lastDefenceLevelTime = 0L;
    /**
     * Cache for getScaledBitmap; parseJson clears it so the next call rescales the newly loaded
     * bitmap.
     */
    Bitmap cachedBitmap = null;
    int cachedSize = 0;
    Bitmap cachedBitmap1 = null;
    /**
     * Zero means not yet computed, so a bonus that really comes to zero is recomputed on every
     * getKingBonus call; initSkillActions resets it.
     */
    int cachedKingBonus = 0;
    public ArrayList<SkillEffect> skillActions = new ArrayList<>();

    public Tower() {

    }

    /**
     * Inner (non-static) class: subclasses run owner.super, so hasSkill and getSkill in apply read
     * the owner tower's skills. apply then offers that one skill to every living tower, and the
     * subclass decides in applyEffect whether and how that tower is affected.
     */
    public abstract class SkillEffect {
        public int level = 0;
        private String name;
        private final Tower source;

        SkillEffect(Tower source, int level, String name) {
            this.level = level;
            this.name = name;
            this.source = source;
        }

        /**
         * The hasSkill check does not depend on t, so if the owner lacks the skill the whole loop
         * does nothing.
         */
        public void apply() {
            for (Tower t : GameState.towers) {
                if (t.dead)
                    continue;
                if (hasSkill(this.name))
                    applyEffect(getSkill(this.name), t, source);
            }
        }

        public abstract void applyEffect(SkillData skill, Tower t, Tower source);
    }

    public Tower(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public Tower(int x, int y, boolean dead) {
        this.posX = x;
        this.posY = y;
        this.dead = dead;
    }

    /**
     * Static, so all towers share one scaled icon; loadIcon rescales GameState.stoneBitmap only
     * when the requested size changes or the icon is missing.
     */
    public static Bitmap 图标 = null;
    static int cachedSize1 = 0;

    public static Bitmap loadIcon(int size) {
        if (cachedSize1 != size || 图标 == null) {
            cachedSize1 = size;
            图标 = BitmapUtil.scaleBitmap(GameState.stoneBitmap, size, size);
        }
        return 图标;
    }

    /**
     * Fills this tower from a JSON string and returns this. A JSONException is printed and this is
     * still returned, keeping any fields set before the failure.
     */
    public Tower parseJson(String json, Context context) {
        cachedBitmap = null;
        try {
            this.json = new JSONObject(json);
            this.bitmap = GameState.loadBitmap(context, this.json.optString("img"));
            String animName = this.json.optString("anim");
            if (animName != null && animName.length() > 0) {
                本体动画 = new PositionSprite();
                本体动画.init(animName, null);
                // Frame duration grows with frame count: a 10-frame animation gets 150.
                本体动画.frameDuration = 本体动画.frames.size() * 15;
                本体动画.setSource(this);
                本体动画.repeats = -1;
                本体动画.setSize((int) (Game.cellSize * 0.9), (int) (Game.cellSize * 0.9));
            }
            this.median = this.json.optInt("id");
            this.attack = this.json.optInt("att");
            this.name = this.json.optString("name");
            this.shortname = this.json.optString("smallname");
            this.type = this.json.optInt("style");
            this.star = this.json.optInt("quality");
            this.攻击速度 = this.json.optInt("attspeed", 100);
            // Default reach is 3 cells: with cellSize 40 that is 3 × 40 + 3 = 123 px.
            this.attRange = (int) (this.json.optDouble("attrange", 3) * Game.cellSize + 3);
            this.targetNum = this.json.optInt("targetnum", 1);
            // The JSON value is multiplied by cellSize; the default 80 with cellSize 40 gives
            // 3200.
            this.interval = this.json.optInt("bulletmovespeed", 80) * Game.cellSize;
            this.height = this.json.optInt("height", 0);
            this.replace = this.json.optInt("replace", 0);
            this.skills = SkillData.parseAll(this.json);
            this.不夜能 = this.json.optBoolean("nonight");
            this.周枯 = this.json.optBoolean("nobihu");
            this.magicAttack = this.json.optBoolean("magicatt");
            JSONObject JO = this.json.optJSONObject("bulletlinecolor");
            if (JO != null) {
                this.centerColor = JO.optInt("center");
                this.groundColor = JO.optInt("ground");
            }

            // When jewel 10 is highlighted, five stats are scaled by multi percent. With multi
            // 120, attack 50 becomes 60, star 3 stays 3 (360 / 100), and attRange 123 becomes 147.
            if (JewelUtil.isHighlighted(10)
            ) {
                int multi = 100 + JewelUtil.selectIfPair(20, 13);
                attack = attack * multi / 100;
                star = star * multi / 100;
                攻击速度 = 攻击速度 * multi / 100f;
                attRange = attRange * multi / 100;
                interval = interval * multi / 100;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Rescales only when the size changes or the cached bitmap is missing or recycled; otherwise
     * it returns the same Bitmap object.
     */
    public Bitmap getScaledBitmap(int size) {
        if (cachedSize != size || cachedBitmap == null || cachedBitmap.isRecycled()) {
            cachedSize = size;
            cachedBitmap = BitmapUtil.scaleBitmap(bitmap, size, size);
        }
        return cachedBitmap;
    }

    public float getLevelProgress() {
        return exp - 升级基准;
    }

    public boolean hasSkill(String name) {
        for (SkillData s : skills)
            if (s.name.equals(name))
                return true;
        return false;
    }

    /**
     * Returns a new SkillData named "error" when no skill matches, rather than null, so callers
     * that skip hasSkill still get an object.
     */
    public SkillData getSkill(String name) {
        for (SkillData s : skills)
            if (s.name.equals(name))
                return s;
        return new SkillData("error");
    }

    /**
     * Each shot is a new Creep aimed from this tower at the target and queued in GameState.creeps.
     */
    public void fireAt(Monster target) {
        Creep e = new Creep(this, target);
        GameState.creeps.add(e);
    }

    /**
     * Returns null for an empty list. The first flagged monster is returned at once, even before
     * dodge filtering. A tower with median 133 removes dodged monsters from the caller's own list,
     * so update's extra shots skip them too.
     */
    private Monster selectTarget(ArrayList<Monster> bb) {
        if (bb.size() == 0)
            return null;
        ArrayList<Monster> dodged = new ArrayList<>();
        for (Monster m : bb) {
            if (median == 133 && m.dodged) {
                dodged.add(m);
            }
            if (m.flagged) {
                return m;
            }
        }
        if (median == 133) {
            bb.removeAll(dodged);
        }
        // With priority -1, the mode comes from the skills: 5 for sputter, decelerate or
        // reducedefense, else 4 for poison, else 1. So a poison-only tower picks the lowest-hp
        // monster.
        switch (this.priority == -1 ? ((hasSkill("sputter") || hasSkill("decelerate") || hasSkill("reducedefense")) ? 5 : hasSkill("poison") ? 4 : 1) : this.priority) {
            // Any priority outside 0 to 6 selects nothing.
            default:
                return null;
            case 0://first
                return bb.get(0);
            // Each mode compares with the best monster so far.
            case 1://front
                Monster m = bb.get(0);
                for (Monster mm : bb) {
                    m = mm.pathIndex > m.pathIndex ? mm : m;
                }
                return m;
            case 2://end
                m = bb.get(0);
                for (Monster mm : bb) {
                    m = mm.pathIndex < m.pathIndex ? mm : m;
                }
                return m;
            case 3:
                m = bb.get(0);
                for (Monster mm : bb) {
                    m = mm.hp > m.hp ? mm : m;
                }
                return m;
            case 4:
                m = bb.get(0);
                for (Monster mm : bb) {
                    m = mm.hp < m.hp ? mm : m;
                }
                return m;
            // Picks the first monster that carries no buff from a tower with this tower's median,
            // so towers of one id spread over targets; failing that, the first monster. An
            // exception while checking a monster skips it.
            case 5:
                boolean noCont = true;
                for (Monster tar : bb) {
                    try {
                        noCont = true;
                        for (Buff bi : tar.buffs) {
                            if (bi.source != null && bi.source.median == median) {
                                noCont = false;
                            }
                        }
                        if (noCont)
                            return tar;
                    } catch (Exception ignored) {
                    }
                }
                return bb.get(0);
            // Highest reward wins.
            case 6://money
                m = bb.get(0);
                for (Monster mm : bb) {
                    m = mm.reward > m.reward ? mm : m;
                }
                return m;
        }
    }

    /**
     * Called per tick, with dt used only for riwu movement. The order is fixed: the stealth check
     * may return early, then basic attacks, then each skill block in turn, each gated by its own
     * timer.
     */
    public void update(long dt) {
        // Do nothing this tick while a stealthy monster is close enough
        for (Monster m : GameState.monsters) {
            if (m.state != 1 || m.vetoCount <= 0)
                continue;
            float distance = GameState.distanceSquared(m.posX, m.posY, posX, posY);
            // Threshold is cellSize² × (vetoCount + 1)², i.e. a radius of vetoCount + 1
            // cells. With level 1 and cellSize 40, that is distance² < 6400, or 80 px. When this
            // triggers, the skill blocks below are skipped too.
            int cellArea = Game.cellSize * Game.cellSize * (m.vetoCount + 1);
            if (distance < (m.vetoCount + 1) * cellArea)
                return;
        }
        // Fires only with positive attack and targetNum, while 被缴械 is unset and after
        // getAttackDelay ms since the last shot.
        if (attack > 0 && !被缴械 && targetNum > 0 &&
                GameState.currentTime() - lastAttackTime >= getAttackDelay()) {
            int fireNum = targetNum;
            // Candidates are monsters in state 1 within attRange, kept in GameState.monsters
            // order.
            ArrayList<Monster> bb = new ArrayList<>();
            for (Monster monster : GameState.monsters) {
                if (GameState.distanceSquared(monster.posX, monster.posY, posX, posY) <= attRange * attRange)
                    if (monster.state == 1)
                        bb.add(monster);
            }
            // A locked target is reused while it is still listed, even if it is out of range; in
            // that case the range check below blocks the main shot but extra shots still go to
            // candidates.
            Monster target = lockedTarget;
            if (target == null || GameState.monsters.indexOf(target) == -1)
                target = selectTarget(bb);
            if (target != null && target.state == 1)
                if (GameState.distanceSquared(target.posX, target.posY, posX, posY) <= attRange * attRange)
                    if (fireNum > 0) {
                        fireAt(target);
                        fireNum--;
                        lastAttackTime = GameState.currentTime();
                    }
            // Remaining shots go to other candidates in list order. With targetNum 3 and five
            // candidates, that is the target plus the first two others.
            for (Monster monster : bb) {
                if (monster == target)
                    continue;
                if (fireNum > 0) {
                    fireAt(monster);
                    fireNum--;
                    lastAttackTime = GameState.currentTime();
                    // lastAttackTime moves only when a shot is actually fired, so with no monsters
                    // in range the tower retries on the next tick.
                    if (fireNum <= 0)
                        break;
                }
            }
        }
        // Every 500 ms, applies a type 5 buff worth s.num × (int) exp × dLevel² with dLevel = 1 +
        // (int) exp / 10. exp 12.3 and num 2 give dLevel 2 and 2 × 12 × 4 = 96.
        if (hasSkill("removearound_magicdefence_fromlevel") && (exp >= 1)) {
            SkillData s = getSkill("removearound_magicdefence_fromlevel");
            if (GameState.currentTime() - lastDefenceLevelTime >= 500) {
                if (motive < s.range) {
                    motive = s.range;
                }
                if (point < s.num) {
                    point = s.num;
                }
                for (Monster target : GameState.monsters) {
                    int dLevel = 1 + (int) exp / 10;
                    if (s.canTargetInRange(this, target))
                        target.addBuff(new Buff(5, target, this, getIndex() * 1000 + 1, 500, s.num * (int) exp * dLevel * dLevel));
                }
                lastDefenceLevelTime = System.currentTimeMillis();
            }

        }
        if (hasSkill("removearound_magicdefence")) {
            SkillData s = getSkill("removearound_magicdefence");
            if (GameState.currentTime() - lastMagicDefenceTime >= 500) {
                for (Monster target : GameState.monsters) {
                    if (s.canTargetInRange(this, target))
                        target.addBuff(new Buff(5, target, this, getIndex() * 1000 + 2, 500, s.num));
                }
                lastMagicDefenceTime = System.currentTimeMillis();
            }

        }
        // worktime decides when it works: "s" during phase 1, "m" outside it, and the default "sm"
        // covers both. The timer advances even when the phase does not match.
        if (hasSkill("around_flame") && !被缴械) {
            SkillData s = getSkill("around_flame");
            if (GameState.currentTime() - lastFlameTime >= 500) {
                String workTime = s.getStringOr("worktime", "sm");
                if (workTime.indexOf("s") != -1 && DayNightCycle.phase == 1 || workTime.indexOf("m") != -1 && DayNightCycle.phase != 1)
                    for (Monster target : GameState.monsters) {
                        if (s.canTargetInRange(this, target))
                            target.addBuff(new Buff(3, target, this, s.level, 450, s.num));
                    }
                lastFlameTime = GameState.currentTime();
            }

        }

        // This block and the next three share one pattern: every 500 ms, each monster the skill
        // can reach gets a buff keyed by median (types 0, 6, 7 and 8) with 550 passed, 50 more
        // than the repeat interval.
        if (hasSkill("removearound_reducedefense")) {
            SkillData s = getSkill("removearound_reducedefense");
            if (GameState.currentTime() - lastReduceDefenseTime >= 500) {
                for (Monster target : GameState.monsters) {
                    if (s.canTargetInRange(this, target))
                        target.addBuff(new Buff(0, target, this, median, 500 + 50, s.num));
                }
                lastReduceDefenseTime = System.currentTimeMillis();
            }

        }
        if (hasSkill("removearound_dodgelevel")) {
            SkillData s = getSkill("removearound_dodgelevel");
            if (GameState.currentTime() - lastDodgeTime >= 500) {
                for (Monster target : GameState.monsters) {
                    if (s.canTargetInRange(this, target))
                        target.addBuff(new Buff(6, target, this, median, 500 + 50, s.num));
                }
                lastDodgeTime = GameState.currentTime();
            }

        }
        if (hasSkill("removearound_recover")) {
            SkillData s = getSkill("removearound_recover");
            if (GameState.currentTime() - lastRecoverTime >= 500) {
                for (Monster target : GameState.monsters) {
                    if (s.canTargetInRange(this, target))
                        target.addBuff(new Buff(7, target, this, median, 500 + 50, s.num));
                }
                lastRecoverTime = GameState.currentTime();
            }

        }
        if (hasSkill("removearound_antimagic")) {
            SkillData s = getSkill("removearound_antimagic");
            if (GameState.currentTime() - lastAntiMagicTime >= 500) {
                for (Monster target : GameState.monsters) {
                    if (s.canTargetInRange(this, target))
                        target.addBuff(new Buff(8, target, this, median, 500 + 50, s.num));
                }
                lastAntiMagicTime = GameState.currentTime();
            }

        }
        // Countdown skill: once durtime ms have passed and a monster is in reach, a thread waits
        // adjustTime(2000), shows the effect and deals s.num magic damage within s.range to
        // state-1 monsters. Antimagic monsters are spared unless ignore is set.
        if (hasSkill("around_burst")) {
            SkillData s = getSkill("around_burst");
            装死 = false;
            if (burstStartTime == 0) {
                burstStartTime = GameState.currentTime();
            }
            // With no monster in reach, 装死 stays true and burstStartTime is not reset, so the
            // check repeats on every tick.
            if (GameState.currentTime() - burstStartTime >= s.getInt("durtime")) {
                装死 = true;
                boolean hasLock = false;
                for (Monster target : GameState.monsters) {
                    if (s.canTargetInRange(this, target)) {
                        hasLock = true;
                        break;
                    }
                }
                if (hasLock) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(GameState.adjustTime(2000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            MovingSprite effect = new MovingSprite();
                            effect.start("around_burst", effects);
                            effect.setSource(Tower.this);
                            effect.setTravelTime(2000);
                            effect.setAlphaRange(255, 50);
                            effect.setMove(Game.cellSize * 3, s.range, 1000);
                            effects.add(effect);
                            for (Monster target : GameState.monsters) {
                                if (target.state != 1)
                                    continue;
                                if (GameState.distanceSquared(target.posX, target.posY, posX, posY) <= (s.range * s.range))
                                    if (!target.antimagic || s.ignore)
                                        target.takeMagicDamage(s.num, Tower.this);
                            }
                        }
                    }).start();
                    burstStartTime = GameState.currentTime();
                }
            }
            // Text appears when the whole second changes: "2!", "1!", "0!" in the first three
            // seconds, then the seconds left in red, e.g. 6 at 4 s with durtime 10000. No text is
            // set while 装死 is true.
            if (burstLastSecond != (GameState.currentTime() - burstStartTime) / 1000) {
                TextSprite t = new TextSprite();
                Paint paint = new Paint();
                if ((GameState.currentTime() - burstStartTime) / 1000 <= 2) {
                    t.show((2 - (GameState.currentTime() - burstStartTime) / 1000) + "!", 1000, Game.cellSize / 3, Game.frontEffects);
                    paint.setColor(0xffe8e8e8);
                    t.setPosition(posX - Game.cellWidth / 2, posY - Game.cellHeight / 4);
                    paint.setTextSize(Game.cellSize / 3);
                    paint.setFakeBoldText(true);
                    paint.setStrokeWidth(3);
                    t.setPaint(paint);
                    t.setFade(500, 100, 0);
                    Game.frontEffects.add(t);
                    burstLastSecond = (GameState.currentTime() - burstStartTime) / 1000;
                } else {
                    if (!装死) {
                        t.show((s.getInt("durtime") / 1000 - (GameState.currentTime() - burstStartTime) / 1000) + "", 1000, Game.cellSize / 3, Game.frontEffects);
                        paint.setColor(Color.RED);
                    }
                    t.setPosition(posX - Game.cellWidth / 2, posY - Game.cellHeight / 4);
                    paint.setTextSize(Game.cellSize / 3);
                    paint.setFakeBoldText(true);
                    paint.setStrokeWidth(3);
                    t.setPaint(paint);
                    t.setFade(500, 100, 0);
                    Game.frontEffects.add(t);
                    burstLastSecond = (GameState.currentTime() - burstStartTime) / 1000;
                }
            }
        }
        // Same countdown as around_burst, but the thread applies a type 4 buff for keepTime ms
        // with value 0 instead of damage, and the effect travels for keepTime.
        if (hasSkill("around_bind")) {
            SkillData s = getSkill("around_bind");
            装死 = false;
            if (bindStartTime == 0) {
                bindStartTime = GameState.currentTime();
            }
            if (GameState.currentTime() - bindStartTime >= s.getInt("durtime")) {
                装死 = true;
                boolean hasLock = false;
                for (Monster target : GameState.monsters) {
                    if (s.canTargetInRange(this, target)) {
                        hasLock = true;
                        break;
                    }
                }
                if (hasLock) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(GameState.adjustTime(2000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            MovingSprite effect = new MovingSprite();
                            effect.start("around_bind", effects);
                            effect.setSource(Tower.this);
                            effect.setTravelTime(s.keepTime);
                            effect.setAlphaRange(255, 50);
                            effect.setMove(Game.cellSize * 3, s.range, 1000);
                            effects.add(effect);
                            for (Monster target : GameState.monsters) {
                                if (target.state != 1)
                                    continue;
                                if (GameState.distanceSquared(target.posX, target.posY, posX, posY) <= (s.range * s.range))
                                    if (!target.antimagic || s.ignore)
                                        target.addBuff(new Buff(4, target, Tower.this, Tower.this.median, s.keepTime, 0));
                            }
                        }
                    }).start();
                    bindStartTime = GameState.currentTime();
                }
            }
            if (bindLastSecond != (GameState.currentTime() - bindStartTime) / 1000) {
                TextSprite t = new TextSprite();
                Paint paint = new Paint();
                if ((GameState.currentTime() - bindStartTime) / 1000 <= 2) {
                    t.show((2 - (GameState.currentTime() - bindStartTime) / 1000) + "!", 1000, Game.cellSize / 3, Game.frontEffects);
                    paint.setColor(0xffe8e8e8);
                    t.setPosition(posX - Game.cellWidth / 2, posY - Game.cellHeight / 4);
                    paint.setTextSize(Game.cellSize / 3);
                    paint.setFakeBoldText(true);
                    paint.setStrokeWidth(3);
                    t.setPaint(paint);
                    t.setFade(500, 100, 0);
                    Game.frontEffects.add(t);
                    bindLastSecond = (GameState.currentTime() - bindStartTime) / 1000;
                } else {
                    if (!装死) {
                        t.show((s.getInt("durtime") / 1000 - (GameState.currentTime() - bindStartTime) / 1000) + "", 1000, Game.cellSize / 3, Game.frontEffects);
                        paint.setColor(Color.RED);
                    }
                    t.setPosition(posX - Game.cellWidth / 2, posY - Game.cellHeight / 4);
                    paint.setTextSize(Game.cellSize / 3);
                    paint.setFakeBoldText(true);
                    paint.setStrokeWidth(3);
                    t.setPaint(paint);
                    t.setFade(500, 100, 0);
                    Game.frontEffects.add(t);
                    bindLastSecond = (GameState.currentTime() - bindStartTime) / 1000;
                }
            }
        }
        // Every 500 ms, slows reachable monsters that are not rapid with a type 1 buff. A ground
        // ring is drawn only for reaches under 20 cells, with alpha num / 5 clamped to 10..80.
        if (hasSkill("removearound_decelerate")) {
            SkillData s = getSkill("removearound_decelerate");
            if (GameState.currentTime() - lastDecelerateTime >= 500) {
                if (s.range < Game.cellSize * 20 && s.targetGround) {
                    TimedSprite effect = new TimedSprite();
                    effect.frameDuration = 200;
                    effect.setPosition(posX, posY);
                    effect.repeats = 1;
                    effect.setAlpha(255);
                    effect.setSize(s.range * 2, s.range * 2);
                    effect.start("removearound_decelerate", Game.frontEffects);
                    effect.setAlpha(AnimSprite.clamp(s.num / 5, 10, 80));
                    Game.frontEffects.add(effect);
                }
                for (Monster target : GameState.monsters) {

                    if (target.rapid)
                        continue;
                    if (s.canTargetInRange(this, target))
                        target.addBuff(new Buff(1, target, this, median, 500 + 50, s.num));

                }
                lastDecelerateTime = GameState.currentTime();
            }

        }
        // Every second, takes s.num per mille of each target's hp as true damage. hp 5000 and num
        // 20 give 100; a cap of 80 limits it to 80, phase 1 halves it to 40, and the result is at
        // least 1.
        if (hasSkill("sl") && !被缴械) {
            SkillData s = getSkill("sl");
            if (GameState.currentTime() - lastSlTime >= 1000) {
                for (Monster target : GameState.monsters) {
                    if (target.state != 1)
                        continue;
                    if (s.canTargetInRange(this, target)) {

                        target.addBuff(new Buff(-1, target, this, median, 1000 + 100, 0));
                        int dmg = (int) (target.hp * s.num / 1000f);
                        dmg = dmg <= s.getInt("maxdps_" + (target.boss ? "boss" : "normal")) ? dmg : s.getInt("maxdps_" + (target.boss ? "boss" : "normal"));
                        dmg = DayNightCycle.phase == 1 ? dmg / 2 : dmg;
                        dmg = dmg < 1 ? 1 : dmg;
                        target.takeTrueDamage(dmg, this);
                    }
                }
                lastSlTime = GameState.currentTime();
            }
        }
        // Runs only while 被缴械 is set, every durTime. The strike count is the number of i below num
        // + num × random / 2, so num 4 gives 4 to 6 strikes, each at a random map point.
        if (hasSkill("yuehua") && 被缴械) {
            SkillData s = getSkill("yuehua");
            if (GameState.currentTime() - lastYuehuaTime >= s.durTime) {
                String workTime = s.getStringOr("worktime", "m");
                if (workTime.indexOf("s") != -1 && DayNightCycle.phase == 1 || workTime.indexOf("m") != -1 && DayNightCycle.phase != 1) {
                    for (int i = 0; i < (s.num * Math.random() / 2d + s.num); i++) {
                        int x = (int) (Game.mapWidth * Math.random());
                        int y = (int) (Game.mapHeight * Math.random());
                        TimedSprite panzi = new TimedSprite();
                        panzi.setPosition(x, y - s.range / 4);
                        panzi.setSize(s.range * 2, s.range * 3);
                        panzi.repeats = 0;
                        panzi.frameDuration = 120;
                        panzi.start("yuehua", Game.frontEffects);
                        panzi.setFade(0, 80, 20);
                        Game.frontEffects.add(panzi);
                        for (Monster target : GameState.monsters) {
                            if (target.state != 1)
                                continue;
                            if (s.canTargetAt(x, y, target)) {
                                // Each strike deals per percent of hp as true damage, capped by
                                // the boss or normal maxdps and raised to at least 1, to every
                                // state-1 monster reachable from that point.
                                int dmg = (int) (target.hp * s.per / 100f);
                                dmg = dmg <= s.getInt("maxdps_" + (target.boss ? "boss" : "normal")) ? dmg : s.getInt("maxdps_" + (target.boss ? "boss" : "normal"));
                                dmg = dmg < 1 ? 1 : dmg;
                                target.takeTrueDamage(dmg, this);
                            }
                        }
                    }
                }
                lastYuehuaTime = GameState.currentTime();
            }
        }

        // Random strikes as in yuehua, but each strike binds only the first state-1 monster it
        // reaches, through addBuffRefreshing with the tower index as value, then ends its sprite.
        boolean eq = hasSkill("qingjin");
        if (!被缴械 & eq) {
            SkillData s = getSkill("qingjin");
            if (GameState.currentTime() - lastQingjinTime >= s.durTime) {
                for (int i = 0; i < (s.num * Math.random() / 2d + s.num); i++) {
                    int x = (int) (Game.mapWidth * Math.random());
                    int y = (int) (Game.mapHeight * Math.random());
                    TimedSprite panzi = new TimedSprite();
                    panzi.setPosition(x, y);
                    panzi.setSize(s.range * 2, s.range * 2);
                    panzi.repeats = 0;
                    panzi.frameDuration = 120;
                    panzi.start("qingjin", Game.frontEffects);
                    panzi.setFade(0, 80, 20);
                    Game.frontEffects.add(panzi);
                    for (Monster target : GameState.monsters) {
                        if (target.state != 1)
                            continue;
                        if (s.canTargetAt(x, y, target)) {
                            target.addBuffRefreshing(new Buff(4, target, this, median, s.keepTime, getIndex()), false);
                            panzi.finish();
                            break;
                        }
                    }
                }
                lastQingjinTime = GameState.currentTime();
            }
        }
        // Every 200 ms, gives each reachable target a type 11 buff with a random nonzero r,
        // lasting |r| seconds.
        if (hasSkill("qizha")) {
            SkillData s = getSkill("qizha");
            if (GameState.currentTime() - lastQizhaTime >= 200) {
                for (Monster target : GameState.monsters) {
                    if (target.state != 1)
                        continue;
                    if (s.canTargetInRange(this, target)) {
                        int r = 0;
                        while (r == 0)
                            r = (int) ((Math.random() * (s.getInt("max") - s.getInt("min") + 2) + s.getInt("min")) - 1);
                        Log.i("", "qizha=" + r);
                        target.addBuffRefreshing(new Buff(11, target, this, median, Math.abs(r) * 1000, r), false);
                    }
                }
                lastQizhaTime = GameState.currentTime();
            }
        }

        if (hasSkill("cutting")) {
            SkillData s = getSkill("cutting");
            if (GameState.currentTime() - lastCuttingTime >= s.durTime) {
                for (Monster target : GameState.monsters) {
                    if (s.canTargetInRange(this, target)) {
                        // The whole cells by which the squared distance falls short of range²,
                        // times the speed above minspeed in perspeed steps, times per percent.
                        // Range 120, distance 40, cell 40 give 8; speed 60, perspeed 10, minspeed
                        // 20 give 4; per 50 gives 16, i.e. 0.16 exp.
                        int extra = (int) ((s.range * s.range - GameState.distanceSquared(target.posX, target.posY, posX, posY)) / (Game.cellSize * Game.cellSize)) * (target.moveSpeed / s.getInt("perspeed") - s.getInt("minspeed") / s.getInt("perspeed")) * s.per / 100;
                        if (extra > 0) {
                            // give the experience to a random living tower
                            Tower tower = null;
                            // Keeps drawing random towers until a living one comes up, which may
                            // be this tower.
                            while (tower == null || tower.dead)
                                tower = GameState.towers.get((int) (Math.random() * GameState.towers.size()));
                            tower.addExp(extra / 100f, true);
                        }
                    }
                }
                lastCuttingTime = GameState.currentTime();
            }
        }

        // A wandering point crosses the map while worktime matches. On first use it gets a random
        // direction and position and a sprite that follows it and is drawn only when thisAction is
        // 2 in phase 1.
        if (hasSkill("riwu")) {
            SkillData s = getSkill("riwu");
            String workTime = s.getStringOr("worktime", "s");
            if (workTime.indexOf("s") != -1 && DayNightCycle.phase == 1 || workTime.indexOf("m") != -1 && DayNightCycle.phase != 1) {
                if (wanderDirX == 0 && wanderDirY == 0) {
                    // x lies in [0.1, 0.6) and y is (1 − x²)², so both components start positive.
                    wanderDirX = Math.random() * 0.5 + 0.1;
                    wanderDirY = Math.pow(1 - wanderDirX * wanderDirX, 2);
                    wanderX = (int) (Math.random() * Game.mapWidth);
                    wanderY = (int) (Math.random() * Game.mapHeight);
                    TimedSprite effect = new TimedSprite() {
                        @Override
                        protected void update() {
                            super.update();
                            this.posX = wanderX;
                            this.posY = wanderY;
                        }

                        @Override
                        protected void drawFrame(Canvas c, int index) {
                            if (!(GameState.thisAction == 2 && DayNightCycle.phase == 1))
                                return;
                            super.drawFrame(c, index);
                        }
                    };
                    effect.setSize(s.range * 2, s.range * 2);
                    effect.repeats = -1;
                    effect.duration = 300;
                    effect.start("riwu", effects);
                    Game.frontEffects.add(effect);
                }
                int r = s.range;
                // Each edge check turns the matching component so the point's reach stays inside
                // the map.
                if (wanderX - r < 0) {
                    wanderDirX = Math.abs(wanderDirX);
                }
                if (wanderX + r > Game.mapWidth) {
                    wanderDirX = -Math.abs(wanderDirX);
                }
                if (wanderY - r < 0) {
                    wanderDirY = Math.abs(wanderDirY);
                }
                if (wanderY + r > Game.mapHeight) {
                    wanderDirY = -Math.abs(wanderDirY);
                }
                // Step is dir × dt / (20 / speed), with integer 20 / speed: speed 4 gives a
                // divisor of 5. Jitter lies in [−2, 0), and compound assignment truncates the
                // result into the int.
                wanderX += wanderDirX * dt / (20 / s.getInt("speed")) + (-2 + Math.random() * 2);
                wanderY += wanderDirY * dt / (20 / s.getInt("speed")) + (-2 + Math.random() * 2);

                if (GameState.currentTime() - lastWanderHitTime >= s.durTime) {
                    for (Monster target : GameState.monsters) {
                        if (target.state != 1)
                            continue;
                        if (s.canTargetAt(wanderX, wanderY, target)) {
                            // Every durTime, monsters the skill can reach at the point take
                            // getDamage() × num as magic damage.
                            target.takeMagicDamage(getDamage() * s.num, this);
                        }
                    }
                    lastWanderHitTime = GameState.currentTime();
                }

                // Every 10 s the direction is redrawn with positive components; the edge checks on
                // later ticks turn it back where needed.
                if (GameState.currentTime() - wanderChangeTime >= 10000) {
                    wanderDirX = Math.random() * 0.5 + 0.1;
                    wanderDirY = Math.pow(1 - wanderDirX * wanderDirX, 2);
                    wanderChangeTime = GameState.currentTime();
                }
            }
        }
        // Same 500 ms pattern as the other removearound blocks, with a type 10 buff.
        if (hasSkill("removearound_moredamage")) {
            SkillData s = getSkill("removearound_moredamage");
            if (GameState.currentTime() - lastMoreDamageTime >= 500) {
                for (Monster target : GameState.monsters) {
                    if (s.canTargetInRange(this, target))
                        target.addBuff(new Buff(10, target, this, median, 500 + 50, s.num));
                }
                lastMoreDamageTime = GameState.currentTime();
            }

        }
        // Every durtime, besides a type −1 buff, moveSpeed of each reachable non-rapid monster is
        // lowered by num directly, so the loss adds up with each interval.
        if (hasSkill("removearound_decelerate_always")) {
            SkillData s = getSkill("removearound_decelerate_always");
            if (GameState.currentTime() - lastDecelerateAlwaysTime >= s.getInt("durtime")) {
                for (Monster target : GameState.monsters) {
                    if (target.rapid)
                        continue;
                    if (s.canTargetInRange(this, target)) {
                        target.addBuff(new Buff(-1, target, this, median, s.getInt("durtime") + 100, s.num));
                        target.moveSpeed -= s.num;
                    }
                }
                lastDecelerateAlwaysTime = GameState.currentTime();
            }

        }

        // Every durtime: cuthpper percent of current hp, capped by maxdps, as magic damage (hp
        // 2000 at 5% gives 100, cap 80 gives 80), and defense is raised by adddefence on each
        // interval.
        if (hasSkill("removearound_cuthpandadddefence_always")) {
            SkillData s = getSkill("removearound_cuthpandadddefence_always");
            if (GameState.currentTime() - lastCutHpTime >= s.getInt("durtime")) {
                for (Monster target : GameState.monsters) {
                    if (s.canTargetInRange(this, target)) {
                        target.addBuff(new Buff(-1, target, this, median, s.getInt("durtime") + 100, s.num));
                        float ch = target.hp;
                        int dmg = (int) (s.getInt("cuthpper_" + (target.boss ? "boss" : "normal")) * ch / 100f);
                        dmg = dmg <= s.getInt("maxdps_" + (target.boss ? "boss" : "normal")) ? dmg : s.getInt("maxdps_" + (target.boss ? "boss" : "normal"));
                        target.takeMagicDamage(dmg, this);
                        int d = target.defense;
                        target.defense = d + s.getInt("adddefence_" + (target.boss ? "boss" : "normal"));
                    }
                }
                lastCutHpTime = GameState.currentTime();
            }
        }
    }

    /**
     * Milliseconds between shots: 150000 / 攻击速度 × 100 / max(20, 原本攻速). Both at 100 give 1500; 攻击速度
     * 200 gives 750.
     */
    public int getAttackDelay() {
        return (int) (攻击速度 <= 0 ? 10000000 : ((float) (1500 * 100) / 攻击速度 * 100) / Math.max(20, 原本攻速));
    }


    /**
     * Reloads skill bonuses, clears the king cache and rebuilds the nine effects in a fixed order,
     * each with this tower as owner and source. Nothing is applied here; each entry acts only when
     * its apply runs.
     */
    public void initSkillActions() {
        DayNightCycle.loadSkillBonuses();
        cachedKingBonus = 0;
        if (skillActions == null)
            skillActions = new ArrayList<>();
        else
            skillActions.clear();
        skillActions.add(new CopySkillEffect(this, this, 0, "uparound_setskill"));
        skillActions.add(new PierceEffect(this, this, 1, "uparound_skillrange"));
        skillActions.add(new SkillNumEffect(this, this, 2, "uparound_skillnum"));
        skillActions.add(new LevelEffect(this, this, 3, "uparound_level"));
        skillActions.add(new AttackSpeedEffect(this, this, 7, "uparound_attspeed"));
        skillActions.add(new AttackEffect(this, this, 7, "uparound_att"));
        skillActions.add(new RangeEffect(this, this, 7, "uparound_attrange"));
        skillActions.add(new PureAttackEffect(this, this, 7, "uparound_pureatt"));
        skillActions.add(new KingEffect(this, this, 7, "uparound_king"));
    }

    /**
     * Sums, over every other living tower, the whole cells by which it lies inside the skill
     * range, times (10 + star²) / 10 / 1.5, then clamps to 0..1000. Towers outside the range
     * subtract. With range 200, cell 40 and a tower 80 px away, that is 3 cells; star 2 gives 42 /
     * 10 = 4, then 2.67, truncated to 2 by +=.
     */
    public int getKingBonus() {
        int king = 0;
        if (cachedKingBonus != 0) {
            king = cachedKingBonus;
        } else if (hasSkill("uparound_king")) {
            SkillData s = this.getSkill("uparound_king");
            Log.i("distance", "skill.range=" + s.range);
            for (Tower t : GameState.towers) {
                if (t.dead || t.equals(this))
                    continue;
                int distance = (int) ((s.range - Math.sqrt(GameState.distanceSquared(t.posX, t.posY, posX, posY))) / Game.cellSize);
                Log.i("distance", t.name + " 增加攻速  " + distance + "*(10+" + star + "^2)/10 =" + distance * (10 + star * star) / 10 / 1.5);
                king += distance * (10 + star * star) / 10 / 1.5;
            }
            king = king < 0 ? 0 : king;
            king = king > 1000 ? 1000 : king;
            cachedKingBonus = king;
            Log.i("upgroundkingnum", "总共增加攻速=" + cachedKingBonus);
        }
        return king;
    }

    /**
     * Looks through the given tower's effects for one whose duration field equals effectFrom and
     * whose type matches. A type 2 request never matches.
     */
    boolean hasEffectFrom(Tower tower, int type, int effectFrom) {
        boolean finded = false;
        for (StatusEffect e1 : tower.statusEffects) {
            if (e1.duration != effectFrom)
                continue;
            if (e1.type == type && e1.type != 2) {
                finded = true;
                break;
            }
        }
        return finded;
    }

    /**
     * Same search on this tower, but type 2 is not excluded, and a reverted effect is gone.
     */
    boolean hasEffect(int type, int effectFrom) {
        boolean finded = false;
        for (StatusEffect e1 : statusEffects) {
            if (e1.duration != effectFrom || e1.applied)
                continue;
            if (e1.type == type) {
                finded = true;
                break;
            }
        }
        return finded;
    }

    /**
     * Reverts each status effect before marking the tower dead; the effects stay in the list.
     */
    public void die() {
        for (StatusEffect e : statusEffects)
            e.revert();
        dead = true;
    }

    /**
     * Only clears the flag; effects reverted by die are not reapplied here.
     */
    public void revive() {
        dead = false;
    }

    /**
     * attack + attack × (int) exp / 10 + attack × bonusPercent / 100: attack 50, exp 12.7 and 20%
     * give 50 + 60 + 10 = 120. With jewel 0 highlighted, (120 / 10) × level × the factor is added,
     * e.g. 60 at level 5 with factor 1.
     */
    public int getDamage() {
        int extraAtt = attack + attack * (int) exp / 10 + attack * bonusPercent / 100;
        int bonusAtt = (JewelUtil.isHighlighted(0) ? (int) ((extraAtt / 10) * GameState.level * JewelUtil.selectIfPairFloat(1, 0.6f)) : 0);
        return extraAtt + bonusAtt;
    }

    /**
     * Shows base attack plus the bonus, such as "50 +70", or the base alone when there is no
     * bonus.
     */
    public String getDamageText() {
        return getDamage() - attack > 0 ? attack + " +" + (getDamage() - attack) : attack + "";
    }

    public void addExp(float exp) {
        addExp(exp, false);
    }

    /**
     * A true second argument adds exp + 0.0001 as is. Otherwise, past progress 10 and below 11,
     * gains under 0.9 are cut to a fifth: from 10.2, a gain of 0.5 adds only 0.1.
     */
    public void addExp(float exp, boolean safe) {
        float levelBefore = getLevelProgress();

        if (safe)
            this.exp += exp + 0.0001f;
        else
            this.exp += ((getLevelProgress() + exp / 5 > 10) && (getLevelProgress() + exp < 11) && exp < 0.9 ? exp / 5 : exp) + 0.0001f;
        // Integer parts are compared. Reaching 11 shows its own text and the "tupo" animation; any
        // other change shows "LEVEL UP!" and "levelup".
        if ((int) levelBefore != (int) getLevelProgress()) {
            TextSprite t = new TextSprite();
            t.show(((int) getLevelProgress() == 11) ? ("界限突破!") : ("LEVEL UP!"), 5000, Game.cellSize, Game.frontEffects);
            t.setPosition(posX - Game.cellWidth / 2, posY - Game.cellHeight / 4);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(Game.cellSize * 2 / 5);
            paint.setFakeBoldText(true);
            paint.setStrokeWidth(6);
            t.setPaint(paint);
            t.setFade(4000, 100, 0);
            Game.frontEffects.add(t);
            if ((int) getLevelProgress() != 11) {
                TimedSprite effect = new TimedSprite();
                effect.frameDuration = 200;
                effect.setPosition(posX, posY);
                effect.setSize((int) (Game.cellSize * 2.9), (Game.cellSize * 4));
                effect.start("levelup", Game.frontEffects);
                effect.setAlpha(220);
                Game.frontEffects.add(effect);
            } else {
                TimedSprite effect = new TimedSprite();
                effect.frameDuration = 200;
                effect.setPosition(posX, posY - Game.cellSize / 4);
                effect.setSize((Game.cellSize * 3), (Game.cellSize * 4));
                effect.start("tupo", Game.frontEffects);
                effect.setAlpha(220);
                Game.frontEffects.add(effect);
            }
        }
        TextSprite t = new TextSprite();
        // this.exp − levelBefore − 升级基准 is the amount just added, so 0.1001 shows as EXP+10.
        t.show("EXP+" + (int) ((this.exp - levelBefore - 升级基准) * 100), 2000, Game.cellSize / 2, Game.frontEffects);
        t.setPosition(posX - Game.cellWidth / 2, posY - Game.cellHeight / 4);
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setTextSize(Game.cellSize / 4);
        paint.setFakeBoldText(true);
        paint.setStrokeWidth(4);
        t.setPaint(paint);
        t.setFade(1200, 100, 0);
        Game.frontEffects.add(t);
        if (Game.activity.selected == this)
            Game.activity.refreshData();
    }

    /**
     * Position in GameState.towers, or −1 if absent; used as an effect key, so the key changes if
     * the tower's place in the list changes.
     */
    public int getIndex() {
        return GameState.towers.indexOf(this);
    }

    /**
     * Applies a type 0 effect keyed 0 worth half of max(原本攻速, 20): 100 gives 50, and 10 gives 10.
     */
    public void castInspire() {
        new StatusEffect(0, "skill/inspire.png", this, 0, (int) (Math.max(原本攻速, 20) / 2)).apply();
    }
}
