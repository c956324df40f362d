package com.by122006.jeweltd.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.by122006.jeweltd.GameSaver;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.service.PublicChatService;
import com.by122006.jeweltd.theme.GameTheme;
import com.by122006.jeweltd.theme.Snow;
import com.by122006.jeweltd.tools.PlayState;
import com.by122006.jeweltd.view.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingPagesTest {
    static final String[] SWITCHES = {"背景音乐", "公聊悬浮窗（下次启动生效）", "显示数据动画", "显示对话动画", "显示魔抗削减范围",
            "显示帧率", "白天模式（明亮地图与宝石名称）", "允许屏幕旋转", "快速放置", "放置按钮（先选格子，再按按钮放置）"};

    static Intent gameIntent;

    /**
     * The game's screen. The loader runs once a process, so the first test starts the game from
     * the launcher and later ones open the game again with the intent the launcher sent.
     * CodexTest, ExtensionTabTest and OtherOptionsTest use it and the two helpers below too.
     */
    public static MainActivity game() {
        if (gameIntent == null) {
            MainActivity main = AppStart.startGame(AppStart.load());
            gameIntent = main.getIntent();
            return main;
        }
        return Robolectric.buildActivity(MainActivity.class, gameIntent).setup().get();
    }

    /** Taps the view showing text, or the nearest of its parents that takes taps; a disabled view ignores it as it would a finger. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("nothing shows " + text);
        while (!view.hasOnClickListeners() && !(view instanceof CompoundButton) && view.getParent() instanceof View)
            view = (View) view.getParent();
        if (view.isEnabled()) view.performClick();
    }

    public static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean[] switches() {
        return new boolean[]{PlayState.playable, PublicChatService.showWindow, Game.drawFrontEffects, Game.showLayer, Game.showRanges,
                Game.debugFps, MainActivity.showFullInfo, GameState.canRotate, GameState.quickPut, GameState.putStyleButton};
    }

    static void setSwitches(boolean[] value) {
        PlayState.playable = value[0];
        PublicChatService.showWindow = value[1];
        Game.drawFrontEffects = value[2];
        Game.showLayer = value[3];
        Game.showRanges = value[4];
        Game.debugFps = value[5];
        MainActivity.showFullInfo = value[6];
        GameState.canRotate = value[7];
        GameState.quickPut = value[8];
        GameState.putStyleButton = value[9];
    }

    @Test
    public void firstResumeOpensTheUpdateLogOnceAfterAVersionChange() {
        // An older version stored its name when it saved the settings.
        GameSaver.lastVar = "0.9";
        GameState.settingsShown = false;
        MainActivity main = game();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        // A first install stored no version, so the update log (2,1) is the page opened.
        assertEquals(2, opened.getIntExtra("thisfirsttabindex", -1));
        assertEquals(1, opened.getIntExtra("thissecondtabindex", -1));
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, opened).setup().get();
        TextView log = setting.findViewById(R.id.content);
        AppStart.idleUntil(() -> log.getText().toString().equals("1.0：首个版本。"));
        setting.finish();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void eachPageSavesItsSettingsForTheNextStart() throws Exception {
        MainActivity main = game();
        // the game before the choice is saved with the hero and difficulty it had
        GameSaver.saveGame(main);
        AppStart.click(main.getWindow().getDecorView(), "设置");
        SettingActivity setting = AppStart.opened(main, SettingActivity.class);
        View root = setting.getWindow().getDecorView();
        tap(root, "游戏");
        tap(root, "冰霜法师（减速）");
        tap(root, "脸石");
        tap(root, "显示与操作");
        boolean[] before = switches();
        for (String label : SWITCHES) tap(root, label);
        boolean[] changed = switches();
        for (int i = 0; i < before.length; i++) assertEquals(SWITCHES[i], !before[i], changed[i]);
        tap(root, "低");
        tap(root, "主题");
        tap(root, "雪地");
        assertEquals(3, GameState.hero);
        assertEquals(3, GameState.difficulty);

        // The next start reads what the pages saved.
        GameState.hero = 0;
        GameState.difficulty = 0;
        GameState.refreshFrequencyStyle = 0;
        setSwitches(before);
        GameTheme.themeName = "Default";
        GameSaver.loadSettings(main);
        // the loader reads the game save after the settings
        GameSaver.loadGame(main);
        assertEquals(3, GameState.hero);
        assertEquals(3, GameState.difficulty);
        assertEquals(2, GameState.refreshFrequencyStyle);
        assertArrayEquals(changed, switches());
        assertTrue(GameTheme.getTheme() instanceof Snow);
    }

    @Test
    public void heroAndDifficultyAreFixedOnceTheGameIsUnderway() {
        MainActivity main = game();
        GameState.hero = 1;
        GameState.difficulty = 1;
        int chapter = GameState.chapter;
        GameState.chapter = 2;
        try {
            Intent intent = new Intent(main, SettingActivity.class).putExtra("thisfirsttabindex", 0).putExtra("thissecondtabindex", 0);
            View root = Robolectric.buildActivity(SettingActivity.class, intent).setup().get().getWindow().getDecorView();
            tap(root, "冰霜法师（减速）");
            tap(root, "脸石");
            assertFalse(find(root, "脸石").isEnabled());
            assertEquals(1, GameState.hero);
            assertEquals(1, GameState.difficulty);
        } finally {
            GameState.chapter = chapter;
        }
    }

    @Test
    public void pagesFollowTheExtrasOfEachIntent() {
        MainActivity main = game();
        GameSaver.saveSettings(main);
        // The next start of the same version: the first resume opens the settings on no pinned page.
        GameSaver.loadSettings(main);
        GameState.settingsShown = false;
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        assertFalse(shadowOf(main).getNextStartedActivity().hasExtra("thisfirsttabindex"));

        // An index beyond the tabs falls back to the first page of that tab.
        Intent intent = new Intent(main, SettingActivity.class).putExtra("thisfirsttabindex", 1).putExtra("thissecondtabindex", 9);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        assertEquals(1, SettingActivity.firstTabIndex);
        assertEquals(0, SettingActivity.secondTabIndex);
        // The chat overlay hands the chat page to the settings in front.
        controller.newIntent(new Intent(main, SettingActivity.class).putExtra("thisfirsttabindex", 1).putExtra("thissecondtabindex", 2));
        assertEquals(1, SettingActivity.pageMode);
        assertEquals(2, SettingActivity.pageState);
        assertEquals(controller.get(), SettingActivity.chatListView.getContext());
    }
}
