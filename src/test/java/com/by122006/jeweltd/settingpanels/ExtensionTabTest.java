/*
 * Robolectric test of the referral page, reached from the diamond counter. It copies the player's
 * token, refuses that same token as the referrer, accepts another phone's token, and claims reward
 * 1, which starts Lucky with one spin. enterReferrer fills the first input of the newest
 * AlertDialog and presses its positive button. It is used twice here, and its helpers come from
 * SettingPagesTest and OtherOptionsTest.
 */
package com.by122006.jeweltd.settingpanels;

import static com.by122006.jeweltd.activity.SettingPagesTest.find;
import static com.by122006.jeweltd.activity.SettingPagesTest.game;
import static com.by122006.jeweltd.settingpanels.OtherOptionsTest.collectInputs;
import static com.by122006.jeweltd.settingpanels.OtherOptionsTest.otherPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.Lucky;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTabTest {
    /** Taps the referrer field, types the referrer's token and sends it; waits until the reply is bound. */
    static void enterReferrer(SettingActivity setting, String token) {
        // Tapping the referrer field raises the AlertDialog read on the next line.
        setting.findViewById(R.id.fromer).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> inputs = new ArrayList<>();
        collectInputs(dialog.getWindow().getDecorView(), inputs);
        // The token goes into the first EditText of the dialog's tree.
        inputs.get(0).setText(token);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void tokenCopiedReferrerEnteredRewardClaimed() {
        MainActivity main = game();
        String friend = "friend-phone";
        // The friend must have made a request before its token can be accepted as a referrer.
        otherPlayer(friend);
        View diamond = main.findViewById(R.id.diamond);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the settings the game's first resume opened
        }
        diamond.performClick();
        // The first tap may explain diamonds in a tip instead; the next one opens the page (1,3).
        if (shadowOf(main).peekNextStartedActivity() == null) diamond.performClick();
        SettingActivity setting = AppStart.opened(main, SettingActivity.class);
        assertEquals(1, SettingActivity.firstTabIndex);
        assertEquals(3, SettingActivity.secondTabIndex);
        TextView reward = setting.findViewById(R.id.reward_1_gainer_diamond);
        // " x 100", with its leading space, shows that the reward amounts from the server's reply
        // have been bound.
        AppStart.idleUntil(() -> reward.getText().toString().equals(" x 100"));

        setting.findViewById(R.id.clip).performClick();
        // The userid field shows the token that was copied to the clipboard.
        assertEquals(ApiClient.token, ((TextView) setting.findViewById(R.id.userid)).getText().toString());
        ClipboardManager clipboard = (ClipboardManager) setting.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ApiClient.token, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The player's own token is refused and the field stays open for another.
        TextView fromer = setting.findViewById(R.id.fromer);
        // with no referrer yet, the empty field shows the word of its button
        assertEquals(0, fromer.getText().length());
        assertEquals("填写", fromer.getHint().toString());
        enterReferrer(setting, ApiClient.token);
        // The refusal text must appear in the newest dialog.
        AppStart.idleUntil(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "不能填写自己的推广号") != null);
        assertTrue(fromer.isClickable());
        // While no referrer is bound, the claim button for reward 1 stays unclickable.
        assertFalse(setting.findViewById(R.id.getreward_1).isClickable());

        enterReferrer(setting, friend);
        AppStart.idleUntil(() -> friend.equals(fromer.getText().toString()));
        // Once the friend is bound, the field locks and the claim opens.
        assertFalse(fromer.isClickable());
        View claim = setting.findViewById(R.id.getreward_1);
        assertTrue(claim.isClickable());
        claim.performClick();
        // The wait is on activities started by the settings screen, not by main.
        AppStart.idleUntil(() -> shadowOf(setting).peekNextStartedActivity() != null);
        Intent lucky = shadowOf(setting).getNextStartedActivity();
        assertEquals(Lucky.class.getName(), lucky.getComponent().getClassName());
        // resttime carries the number of spins. Its default of 0 would expose a missing extra.
        assertEquals(1, lucky.getIntExtra("resttime", 0));
        // A claimed reward cannot be claimed again.
        assertFalse(claim.isClickable());
    }
}
