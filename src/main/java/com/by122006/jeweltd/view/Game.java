/*
 * Draws a grid-based tower-defence map onto a SurfaceView and turns touches into panning, pinch
 * zoom, selection, jewel placement and target locking. drawFrame locks the surface canvas and
 * calls draw, which copies targetOffsetX/Y into viewOffsetX/Y and then layers the ground, jewels,
 * monsters, beams, home, selection marks and effect sprites in a fixed order. Most state is static
 * (zoom, offsets, selection and effect lists) and is shared with GameState and MainActivity;
 * mapRect converts map pixels to screen pixels with the current offset and zoom. onTouch only
 * writes targetOffset, zoom and selection fields, so its changes show up on the next drawFrame.
 * Screen size, holder and activity are set by init, which reads getWidth/getHeight and so needs a
 * laid-out view before the first frame.
 */
package com.by122006.jeweltd.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.LogUtil;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.TipWindow;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.combat.Creep;
import com.by122006.jeweltd.combat.Monster;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.combat.DayNightCycle;
import com.by122006.jeweltd.effect.AnimSprite;
import com.by122006.jeweltd.theme.GameTheme;
import com.by122006.jeweltd.tools.BitmapUtil;
import com.by122006.jeweltd.tools.GridPoint;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class Game extends SurfaceView implements View.OnTouchListener {
	Context context;

	/**
	 * Finger position in map pixels while a jewel is being dragged; drawSelection draws aiming
	 * lines from each selected jewel to this point.
	 */
	private int dragTargetX;
	private int dragTargetY;

	/**
	 * Surface size in screen pixels, captured once in init and used for culling, clamping and
	 * full-screen fills.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Set by init; draw also synchronizes on it once it is non-null.
	 */
	public static MainActivity activity;

	public static int mapHeight = 2000, mapWidth = 2000;//初始值
	public static int cellWidth, cellHeight;
	public static int cellSize;
	public static int gridColumns, gridRows;
	static {
		// 37 x 37 cells over the 2000 px map: 2000 / 37 truncates to 54, so cellWidth, cellHeight
		// and cellSize are all 54 and the cells cover 1998 px, leaving 2 px past the last column
		// and row.
		gridColumns = 37;
		gridRows = 37;
		cellWidth = mapWidth / gridColumns;
		cellHeight = mapHeight / gridRows;
		cellSize = (cellHeight + cellWidth) / 2;
	}

	/**
	 * Screen pixels per map pixel; it stays 0 until init gives it a value.
	 */
	public static float zoom;
	/**
	 * Map-pixel point shown at the screen's top-left for the frame being drawn; draw copies it
	 * from targetOffsetX/Y at the start of each frame, so one frame uses a single offset even if
	 * touches arrive mid-draw.
	 */
	public static float viewOffsetX;
	public static float viewOffsetY;
	/**
	 * Offsets written by onTouch (pan and pinch) and clamped there to the map bounds.
	 */
	public static float targetOffsetY;
	public static float targetOffsetX;

	/**
	 * Indices into GameState.towers. It can be null after a deselect, so readers check it first.
	 */
	public static ArrayList<Integer> selectedJewelIds = new ArrayList<Integer>();
	/**
	 * Only read in ACTION_DOWN: selectedJewelIds is replaced by the touched jewel unless the
	 * current list is found in here.
	 */
	public static ArrayList<ArrayList<Integer>> selectionHistory = new ArrayList<ArrayList<Integer>>();

	/**
	 * showLayer gates drawing backEffects; showRanges gates the defence-range pass at the start of
	 * drawJewels.
	 */
	public static boolean showLayer = true, showRanges = false;
	/**
	 * Radius in map pixels of the white ring around activity.selected; a tap selection sets it to
	 * the tower's attRange.
	 */
	public static int selectedRadius = 0;

	/**
	 * Both lists are drawn after everything else, frontEffects first, so backEffects end up
	 * painted above them; drawEffects removes finished sprites from the list it draws.
	 */
	public static ArrayList<AnimSprite> frontEffects = new ArrayList<AnimSprite>();
	public static ArrayList<AnimSprite> backEffects = new ArrayList<AnimSprite>();

	public static boolean drawFrontEffects = true;
	/**
	 * Loaded lazily in renderScene; footprintBitmap2 marks the three moving highlighted footprints
	 * out of every ten.
	 */
	private Bitmap footprintBitmap1, footprintBitmap2;
	public static boolean debugFps = false;

	public SurfaceHolder surfaceHolder;
	/**
	 * Every callback method is empty; frames are drawn only when drawFrame is called.
	 */
	public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
								   int height) {
		}

		public void surfaceCreated(SurfaceHolder holder) {

		}

		public void surfaceDestroyed(SurfaceHolder holder) {

		}
	};
	/**
	 * When true, renderScene rebuilds the cached ground in frameBuffer; onTouch sets it on every
	 * touch event, so panning and zooming redraw the ground, while other frames reuse the cached
	 * image.
	 */
	public static boolean forceRedraw = false;
	/**
	 * The canvas locked by drawFrame; renderScene and drawFps draw onto it directly, so it is
	 * valid only between lockCanvas and unlockCanvasAndPost.
	 */
	Canvas backBuffer;

	/**
	 * Arrow bitmaps indexed like GameState.waypoints, decoded once on the first ground rebuild.
	 */
	public Bitmap[] mapIcons;
	/**
	 * The view listens to its own touches; onTouch returns false, so Android still passes each
	 * event to the view's own click and long-click handling.
	 */
	public Game(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setClickable(true);
		setLongClickable(true);
		setOnTouchListener(this);
	}

	/**
	 * Same as mapRectScaled with the current static zoom.
	 */
	public static Rect mapRect(Rect origin) {
		return mapRectScaled(origin, zoom);
	}

	/**
	 * Shifts a map-pixel rect by the view offset and scales it by zoom, returning a new Rect or
	 * null when it lies fully off screen; partly visible rects come back unclipped. Example:
	 * offset (100, 50), zoom 2, rect (154, 54, 208, 108) gives (54, 4, 108, 58) and then (108, 8,
	 * 216, 116).
	 */
	public static Rect mapRectScaled(Rect origin, float zoom) {
		Rect newRect = new Rect(origin);

		// Rect fields are ints, so each compound assignment with a float truncates toward zero.
		newRect.left -= viewOffsetX;
		newRect.top -= viewOffsetY;

		newRect.right -= viewOffsetX;
		newRect.bottom -= viewOffsetY;

		newRect.left *= zoom;
		newRect.top *= zoom;

		newRect.right *= zoom;
		newRect.bottom *= zoom;

		// A rect touching an edge exactly (right == 0, left == screenWidth) is still returned.
		if (newRect.right < 0)
			return null;
		if (newRect.left > screenWidth)
			return null;

		if (newRect.top > screenHeight)
			return null;
		if (newRect.bottom < 0)
			return null;

		return newRect;
	}

	/**
	 * Keeps the chosen new jewel and kills every other one in GameState.roundJewels. A null tower
	 * only refreshes the info panel.
	 */
	public static void keepJewel(Tower tower) {
		if (tower != null) {
			try {
				// Iterates a shallow copy, so changes to roundJewels while jewels die do not
				// disturb the loop; any exception stops the killing but the message and finishKeep
				// still run.
				ArrayList<Tower> towers = (ArrayList<Tower>) GameState.roundJewels.clone();
				for (Tower temp : towers) {
					if (!temp.equals(tower)) {
						temp.die();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			GameState.showMessage("保留了宝石："+tower.name);
			GameState.finishKeep(activity);
		}
		// Runs for a null tower too, which is how a null call only refreshes the panel.
		activity.refreshData();
	}

	/**
	 * Must run before drawFrame: it sets the screen size, the holder used to lock canvases, and
	 * the activity used as the draw lock.
	 */
	public void init(MainActivity activity) {
		Game.activity = activity;
		screenWidth = getWidth();
		screenHeight = getHeight();
		surfaceHolder = getHolder();
		setZOrderOnTop(false);
		surfaceHolder.addCallback(surfaceCallback);
		setFocusable(true);
		// Only the first init sets zoom since it is static. The division is integer: a 1080 px
		// wide screen gives 3240 / 2000 = 1, later clamped by onTouch to at least 0.81.
		if (zoom == 0) {
			zoom = screenWidth * 3 / mapWidth;
		}
		try {
			// Static and decoded once; RGB_565 has no alpha channel, so any see-through look in
			// drawMonsters comes only from the paint alpha.
			if (glowBitmap == null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				glowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beend, opts);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the background for a frame in two stages: a cached ground layer in frameBuffer,
	 * rebuilt only when forced or missing, then per-frame tiles, footprints, the placement marker
	 * and a tint drawn onto backBuffer, which is returned as the canvas for later layers.
	 */
	public Canvas renderScene() {
		// While a wave runs (thisAction 2) night follows DayNightCycle.phase 1; otherwise it
		// follows the showFullInfo switch.
		boolean renderNight = false;
		if (GameState.thisAction == 2) {
			renderNight = DayNightCycle.phase == 1;
		} else {
			renderNight = MainActivity.showFullInfo;
		}

		// frameBuffer matches the locked canvas size, so a recycled or missing buffer is recreated
		// here too.
		if (forceRedraw || frameBuffer == null || frameBuffer.isRecycled()) {
			forceRedraw = false;
			frameBuffer = Bitmap.createBitmap(backBuffer.getWidth(),
					backBuffer.getHeight(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(frameBuffer);
			canvas.drawColor(renderNight ? (MainActivity.showFullInfo ? 0xff22ff22 : 0xff00cd00) : 0xff228b22);

			float zoom = Game.zoom;
			// Visits only visible cells: columns from offset / cellWidth up to, but not including,
			// (offset + screenWidth / zoom) / cellWidth. With offset 100, width 1080 and zoom 2
			// the bound is 640 / 54 = 11.85, so columns 1 to 11 are drawn.
			for (int i = (int) (viewOffsetX / cellWidth); i < (viewOffsetX + screenWidth
					/ zoom)
					/ cellWidth; i++) {
				for (int j = (int) (viewOffsetY / cellHeight); j < (viewOffsetY + screenHeight
						/ zoom)
						/ cellHeight; j++) {
					Paint p = new Paint();
					Rect rect = new Rect();
					rect.set(i * cellWidth, j * cellHeight, i * cellWidth
							+ cellWidth, j * cellWidth + cellHeight);
					// Uses the local copy of zoom so the whole ground pass is scaled by one value.
					Rect target = mapRectScaled(rect, zoom);

					tileBitmap = GameTheme.getTheme().getGround2(i, j);

					if (target != null) {
						canvas.drawBitmap(tileBitmap, null, target, p);
					}
					// Each ground tile gets a translucent white wash, stronger at night.
					p.setColor(renderNight ? 0x33FFFFFF : 0x11FFFFFF);
					canvas.drawRect(target, p);
				}
			}

			try {
				// Stripes fall on odd columns only: an even start index steps back by one (2
				// becomes 1, 0 becomes -1), then every second column is washed.
				int j = (int) (viewOffsetX / cellWidth);
				if (j % 2 != 1) {
					j = j - 1;
				}
				for (int i = j; i < (viewOffsetX + screenWidth / Game.zoom)
						/ cellWidth; i += 2) {
					Paint p = new Paint();
					Rect rect = new Rect();
					// The rect spans viewOffsetY to mapHeight + viewOffsetY, which after mapRect
					// subtracts the offset covers screen rows from the top down.
					rect.set(i * cellWidth, (int) viewOffsetY, i * cellWidth
							+ cellWidth, mapHeight + (int) viewOffsetY);
					rect = mapRect(rect);
					p.setColor(renderNight ? 0x22FFFFFF : 0x11FFFFFF);
					if (rect != null) {
						canvas.drawRect(rect, p);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Same odd-index stripe rule as above, applied to rows.
				int j = (int) (viewOffsetY / cellHeight);
				if (j % 2 != 1) {
					j = j - 1;
				}
				for (int i = j; i < (viewOffsetY + screenHeight / Game.zoom)
						/ cellHeight; i += 2) {
					Paint p = new Paint();
					Rect rect = new Rect();
					rect.set((int) (viewOffsetX), i * cellHeight,
							mapWidth + (int) viewOffsetX, i * cellHeight + cellHeight);
					rect = mapRect(rect);
					p.setColor(renderNight ? 0x22FFFFFF : 0x11FFFFFF);
					if (rect != null) {
						canvas.drawRect(rect, p);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (int i = (int) (viewOffsetX / cellWidth); i < (viewOffsetX + screenWidth
					/ Game.zoom)
					/ cellWidth; i++) {
				for (int j = (int) (viewOffsetY / cellHeight); j < (viewOffsetY + screenHeight
						/ Game.zoom)
						/ cellHeight; j++) {
					// Cells on column 4 (rows 4 to 18), 18 (rows 4 to 32) and 32 (rows 4 to 18),
					// row 18 (columns 4 to 32) and rows 4 and 32 (columns 18 to 32); the same set
					// is the reject test below and gets the theme's ground1 image.
					boolean blocked = (((j <= 18 && j >= 4) && i == 4)
							|| ((j <= 32 && j >= 4) && i == 18)
							|| ((j <= 18 && j >= 4) && i == 32)
							|| ((i <= 32 && i >= 4) && j == 18)
							|| ((i <= 32 && i >= 18) && j == 4) || ((i <= 32 && i >= 18) && j == 32));
					if (blocked) {
						Paint p = new Paint();
						Rect rect = new Rect();
						rect.set(i * cellWidth, j * cellHeight, i * cellWidth
								+ cellWidth, j * cellHeight + cellHeight);
						Rect target = mapRect(rect);
						if (target != null) {
							overlayBitmap = GameTheme.getTheme().getGround1(i, j);
							canvas.drawBitmap(overlayBitmap, null, target, p);
						}
					}
				}
			}

			// One icon per waypoint index; the -1 entries sit at the ends, and the loops use only
			// indices 1 to waypoints.length - 2, so the first and last waypoint never get an icon.
			int[] icons = new int[]{-1, R.drawable.img_map_right,
					R.drawable.img_map_up, R.drawable.img_map_left,
					R.drawable.img_map_down, R.drawable.img_map_right, -1};
			if (mapIcons == null) {
				mapIcons = new Bitmap[icons.length];
				// Decoded once; later rebuilds reuse mapIcons even if waypoints change.
				for (int i = 1; i < GameState.waypoints.length - 1; i++) {
					InputStream is = getResources().openRawResource(icons[i]);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					mapIcons[i] = BitmapFactory.decodeStream(is, null, opts);
				}
			}
			for (int i = 1; i < GameState.waypoints.length - 1; i++) {
				GridPoint dp = GameState.waypoints[i];
				Paint p = new Paint();
				Rect rect = new Rect();
				rect.set(dp.x * cellWidth, dp.y * cellHeight, dp.x
						* cellWidth + cellWidth, dp.y * cellHeight + cellHeight);
				Rect target = mapRect(rect);
				if (target != null) {
					canvas.drawBitmap(mapIcons[i], null, target, p);
				}
			}
		}

		// Copies the cached ground to the whole screen; frameBuffer was made at the locked canvas
		// size, so this is unscaled when that matches the screen size.
		backBuffer.drawBitmap(frameBuffer, null,
				new RectF(0, 0, screenWidth, screenHeight), new Paint());

		// Per-frame tile pass over the same visible range; it is not cached, which suits themes
		// with animated tiles.
		for (int i = (int) (viewOffsetX / cellWidth); i < (viewOffsetX + screenWidth
				/ Game.zoom)
				/ cellWidth; i++) {
			for (int j = (int) (viewOffsetY / cellHeight); j < (viewOffsetY + screenHeight
					/ Game.zoom)
					/ cellHeight; j++) {
				boolean reject = (((j <= 18 && j >= 4) && i == 4)
						|| ((j <= 32 && j >= 4) && i == 18)
						|| ((j <= 18 && j >= 4) && i == 32)
						|| ((i <= 32 && i >= 4) && j == 18)
						|| ((i <= 32 && i >= 18) && j == 4) || ((i <= 32 && i >= 18) && j == 32));

				// The visible range can reach index 37: the map is 2000 px but 37 cells cover
				// 1998, so (offset + screen / zoom) / 54 can slightly exceed 37.
				if (!(i >= 0 && i < gridColumns && j >= 0 && j < gridRows))
					continue;

				// Reject cells get a per-frame tile only when the theme animates; failures on
				// single tiles are dropped so the rest still draw.
				if (!reject || GameTheme.getTheme().hasAnimation()) {
					try {
					Paint p = GameTheme.getTheme().getTilePaint(i, j);
					Bitmap tileBitmap = GameTheme.getTheme().getTileBitmap(i, j);
					if (tileBitmap != null) {
						Rect target = new Rect();
						target.set(i * cellWidth, j * cellHeight, i
								* cellWidth + cellWidth, j * cellHeight
								+ cellHeight);
						target = mapRect(target);
						if (target != null) {
							backBuffer.drawBitmap(tileBitmap, null, target, p);
						}
					}
				} catch (Exception e) {
				}
				}
			}
		}

		// draw walk paths
		if (activity.roadTouched) {
			// A path with fewer than 3 points is treated as missing and recomputed from index 0.
			if (GameState.walkPath == null || GameState.walkPath.size() < 3) {
				GameState.findPath(0);
			}
			// Each footprint needs the next point to pick its direction, so the last point gets
			// none.
			for (int i = 0; i < GameState.walkPath.size() - 1; i++) {
				try {
					GridPoint dp = GameState.walkPath.get(i);
					if (footprintBitmap1 == null || footprintBitmap1.isRecycled()) {
						footprintBitmap1 = BitmapUtil.loadResource(context,
								R.drawable.footpoint1, 0);
					}
					if (footprintBitmap2 == null || footprintBitmap2.isRecycled()) {
						footprintBitmap2 = BitmapUtil.loadResource(context,
								R.drawable.footpoint2, 0);
					}

					Bitmap footprint;
					Paint p = new Paint();
					p.setAlpha(200);
					Matrix matrix = new Matrix();
					float angle = 0;
					GridPoint next = GameState.walkPath.get(i + 1);

					// The step to the next point picks the rotation: left 0, up 90, right 180,
					// down 270; a zero step draws nothing and any other step keeps angle 0.
					if (!(next.x - dp.x == 0 && next.y - dp.y == 0)) {
						if (next.x - dp.x == -1 && next.y - dp.y == 0)
							angle = 0;

						if (next.x - dp.x == 0 && next.y - dp.y == -1)
							angle = 90;

						if (next.x - dp.x == 1 && next.y - dp.y == 0)
							angle = 180;

						if (next.x - dp.x == 0 && next.y - dp.y == 1)
							angle = 270;

						// Matrix order matters: rotate about the bitmap centre, scale to one cell
						// in screen pixels, then move to the cell's top-left on screen; both
						// frames use footprintBitmap1's size for the scale.
						matrix.postRotate(angle, footprintBitmap1.getWidth() / 2,
								footprintBitmap1.getHeight() / 2); // 旋转
						matrix.postScale((float) cellWidth / footprintBitmap1.getWidth()
										* Game.zoom,
								(float) cellHeight / footprintBitmap1.getHeight()
										* Game.zoom); // 放大缩小比例
						matrix.postTranslate((dp.x * cellWidth - viewOffsetX) * Game.zoom,
								(dp.y * cellHeight - viewOffsetY) * Game.zoom);

						footprint = footprintBitmap1;
						// footFrame advances at most once per 100 ms tick and wraps from 9 back to
						// 0.
						if (System.currentTimeMillis() / 100 % 1000 != lastFootTick) {
							footFrame++;
							lastFootTick = System.currentTimeMillis() / 100 % 1000;
							if (footFrame >= 10)
								footFrame = 0;
						}
						// Three of every ten footprints use the second image, and the group moves
						// one step per tick; with footFrame 8 the indices ending in 8, 9 and 0 are
						// marked.
						if (i % 10 == footFrame || i % 10 == (footFrame + 1) % 10
								|| i % 10 == (footFrame + 2) % 10) {
							footprint = footprintBitmap2;
						}
						backBuffer.drawBitmap(footprint, matrix, p);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// placeRow holds the column (x) and placeCol the row (y), as onTouch stores them from
		// touchPositionX and touchPositionY.
		if (GameState.putStyleButton && activity.placeRow >= 0 && activity.placeCol >= 0) {
			Paint p = new Paint();
			Rect rect = new Rect();
			rect.set(activity.placeRow * cellWidth, activity.placeCol * cellHeight,
					activity.placeRow * cellWidth + cellWidth, activity.placeCol * cellHeight + cellHeight);
			Rect target = mapRect(rect);

			if (selectBitmap == null) {
				selectBitmap = GameTheme.getTheme().getPutPlace();
			}
			if (target != null) {
				backBuffer.drawBitmap(selectBitmap, null, target, p);
			}

			// The next jewel's image is drawn inside the marker, inset 10 map pixels on each side.
			target = new Rect(activity.placeRow * cellWidth + 10, activity.placeCol * cellHeight + 10,
					activity.placeRow * cellWidth + cellWidth - 10, activity.placeCol * cellHeight + cellHeight - 10);
			// nextJewel indexes jewelConfigs, whose entries are JSON strings with an "img" file
			// name; a parse or load failure leaves jewelMap null and skips the draw.
			if (GameState.nextJewel >= 0) {
				Bitmap jewelMap = null;
				try {
					JSONObject jewelJson = new JSONObject(GameState.jewelConfigs.get(GameState.nextJewel));
					String img = jewelJson.optString("img");
					jewelMap = GameState.loadBitmap(activity, img);
				} catch (Exception e) {
					e.printStackTrace();
				}
				target = mapRect(target);
				if (target != null && jewelMap != null)
					backBuffer.drawBitmap(jewelMap, null, target, p);
			}
		}
		// Final full-screen tint: at night 0xffffff has zero alpha and leaves the frame unchanged;
		// by day the colour is painted at alpha 0x33 of 255.
		Paint p = new Paint();
		p.setColor(renderNight ? (0xffffff) : (0x33A4005B));
		p.setStyle(Paint.Style.FILL);
		backBuffer
				.drawRect(new RectF(0, 0, screenWidth, screenHeight), p);
		return backBuffer;
	}

	/**
	 * Draws defence ranges, jewel auras, jewel bitmaps, the new-jewel marker, the selection ring
	 * and short names. It iterates over copies of GameState.towers.
	 */
	public void drawJewels(Canvas canvas) {
		// Range squares are drawn first so jewels and auras sit on top.
		if (showRanges) {
			ArrayList<Tower> array = (ArrayList<Tower>) GameState.towers
					.clone();
			for (Tower jewel : array) {

				if (jewel.dead)
					continue;

				if (jewel.motive != 0) {
					Paint p = new Paint();
					p.setColor(0xff8B1C62);
					// For example, exp 100 and point 10 give 20 + 50 = 70. The value is
					// capped at 150.
					int alpha = (int) (20 + 1.0f * jewel.exp
							* jewel.point / 20);
					alpha = alpha > 150 ? 150 : alpha;
					p.setAlpha(alpha);
					Rect rect = new Rect();
					// Half side is 1.5 x motive, truncated: motive 100 gives a 300 map-pixel
					// square centred on the jewel.
					int lenght = (int) (jewel.motive * 1.5);
					rect.set(jewel.posX - lenght, jewel.posY - lenght,
							jewel.posX + lenght, jewel.posY + lenght);
					Rect target = mapRect(rect);
					if (target != null) {
						canvas.drawBitmap(GameState.loadBitmap(activity,
								"removearound_magicdefence.png"), null, target, p);
					}
				}
			}
		}

		// 画光环
		try {
			// Every jewel's aura sprites are drawn before any jewel bitmap, so auras stay beneath
			// all jewels; errors in this pass are dropped.
			ArrayList<Tower> array = (ArrayList<Tower>) GameState.towers
					.clone();
			for (Tower jewel : array) {
				if (jewel.dead)
					continue;

				if (jewel.effects != null && jewel.effects.size() != 0) {
					drawEffects(canvas, jewel.effects);
				}
			}
		} catch (Exception e) {
		}

		ArrayList<Tower> array = (ArrayList<Tower>) GameState.towers
				.clone();
		for (Tower jewel : array) {
			try {
				// Each jewel has its own try, so one bad jewel does not stop the others from
				// drawing.
				Rect rect = jewelBounds(jewel);


				// Dead jewels are drawn as the Tower icon, shifted down by the theme's Y offset.
				if (jewel.dead) {
					try {
						rect.top += GameTheme.getTheme().getOffsetY();
						rect.bottom += GameTheme.getTheme().getOffsetY();
					} catch (Exception e) {
					}

					Rect target = mapRect(rect);
					if (target != null) {
						canvas.drawBitmap(Tower.loadIcon(rect.width()),
								null, target, new Paint());
					}

				} else {
					Rect target = mapRect(rect);
					// Jewels in this round's new set get a pale disc of radius cellSize / 2 - 1 =
					// 26 map pixels under them.
					if (GameState.roundJewels.indexOf(jewel) != -1) {
						Paint shadePaint = new Paint();
						shadePaint.setColor(0x66CDCDB4);
						canvas.drawCircle((jewel.posX - viewOffsetX) * zoom,
								(jewel.posY - viewOffsetY) * zoom,
								(cellSize / 2 - 1) * zoom, shadePaint);
					}
					if (target != null && jewel.active) {
						// Grows the drawn bitmap of an active jewel by cellSize / 5 screen px on each
						// side.
						target.left -= cellSize / 5;
						target.right += cellSize / 5;
						target.top -= cellSize / 5;
						target.bottom += cellSize / 5;
					}
					try {
						// When this animation exists it draws itself, so target and the active
						// growth above are not used for it.
						if (jewel.本体动画 == null) {
							if (target != null)
								canvas.drawBitmap(jewel.bitmap, null, target, new Paint());
						} else {
							jewel.本体动画.draw(canvas);
						}
					} catch (Exception e) {
						// 显示的时候不考虑这点异常
						e.printStackTrace();
					}

					// 选择状态
					if (jewel != null && !jewel.dead) {
						// Ring radius is selectedRadius, which a tap sets to the tower's attack
						// range.
						if (jewel == activity.selected) {
							Paint ringPaint = new Paint();
							ringPaint.setColor(0xffffffff);
							ringPaint.setStyle(Paint.Style.STROKE);
							ringPaint.setStrokeWidth(2 * zoom);

							canvas.drawCircle((jewel.posX - viewOffsetX) * zoom,
									(jewel.posY - viewOffsetY) * zoom,
									selectedRadius * zoom, ringPaint);

						}
					}
					Paint paint = new Paint();
					boolean showL = MainActivity.showFullInfo;
					// Without full info the alpha byte is lowered by 0x55, e.g. 0xFF becomes 0xAA;
					// this assumes the theme colour's alpha is at least 0x55.
					paint.setColor(showL ? GameTheme.getTheme().getScoreColor() :  GameTheme.getTheme().getScoreColor() - 0x55000000);
					// Text height is cellSize / 3 = 18 map pixels, scaled by zoom.
					paint.setTextSize(cellSize / 3 * zoom);
					paint.setAntiAlias(true);
					// The short name's baseline sits at the cell's bottom-left corner: posX - 27,
					// posY + 27 in map pixels.
					canvas.drawText(jewel.shortname, (jewel.posX - cellWidth / 2 - viewOffsetX)
							* zoom, (jewel.posY + cellHeight / 2 - viewOffsetY)
							* zoom, paint);
				}
			} catch (Exception e) {
			}
		}
	}

	public void drawMonsters(Canvas canvas) {
		// 画怪
		try {
			// First pass draws bodies of live (state 1) and dying (state 2) monsters; the second
			// pass adds bars and icons so they lie above every body.
			ArrayList<Monster> array = (ArrayList<Monster>) GameState.monsters
					.clone();
			for (Monster module : array) {
				// Live monsters' veto sprites go under their body.
				if (module.state == 1) {
					drawEffects(canvas, module.vetoSkills);
				}
				if (module.state != 1 && module.state != 2)
					continue;

				int left, top, right, bottom;
				// Box sizes with 54 px cells: boss 2 x (18 + 54) = 144 px, essence 54 px, others
				// 36 px, each centred on the monster.
				if (module.boss) {
					left = (int) module.posX - cellWidth / 3 - cellWidth;
					top = (int) module.posY - cellHeight / 3 - cellHeight;
					right = (int) module.posX + cellWidth / 3 + cellWidth;
					bottom = (int) module.posY + cellHeight / 3 + cellHeight;
				} else if (module.essence) {
					left = (int) module.posX - cellWidth / 2;
					top = (int) module.posY - cellHeight / 2;
					right = (int) module.posX + cellWidth / 2;
					bottom = (int) module.posY + cellHeight / 2;
				} else {
					left = (int) module.posX - cellWidth / 3;
					top = (int) module.posY - cellHeight / 3;
					right = (int) module.posX + cellWidth / 3;
					bottom = (int) module.posY + cellHeight / 3;
				}
				Rect rect = new Rect(left, top, right, bottom);

				Paint p = new Paint();
				// Dying monsters fade from alpha 130 toward 30 over 1500 ms (750 ms gives 130 - 50
				// = 80); outside that window alpha is 0.
				if (module.state == 2) {
					long v = GameState.currentTime() - module.deathTime;
					p.setAlpha((v > 0 && v < (1500)) ? (int) (130 - (v) * 100 / (1500))
							: 0);
				} else if (module.glowStartTime != -1
						&& GameState.currentTime() - module.glowStartTime < 5000) {
					// A glow started in the last 5 seconds draws the body at alpha 150.
					p.setAlpha(150);
				}
				Rect target = mapRect(rect);
				if (target != null) {
					canvas.drawBitmap(module.image, null, target, p);
				}
				// Flagged live monsters get the glow image a third of a cell larger on each side,
				// with alpha picked at random from 40 to 69 each frame.
				if (module.flagged && module.state == 1) {
					Paint glowPaint = new Paint();
					int percent = (int) (40 + Math.random() * 30);
					glowPaint.setAlpha(percent);
					target = Game
							.mapRect(new Rect(left - cellWidth / 3, top - cellHeight
									/ 3, right + cellWidth / 3, bottom
									+ cellHeight / 3));
					if (target != null) {
						canvas.drawBitmap(glowBitmap, null, target, glowPaint);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Bars are built in offset-relative map pixels and multiplied by zoom directly, without
		// mapRect's culling.
		try {
			ArrayList<Monster> array = (ArrayList<Monster>) GameState.monsters
					.clone();
			for (Monster module : array) {
				if (module.state == 1) {
					if (!module.boss) {
						// The bar spans the monster's box width, 2 x 18 = 36 map pixels for a
						// normal monster.
						int hpLeft = (int) module.posX - cellWidth / 3 - (int)viewOffsetX;
						int hpTop = (int) module.posY - cellHeight / 3 - (int)viewOffsetY;
						int hpRight = (int) module.posX + cellWidth / 3 - (int)viewOffsetX;

						// Bars appear only once a monster has lost health.
						if (module.hp != module.maxHp) {
							Paint p = new Paint();

							p.setColor(0xff696969);
							// Three layers: a dark 4 px frame, a grey inner strip inset 1 px, and
							// a red fill of width (hpRight - hpLeft) x hp / maxHp, e.g. 36 x 50 /
							// 200 = 9 map pixels.
							canvas.drawRect(zoom * (hpLeft - 1), zoom * (hpTop - 9),
									zoom * (hpRight + 1), zoom * (hpTop - 5), p);
							p.setColor(0xffbbbbbb);
							canvas.drawRect(zoom * hpLeft, zoom * (hpTop - 9 + 1),
									zoom * hpRight, zoom * (hpTop - 5 - 1), p);
							p.setColor(0xffee2c2c);
							canvas.drawRect(zoom * hpLeft, zoom * (hpTop - 9 + 1), zoom
											* (hpLeft + (hpRight - hpLeft) * module.hp
											/ module.maxHp),
									zoom * (hpTop - 5 - 1), p);
						}
						// The damage view adds an icon over 10 to 50 percent of the bar width and
						// the monster's reward value beside it, just above the bar.
						if (MainActivity.showDamage && module.state == 1) {
							Paint p = new Paint();
							p.setTextSize(14 * zoom);
							p.setColor(0xAAFF0000);
							if (attBitmap == null || attBitmap.isRecycled()) {
								attBitmap = BitmapUtil.loadResource(activity, R.drawable.att, 2);
							}

							p.setAntiAlias(true);
								canvas.drawBitmap(attBitmap,
										null, new Rect((int) (((hpRight - hpLeft)
														* 1 / 10 + hpLeft - 1) * zoom),
												(int) (((hpTop - 11 - 5)) * zoom),
												(int) (((hpRight - hpLeft) * 5 / 10 + hpLeft)
														* zoom), (int) ((hpTop - 5)
														* zoom)), new Paint());
							canvas.drawText(module.reward + "",
									(((hpRight - hpLeft) * 4 / 10 + hpLeft + 2) * zoom),
									(hpTop - 5) * zoom, p);
						}

						// buff icons stop at the first buff with trigger type 2 or 12
						for (int i = 0; i < Math.min(module.buffs.size(), 4)
								&& module.buffs.get(i).type != 2
								&& module.buffs.get(i).type != 12; i++) {
							// Icons are barGap (10) map pixels square, spaced barGap + 1 apart, in
							// a row 10 px above the box, at most 4 for a normal monster.
							Rect target = mapRect(new Rect(
									(int) module.posX - cellWidth / 3 + (barGap + 1)
											* i,
									(int) module.posY - cellHeight / 3 - barGap - 10,
									(int) module.posX - cellWidth / 3
											+ (i + 1) * (barGap + 1),
									(int) module.posY - cellHeight / 3 - 10));
							if (target != null) {
								canvas.drawBitmap(module.buffs.get(i).icon, null, target,
										new Paint());
							}
						}

					} else {
						// A boss bar is widened by a cell on each side to match its larger box,
						// 144 map pixels in all; it may show up to 10 buff icons at double size.
						int hpLeft = (int) module.posX - cellWidth / 3 - (int)viewOffsetX
								- cellWidth;
						int hpTop = (int) module.posY - cellHeight / 3 - (int)viewOffsetY
								- cellHeight;
						int hpRight = (int) module.posX + cellWidth / 3 - (int)viewOffsetX
								+ cellWidth;
						if (module.hp != module.maxHp) {
							Paint p = new Paint();
							p.setColor(0xff696969);
							canvas.drawRect(zoom * (hpLeft - 1), zoom * (hpTop - 9),
									zoom * (hpRight + 1), zoom * (hpTop - 5), p);
							p.setColor(0xffbbbbbb);
							canvas.drawRect(zoom * hpLeft, zoom * (hpTop - 9 + 1),
									zoom * hpRight, zoom * (hpTop - 5 - 1), p);

							p.setColor(0xffee2c2c);
							canvas.drawRect(zoom * hpLeft, zoom * (hpTop - 9 + 1), zoom
											* (hpLeft + (hpRight - hpLeft) * module.hp
											/ module.maxHp),
									zoom * (hpTop - 5 - 1), p);
						}

						// buff icons stop at the first buff with trigger type 2 or 12
						for (int i = 0; i < Math.min(module.buffs.size(), 10)
								&& module.buffs.get(i).type != 2
								&& module.buffs.get(i).type != 12; i++) {
							Rect target = mapRect(new Rect(
									(int) module.posX - cellWidth / 3 - cellWidth + (barGap * 2 + 1)
											* i,
									(int) module.posY - cellHeight / 3 - cellHeight
											- barGap * 2 - 10,
									(int) module.posX - cellWidth / 3 - cellWidth
											+ (i + 1) * (barGap * 2 + 1),
									(int) module.posY - cellHeight / 3 - cellHeight - 10));
							if (target != null) {
								canvas.drawBitmap(module.buffs.get(i).icon, null, target,
										new Paint());
							}
						}
					}

					// Live monsters' 庇护 sprites are drawn last, above their bars.
					drawEffects(canvas, module.bihuSkills);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Highlighted projectiles draw as a line from attacker to target, a 5 x zoom fill-colour line
	 * under a 3 x zoom stroke-colour line; the others draw their bitmap centred on x, y.
	 */
	public void drawBeams(Canvas canvas) {
		// 画子弹
		ArrayList<Creep> array = (ArrayList<Creep>) GameState.creeps
				.clone();
		// Each projectile has its own try, so a failing one does not stop the rest.
		for (Creep projectile : array) {
			try {
			if (projectile.highlighted) {
				Paint p = new Paint();
				p.setColor(projectile.fillColor);
				// 子弹边框
				p.setStrokeWidth(5 * zoom);
				// 子弹的线
				canvas.drawLine(
						(projectile.attacker.posX - viewOffsetX) * zoom,
						(projectile.attacker.posY - viewOffsetY) * zoom,
						(projectile.target.posX - viewOffsetX) * zoom,
						(projectile.target.posY - viewOffsetY) * zoom, p);

				Paint strokePaint = new Paint();
				// Critical hits from attackers with median 112 or 113 get a fixed stroke colour
				// instead of their own.
				if (projectile.critical) {
					if (projectile.attacker.median == 112
							|| projectile.attacker.median == 113) {
						strokePaint.setColor(0xFF8B658B);
					} else {
						strokePaint.setColor(projectile.strokeColor);
					}
				} else {
					strokePaint.setColor(projectile.strokeColor);
				}

				strokePaint.setStrokeWidth(3 * zoom);
				canvas.drawLine(
						(projectile.attacker.posX - viewOffsetX) * zoom,
						(projectile.attacker.posY - viewOffsetY) * zoom,
						(projectile.target.posX - viewOffsetX) * zoom,
						(projectile.target.posY - viewOffsetY) * zoom, strokePaint);

			} else {
				if (projectile.bitmap != null && !projectile.bitmap.isRecycled()) {
					Rect rect = new Rect();
					rect.set(projectile.x - projectile.width / 2,
							projectile.y - projectile.height / 2,
							projectile.x + projectile.width / 2,
							projectile.y + projectile.height / 2);
					Rect target = mapRect(rect);
					if (target != null) {
						canvas.drawBitmap(projectile.bitmap, null, target, new Paint());
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		}
	}

	/**
	 * Cell-sized rect around the jewel, inset by cellSize / 4 - star * cellSize / 20. Star 0
	 * gives 13 px and star 2 gives 8 px. From star 6 on the inset is negative and the jewel
	 * grows past its cell.
	 */
	public Rect jewelBounds(Tower jewel) {
		int shrink = cellSize / 4;
		int inset;
		// Type 8 and dead jewels use the full cell.
		if (jewel.type != 8 && !jewel.dead) {
			inset = shrink - jewel.star * cellSize / 20;
		} else {
			inset = 0;
		}
		// Compact jewels shrink 30 percent more, truncated: an inset of 13 becomes 16.
		if (jewel.compact) {
			inset = (int) (inset * 1.3f);
		}
		return new Rect(jewel.posX - cellWidth / 2 + inset, jewel.posY - cellHeight / 2 + inset,
				jewel.posX + cellWidth / 2 - inset, jewel.posY + cellHeight / 2 - inset);
	}

	Bitmap homeBitmap1 = null, homeBitmap2 = null;
	/**
	 * Draws the two home images at fixed cells and, below full health, a castle bar over the
	 * second one.
	 */
	private void drawHome(Canvas canvas) {
		// 水晶
		if (homeBitmap1 == null || homeBitmap1.isRecycled()) {
			homeBitmap1 = GameState.loadBitmap(activity, "home1.png");
		}
		Rect rect = new Rect();
		// First home covers cells 3 to 5 across and 1 to 3 down, 3 x 3 cells.
		rect.set(cellWidth * 3, cellHeight * 1, cellWidth * 6, cellHeight * 4);
		Rect target = mapRect(rect);
		if (target != null) {
			canvas.drawBitmap(homeBitmap1, null, target, new Paint());
		}
		if (homeBitmap2 == null || homeBitmap2.isRecycled()) {
			homeBitmap2 = GameState.loadBitmap(activity, "home2.png");
		}

		rect = new Rect();
		// Second home covers columns 33 to 35 and rows 30 to 32 on the 37 x 37 grid.
		rect.set(cellWidth * (gridColumns - 4),
				cellHeight * (gridRows - 7),
				cellWidth * (gridColumns - 1),
				cellHeight * (gridRows - 4));
		target = mapRect(rect);
		if (target != null) {
			canvas.drawBitmap(homeBitmap2, null, target, new Paint());
		}

		// 生命条
		if (GameState.castleHp != 100) {
			// The castle bar extends a cell and a third past the home on each side, placed above
			// it; castleHp 100 counts as full and hides it.
			int hpLeft = cellWidth * (gridColumns - 4) - cellWidth / 3 - cellWidth - (int) viewOffsetX;
			int hpTop = cellHeight * (gridRows - 7) - cellHeight / 3 - cellHeight - (int) viewOffsetY;
			int hpRight = cellWidth * (gridColumns - 1) + cellWidth / 3 + cellWidth - (int) viewOffsetX;

			Paint p = new Paint();
			p.setColor(0xff696969);
			canvas.drawRect(zoom * (hpLeft - 1), zoom * (hpTop - 9),
					zoom * (hpRight + 1), zoom * (hpTop - 5), p);

			p.setColor(0xff998899);

			canvas.drawRect(zoom * hpLeft, zoom * (hpTop - 9 + 1),
					zoom * hpRight, zoom * (hpTop - 5 - 1), p);

			p.setColor(0xffee2c2c);

			// Negative health is clamped to 0; the fill is hp percent of the width, so castleHp 40
			// fills 40 percent.
			int hp = GameState.castleHp < 0 ? 0 : GameState.castleHp;
			canvas.drawRect(zoom * hpLeft, zoom * (hpTop - 9 + 1), zoom
							* (hpLeft + hp * (hpRight - hpLeft) / 100),
					zoom * (hpTop - 5 - 1), p);

		}
	}

	private double lastPinchDistance;
	Bitmap tileBitmap, overlayBitmap;
	private static Bitmap selectBitmap;
	Bitmap attBitmap;

	/**
	 * Distance between the first two pointers; ACTION_POINTER_DOWN and ACTION_MOVE call it only
	 * once pointerCount is 2.
	 */
	private double pinchDistance(MotionEvent e) {
		float dx = e.getX(0) - e.getX(1);
		float dy = e.getY(0) - e.getY(1);
		return Math.sqrt(dx * dx + dy * dy);
	}
	/**
	 * Screen-pixel position and time of the last ACTION_DOWN, used on release to tell a tap or
	 * long press from a move.
	 */
	long touchDownTime;
	int touchDownX;
	int touchDownY;
	/**
	 * Live monster under the finger during a jewel drag; ACTION_UP locks it as the selected
	 * jewels' target.
	 */
	public static Monster hoverMonster;


	/**
	 * Static initializers run in source order, so the grid block above has already set cellSize to
	 * 54 and barGap is 10.
	 */
	static int barGap = cellSize/5;

	/**
	 * FPS counting state for drawFps; fpsInterval is the sampling window in milliseconds.
	 */
	long lastFpsTime=System.currentTimeMillis();
	int frameCount=0;
	int fps=0;
	static long fpsInterval=500;
	/**
	 * Cached ground image from renderScene, kept across frames until forceRedraw or recycling.
	 */
	public Bitmap frameBuffer=null;

	/**
	 * Attacking jewel found at ACTION_DOWN within two cells of the finger.
	 */
	private Tower touchedJewel;
	/**
	 * Last single-finger screen position, used for pan deltas.
	 */
	float touchX = 0, touchY = 0;
	/**
	 * pointerCount tracks fingers down; activePointers stays higher after a pinch so the remaining
	 * finger does not pan.
	 */
	private int pointerCount = 0;
	private int activePointers = 0;
	/**
	 * True while a jewel drag is in progress; it turns panning off and turns the aiming lines on.
	 */
	private boolean dragging = false;
	/**
	 * Locks on this, and draw locks on the activity too; the canvas is posted in finally only when
	 * lockCanvas returned one, and draw errors are dropped so the post still happens.
	 */
	public void drawFrame() {
		synchronized (this) {
			try {
				backBuffer = surfaceHolder.lockCanvas();

				if (backBuffer != null) {
					// Clears the locked canvas with CLEAR mode so no pixels from an earlier frame
					// remain.
					backBuffer.drawColor(0, PorterDuff.Mode.CLEAR);

					draw(backBuffer);

					if(debugFps)
						drawFps();
				}
			} catch (Exception e) {
			}finally {
				if (backBuffer != null)
					surfaceHolder.unlockCanvasAndPost(backBuffer);

			}
		}
	}

	/**
	 * Counts frames and, once fpsInterval has passed, sets fps to frames divided by elapsed
	 * seconds; 16 frames in 0.5 s give 32.
	 */
	private void drawFps(){
		frameCount ++;
		if(System.currentTimeMillis()-lastFpsTime>=fpsInterval){
			int frames = frameCount;
			try {
				fps = (int) (frames / ((System.currentTimeMillis() - lastFpsTime) / 1000.0f));
			}catch (Exception e){
				fps = -1;
			}

			lastFpsTime=System.currentTimeMillis();
			frameCount = 0;
			LogUtil.logWarn(fps+"");
		}
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setTextSize(screenWidth / 40);
		paint.setAlpha(50);
		// The label shows fps x 3 / 2 capped at 60, so a measured 32 shows 48.
		backBuffer.drawText("FPS " + (fps*3/2>60?60:fps*3/2), screenWidth * 2 / 7, 50, paint);
	}

	/**
	 * The canvas passed in is used only by super.draw: after renderScene succeeds, every layer
	 * goes to backBuffer. Each layer has its own try so one failing layer does not blank the rest.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		synchronized (activity != null ? activity : this) {
			// Applies touch-driven offsets once per frame, under the same lock the rest of the
			// frame holds.
			Game.viewOffsetX = Game.targetOffsetX;
			Game.viewOffsetY = Game.targetOffsetY;
			try {
				canvas = renderScene();
			} catch (Exception e) {

			}
			try {
				drawJewels(canvas);
			} catch (Exception e) {

			}
			try {
				// 如果不是在游戏状态则不去渲染模块
				if (GameState.thisAction == 2) {
					// Monsters and beams are drawn only while a wave runs (thisAction 2).
					try {
						drawMonsters(canvas);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						drawBeams(canvas);
					} catch (Exception e) {
					}
				}
				// 水晶
				try {
					// Home is drawn in every game state, above monsters and beams.
					drawHome(canvas);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (GameState.thisAction == 2) {
					try {
						drawSelection(canvas);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Effect lists come last so they cover the map, units and selection marks.
				if (drawFrontEffects) {
					try {
						drawEffects(canvas, frontEffects);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (showLayer) {
					try {
						drawEffects(canvas, backEffects);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Draws each sprite and collects the finished ones, removing them after the loop so a finished
	 * sprite still shows its last frame; it iterates the live list rather than a copy.
	 */
	private void drawEffects(Canvas canvas, ArrayList<AnimSprite> animArray) {
		if (animArray != null) {
			ArrayList<AnimSprite> remove = new ArrayList<AnimSprite>();
			try {
				for (AnimSprite sprite : animArray) {
					try {
						sprite.draw(canvas);
						if (sprite.finished) {
							remove.add(sprite);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
			}
			if (remove.size() > 0 && animArray != null) {
				animArray.removeAll(remove);
			}
		}
	}

	private void drawSelection(Canvas canvas) {
		// Ring of cellSize / 2 = 27 map pixels around each live selected jewel; indices are read
		// from a copy of the list.
		if (selectedJewelIds != null) {
			for (Integer integer : ((ArrayList<Integer>) selectedJewelIds.clone())) {
				// Ids are positions in GameState.towers.
				Tower h = GameState.towers.get(integer);
				if (!h.dead) {
					Paint p = new Paint();
					p.setColor(GameTheme.getTheme().getTextColor());
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(3 * zoom);

					canvas.drawCircle((h.posX - viewOffsetX) * zoom,
							(h.posY - viewOffsetY) * zoom,
							(cellSize/2) * zoom, p);

				}
			}
		}
		// While not dragging, the selected tower's locked target gets the same ring.
		if (selectedJewelIds != null && activity.selected != null && activity.selected instanceof Tower) {
			Tower selected = (Tower) activity.selected;
			if (!selected.dead &&
					GameState.thisAction == 2 && selected.lockedTarget != null && !dragging) {
				// show attacking
				Paint p = new Paint();
				p.setColor(GameTheme.getTheme().getTextColor());
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(3 * zoom);

				canvas.drawCircle(
						(selected.lockedTarget.posX - viewOffsetX) * zoom,
						(selected.lockedTarget.posY - viewOffsetY) * zoom,
						(cellSize/2) * zoom, p);
			}
		}
		// Aiming lines appear only during a drag with showMoreOptions on.
		if (selectedJewelIds != null
				&& dragging) {
			if (MainActivity.showMoreOptions) {
				// Aimed at the finger, or at a living monster under it.
				if (hoverMonster == null || hoverMonster.state != 1) {
					for (Integer id : selectedJewelIds) {
						Tower jewel = GameState.towers.get(id);
						if (!jewel.dead) {
							Paint pointerPaint = new Paint();
							pointerPaint.setColor(GameTheme.getTheme().getTextColor());
							pointerPaint.setStyle(Paint.Style.STROKE);
							pointerPaint.setStrokeWidth(3 * zoom);

							canvas.drawLine((jewel.posX - viewOffsetX)
											* zoom, (jewel.posY - viewOffsetY) * zoom,
									(dragTargetX - viewOffsetX)
											* zoom,
									(dragTargetY - viewOffsetY)
											* zoom, pointerPaint);
						}
					}
				} else {
					for (Integer integer : selectedJewelIds) {
						Tower jewel = GameState.towers.get(integer);
						if (!jewel.dead) {

							Paint pointerPaint = new Paint();
							pointerPaint.setColor(GameTheme.getTheme().getTextColor());
							pointerPaint.setStyle(Paint.Style.STROKE);
							pointerPaint.setStrokeWidth(3 * zoom);

							canvas.drawLine((jewel.posX - viewOffsetX)
											* zoom, (jewel.posY - viewOffsetY) * zoom,
									(hoverMonster.posX - viewOffsetX)
											* zoom,
									(hoverMonster.posY - viewOffsetY)
											* zoom, pointerPaint);

						}
					}

					Paint p = new Paint();
					p.setColor(GameTheme.getTheme().getTextColor());
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(3 * zoom);

					canvas.drawCircle((hoverMonster.posX - viewOffsetX) * zoom,
							(hoverMonster.posY - viewOffsetY) * zoom,
							(cellSize/2) * zoom, p);

				}
			}
		}
	}
	static Bitmap glowBitmap = null;
	/**
	 * footFrame runs from 0 to 9 as renderScene advances it; lastFootTick is the 100 ms tick of
	 * its last step.
	 */
	public int footFrame = 0; // 0 1 2
	public long lastFootTick = 0;

	/**
	 * A jewel occupies the cell holding its centre (posX / cellWidth, posY / cellHeight); dead
	 * jewels do not count.
	 */
	public Boolean isCellFree(int x, int y) {
		for (Tower jewel : GameState.towers) {
			if (jewel.posX / cellWidth == x
					&& jewel.posY / cellHeight == y && !jewel.dead) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a jewel (typeId 0) or monster (typeId 1) whose distance to the point is at most
	 * locationProximity, in map pixels; any other typeId returns null. Monster state is not
	 * checked here, so callers filter dead ones.
	 */
	public Object findNearest(int dragStartX, int dragStartY, int typeId, int locationProximity) {
		Object targetResult = null;
		if (typeId == 0) {
			// jewels; the last one in range wins
			try {
				for (Tower jewel : GameState.towers) {
					if (jewel.dead) {
						continue;
					}
					// The distance is truncated to int before the inclusive comparison.
					int diffDist = (int) GameState.distance(
							dragStartX, dragStartY, jewel.posX,
							jewel.posY);
					if (diffDist <= locationProximity) {
						targetResult = jewel;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (typeId == 1) {
			// monsters; the last one in range wins
			try {
				for (Monster monster : GameState.monsters) {
					int diffDist = (int) GameState.distance(
							dragStartX, dragStartY, monster.posX,
							monster.posY);
					if (diffDist <= locationProximity) {
						targetResult = monster;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return targetResult;
	}

	/**
	 * Takes cell coordinates; a negative cell is ignored.
	 */
	public void placeJewel(final int fillX, final int fillY) {
		if (fillX < 0 || fillY < 0)
			return;
		Log.i("", "putNewJewel");

		try {
			for (Tower j : GameState.towers) {
				if (j.posX / cellWidth == fillX
						&& j.posY / cellHeight == fillY) {
					// A dead jewel in the cell is removed and nothing is placed on this call; the
					// immediate return keeps the loop from continuing after the list changes.
					if (j.dead) {
						GameState.towers.remove(j);
					} else {
						Toast.makeText(context, "这个位置已经被放置了",
								Toast.LENGTH_SHORT).show();
					}
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Placement runs on a new thread, at the cell centre in map pixels: cell (5, 3) gives
		// (297, 189).
		new Thread(new Runnable() {
			@Override
			public void run() {
				GameState.putJewel(fillX * cellWidth + cellWidth / 2,
						fillY * cellHeight + cellHeight / 2, context);
			}
		}).start();

	}

	/**
	 * Takes the point in map pixels and finds the nearest live monster and nearest live jewel,
	 * each below a start limit of (54 + 54)^2 / 3 = 3888 in GameState.distance units; equal
	 * distances keep the earlier one.
	 */
	public void selectAt(int posX, int posY) {
		Monster bestMonster = null;
		int monsterDist = ((cellWidth + cellHeight)
				* (cellWidth + cellHeight) / 3);
		try {
			ArrayList<Monster> array = (ArrayList<Monster>) (GameState.monsters
					.clone());
			for (Monster monster : array) {
				if (monster.state != 1)
					continue;
				int dist = (int) GameState.distance(monster.posX,
						monster.posY, posX, posY);
				if (monsterDist > dist) {
					bestMonster = monster;
					monsterDist = dist;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Tower bestJewel = null;
		int jewelDist = ((cellWidth + cellHeight)
				* (cellWidth + cellHeight) / 3);
		try {
			ArrayList<Tower> array = (ArrayList<Tower>) (GameState.towers
					.clone());
			for (Tower jewel : array) {
				if (jewel.dead)
					continue;

				int dist = (int) GameState.distance(jewel.posX,
						jewel.posY, posX, posY);
				if (jewelDist > dist) {
					bestJewel = jewel;
					jewelDist = dist;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only a lone jewel hit replaces selectedJewelIds; a monster hit or a both-hit leaves the
		// list as it was.
		if (bestJewel == null && bestMonster == null) {
			// deselect
			activity.selected = null;
			activity.refreshData();
			selectedJewelIds = null;
		} else if (bestJewel != null && bestMonster == null) {
			// jewel
			selectedJewelIds = null;
			selectedJewelIds =  new ArrayList<Integer>();
			selectedJewelIds.add(bestJewel.getIndex());
			activity.selectJewel(bestJewel);
		} else if (bestJewel == null && bestMonster != null) {
			// monster
			activity.selectMonster(bestMonster);
		} else if (bestJewel != null && bestMonster != null) {
			// both
			if (jewelDist < monsterDist) {
				// The closer one wins; a tie goes to the monster.
				activity.selectJewel(bestJewel);
			} else {
				activity.selectMonster(bestMonster);
			}
		}

	}

	/**
	 * Screen coordinates map to map pixels as targetOffset + screen / zoom. Every path returns
	 * false and errors are dropped, so a bad event never stops the view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent rawEvent) {
		// Any touch forces a ground rebuild on the next frame.
		forceRedraw = true;
		try {
		// Time and movement are measured from the last ACTION_DOWN, which makes them meaningful on
		// ACTION_UP.
		long diffTime = System.currentTimeMillis() - touchDownTime;
		int moveDx = (int) (rawEvent.getX() - touchDownX);
		int moveDy = (int) (rawEvent.getY() - touchDownY);

		switch (rawEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			TipWindow.show(activity,18,true);
			pointerCount = 1;
			activePointers = 1;
			touchDownTime = System.currentTimeMillis();
			touchDownX = (int) rawEvent.getX();
			touchDownY = (int) rawEvent.getY();

			touchX = rawEvent.getX();
			touchY = rawEvent.getY();
			// During a wave a touch within cellSize x 2 = 108 map pixels of an attacking jewel
			// starts a drag instead of a pan.
			if (GameState.thisAction == 2) {
				touchedJewel = (Tower) findNearest(
						(int) (targetOffsetX + touchDownX / zoom),
						(int) (targetOffsetY + touchDownY / zoom), 0,
						cellSize*2);
				dragTargetX = (int) (targetOffsetX + rawEvent.getX() / zoom);
				dragTargetY = (int) (targetOffsetY + rawEvent.getY() / zoom);

				if (touchedJewel != null && touchedJewel.attack > 0) {
					// The touched jewel becomes the only selection unless the current list is
					// found in selectionHistory.
					if (selectionHistory.indexOf(selectedJewelIds) == -1) {
						selectedJewelIds = new ArrayList<Integer>();
						selectedJewelIds.add(touchedJewel.getIndex());
					}
					dragging = true;
				}
			}
			break;


		case MotionEvent.ACTION_POINTER_UP:
			pointerCount--;
			// When a pinch goes from 2 fingers to 1, activePointers stays at 2, so ACTION_MOVE's
			// pan check fails for the remaining finger.
			if (pointerCount != 1) {
				activePointers--;
			}
			break;
		case MotionEvent.ACTION_UP:
			// touch up
			pointerCount = 0;
			activePointers = 0;
			// Release point in map pixels; the offset is truncated first, then the scaled screen
			// value.
			int touchPositionX = (int) targetOffsetX + (int) (rawEvent
					.getX() / zoom);
			int touchPositionY = (int) targetOffsetY + (int) (rawEvent
					.getY() / zoom);
			// While a placement is running and the button mode is off, release only shows the "too
			// fast" toast and the following branches are skipped.
			if (GameState.placing && !GameState.putStyleButton) {
				Toast.makeText(activity, "放的太快了！", Toast.LENGTH_LONG).show();
			}else if (isCellFree(touchPositionX / cellWidth,
						touchPositionY / cellHeight) && GameState.thisAction == 0) {

				// Release on a free cell before a wave (thisAction 0) first clears the selection.
				activity.selectJewel((Tower) null);

				// In button mode, a tap within 30 px records the cell and opens the placement
				// panel.
				if (Math.abs(moveDx) < 30 && Math.abs(moveDy) < 30
						&& GameState.putStyleButton) {
					switch (GameState.thisAction) {
						case 0:
							activity.placeRow = touchPositionX / cellWidth;
							activity.placeCol = touchPositionY / cellHeight;
							activity.showPutLayout();
							break;
						default:
							activity.hidePutLayout();
					}
					// the drag state is left as it is for this touch
					break;
				} else {
					// Without button mode, a press held over 300 ms and moved under 30 px places a
					// jewel in the cell.
					if (Math.abs(moveDx) < 30 && Math.abs(moveDy) < 30
							&& diffTime > 300) {
						if (!GameState.putStyleButton)
							switch (GameState.thisAction) {
								case 0:
									placeJewel(touchPositionX / cellWidth,
											touchPositionY / cellHeight);
									break;
							}
					}
				}
			} else {
				// Occupied cells, or any state other than 0, turn a quick tap (under 500 ms, under
				// 30 px) into selection.
				if (Math.abs(moveDx) < 30 && Math.abs(moveDy) < 30
						&& diffTime < 500) {
					activity.hidePutLayout();
					// select
					selectAt(touchPositionX, touchPositionY);
					if (activity.selected instanceof Tower) {
						selectedRadius = ((Tower) activity.selected).attRange;
					}
				}
			}

			// Releasing a drag over a live monster locks it as the target of each selected jewel.
			if (dragging) {
				if (GameState.thisAction == 2 && MainActivity.showMoreOptions) {
					if (hoverMonster != null && hoverMonster.state == 1) {
					    try {
							// Releasing a drag over a living monster makes it the target of every
							// selected jewel and clears their 被缴械 flag.
							for (Integer p : selectedJewelIds) {

								Tower jewel = GameState.towers.get(p);
								jewel.被缴械 = false;

								jewel.lockedTarget = hoverMonster;
								if (activity.selected == jewel) {
									activity.refreshData();
								}
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			}

			// Every release that reaches here ends the drag.
			dragging = false;

			break;
		// A second finger cancels any jewel drag and records the starting pinch distance; a third
		// finger stops pinch updates because ACTION_MOVE zooms only at exactly 2.
		case MotionEvent.ACTION_POINTER_DOWN:
			// 2 points down
			pointerCount++;
			activePointers++;
			dragging = false;
			if (pointerCount == 2) {
				lastPinchDistance = pinchDistance(rawEvent);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Pans only with one finger that did not start as a pinch.
			if (pointerCount == 1 && activePointers == 1) {
				// drag

				if (!dragging) {
					float dragDx = rawEvent.getX() - touchX;
					float dragDy = rawEvent.getY() - touchY;
					// A pan needs more than 2 px on either axis in one event. The offset moves
					// opposite to the finger, in map px.
					if (Math.abs(dragDx) > 2 || Math.abs(dragDy) > 2) {
						targetOffsetX -= dragDx / zoom;
						targetOffsetY -= dragDy / zoom;
					}
				} else {
					// During a jewel drag the finger position is tracked in map pixels and the
					// nearest live monster within two cells becomes hoverMonster.
					if (GameState.thisAction == 2 && MainActivity.showMoreOptions) {
						dragTargetX = (int) (targetOffsetX + rawEvent.getX() / zoom);
						dragTargetY = (int) (targetOffsetY + rawEvent.getY() / zoom);

						Monster newMonster = (Monster) (findNearest(
                                dragTargetX, dragTargetY, 1, cellSize*2));
						// Cleared when the finger leaves the monsters.
						hoverMonster = newMonster != null && newMonster.state == 1 ? newMonster : null;
					}
				}

				// Stored on every single-finger move, so moves of 2 px or less are dropped rather
				// than added to the next delta.
				touchX = rawEvent.getX();
				touchY = rawEvent.getY();
			}
			if (pointerCount == 2) {
				// pinch zoom
				double newDistance = pinchDistance(rawEvent);
				// The distance is never negative, so this requires the fingers to be more than 2
				// px apart.
				if (Math.abs(newDistance) > 2) {
					// zoom is divided by last / new, i.e. multiplied by new / last: fingers going
					// from 200 to 250 px apart take zoom from 1.0 to 1.25.
					double dscale = lastPinchDistance / newDistance;

					// The map point under the pinch centre, in map px from the offset, before
					// and after the zoom; the offset moves by the difference to keep it there.
					int centerX = (int) ((rawEvent.getX(0) + rawEvent.getX(1)) / 2 / zoom);
					int centerY = (int) ((rawEvent.getY(0) + rawEvent.getY(1)) / 2 / zoom);
					zoom /= dscale;
					int centerXline = (int) ((rawEvent.getX(0) + rawEvent.getX(1)) / 2 / zoom);
					int centerYline = (int) ((rawEvent.getY(0) + rawEvent.getY(1)) / 2 / zoom);
					// With the pinch centre at screen x 540, zoom going from 1 to 1.25 gives 540
					// and 432, so the offset grows by 108 and the same map point stays under the
					// fingers.
					targetOffsetX += (centerX - centerXline);
					targetOffsetY += (centerY - centerYline);
				}
				// The new distance becomes the baseline for the next move, so zoom follows each
				// step.
				lastPinchDistance = newDistance;
			}
			// Clamped on every move: a 1080 px screen allows 0.81 up to 2, since the upper bound
			// uses integer division (5400 / 2000 = 2).
			zoom = (float) Math.max(screenWidth * 1.5 / mapWidth, Math.min(zoom, screenWidth * 5
					/ mapWidth));
			// Offsets stay within 0 to map size minus visible span and are cut to whole map
			// pixels; when the visible span exceeds the map, the result is 0.
			targetOffsetX = (int) Math.max(0, Math.min(targetOffsetX, mapWidth - screenWidth
					/ zoom));
			targetOffsetY = (int) Math.max(0, Math.min(targetOffsetY, mapHeight - screenHeight
					/ zoom));

			break;

		// Other actions, including cancel, end any drag.
		default:
			dragging = false;
		}
		}catch (Exception e){
			e.printStackTrace();
		}
		// Returning false leaves the event unconsumed, so the view's own click and long-click
		// handling still runs.
		return false;
	}

}
