/*
 * A timed status effect on one monster, built from a type code, level, duration and amount, with
 * the tower that caused it as source. The constructor picks an icon and prepares tracking sprites.
 * apply changes the monster's fields according to the type and stamps the start time. update runs
 * each tick, dealing periodic damage or re-asserting flags, and once the duration has passed it
 * calls remove. remove undoes apply's change for most types, finishes the sprites and queues the
 * buff in the monster's toRemove list.
 */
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
  Monster monster;
  Tower source;
  int level;
  /**
   * Set in apply, not the constructor; update measures the elapsed duration from this value.
   */
  long startTime;
  /**
   * Time of the last periodic step for types 2, 3 and 11; it is reset each time a step fires.
   */
  long lastTickTime;
  /**
   * Uses the same units as GameState.currentTime(); the buff ends once the elapsed time strictly
   * exceeds it.
   */
  long duration;
  int amount;
  ArrayList<AnimSprite> buffeffs = new ArrayList<>();
  /**
   * Path index the type 11 push moves the monster to.
   */
  private int selectedIndex = 0;

  public Buff(int type, Monster monster, Tower source, int level, long duration, int amount)
  {
    this.monster = monster;
    this.type = type;
    this.level = level;
    this.duration = duration;
    this.amount = amount;
    this.source = source;
    // loadIcon and addEffects read type, level, source and monster, so the assignments above must
    // come first.
    loadIcon();
    try {
      addEffects();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sprites are only prepared here; apply hands them to the monster through addEffectsToMonster.
   */
  private void addEffects() throws IOException {
    switch (this.type) {
	    case 1:
		      TrackingSprite slowSprite = new TrackingSprite();
		      slowSprite.frameDuration = 200;
		      slowSprite.load("att_decelerate", this.monster.bihuSkills);
		      slowSprite.setTarget(this.monster);
		      // Opacity grows with the slow amount: an amount of 30 gives alpha 130.
		      slowSprite.setAlpha(100 + this.amount);
		      slowSprite.setScale(0.8F, 0.8F);
		      this.buffeffs.add(slowSprite);

		      break;
	    case 4:
		      TrackingSprite stunSprite = new TrackingSprite();
		      // type 121: the freezing tower shows its own looping ice effect instead of the stun animation
		      if (source.median != 121) {
		        stunSprite.duration = this.duration;
		        stunSprite.load("att_swim", this.monster.bihuSkills);
		        stunSprite.setTarget(this.monster);
		      } else {
		        stunSprite.duration = 500L;
		        stunSprite.load("qingjin", this.monster.bihuSkills);
		        stunSprite.setTarget(this.monster);
		        stunSprite.repeats = -1;
		        int range = this.source.getSkill("qingjin").range;
		        // The sprite spans the skill's diameter: a range of 60 gives a 120 by 120 sprite.
		        stunSprite.setSize(range * 2, range * 2);
		      }

		      stunSprite.setAlpha(200);
		      this.buffeffs.add(stunSprite);
		      break;
	    case 11:
		      TrackingSprite qizhaSprite = new TrackingSprite();
		      qizhaSprite.frameDuration = 50;
		      qizhaSprite.load("qizha", this.monster.bihuSkills);
		      qizhaSprite.setTarget(this.monster);
		      qizhaSprite.setAlpha(50);
		      this.buffeffs.add(qizhaSprite);
		      break;
	    case 3:
		      // Levels outside 1 to 4 add no flame sprite.
		      switch (this.level) {
		        case 1:
			          TrackingSprite flameSprite1 = new TrackingSprite();
			          flameSprite1.frameDuration = 100;
			          flameSprite1.load("around_flame", this.monster.bihuSkills);
			          flameSprite1.setTarget(this.monster);
			          flameSprite1.setAlpha(200);
			          this.buffeffs.add(flameSprite1);
			          break;
		        case 2:
			          TrackingSprite flameSprite2 = new TrackingSprite();
			          flameSprite2.frameDuration = 75;
			          flameSprite2.load("around_flame2", this.monster.bihuSkills);
			          flameSprite2.setTarget(this.monster);
			          flameSprite2.setAlpha(200);
			          this.buffeffs.add(flameSprite2);
			          break;
		        case 3:
			          TrackingSprite flameSprite3 = new TrackingSprite();
			          flameSprite3.frameDuration = 100;
			          flameSprite3.load("around_flame3", this.monster.bihuSkills);
			          flameSprite3.setTarget(this.monster);
			          flameSprite3.setAlpha(200);
			          this.buffeffs.add(flameSprite3);
			          break;
		        case 4:
			          TrackingSprite flameSprite4 = new TrackingSprite();
			          flameSprite4.frameDuration = 75;
			          flameSprite4.load("around_flame4", this.monster.bihuSkills);
			          flameSprite4.setTarget(this.monster);
			          flameSprite4.setAlpha(200);
			          this.buffeffs.add(flameSprite4);
			          break;
	      }
	      break;
	  case 12:
	      TrackingSprite shixieSprite = new TrackingSprite();
	      shixieSprite.frameDuration = 75;
	      shixieSprite.load("skill_shixie", this.monster.bihuSkills);
	      shixieSprite.setTarget(this.monster);
	      shixieSprite.setAlpha(100);
	      shixieSprite.setScale(0.8F, 0.8F);
	      this.buffeffs.add(shixieSprite);
	      break;
	    case 10:
	      TrackingSprite moreDamageSprite = new TrackingSprite();
	      moreDamageSprite.frameDuration = 50;
	      moreDamageSprite.load("removearound_moredamage", this.monster.bihuSkills);
	      moreDamageSprite.setTarget(this.monster);
	      moreDamageSprite.setAlpha(150);
	      this.buffeffs.add(moreDamageSprite);
	      break;
	  }
  }

  private void loadIcon() {
    switch (this.type) {
		    case 12:
		      this.icon = BitmapFactory.decodeResource(Game.activity.getResources(), R.drawable.skill_shixie);
		      break;
		    case 9:
		      this.icon = BitmapFactory.decodeResource(Game.activity.getResources(), R.drawable.beend);
		      break;
		    default:
		      // Types without a fixed drawable show the source tower's bitmap, and a null source
		      // leaves the icon null.
		      if (this.source != null) this.icon = this.source.bitmap;
		      break;
    }
  }

  void apply() {
    switch (this.type) {
    case 0:
	      this.monster.defense -= this.amount;
	      break;
    case 1:
	      addEffectsToMonster();
	      this.monster.moveSpeed -= this.amount;
	      break;
    case 7:
	      this.monster.immune = true;
	      break;
    case 8:
	      this.monster.antimagic = false;
	      break;
    case 6:
	      // Dodge is scaled down by amount percent: a dodge of 40 with amount 25 becomes 40 * 75 /
	      // 100 = 30, and remove divides by the same factor to get 40 back.
	      this.monster.dodgeChance = (this.monster.dodgeChance * (100 - this.amount) / 100.0F);
	      break;
    case 5:
	      this.monster.reducePercent -= this.amount;
	      break;
    case 9:
	      // remove has no case 9, so these trait removals and the reward of 5 stay after the buff
	      // ends.
	      this.monster.dodged = true;
	      this.monster.reward = 5;
	      this.monster.dodgeChance = 0.0F;
	      this.monster.antimagic = false;
	      this.monster.antimagicCached = false;
	      this.monster.rapid = false;
	      this.monster.glows = false;
	      this.monster.recoverAmount = 0;
	      this.monster.canBlock = false;
	      this.monster.blockAmount = 0;
	      this.monster.blockChance = 0;
	      this.monster.resilienceAmount = 0;
	      break;
    case 2:
	      // Integer arithmetic. With amount 30, phase 1 deals 30 * 2 / 3 = 20; any other phase
	      // deals 60. Type 3 below uses the reverse: 60 in phase 1 and 20 otherwise.
	      this.monster.takeMagicDamage(DayNightCycle.phase == 1 ? this.amount * 2 / 3 : this.amount * 2, this.source);

	      break;
    case 3:
	      addEffectsToMonster();
	      this.monster.takeMagicDamage(DayNightCycle.phase == 1 ? this.amount * 2 : this.amount * 2 / 3, this.source);
	      break;
    case 10:
	      addEffectsToMonster();
	      this.monster.armorBonus += this.amount;
	      break;
    case 4:
	      addEffectsToMonster();
	      this.monster.stunned = true;
	      break;
    case 11:
	      addEffectsToMonster();
	      // The push starts from wherever the monster is on its path right now.
	      this.selectedIndex = this.monster.pathIndex;
	      this.monster.stunned = true;
	      break;
    case 13:
	      this.monster.baseValue += this.amount;
	      break;
    case 12:
	      addEffectsToMonster();
	      break;
    }
    // Both stamps come after the type change, so the first periodic step in update waits a full
    // interval.
    this.startTime = GameState.currentTime();
    this.lastTickTime = GameState.currentTime();
    // The selected monster's displayed data is refreshed so it shows the new stats.
    if (this.monster.equals(Game.activity.selected)) Game.activity.refreshData();
  }

  void remove() {
    // Sprites are finished for every type, including ones never handed to the monster.
    for (AnimSprite s : this.buffeffs) {
      s.finish();
    }
    switch (this.type) {
    case 0:
	      this.monster.defense += this.amount;
	      break;
    case 1:
	      this.monster.moveSpeed += this.amount;
	      break;
    case 4:
	      this.monster.stunned = false;
	      // Type 4 needs a non-null source, since median is read here and in addEffects.
	      if (this.source.median == 121) {
	        TrackingSprite breakSprite = new TrackingSprite();
	        breakSprite.duration = 300L;
	        breakSprite.load("qingjin_break", this.monster.bihuSkills);
	        breakSprite.setTarget(this.monster);
	        breakSprite.repeats = 1;
	        int range = this.source.getSkill("qingjin").range;
	        breakSprite.setSize(range * 2, range * 2);
	        breakSprite.setFade(0L, 80, 20);
	        this.monster.bihuSkills.add(breakSprite);
	      }
	      break;
    case 7:
	      this.monster.immune = false;
	      break;
    case 8:
	      // antimagic is restored from the cached value, not forced to true.
	      this.monster.antimagic = this.monster.antimagicCached;
	      break;
    case 6:
	      this.monster.dodgeChance = (this.monster.dodgeChance / (100 - this.amount) * 100.0F);
	      break;
    case 5:
	      this.monster.reducePercent += this.amount;
	      break;
    case 10:
	      this.monster.armorBonus -= this.amount;
	      break;
    case 11:
	      this.monster.stunned = false;
	      break;
    case 13:
	      this.monster.baseValue -= this.amount;
	      break;
    }
    // The buff is queued here rather than taken out of any list directly.
    this.monster.toRemove.add(this);
  }

  boolean update() {
	    boolean result = true;
	    // The comparison is strict: with a duration of 3000, the buff is still active at exactly
	    // 3000 elapsed and ends on the next later tick.
	    if (GameState.currentTime() - this.startTime > this.duration) {
	      remove();
	      result = false;
	    }
	    else {
	      switch (this.type) {
		        case 3:
			          // A burn step fires after more than 530 ms. With amount 30 it deals 30 * 4 /
			          // 3 = 40 in phase 1, else 20, and then replays the first flame sprite.
			          if (GameState.currentTime() - this.lastTickTime > 530L) {
			            this.monster.takeMagicDamage(DayNightCycle.phase == 1 ? this.amount * 4 / 3 : this.amount * 2 / 3, this.source);
			            try {
			              this.buffeffs.get(0).reload();
			            } catch (Exception e) {
			              e.printStackTrace();
			            }
			            this.lastTickTime = GameState.currentTime();
			          }
			          break;
		        case 2:
			          // Once per second, using the same phase formula as apply.
			          if (GameState.currentTime() - this.lastTickTime > 1000L) {
			             this.monster.takeMagicDamage(DayNightCycle.phase == 1 ? this.amount * 2 / 3 : this.amount * 2, this.source);
			             this.lastTickTime = GameState.currentTime();
			          }
			          break;
		        case 4:
			          // Flags are set again on every update, so while this buff lasts the flag
			          // comes back on even if something else cleared it.
			          this.monster.stunned = true;
			          break;
		        case 7:
			          this.monster.immune = true;
			          break;
		        case 8:
			          this.monster.antimagic = false;
			          break;
		        case 11:
			          this.monster.stunned = true;
			          // selectedIndex starts from the path index captured in apply, and it stays
			          // within the monster's path: a push stops at its first and last step.
			          if (GameState.currentTime() - this.lastTickTime > 1000L) {
			            // move the monster one path step per second, backwards for a negative amount
			            if (this.amount < 0) this.selectedIndex -= 1; else {
			              this.selectedIndex += 1;
			            }
			            // The clamp keeps the index valid: with a path of 10 points, index 9 plus
			            // 1 gives 10, which is clamped back to 9. Index 0 minus 1 is clamped to 0.
			            this.selectedIndex = Math.max(0, Math.min(this.selectedIndex, this.monster.path.size() - 1));
			            this.monster.pathIndex = this.selectedIndex;
			            this.monster.stunned = true;
			            // The monster snaps to the grid point of its new path index.
			            GridPoint bb1 = this.monster.path.get(this.monster.pathIndex);
			            this.monster.posX = bb1.x;
			            this.monster.posY = bb1.y;

			            this.lastTickTime = GameState.currentTime();
			          }
			          break;
		      }
	    }
	    return result;
  }

  /**
   * Each call appends all prepared sprites to the monster again. apply calls it once for types 1,
   * 3, 4, 10, 11 and 12.
   */
  public void addEffectsToMonster() {
    this.monster.bihuSkills.addAll(this.buffeffs);
  }
}
