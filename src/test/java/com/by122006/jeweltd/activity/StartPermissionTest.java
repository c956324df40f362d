/*
 * Seeds four preference files with what an earlier run leaves, then loads and checks that each
 * value reaches the game's statics: the token from "imei", the mails list, quickPut, and chapter
 * and gold from "gamedata". The load also counts a battle reread, raising lastsavecount and
 * showing a toast, and starts the chat service, which exiting through the menu stops.
 */
package com.by122006.jeweltd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.GameSaver;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.combat.MailManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartPermissionTest {
    @Test
    public void loadsStoredIdMailsSettingsAndSavedBattleThenExitStopsChat() {
        // What the last run left on the phone: its id, a mail, the settings and a save in battle.
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so every value is stored before load reads it.
        app.getSharedPreferences("imei", 0).edit().putString("imei", "1-4242").putString("uid", "1-4242").commit();
        app.getSharedPreferences("mails", 0).edit().putString("list", "[{\"title\":\"旧邮件\",\"content\":\"上次收到的\"}]").commit();
        app.getSharedPreferences("settingdata", 0).edit().putInt("lastsavecount", 3).putBoolean("quickput", true).commit();
        app.getSharedPreferences("gamedata", 0).edit().putInt("thisaction", 2).putInt("thisChapter", 4).putInt("golden", 77).commit();

        Loading loading = AppStart.load();
        assertEquals("1-4242", ApiClient.token);
        assertEquals("旧邮件", MailManager.mails.get(0).optString("title"));
        assertTrue(GameState.quickPut);
        assertEquals(4, GameState.chapter);
        assertEquals(77, GameState.gold);
        // Loading a battle save counts a reread: the stored 3 becomes 4.
        assertEquals(4, app.getSharedPreferences("settingdata", 0).getInt("lastsavecount", 0));
        assertTrue(ShadowToast.showedToast("已读取存档。战斗阶段剩余重读次数 6"));
        // The chat service is started by its action, and the same action is stopped on exit.
        assertEquals("android.intent.action.chat", shadowOf(loading).getNextStartedService().getAction());

        // exitStatus runs the click and reports the exit code, 0 here.
        assertEquals(0, AppStart.exitStatus(() -> AppStart.click(loading.getWindow().getDecorView(), "退出游戏")));
        assertEquals("android.intent.action.chat", shadowOf(loading).getNextStoppedService().getAction());
    }
}
