/*
 * Drives rounds through MainActivity to check three rules. A jewel that would leave the spawn no
 * way out is refused and the path kept. The last monster of a wave adds its kill pay and the
 * wave's end pay, moves to the next chapter and saves. A fallen castle ends the game, and a score
 * the server turns down stays pending until resubmitScore gets it through and a new game starts.
 * Each test begins from RoundTest.newGame.
 */
package com.by122006.jeweltd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.combat.Monster;
import com.by122006.jeweltd.tools.GridPoint;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/** The rules a round rests on (issue 7): a closed way refused, a wave's end, the castle at 0 hp. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class RulesTest {
    @Test
    public void aJewelThatWouldCloseTheWayIsRefused() {
        MainActivity main = RoundTest.newGame();
        // the spawn at (4, 4) walled on three sides leaves the road one way out, down through (4, 5)
        RoundTest.put(main, 3, 4);
        RoundTest.put(main, 5, 4);
        RoundTest.put(main, 4, 3);
        int towers = GameState.towers.size();
        RoundTest.tap(main, 4, 5);
        // Clicking the popup's put button tries a fourth jewel on the only cell left open next to
        // the spawn.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        AppStart.idleUntil(() -> ShadowToast.showedToast("不能堵住怪物前往城堡的路径"));
        assertEquals(towers, GameState.towers.size());
        // The count stays at the three jewels already placed, and thisAction stays 0 because the
        // placing phase is not finished.
        assertEquals(3, GameState.roundJewels.size());
        assertEquals(0, GameState.thisAction);
        // The path's second point is still (4, 5), just below the spawn, so the road still goes
        // out that way.
        GridPoint step = GameState.walkPath.get(1);
        assertEquals(4, step.x);
        assertEquals(5, step.y);
    }

    @Test
    public void aWaveEndsWithItsRewardsTheNextChapterAndASave() {
        MainActivity main = RoundTest.newGame();
        for (int row = 5; row < 10; row++) RoundTest.put(main, 3, row);
        RoundTest.keep(main, 3, 7);
        ArrayList<Monster> wave = new ArrayList<>(GameState.monsters);
        // gold and level the moment before the last monster of the wave is killed or gets in
        Object[] before = new Object[3];
        RoundTest.play(() -> {
            // The lock is reentrant, and play already holds it, so gold and level are read between
            // two ticks of the game loop.
            synchronized (GameState.class) {
                if (GameState.thisAction == 0) return true;
                ArrayList<Monster> out = new ArrayList<>();
                // Monsters in state 0 or 1 are not yet out of the wave; state 2 is killed and
                // state 3 got in.
                for (Monster monster : wave) if (monster.state <= 1) out.add(monster);
                // This keeps overwriting the snapshot while one monster is left, so it holds the
                // values from the last poll before that monster left.
                if (out.size() == 1) {
                    before[0] = out.get(0);
                    before[1] = GameState.gold;
                    before[2] = GameState.level;
                }
                return false;
            }
        });
        Monster last = (Monster) before[0];
        assertNotNull(last);
        // a kill pays 15 gold (45 for an elite) and 0.02 level (0.2); the wave's end 10 gold and 0.05
        boolean killed = last.state == 2;
        // For example, with 200 gold before and a plain kill, gold must be 200 + 15 + 10 = 225; if
        // the monster got in, it must be 210.
        assertEquals((int) before[1] + (killed ? (last.essence ? 45 : 15) : 0) + 10, GameState.gold);
        // Level is a float sum, hence the tolerance; a plain kill from 1.0 gives 1.07.
        assertEquals((float) before[2] + (killed ? (last.essence ? 0.2f : 0.02f) : 0) + 0.05f, GameState.level, 0.0001f);
        assertEquals(1, GameState.chapter);
        assertEquals(0, GameState.monsters.size());
        SharedPreferences save = main.getSharedPreferences("gamedata", 0);
        // The save made at the wave's end holds the new chapter, action 0 and the current gold.
        assertEquals(1, save.getInt("thisChapter", -1));
        assertEquals(0, save.getInt("thisaction", -1));
        assertEquals(GameState.gold, save.getInt("golden", -1));
    }

    @Test
    public void aFallenCastleEndsTheGameAndAMissedSettlementIsRetried() throws Exception {
        MainActivity main = RoundTest.newGame();
        for (int col = 9; col < 14; col++) RoundTest.put(main, col, 6);
        RoundTest.keep(main, 9, 6);
        main.findViewById(R.id.faster).performClick();
        // a castle about to fall while the server is too busy to answer
        GameState.castleHp = 3;
        // Port 0 lets the system pick a free port, and every request gets a 503 with no body.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        busy.start();
        // The old base URL is kept here and restored in finally, so later tests reach the stub
        // server again.
        String server = ApiClient.baseUrl;
        ApiClient.baseUrl = "http://127.0.0.1:" + busy.getAddress().getPort() + "/";
        try {
            // Waits for the first leak, then for the toast that reports the failed submission.
            RoundTest.play(() -> GameState.castleHp < 3);
            AppStart.idleUntil(() -> ShadowToast.showedToast("分数提交失败，将在下次启动时重新提交"));
        } finally {
            ApiClient.baseUrl = server;
            busy.stop(0);
        }
        assertEquals(0, GameState.castleHp);
        assertEquals("0 %", ((TextView) main.findViewById(R.id.castle_hp)).getText().toString());
        assertTrue(ShadowToast.showedToast("城堡被攻破了，游戏结束"));
        assertTrue(GameState.scorePending);
        assertTrue(GameState.gameEnd);
        // While the score is pending, the save still holds the battle action 2.
        assertEquals(2, main.getSharedPreferences("gamedata", 0).getInt("thisaction", -1));

        // the retry gets through: the save is cleared and a new game begins
        GameState.resubmitScore();
        // The castle back at 100 hp marks that the retry got through and a new game began.
        AppStart.idleUntil(() -> !GameState.scorePending && GameState.castleHp == 100);
        assertFalse(GameState.gameEnd);
        assertEquals(0, GameState.thisAction);
        assertEquals(0, main.getSharedPreferences("gamedata", 0).getInt("thisChapter", -1));
    }
}
