package com.by122006.jeweltd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.Loading;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.view.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Issue 21: an update that must be taken and stops the current game. Yes on the start screen's
 * prompt opens the download, stores the saved game as ended and ends the process; the next start
 * begins a new game, with no reload counted for the ended save (issue 24).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class UpdateStopGameTest {
    static final String URL = "https://download.invalid/jeweltd-2.0.apk";

    @Test
    public void yesOnAStopGameUpdateEndsTheSavedGameAndTheNextStartBeginsANewOne() throws Exception {
        // the stand-in serves a newer version, a must that stops the current game
        Path data = Files.createTempDirectory("stand-in-data");
        for (Path file : Files.newDirectoryStream(Paths.get("stubs/data"))) Files.copy(file, data.resolve(file.getFileName()));
        Files.write(data.resolve("version.json"), ("{\"vercode\": 2, \"ver\": \"2.0\", \"url\": \"" + URL
                + "\", \"must\": true, \"stopnowgame\": true, \"content\": \"2.0\"}").getBytes(StandardCharsets.UTF_8));
        StubServer.start(data.toString());

        // the save of an earlier run: two jewels put on the board of chapter 0, saved in its battle phase
        Context app = RuntimeEnvironment.getApplication();
        String jewels = "";
        for (int row = 5; row < 7; row++) {
            jewels += (row == 5 ? "" : ",") + "{\"id\":5,\"level\":0,\"isstone\":false,\"x\":" + (3 * Game.cellWidth + Game.cellWidth / 2)
                    + ",\"y\":" + (row * Game.cellHeight + Game.cellHeight / 2) + "}";
        }
        app.getSharedPreferences("gamedata", 0).edit().putInt("thisaction", 2).putInt("thisChapter", 0).putInt("hp", 80)
                .putInt("golden", 120).putString("jewels", "{\"alljewels\":[" + jewels + "],\"choosejewels\":[" + jewels + "]}")
                .commit();

        // the start screen asks for the update; its yes opens the download and ends the process
        Loading loading = AppStart.load();
        AppStart.idleUntil(() -> "游戏更新".equals(UpdateCheckerTest.title(ShadowDialog.getLatestDialog())));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()
                .startsWith("需要更新至版本：2.0"));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Intent download = shadowOf(loading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(URL, download.getDataString());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // the stored game says it has ended, with no reload used
        assertTrue(app.getSharedPreferences("gamedata", 0).getBoolean("gameend", false));
        assertTrue(app.getSharedPreferences("gamedata", 0).getString("jewels", "").contains("\"isstone\":false"));
        assertEquals(0, app.getSharedPreferences("settingdata", 0).getInt("lastsavecount", -1));

        // the next start (this process holds what the save holds) counts no reload for the ended
        // game and begins a new one
        ShadowToast.reset();
        loading = AppStart.loadAgain();
        assertNull(ShadowToast.getTextOfLatestToast());
        MainActivity main = RoundTest.start(loading);
        assertEquals("第 1 关", ((TextView) main.findViewById(R.id.guanka)).getText().toString());
        assertEquals(0, GameState.chapter);
        assertEquals(0, GameState.thisAction);
        assertEquals(0, GameState.gold);
        assertEquals(100, GameState.castleHp);
        assertEquals(Loading.positions.length, GameState.towers.size());
        for (Tower tower : GameState.towers) assertTrue(tower.dead);
        assertTrue(GameState.roundJewels.isEmpty());
        assertEquals("10/10", ((TextView) main.findViewById(R.id.savenum)).getText().toString());
    }
}
