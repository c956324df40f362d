/*
 * Tests the strategy screen against the game server with two accounts: OTHER posts through
 * AppStart.other, this device's user through the screen. State kept in statics spans the tests of
 * a process: UserManager.currentUser decides whether start loads or reopens, and ApiClient's
 * baseUrl and activity are swapped and put back. The tests wait on Strategy.loading and on what
 * the rows show, never on requests directly. Rows are found by their post text, so each test uses
 * texts of its own.
 */
package com.by122006.jeweltd.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.combat.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StrategyTest {
    /** Another player's device on the same server. */
    static final String OTHER = "1-99";

    @Test
    public void listPostPraiseDispraiseAndDelete() {
        MainActivity main = start();
        // The post goes to the chapter being played, style "c_" plus chapter; the title shows
        // chapter + 1, so chapter 0 reads 第 1 关.
        other("action", "insert", "style", "c_" + GameState.chapter, "text", "先放减速塔");
        Strategy strategy = open(main);
        assertEquals("第 " + (GameState.chapter + 1) + " 关", ((TextView) strategy.findViewById(R.id.title)).getText().toString());
        ListView list = strategy.findViewById(R.id.listView1);
        AppStart.idleUntil(() -> row(list, "先放减速塔") != null);
        // 老王 is the name OTHER took in start, so the row shows the poster, not this device's user.
        assertEquals("老王", ((TextView) row(list, "先放减速塔").findViewById(R.id.name)).getText().toString());

        // A praise shows at once and is kept by the server: the screen opened again shows it.
        praises(list, "先放减速塔").performClick();
        // Waiting also for loading to end lets the praise request finish before the screen is
        // opened again.
        AppStart.idleUntil(() -> "1".equals(count(list, "先放减速塔")) && !strategy.loading);
        Strategy again = open(main);
        ListView list2 = again.findViewById(R.id.listView1);
        AppStart.idleUntil(() -> "1".equals(count(list2, "先放减速塔")));
        // A second tap withdraws the praise: 1 becomes 0.
        praises(list2, "先放减速塔").performClick();
        AppStart.idleUntil(() -> "0".equals(count(list2, "先放减速塔")) && !again.loading);

        // A post: the list is fetched anew with it, and the withdrawn praise.
        post(again, "合成优先");
        // After a post the list is fetched anew, so the new row and the withdrawn count 0 show
        // together.
        AppStart.idleUntil(() -> row(list2, "合成优先") != null && "0".equals(count(list2, "先放减速塔")));

        // One's own post can be deleted after a confirmation.
        longPress(list2, "合成优先");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the own post is gone; OTHER's row remains.
        AppStart.idleUntil(() -> row(list2, "合成优先") == null && row(list2, "先放减速塔") != null);
    }

    @Test
    public void othersPostsCannotBeDeletedAndADoubleTapPraisesOnce() {
        MainActivity main = start();
        other("action", "insert", "style", "c_" + GameState.chapter, "text", "别删");
        Strategy strategy = open(main);
        ListView list = strategy.findViewById(R.id.listView1);
        AppStart.idleUntil(() -> row(list, "别删") != null);
        // The same latest dialog after the long press proves no delete confirmation opened for
        // another's post.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        longPress(list, "别删");
        assertEquals(before, ShadowAlertDialog.getLatestDialog());

        praises(list, "别删").performClick();
        // Two quick taps; count 1 on this screen and on a fresh open shows the server kept one
        // praise.
        praises(list, "别删").performClick();
        AppStart.idleUntil(() -> "1".equals(count(list, "别删")) && !strategy.loading);
        ListView list2 = open(main).findViewById(R.id.listView1);
        AppStart.idleUntil(() -> "1".equals(count(list2, "别删")));
    }

    @Test
    public void aPostReachesTheServerAsTypedAndAFailedOneEndsWithTheError() throws Exception {
        MainActivity main = start();
        Strategy strategy = open(main);
        ListView list = strategy.findViewById(R.id.listView1);
        // The first fetch ends before the post is sent.
        AppStart.idleUntil(() -> !strategy.loading);
        // '+', '=' and '&' in a post are kept, not read as the form's own signs
        post(strategy, "1+1=2&三连");
        // The row matches the exact text, so the server stored it unchanged.
        AppStart.idleUntil(() -> row(list, "1+1=2&三连") != null);

        // a refusal with no screen open still reaches the caller
        ApiClient.activity = null;
        assertEquals("攻略内容不能为空", AppStart.other(OTHER, "app_strategy", "action", "insert", "text", " ").optString("result"));
        ApiClient.activity = strategy;

        // the server out of reach: the post ends, with the connection error shown
        String server = ReflectionHelpers.getStaticField(ApiClient.class, "baseUrl");
        // Port 0 gives a free port; closing the socket leaves a port nobody listens on, so the
        // request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            ReflectionHelpers.setStaticField(ApiClient.class, "baseUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        try {
            post(strategy, "断网");
            AppStart.idleUntil(() -> !strategy.loading && ShadowAlertDialog.getLatestAlertDialog() != null
                    && "连接出错！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        } finally {
            ReflectionHelpers.setStaticField(ApiClient.class, "baseUrl", server);
        }
    }

    /** Types a new post into the 发表 dialog and sends it. */
    private static void post(Strategy strategy, String text) {
        AppStart.click(strategy.getWindow().getDecorView(), "发表");
        // The 发表 dialog's view set on it is the EditText the text goes into.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The game as its user reaches it; the loader runs once a process, later tests open MainActivity as it does. */
    private static MainActivity start() {
        MainActivity main;
        // No current user means the loader has not run in this process; OTHER is named first so
        // its posts show 老王.
        if (UserManager.currentUser == null) {
            AppStart.other(OTHER, "app_changename", "newname", "老王");
            main = AppStart.startGame(AppStart.load());
        } else main = AppStart.reopenGame();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    private static void other(String... keysAndValues) {
        AppStart.other(OTHER, "app_strategy", keysAndValues);
    }

    /** The strategies of the chapter being played, from the game's button. */
    private static Strategy open(MainActivity main) {
        AppStart.click(main.getWindow().getDecorView(), "攻略");
        return AppStart.opened(main, Strategy.class);
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children the ListView has laid out are searched; null when no row shows the
            // text.
            if (((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static View praises(ListView list, String text) {
        // Callers wait for the row first; a missing row ends in a NullPointerException.
        return row(list, text).findViewById(R.id.praise);
    }

    private static String count(ListView list, String text) {
        View row = row(list, text);
        // Null when no row, so a wait on "1".equals(...) keeps waiting.
        return row == null ? null : ((TextView) row.findViewById(R.id.num)).getText().toString();
    }

    /** A finger held on the row until the list reports a long press. */
    private static void longPress(ListView list, String text) {
        View row = row(list, text);
        long now = SystemClock.uptimeMillis();
        // The touch point is the row's centre in the list's coordinates.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the main looper for the long-press timeout plus 200 ms lets the long-press
        // callback fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the release posted, such as a confirmation dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
