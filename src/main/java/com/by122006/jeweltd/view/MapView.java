/*
 * Renders a 37×37 tile map into an offscreen bitmap on each onDraw. drawBaseMap lays grass tiles,
 * translucent stripes, the fixed path cells and direction arrows at GameState.waypoints. onDraw
 * then adds towers and two home images, copies the buffer to the view and recycles it. setItems
 * must run before drawing, because the cell sizes and buffer dimensions come from the width it
 * receives. How bright the tiles are drawn depends on GameState.thisAction together with
 * DayNightCycle.phase or MainActivity.showFullInfo.
 */
package com.by122006.jeweltd.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.combat.DayNightCycle;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.tools.GridPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MapView extends View {
	
	/**
	 * Static grid dimensions, shared by every MapView.
	 */
	public static int mapColumns = 37;
	public static int mapRows = 37;
	// 地图上所有物件的集合
	private ArrayList<Tower> items;
	// 地图宽高
	private int mapWidth, mapHeight;
	// 单位格的宽和高
	private float cellWidth, cellHeight, cellSize;
	Bitmap grassBitmap;
	Bitmap pathBitmap;
	// 家视图
	Bitmap homeBitmap1 = null;
	Bitmap homeBitmap2 = null;

	// 缓冲区
	private Bitmap buffer;
	private Context context;

	public MapView(Context context) {
		super(context);
		this.context = context;
	}

	public void setItems(ArrayList<Tower> curItems, int mapWidth) {
		items = curItems;
		this.mapWidth = mapWidth;
		mapHeight = mapWidth;
		// Integer division happens before conversion to float: a width of 750 gives cells of 20,
		// leaving 10 pixels unused at the right and bottom.
		cellWidth = this.mapWidth / mapColumns;
		cellHeight = mapHeight / mapRows;
		cellSize = (cellHeight + cellWidth) / 2f;
		invalidate();// 强制重载本View的onDraw()方法
	}

	/**
	 * 绘制基础背景图
	 */
	public Canvas drawBaseMap() {
		boolean highlight;
		// In action 2 the brightness follows the day/night phase; otherwise it follows the
		// full-info setting.
		if (GameState.thisAction == 2) {
			highlight = DayNightCycle.phase == 1;
		} else {
			highlight = MainActivity.showFullInfo;
		}
		try {
			// A fresh buffer is allocated on every call, and onDraw recycles it after copying.
			buffer = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_4444);
		} catch (Exception e) {
			Log.e("error", "基础地图绘制错误");
		}
		Canvas cvsb = new Canvas(buffer);
		// 背景草地地图
		Paint paint;
		// Tiles are decoded on first use and decoded again if they were recycled.
		if (grassBitmap == null || grassBitmap.isRecycled()) {
			grassBitmap = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.ground_0));
		}
		if (pathBitmap == null || pathBitmap.isRecycled()) {
			pathBitmap = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.ground_1));
		}
		for (int i = 0; i < mapColumns; i++) {
			for (int j = 0; j < mapRows; j++) {
				paint = new Paint();
				RectF rect = new RectF();
				rect.set(cellWidth * i, cellHeight * j, cellWidth * i + cellWidth, cellWidth * j + cellHeight);
				cvsb.drawBitmap(grassBitmap, null, rect, paint);
				// Highlighted tiles get a stronger white overlay (alpha 0x33) than normal ones
				// (0x11).
				if (highlight) {
					paint.setColor(0x33ffffff);
					cvsb.drawRect(rect, paint);
				} else {
					paint.setColor(0x11ffffff);
					cvsb.drawRect(rect, paint);
				}
			}
		}
		try {
			// Every other column gets a full-height strip, and every other row a full-width strip
			// below, so cells where both overlap are tinted twice, giving a checked pattern.
			for (int i = 0; i < mapColumns; i += 2) {
				paint = new Paint();
				RectF rect = new RectF();
				rect.set(cellWidth * i, 0, cellWidth * i + cellWidth, mapWidth);
				if (highlight) {
					paint.setColor(0x22ffffff);
				} else {
					paint.setColor(0x11ffffff);
				}
				cvsb.drawRect(rect, paint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			for (int i = 0; i < mapRows; i += 2) {
				paint = new Paint();
				RectF rect = new RectF();
				rect.set(0, cellHeight * i, mapHeight, cellWidth * i + cellHeight);
				if (highlight) {
					paint.setColor(0x22ffffff);
				} else {
					paint.setColor(0x11ffffff);
				}
				cvsb.drawRect(rect, paint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 绘制道路
		for (int i = 0; i < mapColumns; i++) {
			for (int j = 0; j < mapRows; j++) {
				// Path cells cover column 4 at rows 4–18, column 18 at rows 4–32, column 32 at
				// rows 4–18, row 18 at columns 4–32, and rows 4 and 32 at columns 18–32.
				if ((j <= 18 && j >= 4 && i == 4) || (j <= 32 && j >= 4 && i == 18) || (j <= 18 && j >= 4 && i == 32)
						|| (i <= 32 && i >= 4 && j == 18) || (i <= 32 && i >= 18 && j == 4)
						|| (i <= 32 && i >= 18 && j == 32)
				) {
					paint = new Paint();
					RectF rect = new RectF();
					rect.set(cellWidth * i, cellHeight * j, cellWidth * i + cellWidth, cellHeight * j + cellHeight);
					cvsb.drawBitmap(pathBitmap, null, rect, paint);
				}
			}
		}
		// 绘制道路上箭头图片
		int[] p = { -1, R.drawable.img_map_right, R.drawable.img_map_up, R.drawable.img_map_left, R.drawable.img_map_down,
				R.drawable.img_map_right, -1 };
		// p is indexed by waypoint position, so this needs at most seven waypoints; the first and
		// last waypoints get no arrow, and their -1 entries are never read.
		for (int i = 1; i < GameState.waypoints.length - 1; i++) {
			GridPoint gridPoint = GameState.waypoints[i];
			paint = new Paint();
			InputStream inputStream = getResources().openRawResource(p[i]);
			RectF rect = new RectF();
			rect.set(gridPoint.x * cellWidth, gridPoint.y * cellHeight, gridPoint.x * cellWidth + cellWidth,
					gridPoint.y * cellHeight + cellHeight);
			cvsb.drawBitmap(BitmapFactory.decodeStream(inputStream), null, rect, paint);
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Paint plin = new Paint();
		// The final overlay is fully transparent when highlighted; otherwise it tints the whole
		// grid with a translucent colour.
		plin.setColor(highlight ? 0x00ffffff : 0x33a4005b);
		plin.setStyle(Paint.Style.FILL);
		RectF rect = new RectF();
		rect.set(0, 0, (float) mapColumns * cellWidth, (float) mapRows * cellHeight);
		cvsb.drawRect(rect, plin);
		return cvsb;
	}

	public RectF getItemBounds(Tower tower) {
		// Converts the tower's pixel position to a cell using Game's cell size, then maps it to
		// this view's cell size.
		int createCol = tower.posX / Game.cellWidth;
		int createRow = tower.posY / Game.cellHeight;
		float border = cellSize / 4;
		float ms = 0;
		// The inset shrinks as star rises: with cellSize 20, star 2 gives 5 - 2 = 3 pixels on each
		// side, and star 5 gives 0. Type 8 and dead towers fill the whole cell.
		if (tower.type != 8 && !tower.dead) {
			ms = border - ((float) tower.star * cellSize / 20f);
		}
		return new RectF(createCol * cellWidth + ms, createRow * cellHeight + ms,
				createCol * cellWidth + cellWidth - ms, createRow * cellHeight + cellHeight - ms);
	}

	public void drawItems(Canvas canvas) {
		for (Tower item : items) {
			RectF bounds = getItemBounds(item);
			if (!item.dead) {
				// Dead towers are drawn with the generic icon from Tower.loadIcon instead of their
				// own bitmap.
				canvas.drawBitmap(item.getScaledBitmap((int) bounds.width()), null, bounds, new Paint());
			} else {
				canvas.drawBitmap(Tower.loadIcon((int) bounds.width()), null, bounds, new Paint());
			}
		}
	}

	private void drawHomes(Canvas canvas) {
		if (homeBitmap1 == null || homeBitmap1.isRecycled()) {
			homeBitmap1 = GameState.loadBitmap(this.context, "home1.png");
		}
		// Home 1 covers a 3×3 cell block at columns 3–6 and rows 1–4; home 2 covers columns 33–36
		// and rows 30–33.
		canvas.drawBitmap(homeBitmap1, null, new RectF(3 * cellWidth, 1 * cellHeight, 6 * cellWidth, 4 * cellHeight),
				new Paint());
		if (homeBitmap2 == null || homeBitmap2.isRecycled()) {
			homeBitmap2 = GameState.loadBitmap(this.context, "home1.png");
		}
		// homeBitmap2 is reloaded from home2.png on every call, so the image drawn is home2.png
		// whatever the check above loaded.
		homeBitmap2 = GameState.loadBitmap(this.context, "home2.png");
		canvas.drawBitmap(homeBitmap2, null,
				new RectF((mapColumns - 4) * cellWidth, (mapRows - 7) * cellHeight, (mapColumns - 1) * cellWidth,
						(mapRows - 4) * cellHeight),
				new Paint());
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// 绘制基础背景图
			Canvas cvsb = drawBaseMap();
			// Items, homes and the final copy each sit in their own try, so a failure in one step
			// does not stop the others.
			try {
				// 绘制物件图片
				drawItems(cvsb);
			} catch (Exception e) {
			}
			try {
				// 绘制家图片
				drawHomes(cvsb);
			} catch (Exception e) {
			}
			// 在view上绘制拼块内容
			try {
				canvas.drawBitmap(buffer,null,new Rect(0,0,mapWidth,mapHeight),new Paint());
			} catch (Exception e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The buffer is released after every frame, so each onDraw rebuilds the map from
			// scratch.
			if (!buffer.isRecycled()) {
				try {
					buffer.recycle();
					buffer=null;
				} catch (Exception e) {
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
