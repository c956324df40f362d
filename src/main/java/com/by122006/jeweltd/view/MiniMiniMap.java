/*
 * Draws a scaled-down minimap of a 37-by-37 tile grid and lets the player drag on it to move the
 * main game viewport. On each frame, onDraw has renderMap rebuild an offscreen bitmap with the
 * background, choice decorations, route tiles, arrows and tint. It then layers towers, enemies,
 * the two home sprites and the viewport frame onto that bitmap and copies it into the view at the
 * centering offset. updateLayout must run once the view has a size, because renderMap throws while
 * mapWidth or mapHeight is zero. State is shared through static fields on Game, GameData and
 * MainActivity, and onTouch writes the viewport position back into Game.
 */
package com.by122006.jeweltd.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.by122006.jeweltd.MyApplication;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.data.Chapters;
import com.by122006.jeweltd.data.choices.KillHero;
import com.by122006.jeweltd.theme.GameTheme;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.ChoiceManager;
import unnamed.Enemy;
import unnamed.GameData;
import unnamed.PathSegment;
import unnamed.Query;
import unnamed.StringHelper;
import unnamed.SystemTheme;
import unnamed.Tower;

public class MiniMiniMap extends View implements View.OnTouchListener {

    /**
     * tileRows is the tile count along x and tileColumns the count along y, as the loops and
     * rectangles below use them; both are 37, so the grid is square.
     */
    public static int tileRows = 37;
    public static int tileColumns = 37;
    /**
     * offsetX and offsetY are the margin that centres the map in the view, left over because
     * whole-pixel tile sizes rarely fill the view exactly.
     */
    public int offsetY;
    public int offsetX;
    public int mapHeight;
    public int mapWidth;
    public Bitmap mapBitmap;
    public Bitmap lastTileBitmap;
    public Bitmap overlayTileBitmap;
    public float tileHeight;
    public float tileWidth;
    /**
     * Average of tile width and height, used to size towers, enemies and the highlight disc.
     */
    public float tileScale;
    public Bitmap homeBitmap1 = null, homeBitmap2 = null;
    public Context context;

    public MiniMiniMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnTouchListener(this);

