package com.by122006.jeweltd.combat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.effect.AnimSprite;
import com.by122006.jeweltd.effect.TrackingSprite;
import com.by122006.jeweltd.tools.GridPoint;
import com.by122006.jeweltd.view.Game;

import java.io.IOException;
import java.util.ArrayList;

public class Buff
{
  public int type;
  public Bitmap icon = null;
  Monster game;
  Tower target;
  int level;
  long startTime;
  long lastTickTime;
  long duration;
  int amount;
  ArrayList<AnimSprite> buffeffs = new ArrayList<>();
  private int selectedIndex = 0;

  /**
   * If sprite loading fails, the stack trace is printed and the buff is still built, with fewer or
   * no effects.
   */
  public Buff(int type, Monster game, Tower target, int level, long duration, int amount)
  {
    this.game = game;
    this.type = type;
    this.level = level;
    this.duration = duration;
    this.amount = amount;
    this.target = target;
    loadIcon();
    try {
      addEffects();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sprites are only prepared here; apply hands them to the monster through addEffectsToGame.
   */
  private void addEffects() throws IOException {
    switch (this.type) {
	    case 1:
		      TrackingSprite es = new TrackingSprite();
		      es.frameDuration = 200;
		      es.load("att_decelerate", this.game.bihuSkills);
		      es.setTarget(this.game);
		      // A stronger slow draws more opaque, e.g. amount 50 gives alpha 150.
		      es.setAlpha(100 + this.amount);
		      es.setScale(0.8F, 0.8F);
		      this.buffeffs.add(es);

		      break;
	    case 4:
		      TrackingSprite ess = new TrackingSprite();
		      // type 121: the freezing tower shows its own looping ice effect instead of the stun animation
		      if (target.median != 121) {
		        ess.duration = this.duration;
		        ess.load("att_swim", this.game.bihuSkills);
		        ess.setTarget(this.game);
		      } else {
		        ess.duration = 500L;
		        ess.load("qingjin", this.game.bihuSkills);
		        ess.setTarget(this.game);
		        ess.repeats = -1;
		        int as = this.target.getSkill("qingjin").range;
		        // The effect spans the skill range on each side, so its size is twice the range.
		        ess.setSize(as * 2, as * 2);
		      }

		      ess.setAlpha(200);
		      this.buffeffs.add(ess);
		      break;
	    case 11:
		      TrackingSprite ess1 = new TrackingSprite();
		      ess1.frameDuration = 50;
		      ess1.load("qizha", this.game.bihuSkills);
		      ess1.setTarget(this.game);
		      ess1.setAlpha(50);
		      this.buffeffs.add(ess1);
		      break;
	    case 3:
		      switch (this.level) {
		        case 1:
			          TrackingSprite ess2 = new TrackingSprite();
			          ess2.frameDuration = 100;
			          ess2.load("around_flame", this.game.bihuSkills);
			          ess2.setTarget(this.game);
			          ess2.setAlpha(200);
			          this.buffeffs.add(ess2);
			          break;
		        case 2:
			          TrackingSprite ess3 = new TrackingSprite();
			          ess3.frameDuration = 75;
			          ess3.load("around_flame2", this.game.bihuSkills);
			          ess3.setTarget(this.game);
			          ess3.setAlpha(200);
			          this.buffeffs.add(ess3);
			          break;
		        case 3:
			          TrackingSprite ess4 = new TrackingSprite();
			          ess4.frameDuration = 100;
			          ess4.load("around_flame3", this.game.bihuSkills);
			          ess4.setTarget(this.game);
			          ess4.setAlpha(200);
			          this.buffeffs.add(ess4);
			          break;
		        case 4:
			          TrackingSprite ess5 = new TrackingSprite();
			          ess5.frameDuration = 75;
			          ess5.load("around_flame4", this.game.bihuSkills);
			          ess5.setTarget(this.game);
			          ess5.setAlpha(200);
			          this.buffeffs.add(ess5);
			          break;
	      }
	      break;
	  case 12:
	      TrackingSprite ess6 = new TrackingSprite();
	      ess6.frameDuration = 75;
	      ess6.load("skill_shixie", this.game.bihuSkills);
	      ess6.setTarget(this.game);
	      ess6.setAlpha(100);
	      ess6.setScale(0.8F, 0.8F);
	      this.buffeffs.add(ess6);
	      break;
	    case 10:
	      TrackingSprite ess0 = new TrackingSprite();
	      ess0.frameDuration = 50;
	      ess0.load("removearound_moredamage", this.game.bihuSkills);
	      ess0.setTarget(this.game);
	      ess0.setAlpha(150);
	      this.buffeffs.add(ess0);
	      break;
	  }
  }

  private void loadIcon() {
    switch (this.type) {
		    case 12:
		      this.icon = BitmapFactory.decodeResource(Game.activity.getResources(), com.by122006.jeweltd.R.drawable.skill_shixie);
		      break;
		    case 9:
		      this.icon = BitmapFactory.decodeResource(Game.activity.getResources(), com.by122006.jeweltd.R.drawable.beend);
		      break;
		    default:
		      // Types without a fixed drawable show the source tower's bitmap, and a null target
		      // leaves the icon null.
		      if (this.target != null) this.icon = this.target.bitmap;
		      break;
    }
  }

  void apply() {
    switch (this.type) {
    case 0:
	      this.game.defense -= this.amount;
	      break;
    case 1:
	      addEffectsToGame();
	      this.game.moveSpeed -= this.amount;
	      break;
    case 7:
	      this.game.immune = true;
	      break;
    case 8:
	      this.game.antimagic = false;
	      break;
    case 6:
	      // Scales dodge down by amount percent; remove divides by the same factor to restore it.
	      this.game.dodgeChance = (this.game.dodgeChance * (100 - this.amount) / 100.0F);
	      break;
    case 5:
	      this.game.reducePercent -= this.amount;
	      break;
    case 9:
	      this.game.dodged = true;
	      this.game.reward = 5;
	      this.game.dodgeChance = 0.0F;
	      this.game.antimagic = false;
	      this.game.antimagicCached = false;
	      this.game.rapid = false;
	      this.game.glows = false;
	      this.game.recoverAmount = 0;
	      this.game.canBlock = false;
	      this.game.blockAmount = 0;
	      this.game.blockChance = 0;
	      this.game.bonusGold = 0;
	      break;
    case 2:
	      this.game.takeMagicDamage(DayNightCycle.phase == 1 ? this.amount * 2 / 3 : this.amount * 2, this.target);

	      break;
    case 3:
	      addEffectsToGame();
	      this.game.takeMagicDamage(DayNightCycle.phase == 1 ? this.amount * 2 : this.amount * 2 / 3, this.target);
	      break;
    case 10:
	      addEffectsToGame();
	      this.game.armorBonus += this.amount;
	      break;
    case 4:
	      addEffectsToGame();
	      this.game.stunned = true;
	      break;
    case 11:
	      addEffectsToGame();
	      this.selectedIndex = this.game.pathIndex;
	      this.game.stunned = true;
	      break;
    case 13:
	      this.game.baseValue += this.amount;
	      break;
    case 12:
	      addEffectsToGame();
	      break;
    }
    // Both timers start after the effect is applied, so periodic damage waits a full interval
    // before its first tick.
    this.startTime = GameState.currentTime();
    this.lastTickTime = GameState.currentTime();
    // Keeps the info panel current when this monster is the one selected.
    if (this.game.equals(Game.activity.selected)) Game.activity.refreshData();
  }

  void remove() {
    for (AnimSprite s : this.buffeffs) {
      s.finish();
    }
    // Each case reverses its apply counterpart. Types 2, 3, 9 and 12 have nothing to undo, so type
    // 9's stripped traits stay stripped.
    switch (this.type) {
    case 0:
	      this.game.defense += this.amount;
	      break;
    case 1:
	      this.game.moveSpeed += this.amount;
	      break;
    case 4:
	      this.game.stunned = false;
	      // Type 4 needs a non-null target, since median is read here and in addEffects.
	      if (this.target.median == 121) {
	        TrackingSprite breakSprite = new TrackingSprite();
	        breakSprite.duration = 300L;
	        breakSprite.load("qingjin_break", this.game.bihuSkills);
	        breakSprite.setTarget(this.game);
	        breakSprite.repeats = 1;
	        int b = this.target.getSkill("qingjin").range;
	        breakSprite.setSize(b * 2, b * 2);
	        breakSprite.setFade(0L, 80, 20);
	        this.game.bihuSkills.add(breakSprite);
	      }
	      break;
    case 7:
	      this.game.immune = false;
	      break;
    case 8:
	      // Restores the monster's cached antimagic value rather than forcing it true.
	      this.game.antimagic = this.game.antimagicCached;
	      break;
    case 6:
	      // Reverses the scaling in apply: dodge 20 with amount 25 becomes 15, and 15 / 75 * 100
	      // gives 20 back. An amount of 100 would divide by zero here.
	      this.game.dodgeChance = (this.game.dodgeChance / (100 - this.amount) * 100.0F);
	      break;
    case 5:
	      this.game.reducePercent += this.amount;
	      break;
    case 10:
	      this.game.armorBonus -= this.amount;
	      break;
    case 11:
	      this.game.stunned = false;
	      break;
    case 13:
	      this.game.baseValue -= this.amount;
	      break;
    }
    // The monster drops the buff later through its toRemove list rather than here.
    this.game.toRemove.add(this);
  }

  boolean update() {
	    boolean result = true;
	    // startTime is set in apply, so the buff expires on the first update after duration has
	    // passed and returns false once.
	    if (GameState.currentTime() - this.startTime > this.duration) {
	      remove();
	      result = false;
	    }
	    else {
	      switch (this.type) {
		        case 3:
			          if (GameState.currentTime() - this.lastTickTime > 530L) {
			            // Burns every 530 ms with integer maths: amount 10 deals 13 in phase 1,
			            // otherwise 6. Phase weighting here is the reverse of type 2's.
			            this.game.takeMagicDamage(DayNightCycle.phase == 1 ? this.amount * 4 / 3 : this.amount * 2 / 3, this.target);
			            try {
			              // Relies on level being 1 to 4, so that addEffects created the flame
			              // sprite at index 0.
			              this.buffeffs.get(0).reload();
			            } catch (Exception e) {
			              e.printStackTrace();
			            }
			            this.lastTickTime = GameState.currentTime();
			          }
			          break;
		        case 2:
			          if (GameState.currentTime() - this.lastTickTime > 1000L) {
			             // Ticks once per second: amount 9 deals 6 in phase 1, otherwise 18.
			             this.game.takeMagicDamage(DayNightCycle.phase == 1 ? this.amount * 2 / 3 : this.amount * 2, this.target);
			             this.lastTickTime = GameState.currentTime();
			          }
			          break;
		        // Flags are set again on every tick, so an overlapping buff that clears the same
		        // flag when it ends cannot cut this one short.
		        case 4:
			          this.game.stunned = true;
			          break;
		        case 7:
			          this.game.immune = true;
			          break;
		        case 8:
			          this.game.antimagic = false;
			          break;
		        case 11:
			          this.game.stunned = true;
			          // selectedIndex starts from the path index captured in apply, and it stays
			          // within the monster's path: a push stops at its first and last step.
			          if (GameState.currentTime() - this.lastTickTime > 1000L) {
			            // move the monster one path step per second, backwards for a negative amount
			            if (this.amount < 0) this.selectedIndex -= 1; else {
			              this.selectedIndex += 1;
			            }
			            this.selectedIndex = Math.max(0, Math.min(this.selectedIndex, this.game.path.size() - 1));
			            this.game.pathIndex = this.selectedIndex;
			            this.game.stunned = true;
			            GridPoint bb1 = this.game.path.get(this.game.pathIndex);
			            this.game.posX = bb1.x;
			            this.game.posY = bb1.y;

			            this.lastTickTime = GameState.currentTime();
			          }
			          break;
		      }
	    }
	    return result;
  }

  public void addEffectsToGame() {
    this.game.bihuSkills.addAll(this.buffeffs);
  }
}
