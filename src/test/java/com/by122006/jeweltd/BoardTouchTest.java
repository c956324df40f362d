package com.by122006.jeweltd;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.combat.Monster;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.view.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** A finger on the board: panning the map, and a drag from a jewel that aims it at a monster. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class BoardTouchTest {
    @Test
    public void aSidewaysDragPansTheMap() {
        MainActivity main = RoundTest.newGame();
        float before = Game.targetOffsetX;
        long now = SystemClock.uptimeMillis();
        // the finger goes 200 px to the left, with no move up or down
        touch(main, now, MotionEvent.ACTION_DOWN, 600, 300);
        touch(main, now, MotionEvent.ACTION_MOVE, 500, 300);
        touch(main, now, MotionEvent.ACTION_MOVE, 400, 300);
        touch(main, now, MotionEvent.ACTION_UP, 400, 300);
        assertTrue(before + " -> " + Game.targetOffsetX, Game.targetOffsetX > before);
    }

    @Test
    public void aTargetDragRingsALivingMonsterAndReleasedAwayAimsAtNone() {
        MainActivity main = RoundTest.newGame();
        // the jewels stand far from the road, so the first monster walks on before any shot can reach it
        for (int col = 9; col < 14; col++) RoundTest.put(main, col, 0);
        Tower kept = RoundTest.keep(main, 9, 0);
        // the jewel panel's 更多 shows the target options
        AppStart.idleUntil(() -> main.findViewById(R.id.moreoptions) != null);
        if (!MainActivity.showMoreOptions) main.findViewById(R.id.moreoptions).performClick();
        assertTrue(MainActivity.showMoreOptions);
        Monster[] walking = new Monster[1];
        RoundTest.play(() -> {
            for (Monster monster : GameState.monsters) if (monster.state == 1 && monster.pathIndex >= 1) walking[0] = monster;
            return walking[0] != null;
        });
        Monster first = walking[0];
        synchronized (GameState.class) {
            long now = SystemClock.uptimeMillis();
            touch(main, now, MotionEvent.ACTION_DOWN, AppStart.screenX(kept.posX), AppStart.screenY(kept.posY));
            touch(main, now, MotionEvent.ACTION_MOVE, AppStart.screenX(first.posX), AppStart.screenY(first.posY));
            Monster hovered = Game.hoverMonster;
            assertNotNull(hovered);
            // the frame rings the living monster that the jewel will aim at
            List<PointF> rings = new ArrayList<>();
            Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawCircle(float cx, float cy, float radius, Paint paint) {
                    rings.add(new PointF(cx, cy));
                }
            };
            ReflectionHelpers.callInstanceMethod(main.game, "drawSelection", ReflectionHelpers.ClassParameter.from(Canvas.class, frame));
            assertTrue(rings.contains(new PointF((hovered.posX - Game.viewOffsetX) * Game.zoom, (hovered.posY - Game.viewOffsetY) * Game.zoom)));
            // on to the far side of the board, where no monster walks, and let go there
            touch(main, now, MotionEvent.ACTION_MOVE, AppStart.screenX(12 * Game.cellWidth), AppStart.screenY(Game.cellHeight));
            touch(main, now, MotionEvent.ACTION_UP, AppStart.screenX(12 * Game.cellWidth), AppStart.screenY(Game.cellHeight));
        }
        assertNull(kept.lockedTarget);
    }

    private static void touch(MainActivity main, long downTime, int action, float x, float y) {
        main.game.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }
}
