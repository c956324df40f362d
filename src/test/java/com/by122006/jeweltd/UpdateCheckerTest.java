/*
 * Starts the game against the stub server and checks that a version's first start opens the update
 * log in SettingActivity. The test then checks that clicking the log asks the server for updates
 * and gets back a dialog saying none is needed. The expected log text is read from the same
 * version.json the server serves, so the test follows that file's content.
 */
package com.by122006.jeweltd;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.activity.SettingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * Returns null when no dialog has been shown, so idleUntil can keep polling before the first
     * dialog appears.
     */
    static String title(Dialog dialog) {
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void firstStartOfAVersionShowsTheUpdateLogWhoseClickChecksForUpdates() throws Exception {
        // This is the file the stub server answers with, so its content field is the text the log
        // should show.
        JSONObject served = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/version.json")), StandardCharsets.UTF_8));
        MainActivity main = AppStart.startGame(AppStart.load());
        // No setting names this version yet, so the game opens the update log page (2,1).
        SettingActivity settings = AppStart.opened(main, SettingActivity.class);
        assertEquals(2, SettingActivity.pageMode);
        assertEquals(1, SettingActivity.pageState);
        TextView log = (TextView) settings.findViewById(R.id.content);
        // The log text arrives from the server on another thread, so the looper is run until it
        // matches.
        AppStart.idleUntil(() -> served.optString("content").equals(log.getText().toString()));

        // The stand-in serves this app's own version, so the check finds nothing newer.
        log.performClick();
        // The update check also answers on another thread, so the test polls until the latest
        // dialog carries the expected title.
        AppStart.idleUntil(() -> "无更新".equals(title(ShadowDialog.getLatestDialog())));
        assertEquals("已是最新版本，无需进行更新",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }
}
