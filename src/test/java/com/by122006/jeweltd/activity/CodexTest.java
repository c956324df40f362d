/*
 * Robolectric tests of the codex page of SettingActivity, reached from the game screen that
 * SettingPagesTest.game shares between tests. codex opens the page and rowText reads the status
 * line under a jewel's title. buy taps a row and confirms the popup, then waits for the popup to
 * close before the caller checks SettingActivity.isLocked. UserManager.currentUser is static, so
 * the test that clears it puts it back.
 */
package com.by122006.jeweltd.activity;

import static com.by122006.jeweltd.activity.SettingPagesTest.find;
import static com.by122006.jeweltd.activity.SettingPagesTest.game;
import static com.by122006.jeweltd.activity.SettingPagesTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.by122006.jeweltd.R;
import com.by122006.jeweltd.combat.UserManager;
import com.by122006.jeweltd.combat.UserProfile;
import com.by122006.jeweltd.settingpanels.OtherOptionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CodexTest {
    /** The codex page (0,3), opened by the game's codex button. */
    static View codex(MainActivity main) {
        // The codex button is found by its label, and AppStart.opened gives the SettingActivity
        // that the tap started. Its decor view lets find and tap search the whole window.
        AppStart.click(main.getWindow().getDecorView(), "图鉴");
        return AppStart.opened(main, SettingActivity.class).getWindow().getDecorView();
    }

    /** The text under a jewel's row title. */
    static String rowText(View root, String jewelName) {
        // Relies on the row title and its R.id.setting_itemtext line sharing one parent view.
        return ((TextView) ((View) find(root, jewelName).getParent()).findViewById(R.id.setting_itemtext)).getText().toString();
    }

    /** Taps the jewel's row and "购买" in the dialog that asks; returns once the dialog has closed. */
    static void buy(View root, String jewelName) {
        tap(root, jewelName);
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails if the latest popup is an older, closed one, so the tap must have opened a new
        // dialog.
        assertTrue(dialog.isShowing());
        tap(dialog.getContentView(), "购买");
        AppStart.idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void lockedJewelUnlocksOnceDiamondsAreEarned() {
        MainActivity main = game();
        View root = codex(main);
        assertTrue(SettingActivity.isLocked(50));
        assertTrue(rowText(root, "璀璨碧玺").endsWith("未解锁：点击解锁"));
        // the mask covers the locked row
        View row = (View) find(root, "璀璨碧玺").getParent();
        while (!(row.getParent() instanceof FrameLayout)) row = (View) row.getParent();
        // The FrameLayout holds the mask as its second child. The height check below keeps two
        // unmeasured zero-height views from matching.
        View mask = ((FrameLayout) row.getParent()).getChildAt(1);
        assertTrue(row.getHeight() > 0);
        assertEquals(row.getHeight(), mask.getHeight());

        // A new player has too few diamonds: the server refuses and the jewel stays locked.
        buy(root, "璀璨碧玺");
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "钻石不足"));
        assertTrue(SettingActivity.isLocked(50));

        // The diamonds come from redeeming a code on the 其他 tab. Tapping 游戏 and then 图鉴 returns to
        // the codex page before buying again.
        tap(root, "其他");
        OtherOptionsTest.submit(root, "激活码兑换", "填写激活码", "NEWPLAYER");
        tap(root, "游戏");
        tap(root, "图鉴");
        buy(root, "璀璨碧玺");
        assertFalse(SettingActivity.isLocked(50));
        assertFalse(rowText(root, "璀璨碧玺").contains("未解锁"));
    }

    @Test
    public void onlyUnlockableJewelsAskForDiamonds() {
        MainActivity main = game();
        View root = codex(main);
        // 三元创世 (95) is neither 50-57 nor above 100: always available.
        assertFalse(rowText(root, "三元创世").contains("未解锁"));
        // Kept so that assertSame below proves neither tap opened a new popup.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(root, "三元创世");

        // Without a login nothing is sent.
        UserProfile user = UserManager.currentUser;
        UserManager.currentUser = null;
        try {
            tap(root, "极寒之心");
            assertEquals("未登录，无法解锁", ShadowToast.getTextOfLatestToast());
            assertSame(before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        } finally {
            // Restored in finally because later tests in the process read the same static user.
            UserManager.currentUser = user;
        }
    }
}
