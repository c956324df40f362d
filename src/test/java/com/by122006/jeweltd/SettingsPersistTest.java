package com.by122006.jeweltd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 11: the damage switch and a mail's save reward are kept where the next start reads them
 * (GameSaver.loadSettings, as the loading screen runs it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class SettingsPersistTest {
    private static MainActivity main;

    /** The game of this process; an unread mail with 5 saves waits from an earlier run. */
    private static MainActivity game() {
        if (main == null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("mails", 0).edit().putString("list",
                    "[{\"title\":\"存档补偿\",\"content\":\"\",\"json\":{\"savetime\":5,\"cause\":\"存档补偿\"},\"getdate\":1000}]").commit();
            main = RoundTest.start();
        }
        return main;
    }

    @Test
    public void theDamageSwitchSurvivesARestart() {
        View castle = game().findViewById(R.id.mainhplayout);
        // a long press on the castle's hp switches to the damage display
        press(castle, 1200);
        assertTrue(MainActivity.showDamage);
        assertTrue(ShadowToast.showedToast("已切换至伤害显示模式"));
        MainActivity.showDamage = false;
        GameSaver.loadSettings(main);
        assertTrue(MainActivity.showDamage);

        // a short one switches it off, which a restart keeps too
        press(castle, 100);
        assertFalse(MainActivity.showDamage);
        MainActivity.showDamage = true;
        GameSaver.loadSettings(main);
        assertFalse(MainActivity.showDamage);
    }

    @Test
    public void aMailsSaveRewardShowsOnTheSaveCounter() {
        TextView saves = game().findViewById(R.id.savenum);
        assertEquals("10/10", saves.getText().toString());
        AppStart.click(main.getWindow().getDecorView(), "邮件");
        Dialog box = ShadowDialog.getLatestDialog();
        ListView list = find(box.getWindow().getDecorView());
        list.getAdapter().getView(0, null, list).performClick();
        // saveCount counts the saves used, so 5 more saves leave it at -5
        assertEquals("15/10", saves.getText().toString());
        GameSaver.saveCount = 0;
        GameSaver.loadSettings(main);
        assertEquals(-5, GameSaver.saveCount);
    }

    /** A finger held on the castle's hp bar for the given real ms. */
    private static void press(View castle, long millis) {
        float x = castle.findViewById(R.id.hplayout).getLeft() + 10;
        long now = SystemClock.uptimeMillis();
        castle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        AppStart.pause(millis); // MainActivity times the press on the wall clock
        castle.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, x, 10, 0));
        RoundTest.idle(100);
    }

    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
