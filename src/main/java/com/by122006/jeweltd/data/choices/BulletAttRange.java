/*
 * Gives the bullets of the highest-level jewel a damage aura when the choice is owned. The static
 * hook compares the firing jewel with the jewel of maximum level, and on a match makes the bullet
 * persist past hits, drops its target lock, quarters its speed and starts an Effect that follows
 * the bullet. That Effect damages each live monster it touches on a 200 ms tick, using the firing
 * jewel's percent attack and the choice value. It ends once the bullet is finished or its owner
 * leaves state 1.
 */
package com.by122006.jeweltd.data.choices;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.by122006.jeweltd.view.Game;

import j$.util.Collection$_EL;
import j$.util.Comparator$_CC;

import unnamed.Bullet;
import unnamed.ChoiceManager;
import unnamed.Effect;
import unnamed.GameState;
import unnamed.Jewel;
import unnamed.Monster;
import unnamed.OptionalValue;
import unnamed.Position;

public class BulletAttRange extends ChoiceManager.Choice {
    public static void applyHolyAura(Jewel monster, Bullet bullet) {
        if (!ChoiceManager.has(BulletAttRange.class)) return;
        // Only the highest-level jewel gets the aura
        OptionalValue opt = GameState.getJewels().max(Comparator$_CC.comparingDouble(m -> ((Jewel) m).level));
        // When several jewels share the top level, only the one max returns qualifies; an empty
        // jewel list gives an empty result and no aura.
        if (opt.isPresent() && opt.get() == monster) {
            bullet.removeOnHit = false;
            if (bullet.targetLock != null) {
                bullet.targetLock.release();
                bullet.targetLock = null;
            }
            // Quartering the speed makes the aura bullet take four times as long over the same
            // path, e.g. a speed of 8 becomes 2.
            bullet.speed /= 4f;
            new Effect() {
                // Starts at 0, so the first update ticks at once as long as the game clock is
                // already past 200.
                public long lastTickTime;
                @Override
                public Position getAnchor() {
                    // The anchor is the jewel that fired, while onMove keeps the effect's own
                    // position on the bullet.
                    return bullet.owner.getPosition();
                }

                @Override
                public void onUpdate(long deltaTime) {
                    // Damage tick every 200 ms
                    if (GameState.now() < lastTickTime + 200) return;
                    // finish() does not return, so the tick returns after it.
                    if (bullet.finished || bullet.owner.state != 1) {
                        this.finish();
                        return;
                    }
                    lastTickTime = GameState.now();
                    // The value is looked up on each tick rather than captured, so a change in the
                    // choice's value reaches auras already in flight.
                    int attLevel = ChoiceManager.getValue(BulletAttRange.class);
                    Collection$_EL.stream(GameState.monsters).filter(m -> ((Monster) m).state == 1).forEach(en -> {
                        Monster mon = (Monster) en;
                        // The reach is half a cell plus half the monster's size, so larger
                        // monsters are touched from farther away; a cell of 40 and a monster of
                        // size 20 give 30.
                        if (GameState.isInRange(mon, this, (Game.cellSize / 2) + (mon.getSize() / 2))) {
                            monster.attackByPercent(mon, attLevel);
                        }
                    });
                }

                @Override
                public void onRemoved() {
                }

                @Override
                public void onMove(long deltaTime) {
                    this.setPosition(bullet.getPosition());
                }

                @Override
                public void onDraw(Canvas canvas) {
                    Paint p = new Paint();
                    p.setColor(Color.WHITE);
                    p.setAlpha(120);
                    p.setStyle(Paint.Style.FILL);
                    // World coordinates go to screen by subtracting the offset and multiplying by
                    // scale; the radius is half a cell scaled by bullet size over 18, so a size-18
                    // bullet draws a half-cell circle.
                    canvas.drawCircle((getPosition().getX() - Game.offsetX) * Game.scale, (getPosition().getY() - Game.offsetY) * Game.scale, Game.cellSize / 2 * Game.scale * bullet.getSize() / 18.0F, p);
                }

                @Override
                public boolean isSolid() {
                    return false;
                }
            }.start();
        }
    }

    @Override
    public String getDescription(int attLevel) {
        return "等级最高的宝石产生的弹道具有伤害光环，每隔0.2秒对接触到的怪物造成其" + getCurrentValue() + "%攻击\n\n“神性”";
    }

    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 10;
    }

    @Override
    public String getIconPath() {
        return "choice/choice_bulletattrange.png";
    }

    @Override
    public String getName() {
        return "神圣之物";
    }

    @Override
    public int[] getValues() {
        return new int[]{10};
    }
}
