/*
 * Festival theme that places timed special tiles in the static specials grid. Each SpecialTile
 * fades in and becomes live once its first duration has passed. When a tower stands on its cell,
 * triggerJewel runs, while triggerMonster gives a monster a reward or a buff. Both triggers end
 * the tile by moving its expire time to now, after which getTilePaint fades it out and update
 * marks it inactive. useDogs switches between a treasure image with rewards only and dog images
 * with effects chosen by type.
 */
package com.by122006.jeweltd.theme;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.LogUtil;
import com.by122006.jeweltd.combat.Buff;
import com.by122006.jeweltd.combat.Monster;
import com.by122006.jeweltd.combat.SkillInfo;
import com.by122006.jeweltd.combat.StatusEffect;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.effect.FollowTextSprite;
import com.by122006.jeweltd.effect.MovingSprite;
import com.by122006.jeweltd.effect.TextSprite;
import com.by122006.jeweltd.tools.BitmapUtil;
import com.by122006.jeweltd.view.Game;

public class NewYear extends GameTheme {
	
	@Override public String getName() {
		return "汪之财宝";
	}
	
	@Override public Bitmap getTileBitmap(int i, int j) {
		// Draws the image only for a live tile with a nonzero type, and only while
		// GameState.thisAction is 2.
		if (specials[i][j] == null || specials[i][j].type == 0 || !specials[i][j].active || GameState.thisAction != 2) return null;
		return loadThemeBitmap(getThemeDir(), specials[i][j].fileName);
	}
	
	/**
	 * One Paint is shared by every cell and its alpha is rewritten on each call. A cell with no
	 * tile therefore gets whatever alpha the previous call set.
	 */
	Paint paint = new Paint();
	
