package com.by122006.jeweltd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.by122006.jeweltd.activity.Loading;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.activity.SettingActivity;
import com.by122006.jeweltd.combat.Creep;
import com.by122006.jeweltd.combat.DayNightCycle;
import com.by122006.jeweltd.combat.JewelRecipe;
import com.by122006.jeweltd.combat.JewelUtil;
import com.by122006.jeweltd.combat.Monster;
import com.by122006.jeweltd.combat.StatusEffect;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.combat.WaveTable;
import com.by122006.jeweltd.effect.AnimSprite;
import com.by122006.jeweltd.theme.GameTheme;
import com.by122006.jeweltd.tools.GridPoint;
import com.by122006.jeweltd.tools.ToastUtil;
import com.by122006.jeweltd.view.Game;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State of the running game and the rules of its rounds. A round has three phases, held in
 * thisAction: 0 place (five jewels), 1 keep (one jewel stays, the others turn to stone), 2 battle
 * (the chapter's wave walks to the castle). GameSaver saves and loads the state fields.
 */
public class GameState {
    //----对局状态（GameSaver存档）
    public static int thisAction = 0;
    /**
     * 0-based index into WaveTable.waves; -1 until a game has started.
     */
    public static int chapter = -1;
    /**
     * Player level, 1 to 5. The fraction is the progress to the next level.
     */
    public static float level = 1;
    public static int gold = 0;
    /**
     * Castle hp as a percentage, 0 to 100.
     */
    public static volatile int castleHp = 100;
    /**
     * Base score: damage dealt to bosses, a third of it for elites (tip 20).
     */
    public static long score = 0;
    public static int hero = 0;
    public static int difficulty = 1;
    /**
     * Id of the jewel the next placement puts down, -1 for a random one.
     */
    public static int nextJewel = -1;
    public static int noCheckG = 0;
    public static boolean startGame = false;
    public static boolean gameEnd = false;
    /**
     * Every jewel on the board, stones included.
     */
    public static final ArrayList<Tower> towers = new ArrayList<>();
    /**
     * The jewels placed this round.
     */
    public static final ArrayList<Tower> roundJewels = new ArrayList<>();

    //----设置（GameSaver设置）
    /**
     * Exponent of the speed-up: the game runs 1 << timeSpeedMove times faster while it is on.
     */
    public static int timeSpeedMove = 1;
    public static boolean canRotate = true;
    public static boolean quickPut = false;
    public static int refreshFrequencyStyle = 1;
    public static boolean newGame = true;
    /**
     * True: a tap chooses the cell and the put panel places the jewel; false: a long press places
     * it at once.
     */
    public static boolean putStyleButton = true;
    public static boolean settingsShown = false;

    //----会话
    public static boolean archiveFailed = false;
    public static long savedTime = 0;
    public static boolean saveCountChanged = false;
    public static boolean placing = false;
    /**
     * True from a settlement until the server took the score; resubmitScore retries it.
     */
    public static boolean scorePending = false;
    public static String jewelConfig = null;
    public static String enemyConfig = null;
    public static String composeConfig = null;
    /**
     * Jewel JSON by jewel id, as Tower.parseJson reads it.
     */
    public static final Map<Integer, String> jewelConfigs = new HashMap<>();
    /**
     * Enemy JSON by enemy id, as Monster.loadFromJson reads it.
     */
    public static final Map<Integer, String> enemyData = new HashMap<>();
    public static final Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    public static final ArrayList<Bitmap> iconBitmaps = new ArrayList<>();
    public static Bitmap stoneBitmap = null;

    //----战斗
    public static final ArrayList<Monster> monsters = new ArrayList<>();
    public static final ArrayList<Creep> creeps = new ArrayList<>();
    /**
     * Turning points every monster passes in order: the road from the spawn castle (top left) to
     * the jewel castle (bottom right) that Game and MapView draw.
     */
    public static final GridPoint[] waypoints = new GridPoint[]{new GridPoint(4, 4), new GridPoint(4, 18),
            new GridPoint(32, 18), new GridPoint(32, 4), new GridPoint(18, 4), new GridPoint(18, 32), new GridPoint(32, 32)};
    public static ArrayList<GridPoint> walkPath = null;
    public static ArrayList<GridPoint> flyPath = null;
    /**
     * Row grade-2 holds the chances, in percent, of the tiers 0, 1, … a random downgrade gives;
     * higher tiers are likelier (tip 23).
     */
    public static int[][] downgradeChances = new int[][]{{100}, {30, 70}, {10, 30, 60}, {5, 15, 30, 50}};

    static final int SPAWN_INTERVAL = 1000;
    static final double ELITE_CHANCE = 0.05;
    static long nextSpawnTime = 0;
    static long lastTickTime = 0;
    private static final Object clockLock = new Object();
    private static long gameClock = System.currentTimeMillis();
    private static long lastClockTime = SystemClock.elapsedRealtime();

    //----工具
    private static Context context() {
        return Game.activity != null ? Game.activity : MyApplication.getInstance();
    }

    private static int speed() {
        return MainActivity.speedUpEnabled ? MainActivity.gameSpeedTier : 1;
    }

    /**
     * Game clock in ms. It starts at the wall clock and runs speed() times faster while the
     * speed-up is on, so it never falls behind System.currentTimeMillis().
     */
    public static long currentTime() {
        synchronized (clockLock) {
            long now = SystemClock.elapsedRealtime();
            gameClock += (now - lastClockTime) * speed();
            lastClockTime = now;
            return gameClock;
        }
    }

    /**
     * Real ms that a duration of the game clock lasts.
     */
    public static long adjustTime(long duration) {
        return duration / speed();
    }

    public static void setTimeSpeedMove(Context context, int timeSpeedMove) {
        GameState.timeSpeedMove = timeSpeedMove;
        MainActivity.gameSpeedTier = 1 << timeSpeedMove;
        GameSaver.saveSettings(context);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(distanceSquared(x1, y1, x2, y2));
    }

    public static float distanceSquared(float x1, float y1, float x2, float y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    /**
     * Distance along the grid axes, as a monster walks a path.
     */
    public static float projectedDistance(float x1, float y1, float x2, float y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /**
     * Asset bitmap by path under assets, cached in bitmapCache. Null for an empty name or a
     * missing file.
     */
    public static Bitmap loadBitmap(Context context, String name) {
        if (name == null || name.length() == 0) return null;
        Bitmap bitmap = bitmapCache.get(name);
        if (bitmap != null && !bitmap.isRecycled()) return bitmap;
        try {
            InputStream is = (context != null ? context : context()).getAssets().open(name);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (bitmap != null) bitmapCache.put(name, bitmap);
        return bitmap;
    }

    /**
     * A toast on the UI thread, from any thread.
     */
    public static void showMessage(final String text) {
        final Context context = context();
        if (context == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(context, text);
            }
        });
    }

    public static void addLog(String text) {
        LogUtil.logText += text + "\n";
        LogUtil.logInfo(text);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    private static void showTip(final int tipId) {
        final MainActivity activity = Game.activity;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TipWindow.show(activity, tipId);
            }
        });
    }

    private static void refreshScreen() {
        final MainActivity activity = Game.activity;
        Game.forceRedraw = true;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.refreshData(true);
            }
        });
    }

    /**
     * The auto save. Nothing is saved once the game has ended.
     */
    private static void save(Context context) {
        if (gameEnd || context == null) return;
        try {
            GameSaver.saveGame(context);
            savedTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----会话与游戏数据
    /**
     * What the loading screen needs before play: animation frames, the theme's stone, the user
     * icons, the game data of the login, and a score submission still pending.
     */
    public static void initSession(Context context) {
        try {
            AnimSprite.loadAssets(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        stoneBitmap = GameTheme.getTheme().getStone();
        iconBitmaps.clear();
        try {
            for (int i = 0; i < SettingActivity.heroes.length; i++) {
                iconBitmaps.add(JewelUtil.getJewelBitmap(context, i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadGameData();
        scorePending = context.getSharedPreferences("settingdata", Context.MODE_PRIVATE).getInt("scorepending", 0) != 0;
    }

    /**
     * The login's "jewel" and "enemy" strings are JSON arrays of objects with an int "id"; each
     * object's text is stored under its id. "compose" is a JSON array of int arrays, the recipe
     * rows.
     */
    static void loadGameData() {
        readConfigs(jewelConfig, jewelConfigs);
        readConfigs(enemyConfig, enemyData);
        JSONArray rows = new JSONArray();
        try {
            if (composeConfig != null) rows = new JSONArray(composeConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JewelRecipe.loadRecipes(rows);
    }

    private static void readConfigs(String config, Map<Integer, String> configs) {
        if (config == null) return;
        try {
            JSONArray array = new JSONArray(config);
            configs.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                configs.put(item.getInt("id"), item.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The enemy's abilities as the monster panel words them, joined by separator.
     */
    public static String enemySkills(int id, char separator) {
        ArrayList<String> skills = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(enemyData.get(id));
            if (json.optBoolean("boss")) skills.add("Boss：对城堡造成致命的伤害");
            if (json.optBoolean("fly")) skills.add("飞行：无视迷宫，以最短的距离飞行");
            if (json.optBoolean("antimagic")) skills.add("魔免：能够抵抗大部分攻击特效和光环效果");
            if (json.optBoolean("rapid")) skills.add("急速：不会被减速");
            if (json.optBoolean("huiguang")) skills.add("回光：当生命值低于400时，移除自身大部分状态，在5秒内受到的伤害均转化为回复生命值");
            if (json.optInt("dodgelevel") > 0) skills.add("闪避：面对攻击时，有 " + json.optInt("dodgelevel") * 10 + "% 概率闪避攻击与特效");
            if (json.optInt("recovernum") > 0) skills.add("回复：每秒回复 " + json.optInt("recovernum") + " 生命值");
            if (json.optBoolean("gedang")) skills.add("格挡：受到物理伤害时， " + json.optInt("gedangper") + "% 几率取消 " + json.optInt("gedangnum") + "点 伤害");
            if (json.optInt("jianrennum") > 0) skills.add("坚韧：受到伤害时，30%几率回复 " + json.optInt("jianrennum") + "点 生命值");
            if (json.optInt("meihuonum") > 0) skills.add("魅惑：被攻击时，会降低攻击者 " + json.optInt("meihuonum") + "% 攻击速度直到回合结束");
            if (json.optInt("shixienum") > 0) skills.add("嗜血：自身血量越低对城堡造成的伤害越高， 同时移动速度也会增加");
            if (json.optInt("veto") > 0) skills.add("否决：范围 " + (json.optInt("veto") * 2 + 1) + " 格宝石无效化");
            if (json.optInt("bihunum") > 0) skills.add("庇护：每受到 " + json.optInt("bihunum") + "点伤害时，移除自身大部分负面状态");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (skills.size() == 0) return "无";
        StringBuilder text = new StringBuilder(skills.get(0));
        for (int i = 1; i < skills.size(); i++) text.append(separator).append(skills.get(i));
        return text.toString();
    }

    //----回合
    /**
     * A fresh game: chapter 0 in the place phase, the castle whole, the board holding only the
     * starting stones.
     */
    public static synchronized void newGame() {
        chapter = 0;
        thisAction = 0;
        castleHp = 100;
        gold = 0;
        level = 1;
        score = 0;
        nextJewel = -1;
        gameEnd = false;
        roundJewels.clear();
        towers.clear();
        for (int[] p : Loading.positions)
            towers.add(new Tower(p[0] * Game.cellWidth + Game.cellWidth / 2, p[1] * Game.cellHeight + Game.cellHeight / 2, true));
        Game.selectionHistory.clear();
        Game.backEffects.clear();
        Game.frontEffects.clear();
        if (Game.activity != null) Game.activity.selected = null;
        DayNightCycle.phase = 1;
        DayNightCycle.phaseTimeLeft = 4 * 60 * 1000;
        MainActivity.buyJewelTimes = 0;
        MainActivity.lastChapterChoice = -5;
        loadChapter(0);
        save(context());
        showTip(0);
        refreshScreen();
    }

    /**
     * Moves step chapters on (0 keeps the chapter) and lays out its board: no monster or shot,
     * both paths through the waypoints around the jewels.
     */
    public static synchronized void loadChapter(int step) {
        chapter += step;
        monsters.clear();
        creeps.clear();
        findPath(0);
        findPath(1);
        Game.forceRedraw = true;
    }

    /**
     * Cells (col, row) of the path through every waypoint that avoids the jewels of height
     * minHeight or more (height -1 blocks nothing), or null when the way is closed.
     */
    static ArrayList<GridPoint> searchPath(int minHeight) {
        int columns = Game.gridColumns, rows = Game.gridRows;
        boolean[][] blocked = new boolean[columns][rows];
        for (Tower tower : (ArrayList<Tower>) towers.clone()) {
            int x = tower.posX / Game.cellWidth, y = tower.posY / Game.cellHeight;
            if (tower.height >= minHeight && x >= 0 && x < columns && y >= 0 && y < rows) blocked[x][y] = true;
        }
        ArrayList<GridPoint> path = new ArrayList<>();
        path.add(waypoints[0]);
        for (int i = 1; i < waypoints.length; i++) {
            GridPoint from = waypoints[i - 1], to = waypoints[i];
            if (blocked[from.x][from.y] || blocked[to.x][to.y]) return null;
            // breadth-first search from the target, so each cell points one step nearer to it
            GridPoint[][] next = new GridPoint[columns][rows];
            LinkedList<GridPoint> queue = new LinkedList<>();
            queue.add(to);
            next[to.x][to.y] = to;
            int[][] steps = new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            while (!queue.isEmpty() && next[from.x][from.y] == null) {
                GridPoint p = queue.removeFirst();
                for (int[] s : steps) {
                    int x = p.x + s[0], y = p.y + s[1];
                    if (x < 0 || y < 0 || x >= columns || y >= rows || blocked[x][y] || next[x][y] != null) continue;
                    next[x][y] = p;
                    queue.add(new GridPoint(x, y));
                }
            }
            if (next[from.x][from.y] == null) return null;
            for (GridPoint p = from; p != to; ) {
                p = next[p.x][p.y];
                path.add(p);
            }
        }
        return path;
    }

    /**
     * height 0 rebuilds walkPath, the ground path that every jewel and stone but the unreal
     * (height -1) ones block; any other height rebuilds flyPath, which only jewels of height 1 or
     * more block. A closed ground way keeps the last walkPath (with none yet, the way over
     * everything); a closed flying way gives the way over everything.
     */
    public static void findPath(int height) {
        if (height == 0) {
            ArrayList<GridPoint> path = searchPath(0);
            if (path != null || walkPath == null) walkPath = path != null ? path : searchPath(Integer.MAX_VALUE);
        } else {
            ArrayList<GridPoint> path = searchPath(1);
            flyPath = path != null ? path : searchPath(Integer.MAX_VALUE);
        }
    }

    /**
     * Place phase: puts a jewel at the pixel point (x, y), the centre of a free cell. It is
     * nextJewel when one was bought, else a random base jewel whose quality the player level
     * caps. A jewel that would close the ground way to the castle is refused. The fifth jewel of
     * the round starts the keep phase.
     */
    public static synchronized void putJewel(int x, int y, Context context) {
        if (thisAction != 0 || roundJewels.size() >= MainActivity.maxSlots) return;
        placing = true;
        try {
            for (Tower tower : towers) {
                if (tower.posX / Game.cellWidth == x / Game.cellWidth && tower.posY / Game.cellHeight == y / Game.cellHeight) {
                    showMessage("这个位置已经被放置了");
                    return;
                }
            }
            int id = nextJewel;
            if (id < 0) {
                // tier (quality) 0 up to level-1, colour 0..7
                id = (int) (Math.random() * Math.min((int) level, 5)) * 10 + (int) (Math.random() * 8);
            }
            String json = jewelConfigs.get(id);
            if (json == null) {
                showMessage("宝石数据缺失：" + id);
                return;
            }
            Tower tower = new Tower(x, y).parseJson(json, context);
            towers.add(tower);
            ArrayList<GridPoint> path = searchPath(0);
            if (path == null) {
                towers.remove(tower);
                showMessage("不能堵住怪物前往城堡的路径");
                return;
            }
            walkPath = path;
            findPath(1);
            nextJewel = -1;
            roundJewels.add(tower);
            if (roundJewels.size() == 1) showTip(3);
            if (roundJewels.size() >= MainActivity.maxSlots) {
                thisAction = 1;
                showMessage("请选择保留一块宝石");
                showTip(4);
            }
            save(context);
            refreshScreen();
        } finally {
            placing = false;
        }
    }

    /**
     * Keep phase over (one jewel of the round kept, the others stones): the battle starts and is
     * saved.
     */
    public static synchronized void finishKeep(Context context) {
        if (thisAction != 1) return;
        roundJewels.clear();
        resumeGame(context);
        save(context);
    }

    /**
     * Ends what a round left on the towers: their status effects (inspire, charm, moonlight) and
     * the one inspire per round. Shots and monsters go.
     */
    private static void clearRound() {
        for (Tower tower : towers) {
            for (StatusEffect effect : (ArrayList<StatusEffect>) tower.statusEffects.clone()) effect.revert();
            tower.statusEffects.clear();
            tower.inspired = false;
        }
        monsters.clear();
        creeps.clear();
    }

    /**
     * (Re)starts the battle of the chapter: its wave built from the enemy data, elites drawn at
     * random, sent out one by one from the first tick.
     */
    public static synchronized void resumeGame(Context context) {
        if (chapter < 0 || chapter >= WaveTable.waves.size()) return;
        clearRound();
        thisAction = 2;
        findPath(0);
        findPath(1);
        // the jewels' auras, anew on the board of this battle
        for (Tower tower : towers) if (!tower.dead) tower.initSkillActions();
        for (Tower tower : towers) if (!tower.dead) for (Tower.SkillEffect aura : tower.skillActions) aura.apply();
        boolean fly = false, elite = false, boss = false;
        for (int id : WaveTable.waves.get(chapter)) {
            String json = enemyData.get(id);
            if (json == null) continue;
            Monster monster = new Monster();
            monster.loadFromJson(json, context);
            if (Math.random() < ELITE_CHANCE) monster.strengthen();
            fly |= monster.fly;
            elite |= monster.essence;
            boss |= monster.boss;
            monsters.add(monster);
        }
        nextSpawnTime = currentTime();
        if (MainActivity.dayNightHelper != null) MainActivity.dayNightHelper.refreshPhaseMusic();
        if (fly) showTip(15);
        if (elite) showTip(16);
        if (boss) showTip(17);
        refreshScreen();
    }

    public static int spawnedCount() {
        int count = 0;
        for (Monster monster : (ArrayList<Monster>) monsters.clone()) if (monster.state != 0) count++;
        return count;
    }

    /**
     * One step of the battle, run by MainActivity's game loop: the next monster set off, monsters
     * moved, towers attacking, shots flying and the day/night clock turning. Monsters and the day
     * clock scale the real time themselves; towers and shots take game time.
     */
    public static synchronized void tick() {
        long now = SystemClock.elapsedRealtime();
        long realDelta = lastTickTime == 0 ? 0 : Math.min(now - lastTickTime, 100);
        lastTickTime = now;
        // no wave out yet: a battle loaded from a save waits for resumeGame to build its wave
        if (thisAction != 2 || castleHp <= 0 || monsters.isEmpty()) return;
        long gameDelta = realDelta * speed();
        if (currentTime() >= nextSpawnTime) {
            for (Monster monster : monsters) {
                if (monster.state != 0) continue;
                monster.activate();
                nextSpawnTime = currentTime() + SPAWN_INTERVAL;
                break;
            }
        }
        for (Monster monster : (ArrayList<Monster>) monsters.clone()) {
            try {
                if (monster.state == 1) monster.update(realDelta);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (Tower tower : (ArrayList<Tower>) towers.clone()) {
            try {
                if (!tower.dead) tower.update(gameDelta);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ArrayList<Creep> hit = new ArrayList<>();
        for (Creep creep : (ArrayList<Creep>) creeps.clone()) {
            try {
                if (!creep.hit) creep.move(gameDelta);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (creep.hit) hit.add(creep);
        }
        creeps.removeAll(hit);
        if (MainActivity.dayNightHelper != null) MainActivity.dayNightHelper.advanceTime(realDelta);
        checkWaveEnd();
    }

    /**
     * A composed jewel fights at once: its day/night skills count from now.
     */
    public static void afterCompose() {
        DayNightCycle.loadSkillBonuses();
        refreshScreen();
    }

    public static synchronized void damagePlayer(int damage) {
        if (castleHp <= 0) return;
        castleHp = Math.max(0, castleHp - damage);
        if (Game.activity != null) Game.activity.refreshCastleHp();
        if (castleHp == 0) {
            showMessage("城堡被攻破了，游戏结束");
            settleGame();
        }
    }

    /**
     * The wave is over once every monster is dead or in the castle: its rewards, the next chapter
     * in the place phase, saved. After the last wave the game is settled.
     */
    public static synchronized void checkWaveEnd() {
        if (thisAction != 2 || castleHp <= 0) return;
        for (Monster monster : monsters) if (monster.state <= 1) return;
        if (MainActivity.dayNightHelper != null) MainActivity.dayNightHelper.refreshPhaseEffects();
        clearRound();
        gold += 10 * (chapter + 1);
        addBonus(0.05f);
        thisAction = 0;
        loadChapter(1);
        if (chapter >= WaveTable.waves.size()) {
            settleGame();
            return;
        }
        save(context());
        refreshScreen();
    }

    /**
     * Player level progress: a kill gives 0.02, an elite 0.2, a boss 0.5. The level stops at 5.
     */
    public static void addBonus(float bonus) {
        level = Math.min(5, level + bonus);
    }

    //----得分与结算
    /**
     * Base score plus the gold score (gold, chapter and difficulty), which maxGoldScore caps
     * (tip 20).
     */
    public static long score() {
        long goldScore = (long) gold * (chapter + 1) * (difficulty + 1) / 10;
        return score + Math.max(0, Math.min(goldScore, maxGoldScore()));
    }

    public static long maxGoldScore() {
        return (score + 1000) * (difficulty + 1) / 2;
    }

    /**
     * Ends the game: the score goes to the server; once it is taken the save is cleared and a new
     * game begins. Until then scorePending stays set, and a base score above 0 is resubmitted on
     * the next start.
     */
    public static void settleGame() {
        if (scorePending) return;
        final Context context = context();
        scorePending = true;
        gameEnd = true;
        if (context != null && score != 0) GameSaver.putSettingInt(context, "scorepending", 1);
        resubmitScore();
    }

    public static void resubmitScore() {
        final Context context = context();
        new Thread(new Runnable() {
            @Override
            public void run() {
                submitScore(context);
            }
        }).start();
    }

    /**
     * The game record: score, chapters cleared, hero, difficulty, the version played ("var"), the
     * living jewels' short names ("jewellist") and the board as GameSaver saves it ("jewellist2"),
     * which GameRecord shows.
     */
    static void submitScore(Context context) {
        long total = score();
        String names = "";
        for (Tower tower : (ArrayList<Tower>) towers.clone()) {
            if (!tower.dead && tower.shortname != null) names += (names.length() == 0 ? "" : ",") + tower.shortname;
        }
        ApiClient.RequestParams params = new ApiClient.RequestParams();
        params.put("userid", ApiClient.getToken(context) + "");
        params.put("score", total + "");
        params.put("chapter", chapter);
        params.put("hero", hero);
        params.put("difficulty", difficulty);
        params.put("var", getVersionName(context));
        params.put("jewellist", names);
        params.put("jewellist2", GameSaver.jewelsToJson().toString());
        JSONObject reply = params.send("app_submitscore");
        if (reply == null || !"success".equals(reply.optString("result"))) {
            showMessage("分数提交失败，将在下次启动时重新提交");
            return;
        }
        scorePending = false;
        GameSaver.putSettingInt(context, "scorepending", 0);
        context.getSharedPreferences("gamedata", Context.MODE_PRIVATE).edit().clear().commit();
        GameSaver.saveCount = 0;
        GameSaver.saveSettings(context);
        newGame();
        showMessage("结算完成，本局得分：" + total);
        final MainActivity activity = Game.activity;
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((TextView) activity.findViewById(R.id.savenum)).setText((10 - GameSaver.saveCount) + "/10");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
