package com.by122006.jeweltd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.by122006.jeweltd.R;
import com.by122006.jeweltd.combat.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void loadsThenStartsTheGame() {
        Loading loading = AppStart.load();
        assertEquals("1.0", ((TextView) loading.findViewById(R.id.ver)).getText().toString());
        assertNotNull(UserManager.currentUser);
        MainActivity main = AppStart.startGame(loading);
        assertNotNull(main.findViewById(R.id.game));
    }
}
