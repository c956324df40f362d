package com.by122006.jeweltd.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.view.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class ComposeTest {
    static MainActivity start() {
        android.content.SharedPreferences.Editor tips = RuntimeEnvironment.getApplication().getSharedPreferences("tips", 0).edit();
        for (int i = 0; i < 30; i++) tips.putBoolean("" + i, true);
        tips.commit();
        long t = System.currentTimeMillis();
        MainActivity main = AppStart.startGame(AppStart.load());
        System.out.println("XX load ms " + (System.currentTimeMillis() - t));
        return main;
    }

    static void touch(MainActivity main, int col, int row) {
        Game game = main.game;
        float x = (col * Game.cellWidth + Game.cellWidth / 2 - Game.targetOffsetX) * Game.zoom;
        float y = (row * Game.cellHeight + Game.cellHeight / 2 - Game.targetOffsetY) * Game.zoom;
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void put(MainActivity main, int col, int row, int id) {
        int before = GameState.roundJewels.size();
        GameState.nextJewel = id;
        touch(main, col, row);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        AppStart.idleUntil(() -> GameState.roundJewels.size() > before);
    }

    @Test
    public void a() {
        MainActivity main = start();
        System.out.println("XX action=" + GameState.thisAction + " chapter=" + GameState.chapter + " towers=" + GameState.towers.size()
                + " zoom=" + Game.zoom + " sw=" + Game.screenWidth + " sh=" + Game.screenHeight);
        put(main, 1, 8, 0);
        put(main, 2, 8, 0);
        put(main, 1, 9, 0);
        put(main, 2, 9, 0);
        put(main, 1, 10, 3);
        System.out.println("XX action=" + GameState.thisAction + " towers=" + GameState.towers.size() + " toast=" + ShadowToast.getTextOfLatestToast());
        try { Thread.sleep(250); } catch (InterruptedException e) { }
        touch(main, 1, 8);
        LinearLayout data = main.findViewById(R.id.datalayout);
        AppStart.idleUntil(() -> data.getChildCount() == 1);
        View panel = data.getChildAt(0);
        System.out.println("XX upgrade " + panel.findViewById(R.id.upgrade).getVisibility() + " larger " + panel.findViewById(R.id.upgradelarger).getVisibility()
          + " choose " + panel.findViewById(R.id.choosejewel).getVisibility() + " evo " + ((LinearLayout) panel.findViewById(R.id.evo)).getChildCount());
        panel.findViewById(R.id.upgradelarger).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("XX after action=" + GameState.thisAction + " sel=" + ((Tower) main.selected).median + " toast=" + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void b() {
        MainActivity main = start();
        System.out.println("XX b action=" + GameState.thisAction + " chapter=" + GameState.chapter + " towers=" + GameState.towers.size() + " main=" + (Game.activity == main));
    }
}
