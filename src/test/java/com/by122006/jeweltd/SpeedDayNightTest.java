/*
 * Robolectric tests that drive a live MainActivity through RoundTest and AppStart to check the
 * speed button, the day and night switch and the ground's theme. The three tests share one static
 * MainActivity, started by whichever test runs first, while battle() resets GameState with
 * newGame() so each battle starts from the same board. Speed is judged on GameState.currentTime()
 * and one monster's posY. Day and night are judged on DayNightCycle's phase and on the
 * MusicPlayer's current MediaPlayer source, the kept jewel's range and the monster's speed. The
 * theme is judged by comparing the game view's frameBuffer bitmaps.
 */
package com.by122006.jeweltd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;

import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.activity.SettingActivity;
import com.by122006.jeweltd.activity.SettingPagesTest;
import com.by122006.jeweltd.combat.DayNightCycle;
import com.by122006.jeweltd.combat.Monster;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.tools.MusicPlayer;
import com.by122006.jeweltd.view.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** Job 7 of issue 12: the speed button, and day and night turning with the game clock and their music; the theme's ground. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class SpeedDayNightTest {
    private static MainActivity main;

    /** A battle of chapter 0 against one jewel that stands far from the road. */
    private static Tower battle() {
        if (main == null) main = RoundTest.start();
        // newGame() clears the previous test's board, so a test that calls battle() runs against a
        // fresh chapter 0 whichever test ran first.
        GameState.newGame();
        RoundTest.idle(300);
        // Jewels go on columns 9 to 13 of row 6, five in all, and the one at (9, 6) is kept and
        // returned.
        for (int col = 9; col < 14; col++) RoundTest.put(main, col, 6);
        return RoundTest.keep(main, 9, 6);
    }

    @Test
    public void theSpeedButtonSpeedsTheGameUp() {
        battle();
        Monster first = GameState.monsters.get(0);
        // Waiting until the monster is walking (state 1) and past its first path point keeps the
        // spawn pause out of the baseline distance.
        RoundTest.play(() -> first.state == 1 && first.pathIndex >= 1);
        float y = first.posY;
        long time = GameState.currentTime();
        RoundTest.play(() -> GameState.currentTime() - time >= 2000);
        // This is the distance walked in 2000 ms of game time at normal speed, the baseline for
        // the fast run.
        float normal = first.posY - y;

        // on: the game clock runs 2^timeSpeedMove times as fast, and the monster walks with it
        main.findViewById(R.id.faster).performClick();
        assertTrue(MainActivity.speedUpEnabled);
        // For example, a timeSpeedMove of 1 gives speed 2, so 1000 ms of idling must advance the
        // game clock by exactly 2000.
        int speed = 1 << GameState.timeSpeedMove;
        long clock = GameState.currentTime();
        RoundTest.idle(1000);
        assertEquals(1000L * speed, GameState.currentTime() - clock);
        float from = first.posY;
        long fast = GameState.currentTime();
        RoundTest.play(() -> GameState.currentTime() - fast >= 2000L * speed);
        // With speed 2 the monster should walk about twice the baseline distance, and the 1.5
        // factor leaves slack for where it is on the path.
        assertTrue(first.posY - from > normal * 1.5f);

        // off again
        main.findViewById(R.id.faster).performClick();
        assertFalse(MainActivity.speedUpEnabled);
        long slow = GameState.currentTime();
        RoundTest.idle(1000);
        // Once the button is off again, game time and idle time must match one to one.
        assertEquals(1000, GameState.currentTime() - slow);
    }

    @Test
    public void dayAndNightTurnWithTheirMusic() throws IOException {
        // the media player tells tracks apart by where they start in the package's assets
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource sun = track("sun.mid"), moon = track("moon.mid");
        Tower jewel = battle();
        Monster first = GameState.monsters.get(0);
        // Phase 1 is day, with the sun track playing, and phase 0 is night.
        assertEquals(1, DayNightCycle.phase);
        assertEquals(sun, playing());
        // These day values are taken before any switch, so the later checks can test both the
        // night change and the exact restore.
        int range = jewel.attRange, speed = first.moveSpeed;

        // the day's last second runs out on the game clock: night, its music, moonlight and stronger monsters
        DayNightCycle.phaseTimeLeft = 1000;
        RoundTest.play(() -> DayNightCycle.phase == 0);
        assertEquals(moon, playing());
        assertEquals(range - Game.cellSize, jewel.attRange);
        assertEquals(speed + 50, first.moveSpeed);
        // A phaseTimeLeft above 230000 shows the night started with a fresh full length instead of
        // carrying over the 1000 set here.
        assertTrue(DayNightCycle.phaseTimeLeft > 230000);

        DayNightCycle.phaseTimeLeft = 1000;
        RoundTest.play(() -> DayNightCycle.phase == 1);
        assertEquals(sun, playing());
        assertEquals(range, jewel.attRange);
        assertEquals(speed, first.moveSpeed);

        // and the next night again
        DayNightCycle.phaseTimeLeft = 1000;
        RoundTest.play(() -> DayNightCycle.phase == 0);
        assertEquals(moon, playing());
        assertEquals(range - Game.cellSize, jewel.attRange);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aThemeChosenInTheSettingsShowsOnTheGroundAtOnce() {
        if (main == null) main = RoundTest.start();
        AppStart.screenshot(main, "theme-before");
        Bitmap before = main.game.frameBuffer;
        // Draining the started activities leaves the settings opened by the click below as the
        // next one, which opened() then builds.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the settings the game's first resume opened
        }
        AppStart.click(main.getWindow().getDecorView(), "设置");
        View root = AppStart.opened(main, SettingActivity.class).getWindow().getDecorView();
        SettingPagesTest.tap(root, "游戏");
        SettingPagesTest.tap(root, "主题");
        SettingPagesTest.tap(root, "雪地");
        AppStart.screenshot(main, "theme-after");
        // The frame after choosing the theme must differ from the frame taken before it.
        assertFalse(before.sameAs(main.game.frameBuffer));
    }

    private static DataSource track(String asset) throws IOException {
        // openFd gives the asset's place inside the package file as a descriptor, an offset and a
        // length, and the DataSource is built from those three.
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // Registering MediaInfo (1000 ms long, no preparation delay) lets the shadow player accept
        // this source when the game plays it.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        return source;
    }

    private static DataSource playing() {
        // MusicPlayer keeps its MediaPlayer in a private field named player, read here by
        // reflection.
        MediaPlayer player = ReflectionHelpers.getField(MusicPlayer.getInstance(RuntimeEnvironment.getApplication()), "player");
        return shadowOf(player).getDataSource();
    }
}