	@Override public Paint getTilePaint(int i, int j) {
		try {
			SpecialTile sp = specials[i][j];
			if (sp == null) { return paint; }
			// Fades in from alpha 100 to 255 over one duration D. Halfway through, 155 * (D/2) / D
			// gives 77, so alpha is 177.
			if (System.currentTimeMillis() - sp.startTime < SpecialTile.duration) {
				paint.setAlpha((int) (155 * (System.currentTimeMillis() - sp.startTime) / SpecialTile.duration) + 100);
			} else if (System.currentTimeMillis() - sp.expireTime > 0) {
				// After expiry, alpha falls from 255 to 100 over two durations. At expireTime it
				// is 255, and at expireTime + D it is 177.
				paint.setAlpha((int) (155 * ((SpecialTile.duration * 2) - System.currentTimeMillis() + sp.expireTime) / (SpecialTile.duration * 2)) + 100);
			} else paint.setAlpha(0xff);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paint;
	}
	
	@Override public boolean hasAnimation() {
		return true;
	}
	
	@Override public Bitmap getGround1(int i, int j) {
		return loadThemeBitmap(getThemeDir(), "ground_1.png");
	}
	
	@Override public Bitmap getGround2(int i, int j) {
		return loadThemeBitmap(getThemeDir(), "ground_2.png");
	}
	
	@Override public Bitmap getStone() {
		return loadThemeBitmap(getThemeDir(), "stone.png");
	}
	
	@Override public int getOffsetY() {
		// Lifts drawing by a quarter of a cell; a cellSize of 80 gives -20.
		return -Game.cellSize / 4;
	}
	
	/**
	 * When false, tiles show treasure and only reward monsters. When true, tiles show dog images
	 * and apply the buffs and status effects chosen by type.
	 */
	static public boolean useDogs = false;
	
	public static class SpecialTile {
		/**
		 * Inside spawn these briefly hold a cell index, then pixel coordinates. The other methods
		 * divide by cellSize to get the cell back.
		 */
		int gridX = 0;
		int gridY = 0;
		int type = 0;
		public boolean triggered = false;
		public boolean active = true;
		long expireTime = 0;
		long startTime = System.currentTimeMillis();
		public final static long duration = GameState.adjustTime(500);
		
		String fileName = "";
		
		public static long lastSpawnTime = 0;
		
		public static SpecialTile spawn(long duration) {
			SpecialTile tile = new SpecialTile();
			tile.expireTime = System.currentTimeMillis() + duration;
			tile.gridX = (int) (Game.gridColumns * Math.random());
			tile.gridY = (int) (Game.gridRows * Math.random());
			// The tile is stored before its coordinates are scaled, so the index is a cell and any
			// tile already there is replaced. With column 3 and cellSize 80, gridX ends at 240.
			specials[tile.gridX][tile.gridY] = tile;
			tile.gridX *= Game.cellSize;
			tile.gridY *= Game.cellSize;
			tile.type = (int) (Math.random() * 5) + 1;
			lastSpawnTime = System.currentTimeMillis();
			tile.fileName = getSpecialFileName(tile.type);
			return tile;
		}
		
		public void triggerMonster(Monster m) {
			LogUtil.logInfo("enemyGoIn");
			triggered = false;
			active = false;
			showEffect();
			// Moving the expiry to now starts the fade-out in getTilePaint, and update marks the
			// tile inactive two durations later.
			expireTime = System.currentTimeMillis();
			String label = "";
			
			if (!useDogs) {
				// The base amount is 20 to 49, multiplied by chapter / 10 + 1. At chapter 25 the
				// factor is 3, giving 60 to 147.
				m.showReward((int) (20 + (Math.random() * 30)) * (GameState.chapter / 10 + 1));
			} else {
				//自己造个状态
				Tower source = new Tower();
				// A new Tower holding the tile's image is passed as the source of each buff.
				source.bitmap = GameTheme.loadThemeBitmap(GameTheme.getTheme().getThemeDir(), specials[gridX / Game.cellSize][gridY / Game.cellSize].fileName);
				switch (type) {
					case 1: {
						// In every duration choice below, bosses get the shorter value.
						m.addBuff(new Buff(
								BitmapUtil.randomPick(new int[]{1, 4})
								, m, source, 2018, (m.boss ? 1000 : 3000), 400));
						label = "震慑";
					}
					break;
					case 2: {
						// Bosses always take this branch, and other monsters take it nine times in
						// ten. Otherwise the monster gets buff 9 with a very long value.
						if (Math.random() * 10 < 9 || m.boss) {
							m.addBuff(new Buff(BitmapUtil.randomPick(new int[]{6, 7, 8}), m, source, 2018,
									(m.boss ? 5 : 20) * 1000
									, 200));
						} else {
							m.addBuff(new Buff(9, m, source, 2018, 9999999, 200));
						}
						label = "剥夺";
					}
					break;
					case 3: {
						if (Math.random() * 10 < 5) {
							// Strength grows with chapter: at chapter 4 this branch gives 12 and
							// the other gives 32.
							m.addBuff(new Buff(0, m, source, 2018, (m.boss ? 5 : 20) * 1000, GameState.chapter * 3));
						} else {
							m.addBuff(new Buff(5, m, source, 2018, (m.boss ? 5 : 20) * 1000, GameState.chapter * GameState.chapter * 2));
						}
						label = "脆弱";
					}
					break;
					case 4: {
						m.addBuff(new Buff(10, m, source, 2018, (m.boss ? 5 : 20) * 1000, 4));
						label = "毁灭";
					}
					break;
					case 5: {
						m.addBuff(new Buff(3, m, source, 2018, (m.boss ? 5 : 20) * 1000, GameState.chapter * 8));
						label = "FFF";
					}
					break;
					case 6: {
						m.showReward((int) (20 + (Math.random() * 50)) * (GameState.chapter / 10 + 1));
						label = "招财";
					}
				}
				//飘浮字
				{
					FollowTextSprite t = new FollowTextSprite();
					t.show(label, 1500, Game.cellSize / 4, Game.frontEffects);
					t.setPosition(gridX - Game.cellWidth / 2, gridY);
					t.setTarget(m);
					Paint paint = new Paint();
					paint.setColor(Color.RED);
					paint.setTextSize((Game.cellSize / 2));
					paint.setFakeBoldText(true);
					paint.setStrokeWidth(4);
					t.setPaint(paint);
					t.setFade(1000, 100, 0);
					Game.frontEffects.add(t);
				}
			}
		}
		
		public void triggerJewel(Tower j) {
			LogUtil.logInfo("jewelGoIn");
			triggered = false;
			active = false;
			expireTime = System.currentTimeMillis();
			// The tile is spent even for a dead tower or when useDogs is false; only the effect
			// and label are skipped.
			if (!j.dead && useDogs) {
				showEffect();
				StatusEffect se;
				String label = "";
				switch (type) {
					case 1://dog0.png  dog1.png
						se = new StatusEffect(0, this.fileName, j, 2018, 70);
						se.apply();
						label = "攻速UP";
						break;
					case 2:
						se = new StatusEffect(1, this.fileName, j, 2018, 50);
						se.apply();
						label = "攻击力UP";
						break;
					case 3:
						se = new StatusEffect(3, this.fileName, j, 2018, 1);
						se.apply();
						label = "射程UP";
						break;
					case 4:
						se = new StatusEffect(4, this.fileName, j, 2018, 1);
						se.apply();
						label = "特效距离UP";
						break;
					case 5:
						se = new StatusEffect(9, this.fileName, j, 2018, 5);
						se.apply();
						label = "等级UP";
						break;
					case 6:
						j.addExp(0.5f);
						label = "GET EXP!";
						break;
				}
				{//飘浮字
					TextSprite t = new TextSprite();
					t.show(label, 2000, Game.cellSize / 2, Game.frontEffects);
					t.setPosition(j.posX - Game.cellWidth / 2, j.posY - Game.cellHeight / 4);
					Paint paint = new Paint();
					paint.setColor(Color.YELLOW);
					paint.setTextSize((Game.cellSize / 2));
					paint.setFakeBoldText(true);
					paint.setStrokeWidth(4);
					t.setPaint(paint);
					t.setFade(1200, 100, 0);
					Game.frontEffects.add(t);
				}
			}
		}
		
		public void showEffect() {
			MovingSprite ms = new MovingSprite();
			// Looks the image up through specials at this tile's cell, so it shows whichever tile
			// now holds that cell.
			Bitmap bitmap = loadThemeBitmap(getTheme().getThemeDir(), specials[gridX / Game.cellSize][gridY / Game.cellSize].fileName);
			ms.loadBitmap(bitmap, Game.frontEffects);
			ms.setSource((Tower) null);
			// Starts at the cell centre and moves by three cells and two cells over 2000, while
			// alpha goes from 255 to 50.
			ms.setPosition(gridX + Game.cellSize / 2, gridY + Game.cellSize / 2);
			ms.setTravelTime(2000);
			ms.setAlphaRange(255, 50);
			ms.setMove(Game.cellSize * 3, Game.cellSize * 2, 2000);
			Game.frontEffects.add(ms);
		}
		
		public void update() {
			if (System.currentTimeMillis() > expireTime) triggered = false;
			// Two durations after expiry is where the fade-out in getTilePaint ends.
			if (System.currentTimeMillis() > expireTime + duration * 2) active = false;
			//在duration 期间不可触发
			if (System.currentTimeMillis() - startTime < duration) triggered = false;
			// Towers are scanned only on the first pass inside the live window, because triggered
			// is then set. A tower placed later in that window does not fire the tile.
			if (System.currentTimeMillis() - startTime > duration && System.currentTimeMillis() < expireTime) {
				if (!triggered) {
					for (Tower j : GameState.towers) {
						// Matches by cell: with cellSize 80, a tower at posX 250 and a tile at
						// gridX 240 both give 3.
						if (j.posX / Game.cellSize == gridX / Game.cellSize && j.posY / Game.cellSize == gridY / Game.cellSize) {
							triggerJewel(j);
							break;
						}
					}
				}
				triggered = true;
			}
			
			if (!triggered) {
			
			}
		}
	}
	
	public static String getSpecialFileName(int type) {
		String fileName = "";
		// Without dogs every type uses treasure.png.
		if (!useDogs) {
			return "treasure.png";
		} else {
			// With dogs, each type picks one of two images through SkillInfo.randomChoice; any
			// other type gives an empty name.
			switch (type) {
				case 1: {
					fileName = SkillInfo.randomChoice("dog0.png", "dog1.png");
					break;
				}
				case 2: {
					fileName = SkillInfo.randomChoice("dog2.png", "dog3.png");
					break; }
				case 3: {
					fileName = SkillInfo.randomChoice("dog4.png", "dog5.png");
					break;
				}
				case 4: {
					fileName = SkillInfo.randomChoice("dog6.png", "dog7.png");
					break;
				}
				case 5: {
					fileName = SkillInfo.randomChoice("dog8.png", "dog9.png");
					break;
				}
				case 6: {
					fileName = SkillInfo.randomChoice("dog10.png", "dog11.png");
					break;
				}
			}
		}
		return fileName;
	}
	
	/**
	 * Indexed [column][row] and sized from Game's grid when the class loads.
	 */
	public static SpecialTile[][] specials = new SpecialTile[Game.gridColumns][Game.gridRows];
}
