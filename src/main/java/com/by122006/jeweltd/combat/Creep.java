/*
 * A tower's shot at one monster. The constructor sets colours and makes the per-shot skill rolls,
 * and move() is called with the frame time to steer the shot. When the shot overshoots the target,
 * move() calls register(), which adds it to GameState.creeps, and then calls either attack() or
 * showMiss(). attack() applies buffs, splash and lightning, then splits the damage into typed and
 * true parts. All of this reads and changes shared static state in GameState (castleHp, gold,
 * monsters, creeps) and adds sprites to Game.frontEffects.
 */
package com.by122006.jeweltd.combat;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.effect.AnimSprite;
import com.by122006.jeweltd.effect.BallSprite;
import com.by122006.jeweltd.effect.TextSprite;
import com.by122006.jeweltd.effect.TimedSprite;
import com.by122006.jeweltd.effect.TrackingSprite;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;
import java.util.Random;

// Projectile fired by a tower at a monster
public class Creep {

	public int fillColor = 0x0A;
	public int strokeColor = 0x0A;
	/**
	 * Set whenever the constructor gives the shot a special colour; later in the constructor it
	 * decides whether a hitCount tower gets a gold fill or a BallSprite.
	 */
	public boolean highlighted = false;
	/**
	 * Becomes true in move() on the frame the shot passes its target, just before register().
	 */
	public boolean hit = false;
	private double stepX;
	private double stepY;
	/**
	 * Position at the end of the previous move() call, so it equals x and y when the next frame
	 * starts; the arrival test compares against it.
	 */
	private float lastX;
	private float lastY;
	/**
	 * Integer pixels: the compound assignments in move() narrow the double sum back to int and
	 * drop the fraction.
	 */
	public int x;
	public int y;
	public Monster target;
	public int width = 18;
	public int height = 18;
	public Tower attacker;
	/**
	 * Rolled once in the constructor; attack() then scales the damage by att_crit's num.
	 */
	public boolean critical;
	/**
	 * Rolled in the constructor; if true, attack() deals an area burst of true damage.
	 */
	private boolean lightning;
	/**
	 * The attacker's bitmap scaled to the shot's 18-pixel size.
	 */
	public Bitmap bitmap = null;
	public ArrayList<AnimSprite> effects = new ArrayList<>();

