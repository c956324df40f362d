package com.by122006.jeweltd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.combat.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Also the README's start: it writes a PNG of each screen it reaches under target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class StartTest {
    @Test
    public void loadsThenStartsTheGame() {
        // A returning player, who has closed the tutorial's tips before.
        AppStart.tipsSeen();
        Loading loading = AppStart.load();
        AppStart.screenshot(loading, "1-loading");
        assertEquals("1.0", ((TextView) loading.findViewById(R.id.ver)).getText().toString());
        assertNotNull(UserManager.currentUser);
        MainActivity main = AppStart.startGame(loading);
        AppStart.screenshot(main, "2-game");
        assertNotNull(main.findViewById(R.id.game));
        // The first jewels: a tap on a free cell beside the path, then on the put button that pops up.
        for (int i = 0; i < 2; i++) {
            AppStart.tap(main, 1 + i, 8);
            ComposeTest.popup().getContentView().performClick();
            int placed = i + 1;
            AppStart.idleUntil(() -> GameState.roundJewels.size() == placed);
        }
        AppStart.screenshot(main, "3-first-jewels");
    }
}
