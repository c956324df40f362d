/*
 * Models one enemy on the grid. Its stats come from a JSON config, scaled by GameState.difficulty,
 * by highlighted jewels and by every live tower's "sync" skill. update runs each frame: it steps
 * the monster between cell centres of its path, checks New Year tiles, regenerates hp and updates
 * buffs. loadFromJson must run first, because it sets path. The physical, magic and true damage
 * entry points all pass through takeDamage, which handles the armor bonus, bihu buff stripping,
 * resilience heals, the glow phase, boss scoring, the bleed slow and the kill. state is 1 after
 * activate, 2 once killed and 3 once the end of the path is reached, and damage is only taken in
 * state 1.
 */
package com.by122006.jeweltd.combat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.PopupSpawner;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.effect.AnimSprite;
import com.by122006.jeweltd.effect.FollowTextSprite;
import com.by122006.jeweltd.effect.TrackingSprite;
import com.by122006.jeweltd.theme.GameTheme;
import com.by122006.jeweltd.theme.NewYear;
import com.by122006.jeweltd.tools.GridPoint;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Monster {
    int monsterId;
    public String name;
    public float posX;
    public float posY;
    public float hp;
    /**
     * 1 = active, 2 = killed by a tower, 3 = reached the end of its path.
     */
    public int state;
    public int moveSpeed;
    public int defense;
    public int magicDefense;
    public int maxHp;
    public boolean boss;
    public boolean essence;
    public long deathTime;
    public int baseValue;
    public int reward;
    public int resilienceAmount;
    public int charmNum;
    public int bleedNum;
    public boolean antimagic;
    public boolean antimagicCached;
    public float dodgeChance;
    public int recoverAmount;
    public ArrayList<AnimSprite> vetoSkills;
    public boolean immune;
    public boolean flagged;
    public int armorBonus;
    public boolean fly;
    public boolean rapid;
    public int vetoCount;
    public boolean glows;
    /**
     * -1 until the glow phase in takeDamage has started.
     */
    public long glowStartTime;
    public boolean canBlock;
    /**
     * True when the jewel-6 roll in loadFromJson stripped this monster's special traits.
     */
    public boolean dodged;
    public int blockAmount;
    public int blockChance;
    public int bihuThreshold;
    public ArrayList<AnimSprite> bihuSkills;
    ArrayList<GridPoint> path;
    public boolean stunned;
    /**
     * -1 means the monster has not yet been placed on the first path point.
     */
    public int pathIndex;
    public ArrayList<Buff> buffs;
    public int reduceMove;
    /**
     * reduceMove and reduceSpeed hold the offsets applySlow last added to reward and moveSpeed, so
     * the next call can swap them out instead of stacking them.
     */
    public int reduceSpeed;
    public int reducePercent;
    public Bitmap image = null;

    public Monster() {
        antimagic = false;
        antimagicCached = false;
        dodgeChance = 0;
        recoverAmount = 0;
        immune = false;
        vetoCount = 0;
        flagged = false;
        glowStartTime = -1;
        buffs = new ArrayList<>();
        pathIndex = -1;
        bihuSkills = new ArrayList<>();
        dodged = false;
        armorBonus = 0;
        deathTime = 0;
        baseValue = 1;
        vetoSkills = new ArrayList<>();
    }

    /**
     * Fields missing from the JSON fall back to the opt* defaults. A JSONException, for example
     * from a missing "img", stops the rest of the setup, but path is still assigned afterwards.
     */
    public void loadFromJson(String json, Context context) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            image = GameState.loadBitmap(context, jsonObject.getString("img"));
            monsterId = jsonObject.optInt("id");
            moveSpeed = jsonObject.optInt("movespeed", 300);
            // Jewel 3 cuts speed by 30% or 25% as chosen by selectIfPair. For example, 300 becomes
            // 210 or 225, and difficulty 3 then adds 50.
            moveSpeed = moveSpeed * (100 - (JewelUtil.isHighlighted(3) ? JewelUtil.selectIfPair(30, 25) : 0)) / 100;
            moveSpeed = moveSpeed + (GameState.difficulty == 3 ? 50 : 0);
            // Jewel 2 scales defense by 0.35 or 0.7 and then subtracts 20 or 10, so the result can
            // go negative. For example, 30 * 0.35 - 20 = -9.5, which truncates to -9. Difficulty 0
            // then keeps only 20%.
            defense = (int) (jsonObject.optInt("defense") * (JewelUtil.isHighlighted(2) ? JewelUtil.selectIfPairFloat(0.35f, 0.7f) : 1)
                    - (JewelUtil.isHighlighted(2) ? JewelUtil.selectIfPair(20, 10) : 0));
            defense = (int) (defense * (GameState.difficulty == 0 ? 0.2f : 1));
            name = jsonObject.optString("name");
            magicDefense = jsonObject.optInt("magicReduce");
            magicDefense = (int) (magicDefense * (JewelUtil.isHighlighted(2) ? JewelUtil.selectIfPairFloat(0.35f, 0.7f) : 1));
            magicDefense = (int) (magicDefense * (GameState.difficulty == 0 ? 0.2f : 1));
            // The multiplier is indexed by difficulty 0..3. For example, 1000 hp becomes 200, 400,
            // 1000 or 1700, and the result is floored at 1.
            hp = (int) (jsonObject.optInt("hp") * new float[]{0.2f, 0.4f, 1f, 1.7f}[GameState.difficulty]);
            hp = Math.max(1, hp);
            if (monsterId == 99 && GameState.difficulty <= 1) {
                hp = 1000000;
            }
            maxHp = (int) hp;
            boss = jsonObject.optBoolean("boss");
            essence = jsonObject.optBoolean("essence");
            // Without jewel 6 this branch is always taken. With jewel 6, a roll at or below 5/3
            // (boss) or 20/10 (other) percent takes the else branch. That monster keeps the
            // constructor defaults for dodge, antimagic, flying, blocking, regeneration and the
            // other traits set only here.
            if (!JewelUtil.isHighlighted(6) || (JewelUtil.isHighlighted(6) && Math.random() * 100 > (boss ? JewelUtil.selectIfPair(5, 3) : JewelUtil.selectIfPair(20, 10)))) {
                dodged = false;
                // (int)(5 + random * 11) gives a value from 5 to 15.
                reward = (int) (5 + Math.random() * 11);
                dodgeChance = jsonObject.optInt("dodgelevel") * (JewelUtil.isHighlighted(5) ? JewelUtil.selectIfPairFloat(0.2f, 0.5f) : 1);
                dodgeChance = dodgeChance + (GameState.difficulty == 3 ? 1 : 0);
                antimagic = jsonObject.optBoolean("antimagic");
                antimagicCached = antimagic;
                fly = jsonObject.optBoolean("fly");
                rapid = jsonObject.optBoolean("rapid");
                glows = jsonObject.optBoolean("huiguang");
                recoverAmount = jsonObject.optInt("recovernum") * (GameState.difficulty == 0 ? 0 : 1);
                // Difficulty 3 adds one regen point per 3000 hp; for example, 30000 hp gives +10
                // per second.
                recoverAmount = (int) (recoverAmount + (GameState.difficulty == 3 ? hp / 3000f : 0));
                canBlock = jsonObject.optBoolean("gedang");
                blockAmount = jsonObject.optInt("gedangnum");
                blockChance = jsonObject.optInt("gedangper");
                resilienceAmount = jsonObject.optInt("jianrennum");
                charmNum = GameState.difficulty == 0 ? 0 : jsonObject.optInt("meihuonum");
                bleedNum = GameState.difficulty <= 2 ? 0 : jsonObject.optInt("shixienum");
                // Difficulty 3 adds chapter / 10; for example, chapter 25 adds 2.
                bleedNum = bleedNum + (GameState.difficulty == 3 ? GameState.chapter / 10 : 0);
                vetoCount = jsonObject.optInt("veto");
            } else {
                dodged = true;
                reward = 5;
            }
            // Set in both branches, and 0 on difficulty 0 and 1, which turns bihu off.
            bihuThreshold = GameState.difficulty <= 1 ? 0 : jsonObject.optInt("bihunum");

            if (boss) {
                reward = 110;
            }

            // Each live tower with "sync" applies its effect again, so two "defence" towers
            // quarter the defense. Antimagic monsters skip skills that lack the ignore flag.
            for (Tower tower : GameState.towers) {
                if (!tower.dead && tower.hasSkill("sync")) {
                    SkillData skill = tower.getSkill("sync");

                    if (antimagic && !skill.ignore) {
                        continue;
                    }

                    switch (skill.getString("style")) {
                        case "magicdefence":
                            magicDefense -= 20;
                            break;
                        case "defence":
                            defense /= 2;
                            break;
                        case "all":
                            magicDefense -= 20;
                            defense /= 2;
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Flyers follow flyPath and all others follow walkPath. A monster that lost its traits to
        // the jewel-6 roll has fly false and walks.
        path = fly ? GameState.flyPath : GameState.walkPath;
    }

    /**
     * Runs at most once per monster, because essence is set here. It skips bosses, difficulty 0
     * and monsters already loaded as essence. For example, maxHp 500 becomes 1500, hp is refilled
     * and reward becomes 20.
     */
    public void strengthen() {
        if (!boss && GameState.difficulty != 0 && !essence) {
            essence = true;
            maxHp *= 3;
            hp = maxHp;
            reward = 20;
        }
    }

    public void update(long timeDelta) {
        // The first call places the monster at the centre of the first path cell.
        if (pathIndex <= -1) {
            pathIndex = 0;
            posX = path.get(0).x * Game.cellWidth + Game.cellWidth / 2;
            posY = path.get(0).y * Game.cellHeight + Game.cellHeight / 2;
        }

        // Reaching the last path point counts as escaping, so die() damages the player instead of
        // paying a reward.
        if (pathIndex >= path.size() - 1) {
            die();
            return;
        } else {
            // Skips one repeated point so the segment below never has zero length.
            if (path.get(pathIndex).x == path.get(pathIndex + 1).x && path.get(pathIndex).y == path.get(pathIndex + 1).y) {
                pathIndex++;
            }
        }

        float fromX = path.get(pathIndex).x * Game.cellWidth + Game.cellWidth / 2;
        float fromY = path.get(pathIndex).y * Game.cellHeight + Game.cellHeight / 2;
        float toX = path.get(pathIndex + 1).x * Game.cellWidth + Game.cellWidth / 2;
        float toY = path.get(pathIndex + 1).y * Game.cellHeight + Game.cellHeight / 2;
        boolean dirX = toX - posX >= 0;
        boolean dirY = toY - posY >= 0;

        stunned = false;
        // A buff of type 4 stuns while it is within its duration, and any buff of type 11 stuns
        // regardless of its time.
        for (Buff buff : buffs) {
            if (GameState.currentTime() - buff.startTime < buff.duration && buff.type == 4 || buff.type == 11) {
                stunned = true;
            }
        }

        if (!stunned) {
            // Speed is clamped between a floor (100, or 60/70 while jewel 3 is highlighted) and
            // 522, then scaled by the segment's direction in cells. Example: speed 300 on a
            // one-cell horizontal step with timeDelta 16 gives 300*1*2*16/1000/10 = 0.96 px, times
            // gameSpeedTier while the speed button (speedUpEnabled) is on.
            posX += Math.min(Math.max(moveSpeed, JewelUtil.isHighlighted(3) ? JewelUtil.selectIfPair(60, 70) : 100), 522) * ((toX - fromX) / Game.cellWidth) * 2 * timeDelta / 1000 / 10 * (MainActivity.speedUpEnabled ? MainActivity.gameSpeedTier : 1);
            posY += Math.min(Math.max(moveSpeed, JewelUtil.isHighlighted(3) ? JewelUtil.selectIfPair(60, 70) : 100), 522) * ((toY - fromY) / Game.cellHeight) * 2 * timeDelta / 1000 / 10 * (MainActivity.speedUpEnabled ? MainActivity.gameSpeedTier : 1);
        }

        // With the New Year theme, every triggered special tile is checked against the monster's
        // cell, computed with Game.cellSize. Normal monsters must be in the same cell, while
        // bosses trigger from any of the eight neighbours too. triggerMonster is called on every
        // frame the condition holds.
        if (GameTheme.getTheme() != null && GameTheme.getTheme() instanceof NewYear) {
            for (int col = 0; col < Game.gridColumns; col++) {
                for (int row = 0; row < Game.gridRows; row++) {
                    NewYear.SpecialTile specialTile = NewYear.specials[col][row];
                    if (specialTile != null && specialTile.triggered) {
                        int nowX = (int) (this.posX / Game.cellSize);
                        int nowY = (int) (this.posY / Game.cellSize);
                        if (!boss) {
                            if (nowX == col && nowY == row) {
                                specialTile.triggerMonster(this);
                            }
                        } else {
                            if (Math.abs(nowX - col) <= 1 && Math.abs(nowY - row) <= 1) {
                                specialTile.triggerMonster(this);
                            }
                        }

                    }
                }
            }
        }

        //已经移动距离不小于需要移动的距离，则开始往下一格移动
        if (GameState.projectedDistance(posX, posY, fromX, fromY) >= GameState.projectedDistance(toX, toY, fromX, fromY)) {
            posX = toX;
            posY = toY;
            pathIndex++;
        } else if (dirX != (toX - posX >= 0) || dirY != (toY - posY >= 0)) {
            //向当前已走完的路线的反方向走超过了当前格，则按已知修正路线后点位置继续
            posX = toX;
            posY = toY;
            pathIndex++;
        }

        // Jewel 5 or immunity stops regeneration. Buffs still update every frame, even while
        // stunned.
        if (!JewelUtil.isHighlighted(5) && !immune) {
            regenerate(timeDelta);
        }
        updateBuffs();
    }

    /**
     * Negative recoverAmount is ignored and hp is capped at maxHp. For example, 10 per second over
     * a 16 ms frame adds 0.16 hp, times gameSpeedTier when sped up.
     */
    private void regenerate(long timeDelta) {
        if (recoverAmount >= 0) {
            hp += (float) recoverAmount * timeDelta / 1000 * (MainActivity.speedUpEnabled ? MainActivity.gameSpeedTier : 1);
            if (hp > maxHp) hp = maxHp;
        }
    }

    /**
     * Monsters with veto get a looping tracking sprite that grows by 2 * vetoCount + 1 pixels in
     * each dimension.
     */
    public void activate() {
        state = 1;
        if (vetoCount > 0) {
            TrackingSprite sprite = new TrackingSprite();
            sprite.frameDuration = 50;
            sprite.start("veto", vetoSkills);
            sprite.setTarget(this);
            sprite.setSize(sprite.width + (2 * vetoCount + 1), sprite.height + (2 * vetoCount + 1));
            sprite.setScale(1.1f, 1.1f);
            sprite.repeats = -1;
            sprite.setAlpha(70);
            vetoSkills.add(sprite);
        }
    }

    /**
     * Called when the path ends. A boss deals 100 * hp / maxHp + 10, so a boss at half health
     * deals 60. Other monsters deal their reward value, which applySlow may have raised.
     */
    public void die() {
        state = 3;
        removeEffects();
        if (boss) {
            GameState.damagePlayer((int) (100.0f * hp / maxHp) + 10);
        } else {
            GameState.damagePlayer(reward);
        }
        GameState.checkWaveEnd();
        if (Game.activity.selected == this) {
            Game.activity.selected = null;
            Game.activity.refreshData();
        }
        Game.activity.refreshData();
    }

    /**
     * Every damage type ends here, and nothing happens unless state is 1. tower must be non-null
     * if this hit can kill, because onKilled dereferences it.
     */
    public void takeDamage(int damage, Tower tower) {
        if (state == 1) {
            if (damage > 0 && damage < 1) {
                damage = 1;
            }
            // armorBonus is a percentage added on top; for example, 100 damage with bonus 20
            // becomes 120.
            damage = damage * (armorBonus + 100) / 100;
            // bihuCounter accumulates damage after the armor bonus. Each time it passes
            // bihuThreshold it resets and strips every buff except the listed types and those
            // whose target has 周枯.
            if (bihuThreshold > 0) {
                bihuCounter += damage;
                if (bihuCounter > bihuThreshold) {
                    bihuCounter = 0;
                    try {
                        for (Buff buff : buffs) {
                            if (buff.source != null && buff.source.周枯) continue;
                            if (buff.type == 3 || buff.type == 5 || buff.type == 6 || buff.type == 7 || buff.type == 8
                                    || buff.type == 9 || buff.type == 12)
                                continue;
                            buff.remove();
                        }
                        buffs.removeAll(toRemove);
                        toRemove.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TrackingSprite sprite = new TrackingSprite();
                    sprite.frameDuration = 75;
                    sprite.start("skill_bihu", bihuSkills);
                    sprite.setTarget(this);
                    sprite.repeats = 1;
                    sprite.setAlpha(200);
                    bihuSkills.add(sprite);
                }
            }
            // Each hit has a 30% chance to heal resilienceAmount and show green floating text,
            // except during action 5 or while immune.
            if (resilienceAmount > 0 && GameState.thisAction != 5 && !immune) {
                if (Math.random() * 100 < 30) {
                    hp += resilienceAmount;
                    FollowTextSprite target = new FollowTextSprite();
                    target.show("+" + resilienceAmount, 3000, Game.cellSize / 2, Game.frontEffects);
                    target.setTarget(this);
                    Paint paint = new Paint();
                    paint.setColor(0xFF228B22);
                    paint.setTextSize(Game.cellSize / 3);
                    paint.setFakeBoldText(true);
                    paint.setStrokeWidth(4);
                    target.setPaint(paint);
                    target.setFade(1500, 100, 0);
                    Game.frontEffects.add(target);
                    if (hp > maxHp)
                        hp = maxHp;
                }
            }
            // The first hit that would leave hp strictly between 0 and 400 starts a 5-second glow
            // phase and strips every buff, which also ends any stun.
            if (glows && glowStartTime == -1 && hp - damage > 0 && hp - damage < 400) {
                glowStartTime = GameState.currentTime();
                try {
                    for (Buff buff : buffs) buff.remove();
                    buffs.removeAll(toRemove);
                    toRemove.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stunned = false;
            }
            float lastHp = hp;
            // During the glow phase, damage heals instead of hurting, capped at maxHp below.
            // Negative damage outside the phase leaves hp unchanged.
            if (glows && glowStartTime != -1 && GameState.currentTime() - glowStartTime < 5000) {
                if (GameState.thisAction != 5 && !immune) hp += damage;
            } else if (damage >= 0) hp -= damage;
            else hp -= 0;
            // Only a real hp drop on a boss or essence monster scores. A boss scores full damage
            // and an essence monster scores damage / 3, both times 1.5 on difficulty 3. For
            // example, an essence hit of 100 on difficulty 3 adds 33 * 1.5 = 49.5.
            if (lastHp > hp && (boss || essence)) {
                GameState.score += (GameState.difficulty == 3 ? 1.5f : 1) * (boss ? damage : damage / 3);
            }
            if (bleedNum > 0) {
                applySlow();
            }
            // The kill fires only on the hit that crosses from positive to zero or below; state 2
            // then blocks further hits.
            if (lastHp > 0 && hp <= 0) {
                onKilled(tower);
            }
            if (hp > maxHp) {
                hp = maxHp;
            }
        }
    }

    /**
     * A successful block roll (blockChance percent) subtracts blockAmount, floored at 0, before
     * defense applies.
     */
    public void takePhysicalDamage(int damage, Tower tower) {
        if (state == 1) {
            if (canBlock && damage > 0) {
                if (Math.random() * 100 < blockChance) {
                    damage -= blockAmount;
                    if (damage < 0) {
                        damage = 0;
                    }
                }
            }
            takeDamage(reduceByPercent(damage, defense), tower);
        }
    }

    /**
     * Antimagic monsters ignore magic damage entirely. Otherwise reducePercent and then
     * magicDefense cut it in turn. For example, 100 with 20 and 30 gives 80 and then 56; a
     * negative magicDefense raises it.
     */
    public void takeMagicDamage(int damage, Tower tower) {
        if (state == 1) {
            if (!antimagic) {
                int realDamage = (int) ((float) damage * (100 - reducePercent) / 100);
                takeDamage(realDamage * (100 - magicDefense) / 100, tower);
            }
        }
    }

    /**
     * Skips block and both defenses, but takeDamage still applies armorBonus.
     */
    public void takeTrueDamage(int damage, Tower tower) {
        if (state == 1) {
            takeDamage(damage, tower);
        }
    }

    /**
     * Pays gold and bonus, then gives the killing tower experience. For example, chapter 14 pays
     * ((14 + 1) / 10 + 1) * 15 = 30 gold, or 90 for an essence monster, while a boss pays chapter
     * * 10.
     */
    public void onKilled(Tower tower) {
        state = 2;
        PopupSpawner.showFloatingText(tower, false);
        deathTime = GameState.currentTime();
        removeEffects();
        if (boss) {
            GameState.addBonus(0.5f);
            showReward((GameState.chapter) * 10);
        } else {
            GameState.addBonus(essence ? 0.2f : 0.02f);
            showReward(((((GameState.chapter + 1) / 10) + 1) * 15) * (essence ? 3 : 1));
        }
        // Monsters whose traits were stripped by jewel 6 pay an extra level * 10, or level * 50
        // for essence or boss.
        if (dodged) {
            showReward(((int) GameState.level) * (essence || boss ? 50 : 10));
        }
        // Experience is 0.1 normally and 3 for a boss; essence sets 1, which also wins for an
        // essence boss.
        double exp = 0.1;
        if (boss)
            exp = 3;
        if (essence)
            exp = 1;
        // From progress 11 the experience is divided by (int)(progress / 10 + 1). For example,
        // progress 25 divides by 3, so a boss kill gives 1.
        if (tower.getLevelProgress() >= 11) tower.addExp((float) (exp / (int) (tower.getLevelProgress() / 10 + 1)));
        else tower.addExp((float) exp);
        if (Game.activity.selected == this) {
            Game.activity.selected = null;
            Game.activity.refreshData();
        } else {
            Game.activity.refreshData();
        }
        GameState.checkWaveEnd();
    }

    /**
     * Each call adds reward to GameState.gold and shows it as gold text that follows the monster.
     */
    public void showReward(int reward) {
        FollowTextSprite target = new FollowTextSprite();
        target.show("$" + reward, 1500, Game.cellSize / 2, Game.frontEffects);
        target.setPosition((int) (posX - Game.cellWidth / 2), (int) posY);
        target.setTarget(this);
        Paint paint = new Paint();
        paint.setColor(0xFFFFD700);
        paint.setTextSize(Game.cellSize / 4);
        paint.setFakeBoldText(true);
        paint.setStrokeWidth(4);
        target.setPaint(paint);
        target.setFade(1000, 100, 0);
        Game.frontEffects.add(target);
        GameState.gold += reward;
    }

    /**
     * Drops every tower's lock on this monster and the hover reference, so nothing keeps targeting
     * a dead or escaped monster.
     */
    public void removeEffects() {
        for (Tower tower : GameState.towers) {
            if (tower.lockedTarget == this) {
                tower.lockedTarget = null;
                if (Game.activity.selected == tower) {
                    Game.activity.refreshData();
                }
            }
        }
        if (Game.hoverMonster == this) {
            Game.hoverMonster = null;
        }
    }

    /**
     * Buffs to drop are gathered in toRemove and removed only after the loop, because removing
     * from an ArrayList inside a for-each throws ConcurrentModificationException.
     */
    public void updateBuffs() {
        for (Buff buff : buffs) {
            buff.update();
        }
        buffs.removeAll(toRemove);
        toRemove.clear();
    }

    public void addBuff(Buff buff) {
        addBuffRefreshing(buff, true);
    }

    /**
     * Type 2 buffs always stack. For other types, a buff with the same type and level already
     * present only has its startTime reset when refresh is true, and the new buff is neither added
     * nor applied.
     */
    public void addBuffRefreshing(Buff buff, boolean refresh) {
        Buff existing = null;
        if (buff.type != 2) {
            for (Buff oldBuff : buffs) {
                if (oldBuff.type == buff.type && oldBuff.level == buff.level) {
                    existing = oldBuff;
                }
            }
        }
        if (existing != null) {
            if (refresh)
                existing.startTime = GameState.currentTime();
        } else {
            buffs.add(buff);
            buff.apply();
        }
    }

    /**
     * Positive armor keeps 1 - 0.06a / (0.06a + 1); for example, armor 10 keeps 62.5%, so 100
     * becomes 62. Negative armor multiplies by baseValue + 1 - 0.94^(-a) * baseValue; with
     * baseValue 1 and armor -10 that is about 1.46, so 100 becomes 146.
     */
    public int reduceByPercent(int value, float percent) {
        if (percent >= 0) {
            return (int) (value * (1 - (percent * 0.06f / (percent * 0.06f + 1))));
        } else {
            float _percent;
            try {
                _percent = (float) (baseValue + 1 - Math.pow(0.94f, -percent) * baseValue);
            } catch (Exception e) {
                _percent = 1 + 0.03f * -percent;
            }
            return (int) (value * _percent);
        }
    }

    /**
     * The offsets scale with missing hp. For example, maxHp 1000, hp 400 and bleedNum 5 give
     * reduceMove 3 and reduceSpeed 90. These are swapped in for the previous values, so reward
     * rises by 3 and moveSpeed by 90 in total.
     */
    public void applySlow() {
        if (bleedNum == 0) return;
        int reduceMove = (int) ((maxHp - hp) * bleedNum / maxHp);
        int reduceSpeed = (int) ((maxHp - hp) * bleedNum * 30f / maxHp);

        reward = reward - this.reduceMove + reduceMove;
        moveSpeed = moveSpeed - this.reduceSpeed + reduceSpeed;
        this.reduceMove = reduceMove;
        this.reduceSpeed = reduceSpeed;

        if ((maxHp - hp) * 100f / maxHp < 100) {
            // addBuff keeps the shield already on the monster, so only a first one is made.
            if (shieldBuff == null || !buffs.contains(shieldBuff)) {
                shieldBuff = new Buff(12, this, null, 0, 99999999, 0);
                addBuff(shieldBuff);
            }
            // The shield's alpha is 150 minus the missing-hp percentage; for example, 60% missing
            // gives 90.
            shieldBuff.buffeffs.get(0).setAlpha((int) (-(maxHp - hp) * 100f / maxHp + 150));
        }
    }

    /**
     * Shared removal queue for buffs; it is emptied after each removeAll.
     */
    ArrayList<Buff> toRemove = new ArrayList<>();
    Bitmap placeholderImage = null;
    int counter = 0;
    /**
     * The type-12 buff that applySlow creates and fades.
     */
    Buff shieldBuff = null;
    long timestamp = 0;
    private int bihuCounter = 0;
}