	/**
	 * The colour is picked by median, then replaced by the tower's centerColor when it is set,
	 * then by any skill roll. Skill rolls happen when the shot is fired, so hp and gold gains land
	 * at once, whether or not the shot later hits.
	 */
	public Creep(Tower s, Monster t) {

		// The shot starts on the tower.
		attacker = s;
		target = t;
		x = (s.posY == 0) ? s.posX : s.posX;
		y = s.posY;
		// Seeds lastX and lastY so the first move() measures direction from the launch point.
		lastX = x;
		lastY = y;

		// Median values not listed here keep the 0x0A defaults and leave highlighted false.
		switch (s.median) {
			case 100:
				fillColor = 0xAABBFFFF;
				highlighted = true;
				strokeColor = 0xFF00F5FF;
				break;
			case 103:
				fillColor = 0xAABBFFFF;
				highlighted = true;
				strokeColor = 0xFF00F5FF;
				break;
			case 111:
				fillColor = 0x88ffd700;
				highlighted = true;
				strokeColor = 0xffffd700;
				break;
			case 112:
				fillColor = 0x88FFC0CB;
				highlighted = true;
				strokeColor = 0xFFFFC0CB;
				break;
			case 113:
				fillColor = 0x88FFC0CB;
				highlighted = true;
				strokeColor = 0xFFFFC0CB;
				break;
			case 114:
				fillColor = 0xAACDC5BF;
				highlighted = true;
				strokeColor = 0xFF8B8682;
				break;
			case 115:
				// A new random colour for every shot; nextInt(255) gives each channel a value from
				// 0 to 254.
				Random random = new Random();
				fillColor = Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255));
				highlighted = true;
				strokeColor = fillColor;
				break;
			case 125:
				fillColor = Color.YELLOW;
				highlighted = true;
				strokeColor = Color.YELLOW;
				break;
			case 126:
				Random r = new Random();
				fillColor = Color.rgb(r.nextInt(255), r.nextInt(255), r.nextInt(255));
				highlighted = true;
				strokeColor = fillColor;
				break;
			case 132:
				fillColor = Color.GREEN;
				highlighted = true;
				strokeColor = Color.GREEN;
				break;
			case 133:
				fillColor = Color.BLACK;
				highlighted = true;
				strokeColor = Color.RED;
				break;
		}

		// -1 means "no custom colour"; otherwise the centre colour draws the stroke and
		// groundColor fills.
		if (s.centerColor != -1) {

			highlighted = true;
			strokeColor = s.centerColor;
			fillColor = s.groundColor;
		}

		//技能效果检定↓
		if (s.hasSkill("att_crit")) {
			// Math.random()*100 lies in [0,100), so per is a percent chance; with per 100 the roll
			// always passes.
			if (Math.random() * 100 <= attacker.getSkill("att_crit").per) {
				critical = true;
				highlighted = true;
				fillColor = 0x88ff0000;
				strokeColor = Color.RED;
			}
		}
		if (s.hasSkill("att_recoverhp")) {
			if (Math.random() * 100 <= attacker.getSkill("att_recoverhp").per) {
				int n = attacker.getSkill("att_recoverhp").num;
				GameState.castleHp += n;
				// Castle hp is capped at 100 after the gain.
				GameState.castleHp = Math.min(GameState.castleHp, 100);
				TextSprite text = new TextSprite();
				text.show("+" + n, 3000, Game.cellSize / 2, Game.frontEffects);
				text.setPosition(s.posX - Game.cellWidth / 2, s.posY);
				Paint p = new Paint();
				p.setColor(0xFF228B22);
				p.setTextSize(Game.cellSize / 2);
				p.setFakeBoldText(true);
				p.setStrokeWidth(4);
				text.setPaint(p);
				text.setFade(1500, 100, 0);
				Game.frontEffects.add(text);
			}
		}
		if (s.hasSkill("att_getgolden")) {
			if (Math.random() * 100 <= attacker.getSkill("att_getgolden").per) {
				// (int)(num*random) is 0..num-1, so n is 1..num; with num 5, n is between 1 and 5.
				int n = (int) (s.getSkill("att_getgolden").num * Math.random()) + 1;
				TextSprite text = new TextSprite();
				text.show("$" + n, 3000, Game.cellSize / 2, Game.frontEffects);
				text.setPosition(s.posX - Game.cellWidth / 2, s.posY);
				Paint p = new Paint();
				p.setColor(0xFFB8860B);
				p.setTextSize(Game.cellSize / 2);
				p.setFakeBoldText(true);
				p.setStrokeWidth(4);
				text.setPaint(p);
				text.setFade(1500, 100, 0);
				Game.frontEffects.add(text);
				GameState.gold += n;
			}
		}
		if (s.hasSkill("att_lightning")) {
			if (Math.random() * 100 <= attacker.getSkill("att_lightning").per) {
				lightning = true;
				highlighted = true;
				fillColor = 0x881E90FF;
				strokeColor = Color.BLUE;
			}
		}
		// Towers with hitCount above 0 mark their shots: a highlighted shot turns gold, and a
		// plain shot gets a BallSprite bound to this creep.
		if (s.hitCount > 0) {
			if (highlighted) {
				fillColor = 0xFFFFD700;
			} else {
				BallSprite sprite = new BallSprite();
				sprite.setSource("bullet/chenxin.png", 300);
				sprite.setBall(this);
				Game.frontEffects.add(sprite);
			}
		}
		bitmap = s.getScaledBitmap(18);
	}

	/////////////////////////////////////////////////
	// Move creep to target & attack upon arriving //
	/////////////////////////////////////////////////
	public void move(long timeElapsed) {

		// Check if creep has hit its target
		boolean beforeDeltaX = (target.posX - lastX >= 0);
		// The signs of the target offset are taken before stepping. If either sign flips after the
		// step, the shot has passed the target on that axis, for example target x 100, shot at 98,
		// step +3 to 101.
		boolean beforeDeltaY = (target.posY - lastY >= 0);
		// The direction is recomputed every frame, so the shot follows a moving target. The step
		// in pixels is interval*ms/10000; for example, speed 500 over 20 ms moves 1 pixel.
		double targetDistance = Math.sqrt(GameState.distanceSquared(target.posX, target.posY, x, y));
		// Unit vector toward the target's current position.
		stepX = (target.posX - x) / targetDistance;
		stepY = (target.posY - y) / targetDistance;

		x += stepX * attacker.interval * timeElapsed / 1000.0 / 10.0;
		y += stepY * attacker.interval * timeElapsed / 1000.0 / 10.0;
		lastX = x;
		lastY = y;

		// Arrival is judged by overshoot, not by distance, so a fast shot can't skip past the
		// target between frames.
		if (beforeDeltaX != (target.posX - x >= 0) || beforeDeltaY != (target.posY - y >= 0)) {
			hit = true;
			register();
			// 怪物躲闪
			if (Math.random() * 10 >= target.dodgeChance || attacker.hasSkill("att_mkb") || (critical && attacker.getSkill("att_crit").getBoolean("nododge")) || target.stunned) {
				attack();
			} else
				showMiss();
		}
	}

	/**
	 * Red "MISS" text above the attacking tower that fades over 1200 ms and lives 2000 ms.
	 */
	private void showMiss() {
		TextSprite text = new TextSprite();
		text.show("MISS", 2000, Game.cellSize / 2, Game.frontEffects);
		text.setPosition(attacker.posX - Game.cellWidth / 2, attacker.posY - Game.cellHeight / 4);
		Paint p = new Paint();
		p.setColor(Color.RED);
		p.setTextSize(Game.cellSize / 4);
		p.setFakeBoldText(true);
		p.setStrokeWidth(4);
		text.setPaint(p);
		text.setFade(1200, 100, 0);
		Game.frontEffects.add(text);
	}

	public void attack() {
		// Damage and buffs land only on a target in state 1 while GameState.thisAction is 2; the
		// charm check and the panel refresh below run either way.
		if (target.state == 1 && GameState.thisAction == 2) {
			if (attacker.hasSkill("att_sync")) {//技能：共鸣
				SkillData skill = attacker.getSkill("att_sync");
				if (!target.antimagic || skill.ignore) {
					// Each style lowers a resistance to the smaller of the two. With "all",
					// defense 5 and reducePercent 2 both end as 2, because defense is lowered
					// first and then used.
					switch (skill.getString("style")) {
						case "magicdefence":
							target.reducePercent = Math.min(target.reducePercent, target.defense);
							break;
						case "defence":
							target.defense = Math.min(target.reducePercent, target.defense);
							break;
						case "all":
							target.defense = Math.min(target.reducePercent, target.defense);
							target.reducePercent = Math.min(target.reducePercent, target.defense);
							break;
					}
				}
				// The resonance sprite plays even when antimagic blocked the change.
				TrackingSprite sprite = new TrackingSprite();
				sprite.frameDuration = 100;
				sprite.start("att_sync", Game.frontEffects);
				sprite.setTarget(target);
				sprite.repeats = 1;
				sprite.setAlpha(200);
				Game.frontEffects.add(sprite);
			}
			int f;
			// num is a percentage; damage 40 with num 250 gives 100, using integer division.
			if (critical)
				f = attacker.getDamage() * attacker.getSkill("att_crit").num / 100;
			else
				f = attacker.getDamage();

			if (critical) {
				TextSprite text = new TextSprite();
				text.show("" + f, 3000, Game.cellSize / 2, Game.frontEffects);
				text.setPosition(attacker.posX - Game.cellWidth / 2, attacker.posY - Game.cellHeight / 4);
				Paint p = new Paint();
				p.setColor(Color.RED);
				p.setTextSize(Game.cellSize / 2);
				p.setFakeBoldText(true);
				p.setStrokeWidth(4);
				text.setPaint(p);
				text.setFade(1500, 100, 0);
				Game.frontEffects.add(text);
			}
			if (target.state == 1) {
				//技能：减防
				if (attacker.hasSkill("att_reducedefense") && !target.antimagic) {
					SkillData skill = attacker.getSkill("att_reducedefense");
					Buff b = new Buff(0, target, attacker, skill.level, skill.keepTime, skill.num);
					target.addBuff(b);
				}
				//技能：减速
				if (attacker.hasSkill("att_decelerate") && !target.antimagic && !target.rapid) {
					SkillData skill = attacker.getSkill("att_decelerate");
					Buff b = new Buff(1, target, attacker, skill.level, skill.keepTime, skill.num);
					target.addBuff(b);
				}
				//技能：中毒
				if (attacker.hasSkill("att_poison") && !target.antimagic) {
					SkillData skill = attacker.getSkill("att_poison");
					Buff b = new Buff(2, target, attacker, skill.level, skill.keepTime, skill.num);
					target.addBuff(b);
				}
				//技能：穿透护甲减防
				if (attacker.hasSkill("att_maxnegativenormaldefensedamageper")) {
					SkillData skill = attacker.getSkill("att_maxnegativenormaldefensedamageper");
					if (skill.canTarget(attacker, target)) {
						// canTarget decides whether armour-piercing applies to this pair.
						Buff b = new Buff(13, target, attacker, skill.level, skill.keepTime, skill.num);
						target.addBuff(b);
					}
				}
				//技能：终末
				if (attacker.hasSkill("att_end") && !target.boss) {
					// att_end puts buff type 9 on every non-boss it hits, with level, time and
					// amount of zero.
					Buff b = new Buff(9, target, attacker, 0, 0, 0);
					target.addBuff(b);
				}
				//技能：缠绕减速
				if (attacker.hasSkill("att_swim") && !target.antimagic) {
					// Entangle is a separate per-hit chance roll, unlike the buffs above.
					if (Math.random() * 100 <= attacker.getSkill("att_swim").per) {
						SkillData skill = attacker.getSkill("att_swim");
						Buff b = new Buff(4, target, attacker, 0, skill.keepTime, skill.num);
						target.addBuff(b);
					}
				}
			}
			//喷射伤害
			if (attacker.hasSkill("att_sputter")) {
				SkillData skill = attacker.getSkill("att_sputter");
				TimedSprite sprite = new TimedSprite();
				sprite.frameDuration = 30;
				sprite.setPosition((int) (target.posX), (int) (target.posY));
				sprite.setSize(skill.range * 2, skill.range * 2);
				sprite.start("att_sputter", Game.frontEffects);
				sprite.setAlpha(40);
				Game.frontEffects.add(sprite);
				for (Monster w : GameState.monsters) {
					// Splash hits every other live monster within range of the target; comparing
					// squared distances avoids a square root.
					if (w.state == 1 && w != target && GameState.distanceSquared(w.posX, w.posY, target.posX, target.posY) <= (skill.range * skill.range)) {
						// damagestyle defaults to "pure"; a value other than pure, normal or magic
						// deals no damage.
						String damageStyle = skill.getStringOr("damagestyle", "pure");
						// Splash is num percent of the main hit: f 100 with num 30 gives 30 to
						// each neighbour.
						int splash = (skill.num * f / 100);
						if (damageStyle.equals("pure")) {
							w.takeTrueDamage(splash, attacker);
						}
						if (damageStyle.equals("normal")) {
							w.takePhysicalDamage(splash, attacker);
						}
						if (damageStyle.equals("magic")) {
							w.takeMagicDamage(splash, attacker);
						}
					}
				}
			}
			if (lightning) {
				SkillData skill = attacker.getSkill("att_lightning");
				TimedSprite sprite = new TimedSprite();
				sprite.frameDuration = 100;
				sprite.setPosition((int) (target.posX), (int) (target.posY));
				sprite.setSize(skill.range * 2, skill.range * 2);
				sprite.start("lightning", Game.frontEffects);
				sprite.setAlpha(150);
				Game.frontEffects.add(sprite);
				for (Monster w : GameState.monsters) {
					// Unlike sputter, lightning also strikes the target itself, with a flat
					// skill.num of true damage.
					if (w.state == 1 && GameState.distanceSquared(w.posX, w.posY, target.posX, target.posY) <= (skill.range * skill.range)) {
						w.takeTrueDamage(skill.num, attacker);
					}
				}
			}
			//技能：刻写
			if (attacker.hasSkill("att_etching")) {
				SkillData skill = attacker.getSkill("att_etching");
				if (Math.random() * 100 <= skill.per) {
					// Etching lowers defense for good, with no floor, so repeated hits can push it
					// below zero.
					target.defense -= skill.num;
				}
			}

			if (critical) {
				// A "bepure" critical deals its whole amount as true damage.
				if (attacker.getSkill("att_crit").getBoolean("bepure")) {
					target.takeTrueDamage(f, attacker);
				} else {
					// hitCount is the percent of f dealt as true damage. With f 100 and hitCount
					// 30, 70 is typed and 30 is true. The clamps keep typed between 0 and f:
					// hitCount of 100 or more makes it all true, and a negative hitCount makes it
					// all typed.
					int typed = f * (100 - attacker.hitCount) / 100;
					if (typed > f)
						typed = f;
					if (typed < 0)
						typed = 0;
					if (attacker.magicAttack) {
						target.takeMagicDamage(typed, attacker);
					} else {
						target.takePhysicalDamage(typed, attacker);
					}
					if (attacker.hitCount > 0) {
						// The true part is added only when hitCount is positive, so typed plus
						// true always equals f.
						target.takeTrueDamage((f - typed), attacker);
					}
				}
			} else {
				int typed = f * (100 - attacker.hitCount) / 100;
				if (typed > f)
					typed = f;
				if (typed < 0)
					typed = 0;
				if (attacker.magicAttack) {
					target.takeMagicDamage(typed, attacker);
				} else {
					target.takePhysicalDamage(typed, attacker);
				}
				if (attacker.hitCount > 0) {
					target.takeTrueDamage((f - typed), attacker);
				}
			}
		}

		// A charming target slows its attacker through status effect 8, using charmNum as both
		// duration and amount, unless hasEffectFrom reports one already.
		if (target.charmNum > 0) {
			if (!attacker.hasEffectFrom(attacker, 8, target.charmNum)) {
				new StatusEffect(8, target.image, attacker, target.charmNum, target.charmNum).apply();
			}
		}

		// Refreshes the info panel when either party is the selected unit, so its figures stay
		// current.
		if (attacker.equals(Game.activity.selected) || target.equals(Game.activity.selected)) {
			Game.activity.refreshData();
		}
	}

	/**
	 * Called once from move() on arrival.
	 */
	public void register() {
		GameState.creeps.add(this);
	}
}
