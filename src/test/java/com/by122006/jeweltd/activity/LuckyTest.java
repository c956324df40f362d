/*
 * Robolectric tests of the Lucky activity and its LuckyPanView wheel. The WheelSurface shadow
 * gives the wheel a holder whose canvas draws into a bitmap, and it calls surfaceCreated when the
 * view attaches. The first test reaches the wheel by signing in and checks where the wheel stops.
 * The other tests build Lucky directly. start shares one loaded game per process.
 */
package com.by122006.jeweltd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.by122006.jeweltd.R;
import com.by122006.jeweltd.combat.JewelRecipe;
import com.by122006.jeweltd.combat.UserManager;
import com.by122006.jeweltd.view.LuckyPanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LuckyTest.WheelSurface.class)
public class LuckyTest {
    /**
     * The surface a device gives the wheel: Robolectric's holder has no canvas, so the wheel's
     * drawing thread, which also turns it, would never run a frame.
     */
    @Implements(SurfaceView.class)
    public static class WheelSurface extends ShadowSurfaceView {
        @RealObject
        SurfaceView view;
        /**
         * lockCanvas returns a new canvas on the same 400 by 400 bitmap on each call, so every
         * frame draws into the same pixels.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            final Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);

            @Override
            public Canvas lockCanvas() {
                return new Canvas(bitmap);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Only the wheel gets the drawing holder; any other surface view keeps Robolectric's.
            return view instanceof LuckyPanView ? holder : super.getHolder();
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            // Calls surfaceCreated on the callbacks the wheel added to the holder, as a device
            // would when the surface appears.
            if (view instanceof LuckyPanView) for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        }
    }

    @Test
    public void aSpinFromSigningInStopsOnItsSectorAndUnlocksThatJewel() throws Exception {
        MainActivity main = start();
        AppStart.click(main.getWindow().getDecorView(), "签到");
        Sign sign = AppStart.opened(main, Sign.class);
        View today = ((ViewGroup) sign.findViewById(R.id.layout1)).getChildAt(0).findViewById(R.id.sign);
        AppStart.idleUntil(today::isClickable);
        today.performClick();
        // The tap leads Sign to start Lucky, and waiting until it is queued lets opened pick it
        // up.
        AppStart.idleUntil(() -> shadowOf(sign).peekNextStartedActivity() != null);
        Lucky lucky = AppStart.opened(sign, Lucky.class);
        LuckyPanView wheel = lucky.findViewById(R.id.id_luckypan);

        // The first tap sets the wheel turning while isStarted is still false. The second tap
        // makes isStarted true, and the wheel then has to stop on lucky.selectedIndex.
        wheel.performClick();
        assertTrue(wheel.isSpinning());
        assertFalse(wheel.isStarted());
        wheel.performClick();
        assertTrue(wheel.isStarted());
        int prize = (int) lucky.prizes.get(lucky.selectedIndex).get("id");
        // The comma appended to the user's jewel list lets the last id match the pattern of the
        // prize followed by a comma.
        AppStart.idleUntil(() -> (UserManager.currentUser.jewels + ",").contains(prize + ","));
        assertFalse(wheel.isSpinning());
        // The arrow points up (270°); sector i starts at startAngle + i * 360 / n.
        Field angle = LuckyPanView.class.getDeclaredField("startAngle");
        angle.setAccessible(true);
        float unit = 360f / lucky.prizes.size();
        // Java's % keeps the sign, so adding 360 and taking % again maps the result into 0 to 360.
        // With 12 prizes the unit is 30, and a startAngle of 100 with selectedIndex 5 gives 270 -
        // 100 - 150 = 20, which is inside the sector.
        float offset = ((270 - angle.getFloat(wheel) - lucky.selectedIndex * unit) % 360 + 360) % 360;
        assertTrue("arrow " + offset + "° into a sector of " + unit + "°", offset <= unit);

        // The one spin is used: a tap now closes the wheel.
        assertEquals(0, lucky.remainingChances);
        wheel.performClick();
        assertTrue(lucky.isFinishing());
    }

    @Test
    public void withoutASpinTheServerRefusesTheJewel() {
        start();
        String jewels = UserManager.currentUser.jewels;
        // Built directly, with no sign-in before it, so no spin was granted.
        Lucky lucky = Robolectric.buildActivity(Lucky.class).setup().get();
        LuckyPanView wheel = lucky.findViewById(R.id.id_luckypan);
        wheel.performClick();
        wheel.performClick();
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && "没有剩余的抽奖次数".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        assertEquals(jewels, UserManager.currentUser.jewels);
    }

    @Test
    public void aJewelWithoutARecipeIsStillAPrize() {
        start();
        // the server's recipes make none of the jewels 50 to 57 that the wheel's first three prizes come from
        int[][] recipes = JewelRecipe.recipes;
        // Keeps only the recipes whose element 3 lies outside 50 to 57. JewelRecipe.recipes is
        // static, so finally puts the full table back.
        JewelRecipe.recipes = Arrays.stream(recipes).filter(recipe -> recipe[3] < 50 || recipe[3] > 57).toArray(int[][]::new);
        try {
            Lucky lucky = Robolectric.buildActivity(Lucky.class).setup().get();
            assertEquals(12, lucky.prizes.size());
            assertEquals(8000, (int) lucky.prizes.get(0).get("worth"));
        } finally {
            JewelRecipe.recipes = recipes;
        }
    }

    /** The game as its user reaches it; the loader runs once a process, later tests open MainActivity as it does. */
    private static MainActivity start() {
        MainActivity main;
        if (UserManager.currentUser == null) main = AppStart.startGame(AppStart.load());
        else main = AppStart.reopenGame();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }
}