        // A failure to set the hardware layer is only printed, and the view keeps its default
        // layer.
        if (Game.hardwareAccelerated) {
            try {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces mapBitmap with a new mapWidth by mapHeight bitmap and paints the static layers on
     * it. The returned Canvas draws into mapBitmap, so the later draw calls in onDraw land on the
     * same bitmap. It throws when the size is zero or the bitmap could not be created.
     */
    public Canvas renderMap() {
        boolean darkMode;
        if (GameData.themeMode == 2) {//是系统模式下
            darkMode = (SystemTheme.nightMode == 1);
        } else {
            darkMode = MainActivity.darkMode;
        }
        if (mapBitmap != null){
            mapBitmap.recycle();
        }

        if (mapWidth == 0||mapHeight==0) {
            throw new RuntimeException("无宽高数据");
        }
        try {
            // ARGB_4444 uses half the memory of ARGB_8888 at lower colour depth; a creation error
            // is printed and then caught by the null check below.
            mapBitmap = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_4444);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mapBitmap == null) {
            throw new RuntimeException();
        }
        Canvas canvas = new Canvas(mapBitmap);
        List<KillHero> killHeroList = ChoiceManager.getChoices(KillHero.class);
        // flag is true when there is no KillHero choice or none of them is in spirit form; only
        // then is the chapter background used.
        boolean flag = killHeroList.isEmpty() || !killHeroList.stream().anyMatch(giveHero -> {
            return giveHero.isSpiritForm();
        });
        // Order of choice: black when Game.blackBackground is set, light grey when flag is false,
        // and otherwise the chapter's bg, which is an image unless it starts with "#".
        if (!Game.blackBackground && (flag)) {
            String bg = Chapters.getCurrentLine().getBgSources();
            if (StringHelper.isEmpty(bg)||!bg.startsWith("#"))
            {
                // bgpd is true when any enemy of kind 1 has worldEnemy set; the fixed world-enemy
                // image then replaces the chosen bitmap, even when that bitmap is null.
                boolean bgpd = Query.of(GameData.enemies).filter(enemy -> enemy.kind == 1).anyMatch(enemy -> enemy.worldEnemy);
                // An empty bg falls back to the theme's map background; any other value is loaded
                // as an asset path.
                Bitmap bitmap = StringHelper.isEmpty(bg) ? (GameTheme.getInstance().getMapBackground()) : GameData.loadBitmap(MyApplication.getAppContext(), bg);
                if (bitmap != null || bgpd) {
                    Paint paint = new Paint();
                    canvas.drawBitmap((bgpd ? GameData.loadBitmap(MyApplication.getAppContext(), "theme/bg_worldenemy_all.jpg") : bitmap), null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
                } else {
                    // Used only when there is no bitmap and no world enemy: each theme tile is
                    // drawn and then washed with translucent white, with alpha 0x33 in dark mode
                    // and 0x11 otherwise.
                    for (int x = 0; x < tileRows; x++) {
                        for (int y = 0; y < tileColumns; y++) {
                            Paint paint = new Paint();
                            RectF rectF = new RectF();
                            rectF.set(tileWidth * x, tileHeight * y, tileWidth * x + tileWidth, tileHeight * y + tileHeight);
                            lastTileBitmap = GameTheme.getInstance().getTile(x, y);
                            canvas.drawBitmap(lastTileBitmap, null, rectF, paint);
                            paint.setColor(darkMode?0x33FFFFFF:0x11FFFFFF);
                            canvas.drawRect(rectF, paint);
                        }
                    }
                }
            } else if (bg.startsWith("#")) {
                // Color.parseColor takes #RRGGBB or #AARRGGBB and throws IllegalArgumentException
                // on other forms, which leaves renderMap and is printed by onDraw.
                canvas.drawColor(Color.parseColor(bg));
            }
        } else if (Game.blackBackground) {
            canvas.drawColor(Color.BLACK);

        } else {
            canvas.drawColor(0xFFD3D3D3);
        }
        // Choice drawings sit above the background but below the route tiles and arrows.
        ChoiceManager.current.drawOnMap(canvas);
        // translucent overlay tiles along the fixed route
        for (int x = 0; x < tileRows; x++) {
            for (int y = 0; y < tileColumns; y++) {
                // The test marks the vertical lines x=4, 18 and 32 and the horizontal lines y=4,
                // 18 and 32 over the ranges given. For example, tile (18, 25) matches the second
                // clause, while (10, 4) matches none, because row 4 only covers x 18 to 32.
                if (((y <= 18 && y >= 4) && x == 4) ||
                        ((y <= 32 && y >= 4) && x == 18) ||
                        ((y <= 18 && y >= 4) && x == 32) ||
                        ((x <= 32 && x >= 4) && y == 18) ||
                        ((x <= 32 && x >= 18) && y == 4) ||
                        ((x <= 32 && x >= 18) && y == 32)) {
                    Paint paint = new Paint();
                    RectF rectF = new RectF();
                    rectF.set(tileWidth * x, tileHeight * y, tileWidth * x + tileWidth, tileHeight * y + tileHeight);
                    overlayTileBitmap = GameTheme.getInstance().getPathTile(x, y);
                    // Alpha 120 of 255 is about 47% opacity, so the background shows through.
                    paint.setAlpha(120);
                    canvas.drawBitmap(overlayTileBitmap, null, rectF, paint);
                }
            }
        }

        // direction arrows for every path segment except the first and the last
        int[] arrowIds = new int[]{-1, R.drawable.img_map_right, R.drawable.img_map_up, R.drawable.img_map_left, R.drawable.img_map_down, R.drawable.img_map_right, -1};
        // arrowIds is indexed by segment index. With seven segments, i runs from 1 to 5 and picks
        // right, up, left, down, right, so the -1 entries at both ends are never opened.
        for (int i = 1; i < GameData.paths.length - 1; i++) {
            PathSegment segment = GameData.paths[i];
            Paint paint = new Paint();
            // Each arrow is decoded from its raw resource on every frame, and the stream is closed
            // after drawing.
            InputStream res = getResources().openRawResource(arrowIds[i]);
            paint.setAlpha(120);
            canvas.drawBitmap(BitmapFactory.decodeStream(res), null, segment.getBounds(), paint);
            try {
                res.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Paint paint = new Paint();
        paint.setColor(darkMode?0xFFFFFF:0x33A4005B);
        paint.setStyle(Paint.Style.FILL);
        // The tint covers the whole map after the static layers, so route tiles and arrows are
        // tinted, while towers and enemies drawn later in onDraw sit above it.
        canvas.drawRect(new RectF(0, 0, mapWidth, mapHeight), paint);

        return canvas;
    }

    /**
     * Iterates a copy of GameData.enemies and draws only enemies of kind 1. Each gets its icon,
     * when present and not recycled, and a red ring whose radius is 13/20 of the rect width, i.e.
     * 1.3 times the half-size, just outside the icon.
     */
    public final void drawEnemies(Canvas canvas) {

        List<Enemy> giveEnemies = new ArrayList<>(GameData.enemies);
        for (Enemy giveEnemy : giveEnemies) {
            if(giveEnemy.kind!=1)continue;
            RectF rectF = getEnemyRect(giveEnemy);
            if (giveEnemy.icon != null && !giveEnemy.icon.isRecycled())
                canvas.drawBitmap(giveEnemy.icon, null, rectF, new Paint());
            final Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2F);
            paint.setAlpha(180);
            // Game pixels map to minimap pixels by the mapWidth/mapPixelWidth ratio; e.g. posX
            // 1000 with mapPixelWidth 3700 and mapWidth 370 gives 100.
            canvas.drawCircle(giveEnemy.posX * mapWidth / Game.mapPixelWidth, giveEnemy.posY * mapHeight / Game.mapPixelHeight, rectF.width() * 13 / 20F, paint);
        }
    }

    /**
     * Draws the two home sprites in fixed tile boxes: the first spans tiles x 3 to 6 and y 1 to 4,
     * the second x 33 to 36 and y 30 to 33.
     */
    public final void drawHome(Canvas canvas) {
        if (homeBitmap1 == null || homeBitmap1.isRecycled()) {
            homeBitmap1 = GameData.loadBitmap(context, "home1.png");
        }
        canvas.drawBitmap(homeBitmap1, null, new RectF(3 * tileWidth, tileHeight * 1f, tileWidth * 6, tileHeight * 4), new Paint());
        if (homeBitmap2 == null || homeBitmap2.isRecycled()) {
            homeBitmap2 = GameData.loadBitmap(context, "home1.png");
        }
        homeBitmap2 = GameData.loadBitmap(context, "home2.png");
        canvas.drawBitmap(homeBitmap2, null, new RectF((tileRows - 4) * tileWidth, (tileColumns - 7) * tileHeight, tileWidth * (tileRows - 1), tileHeight * (tileColumns - 4)), new Paint());
    }

    /**
     * Placeholders use the theme placeholder bitmap, at full opacity when state is 0 and alpha 100
     * otherwise. Real towers in highlightedTowers get a yellow disc of diameter tileScale behind
     * their bitmap.
     */
    public void drawTowers(Canvas canvas) {
        List<Tower> towers = new ArrayList<>(GameData.towers);
        for (Tower tower : towers) {
            RectF rectF = getTowerRect(tower);
            if (tower.placeholder) {
                Paint paint = new Paint();
                paint.setAlpha(tower.state == 0 ? 255 : 100);
                canvas.drawBitmap(GameTheme.getInstance().getPlaceholderBitmap(), null, rectF, paint);
            } else {
                if (GameData.highlightedTowers.contains(tower)) {
                    Paint paint = new Paint();
                    paint.setColor(Color.YELLOW);
                    paint.setAlpha(200);
                    canvas.drawCircle(rectF.centerX(), rectF.centerY(), tileScale / 2F, paint);
                }
                // The bitmap is requested at the rect's pixel width so the tower can supply an
                // image matching the drawn size.
                canvas.drawBitmap(tower.getBitmap((int) rectF.width()), null, rectF, new Paint());
            }
        }
    }

    /**
     * The frame spans screenWidth/zoom by screenHeight/zoom game pixels from the viewport origin;
     * e.g. width 1080 at zoom 2 covers 540 game pixels. A selected tower gets a ring of
     * Game.attackRange scaled by the width ratio alone.
     */
    public final void drawViewport(Canvas canvas) {
        final Paint viewPaint = new Paint();
        viewPaint.setColor(GameTheme.getInstance().getHighlightColor());
        viewPaint.setStyle(Paint.Style.STROKE);
        viewPaint.setStrokeWidth(5F);
        canvas.drawRect(new RectF(Game.viewportX * mapWidth / Game.mapPixelWidth, Game.viewportY * mapHeight / Game.mapPixelHeight, (Game.viewportX + Game.screenWidth / Game.zoom) * mapWidth / Game.mapPixelWidth, (Game.viewportY + Game.screenHeight / Game.zoom) * mapHeight / Game.mapPixelHeight), viewPaint);
        Object object = MainActivity.selectedObject;
        if (object instanceof Tower) {
            Tower tower = (Tower) object;
            final Paint paint = new Paint();
            paint.setColor(GameTheme.getInstance().getHighlightColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3F);
            canvas.drawCircle(tower.posX * mapWidth / Game.mapPixelWidth, tower.posY * mapHeight / Game.mapPixelHeight, Game.attackRange * mapWidth / Game.mapPixelWidth, paint);
        }
    }

    public RectF getEnemyRect(Enemy giveEnemy) {
        // The half-size is the enemy size in tile units times tileScale, enlarged by 1.3; e.g.
        // size 40, tileSize 80 and tileScale 10 give 6.5, a 13-pixel square.
        float tileTowerUnit = giveEnemy.getSize() * tileScale / Game.tileSize * 1.3F;
        float x = giveEnemy.posX * mapWidth / Game.mapPixelWidth;
        float y = giveEnemy.posY * mapHeight / Game.mapPixelHeight;
        return new RectF(x - tileTowerUnit, y - tileTowerUnit, x + tileTowerUnit, y + tileTowerUnit);
    }

    /**
     * Snaps the tower to its grid cell by integer division and insets all sides by paddingLeft.
     * For level 1 with tileScale 10 the inset is 1.5 px, and level 4 gives none. A scalePercent
     * above 100 overrides this with a negative inset: 150% gives -2.5, growing the box by 5 px per
     * axis.
     */
    public RectF getTowerRect(Tower tower) {
        int gridX = tower.posX / Game.gridWidth;
        int gridY = tower.posY / Game.gridHeight;
        float paddingLeft = 0;
        if (tower.type != 8 && !tower.placeholder) {
            paddingLeft = tileScale * (4 - tower.level) / 20F;
        }
        if (!tower.placeholder && tower.scalePercent > 100) {
            paddingLeft = -(tileScale * (tower.scalePercent - 100) / 100f) / 2F;
        }
        return new RectF(gridX * tileWidth + paddingLeft, gridY * tileHeight + paddingLeft, gridX * tileWidth + tileWidth - paddingLeft, gridY * tileHeight + tileHeight - paddingLeft);
    }

    /**
     * Geometry is computed only while mapWidth is 0, so later size changes are ignored. A call
     * before layout leaves mapWidth at 0, so the next call tries again.
     */
    public void updateLayout() {
        invalidate();
        if (mapWidth == 0) {
            // getWidth() and tileRows are ints, so tiles are whole pixels; a 400-pixel width gives
            // tileWidth 10, mapWidth 370 and offsetX 15.
            tileWidth = getWidth() / tileRows;
            tileHeight= getHeight() /tileColumns;
            tileScale = (float) (tileWidth + tileHeight) / 2;
            mapWidth = (int) (tileRows * tileWidth);
            mapHeight = (int) (tileColumns * tileHeight);
            offsetX = (getWidth() - mapWidth) / 2;
            offsetY = (getHeight() - mapHeight) / 2;
        }

    }


    /**
     * Each layer has its own try, so one failing layer does not stop the rest, and the call order
     * sets stacking: towers, enemies, home, then viewport. When renderMap throws, the outer catch
     * prints the error and nothing is drawn this frame.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            try {
                Canvas mapCanvas = renderMap();
                try {
                    drawTowers(mapCanvas);
                } catch (Exception ex) {
                    // ignored
                }
                try {
                    drawEnemies(mapCanvas);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    drawHome(mapCanvas);
                } catch (Exception ex) {
                    // ignored
                }
                try {
                    drawViewport(mapCanvas);
                } catch (Exception ex) {
                    // ignored
                }
                try {
                    canvas.drawBitmap(mapBitmap, null, new Rect(offsetX, offsetY, mapWidth + offsetX, mapHeight + offsetY), new Paint());
                } catch (Exception ex) {
                    // ignored
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mapBitmap != null) {
                if (mapBitmap.isRecycled()) {
                    try {
                        mapBitmap.recycle();
                        mapBitmap = null;
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Down and move make the minimap container fully opaque, and any other action sets it to
        // 0.7.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            Game.activity.findViewById(R.id.layout_minimap).setAlpha(1f);
        } else {
            Game.activity.findViewById(R.id.layout_minimap).setAlpha(0.7f);
        }
        // Centres the viewport on the touch point in game pixels, clamped so the view stays on the
        // map. E.g. x 185 on a 370-wide map with mapPixelWidth 3700 gives 1850; subtracting half
        // of a 540-pixel view gives 1580, inside 0 to 3160.
        Game.viewportX = Math.min(Math.max(event.getX() * Game.mapPixelWidth / mapWidth - Game.screenWidth / 2 / Game.zoom, 0), Game.mapPixelWidth - Game.screenWidth / Game.zoom);
        Game.viewportY = Math.min(Math.max(event.getY() * Game.mapPixelHeight / mapHeight - Game.screenHeight / 2 / Game.zoom, 0), Game.mapPixelHeight - Game.screenHeight / Game.zoom);
        Game.refreshViewport();
        // Every event is consumed, so the view keeps receiving the move events of a drag.
        return true;
    }
}
