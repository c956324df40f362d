/*
 * Runs a repeating day/night clock of 240000 ms per phase, with phase 1 for day and 0 for night,
 * and keeps the scene's sun/moon arc and a time popup in step with it. advanceTime is the driver:
 * it scales the elapsed time, counts phaseTimeLeft down, and at zero flips phase and calls
 * switchToDay or switchToNight. Those add or remove the night bonuses on monsters and the type 10
 * effect on towers. The phase, the remaining time, the bonuses and the icon views are static, so
 * all instances share them. The icons are only refreshed once setupSceneViews' pre-draw listener
 * has stored the layout.
 */
package com.by122006.jeweltd.combat;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.TipWindow;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.theme.GameTheme;
import com.by122006.jeweltd.tools.MusicPlayer;
import com.by122006.jeweltd.view.Game;

/**
 * 昼夜系统管理器。
 * <p>
 * 游戏按照白天 → 黑夜 → 白天 → 黑夜… 的周期交替循环，每个阶段持续 4 分钟。
 * <p>
 * 切换到黑夜时，怪物获得额外属性加成，防御塔获得月光效果；
 * 切换到白天时，这些加成与效果被移除。
 */
public class DayNightCycle implements View.OnClickListener {
  /**
   * Row index equals phase, so row 0 (moon frames) is used at night and row 1 (sun frames) by day.
   * Column i is the i-th position on the arc, and both rows need the same length as iconViews.
   */
  static final int[][] dayNightIcons = new int[][]{{R.drawable.moon_0, R.drawable.moon_1, R.drawable.moon_2, R.drawable.moon_3, R.drawable.moon_4,
                                                            R.drawable.moon_5, R.drawable.moon_6}, {R.drawable.sun_0, R.drawable.sun_1, R.drawable
      .sun_2, R.drawable.sun_3, R.drawable.sun_4, R.drawable.sun_5, R.drawable.sun_6}};
  public static       ImageView             sunView      = null;
  /**
   * Read as 1 = day and 0 = night by buildTimeText, updateIcons and tips, so the game starts in
   * daytime.
   */
  public static       int                   phase        = 1;
  // 4 minutes per phase (240 seconds × 1000 msecs/sec)
  public static       int                   phaseTimeLeft = 4 * 60 * 1000;
  /**
   * Set in setupSceneViews to a third of sunSize; it fixes the sun's top offset and the arc's
   * vertical base.
   */
  static              int                   sunRadius    = 0;
  /**
   * One slot per icon column, filled in setupSceneViews. updateIcons dereferences every slot and
   * sunView, so it needs them built first.
   */
  static              ImageView[]           iconViews    = new ImageView[dayNightIcons[0].length];
  static              int                   sunSize      = 200;
  /**
   * Percent values loaded by loadSkillBonuses: the day value slows the clock in the first minute
   * of day, the night value speeds it in the last minute of night.
   */
  static             int                   daySpeedBonus = 0;
  static           int                   nightSpeedBonus = 0;
  private static     AbsoluteLayout       sceneLayout;
  public             MainActivity          activity;
  /**
   * Starts at -2 so the first updateIcons call always redraws; a count from a phaseTimeLeft of
   * 0..240000 lies in 0..7.
   */
  int             lastIconCount  = -2;
  /**
   * Game time of the last popup text refresh; advanceTime refreshes at most every 500 ms.
   */
  long            lastTextUpdate = 0;
  /**
   * Indexed by phase: entry 0 is the night message, entry 1 the day message.
   */
  String[] tips                                     = new String[]{"敌人喽啰们更强大了！\n\n——天黑请闭眼！", "宝石特殊能力上升了！\n\n——阳光的味道！"};
  /**
   * Lets the pre-draw listener build the views only once per instance.
   */
  private        boolean               initialized   = false;
  /**
   * Set by onClick. advanceTime keeps updating it while it is shown.
   */
  private TextView           timeText;

  public DayNightCycle(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Brings a newly placed tower into line with the phase. By day its moonlight effect (type 10) is
   * reverted; by night it gains one unless it is 不夜能 or already has it.
   */
  public static void applyPhaseEffect(Tower newTower) {
    if (phase == 1) {
      // Reverts every type 10 effect in the list, not only the first.
      if (newTower.hasEffect(10, 0)) {
        for (StatusEffect statusEffect : newTower.statusEffects) {
          if (statusEffect.type == 10) statusEffect.revert();
        }
      }
    } else {
      if (newTower.不夜能 || newTower.hasEffect(10, 0)) return;
      // Applied only at night, to towers without 不夜能 that lack type 10 already, so placing a tower
      // never stacks two.
      new StatusEffect(10, GameTheme.loadRawBitmap(R.drawable.moon), newTower, 0, 0).apply();
    }
  }

  /**
   * Reads each tower's "seconds" value for the qiming and chenxi skills. When several towers have
   * a skill, the last one in GameState.towers sets the value.
   */
  public static void loadSkillBonuses() {
    // Without such a tower the value is 0 again.
    nightSpeedBonus = 0;
    daySpeedBonus = 0;
    for (Tower tower : GameState.towers) {
      if (tower.hasSkill("qiming")) nightSpeedBonus = tower.getSkill("qiming").getInt("seconds");
      if (tower.hasSkill("chenxi")) daySpeedBonus = tower.getSkill("chenxi").getInt("seconds");
    }
  }

  // ====================================================================
  // 场景 UI (画布上的太阳/月亮弧线图标)
  // ====================================================================

  public void setupSceneViews(final AbsoluteLayout sceneLayout) {
    // Draw the icons when the scene is pre-draw ready.
    sceneLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      // The listener is never removed, so it fires on every frame. After the first pass it only
      // returns true, which lets drawing go on.
      @Override
      public boolean onPreDraw() {
        if (!initialized) {
          try {
            DayNightCycle.sceneLayout = sceneLayout;
            DayNightCycle.sceneLayout.setOnClickListener(DayNightCycle.this);

            // sunView is static, so a sun still shown by an earlier instance is reused instead of
            // added twice.
            if (sunView == null || !sunView.isShown()) {
              try {
                // Example: a width of 1000 gives sunSize 400 and sunRadius 133. The sun then sits
                // at left 300 and top -67, partly above the layout's top edge.
                sunSize = sceneLayout.getWidth() * 4 / 10;
                // The width can still be 0 on the first pre-draw, so the measured width is tried
                // next.
                if (sunSize == 0) sunSize = sceneLayout.getMeasuredWidth() * 4 / 10;
                sunRadius = sunSize / 3;

                Bitmap bitmap = ((BitmapDrawable) sceneLayout.getResources().getDrawable(R.drawable.sun)).getBitmap();
                sunView = new ImageView(activity);
                sunView.setLayoutParams(new AbsoluteLayout.LayoutParams(sunSize, sunSize, sceneLayout.getWidth() / 2 - sunSize / 2, sunRadius -
                    sunSize / 2));
                sunView.setImageBitmap(bitmap);
                sunView.setScaleType(ImageView.ScaleType.FIT_XY);
                sceneLayout.addView(sunView);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

            // With 7 icons this is 180 / 6 = 30 degrees, placing them at 0, 30, ... 180 degrees.
            int angleOffset = 180 / (dayNightIcons[0].length - 1);
            int radiusX = sceneLayout.getWidth() / 3;
            for (int i = 0; i < iconViews.length; i += 1) {
              double rad = Math.PI / 180 * angleOffset * i;
              try {
                if (iconViews[i] == null || !iconViews[i].isShown()) {
                  // Angle 0 maps to the right side, so index 0 is the rightmost icon and the row
                  // runs right to left.
                  int x = (int) (Math.cos(rad) * radiusX + sceneLayout.getWidth() / 2);
                  // Screen y grows downward, so the arc bends down. With width 1000 (radiusX 333,
                  // sunRadius 133), i = 3 lands at x 500, y 382, and i = 0 lands at x 833, y 99.
                  int y = (int) (Math.sin(rad) * radiusX * 0.85 + sunRadius * 3 / 4);
                  iconViews[i] = new ImageView(activity);
                  // Each icon is a seventh of the width and is centred on its computed point.
                  int iconSize = sceneLayout.getWidth() / 7;
                  iconViews[i].setLayoutParams(new AbsoluteLayout.LayoutParams(iconSize, iconSize, x - iconSize / 2, y - iconSize / 2));
                  iconViews[i].setImageResource(dayNightIcons[0][i]);
                  iconViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
                  sceneLayout.addView(iconViews[i]);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Set even after an exception, so a failed build is not retried by this instance.
          initialized = true;
        }
        return true;
      }
    });
  }

  // ====================================================================
  // 　　　switchToDay / switchToNight
  // ====================================================================

  public void switchToDay() {
    // Only acts while GameState.thisAction is 2. The night effects are removed before phase
    // becomes 1.
    if (GameState.thisAction != 2) return;
    startDayMusic();
    endNightEffects();
    phase = 1;
    // Asks the game view to repaint with the new phase.
    Game.forceRedraw = true;
  }

  public void switchToNight() {
    if (GameState.thisAction != 2) return;
    // Bonuses are applied before phase becomes 0, and the view is then told to repaint.
    startNightEffects();
    resumeDayMonsters();
    phase = 0;

    Game.forceRedraw = true;
  }

  public void refreshPhaseEffects() {
    if (phase == 1) resumeDayMonsters();
    else endNightEffects();
  }

  // ====================================================================
  // UI 更新
  // ====================================================================

  /**
   * 按当前阶段已过去的时间刷新太阳/月亮及进度图标。
   */
  public void updateIcons() {
    // Counts the elapsed sevenths of the phase. Example: phaseTimeLeft 120000 gives 120000 * 7 /
    // 240000 = 3, and 0 gives 7.
    int count = (240000 - phaseTimeLeft) * iconViews.length / 240000;
    // Skips posting UI work while the count is unchanged, which holds for most frames.
    if (lastIconCount == count) return;
    lastIconCount = count;
    activity.runOnUiThread(new Runnable() {
      public void run() {
        sunView.setImageResource(phase == 1 ? R.drawable.sun : R.drawable.moon);
        for (int i = 0; i < iconViews.length; i++) {
          iconViews[i].setImageResource(dayNightIcons[phase][i]);
          // Icons with an index below count are dimmed to 0.3, so the dimmed run marks the elapsed
          // part of the phase.
          iconViews[i].setAlpha(i >= count ? 1f : 0.3f);
        }
      }
    });
  }

  public void startDayMusic() {
    if (GameState.thisAction != 2) return;
    // Loops sun.mid for the day. Like the other switches, it does nothing unless thisAction is 2.
    MusicPlayer.getInstance(Game.activity).play("sun.mid", true);
    for (Monster monster : GameState.monsters) {
      if (monster.boss) break;
    }
  }

  public void resumeDayMonsters() {
    if (GameState.thisAction != 2) return;
    for (Monster monster : GameState.monsters) {
      if (monster.boss) break;
    }
  }

  /**
   * 返回 [defense 加成, reducePercent 加成]，即夜间怪物获得的额外数值，随波次分档。
   */
  public int[] getTimeRewardAmounts() {
    int defAnchor, slowAnchor;
    // Tiers by tens of chapter. Example: chapter 25 gives tier 2 (defense 20, reducePercent 150).
    // At difficulty 3 the defense stays 20, and at difficulty 1 integer division gives 6. Chapter
    // 60 and up gives 0 for both.
    int threshold = GameState.chapter / 10;
    switch (threshold) {
      case 0: defAnchor = 3; slowAnchor = 10; break;
      case 1: defAnchor = 10; slowAnchor = 40; break;
      case 2: defAnchor = 20; slowAnchor = 150; break;
      case 3: defAnchor = 30; slowAnchor = 500; break;
      case 4: defAnchor = 50; slowAnchor = 2000; break;
      case 5: defAnchor = 100; slowAnchor = 5000; break;
      default:
        defAnchor = 0;
        slowAnchor = 0;
    }
    return new int[]{defAnchor * GameState.difficulty / 3, slowAnchor};
  }

  // ====================================================================
  // 夜效果
  // ====================================================================

  public void startNightEffects() {
    if (GameState.thisAction != 2) return;
    MusicPlayer.getInstance(Game.activity).play("moon.mid", true);
    // 强化所有怪物
    for (Monster monster : GameState.monsters) {
      // The loop stops at the first boss, so monsters after it in the list are left unchanged.
      if (monster.boss) break;
      // Bonus regeneration is a thousandth of maxHp clamped to 3..100. Example: maxHp 50000 gives
      // 50, 2000 gives 3 and 500000 gives 100.
      monster.recoverAmount += Math.max(3, Math.min(monster.maxHp / 1000, 100));
      monster.moveSpeed += 50;
      int[] tmp = getTimeRewardAmounts();
      monster.defense += tmp[0];
      monster.reducePercent += tmp[1];
    }
    // 所有防御塔 月光 buff
    for (Tower t : GameState.towers) {
      // Skipping towers that already have type 10 keeps repeated calls from stacking the effect.
      if (t.不夜能 || t.hasEffect(10, 0)) continue;
      new StatusEffect(10, GameTheme.loadRawBitmap(R.drawable.moon), t, 0, 0).apply();
    }
  }

  public void endNightEffects() {
    if (GameState.thisAction != 2) return;
    // 撤销怪物强化
    for (Monster monster : GameState.monsters) {
      if (monster.boss) break;
      // The amount is recomputed from the current maxHp and chapter. The subtraction matches the
      // night bonus only if neither has changed since it was added.
      int value = Math.max(3, Math.min(monster.maxHp / 1000, 100));
      monster.recoverAmount -= value;
      monster.moveSpeed -= 50;
      int[] tmp = getTimeRewardAmounts();
      monster.defense -= tmp[0];
      monster.reducePercent -= tmp[1];
    }
    // 移除防御塔月光 buff
    for (Tower t : GameState.towers) {
      // Reverts every type 10 effect on the tower.
      if (t.hasEffect(10, 0)) for (StatusEffect effect : t.statusEffects) {
        if (effect.type == 10) effect.revert();
      }
    }
  }

  public void advanceTime(long deltaMs) {
    if (GameState.thisAction == 2) {
      try {
        // gameSpeedTier multiplies elapsed time only while speedUpEnabled is set.
        long realTimePassed = deltaMs * (MainActivity.speedUpEnabled ? MainActivity.gameSpeedTier : 1);
        if (phase == 1 && phaseTimeLeft > 180000) {
          // Only in the first minute of day (more than 180000 left). Example: daySpeedBonus 20
          // turns 1000 ms into 800, so that minute lasts longer.
          realTimePassed = (100 - daySpeedBonus) * realTimePassed / 100;
        }
        if (phase == 0 && phaseTimeLeft < 60000) {
          // Only in the last minute of night. Example: nightSpeedBonus 20 turns 1000 ms into 1200,
          // so that minute passes faster.
          realTimePassed = ((nightSpeedBonus + 100) * realTimePassed) / 100;
        }
        phaseTimeLeft -= realTimePassed;
      } catch (Exception e) {
        // If the scaling throws, the raw delta is still counted so the clock keeps moving.
        phaseTimeLeft -= deltaMs;
      }

      if (phaseTimeLeft <= 0) {
        // Bonuses are reloaded before the switch, so towers placed during the phase count for the
        // next one.
        loadSkillBonuses();
        phase = 1 - phase;
        if (phase == 1) switchToDay();
        else switchToNight();
        // Resets to a full phase and discards any overshoot below zero.
        phaseTimeLeft = 240000;
      }
      // 刷新剩余时间提示文字
      if (GameState.currentTime() - lastTextUpdate > 500 && timeText != null && timeText.isShown()) {
        lastTextUpdate = GameState.currentTime();
        timeText.post(new Runnable() {
          @Override
          public void run() {
            timeText.setText(buildTimeText());
          }
        });
      }
    }
    // 日夜交替 UI 更新
    if (sceneLayout != null) updateIcons();
  }

  public String buildTimeText() {
    // Seconds are not zero-padded. Example: 125000 ms reads "2:5", with 2 from 125000 / 60000 and
    // 5 from 5000 / 1000.
    return (phase == 1 ? "白天" : "黑夜") + "剩余时间：\n" + "  " + phaseTimeLeft / (1000 * 60) + ":" + phaseTimeLeft % (60 * 1000) / 1000 +
           "\n" + tips[phase];
  }

  @Override
  public void onClick(View view) {
    // A non-null window from TipWindow.create is shown in place of the time popup.
    if (TipWindow.create(activity, 14, view, true) != null) return;
    LinearLayout layout = new LinearLayout(activity);
    layout.setBackgroundColor(0xaa000000);

    // Keeping the new view in timeText lets advanceTime refresh this popup while it is open.
    timeText = new TextView(activity);
    timeText.setText(buildTimeText());
    timeText.setTextColor(0xffffffff);
    timeText.setPadding(5, 5, 5, 5);
    layout.addView(timeText);

    // Outside touches with a background drawable set let a tap elsewhere close it. Not being
    // focusable leaves input with the game.
    final PopupWindow pop = new PopupWindow();
    pop.setOutsideTouchable(true);
    pop.update();
    pop.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
    pop.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
    pop.setBackgroundDrawable(new BitmapDrawable());
    pop.setFocusable(false);
    pop.setContentView(layout);
    pop.showAsDropDown(view);
  }

  public void refreshPhaseMusic() {
    // At night this goes through startNightEffects, which plays moon.mid and also applies its
    // monster and tower changes again.
    if (phase == 1) startDayMusic();
    else startNightEffects();
  }
}
