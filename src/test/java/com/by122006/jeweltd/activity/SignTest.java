/*
 * Drives the daily sign-in from a fresh load: the chat service that Loading asked for is started
 * by hand so its poll credits the welcome mail, then Sign is opened through the 更多 row, today's
 * tile is tapped twice, and the test checks that one Lucky launch with one spin follows and that
 * after a resume the streak shows and no tile is clickable. The diamond balance is the static
 * PurchaseDialog.money, shared by the service, the sign reward and the assertions, so the 150
 * check relies on the welcome mail's 100 having arrived first.
 */
package com.by122006.jeweltd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.by122006.jeweltd.PurchaseDialog;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.service.PublicChatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignTest {
    @Test
    public void signsOnceADayForDiamondsAndASpin() {
        Loading loading = AppStart.load();
        // The chat service that Loading starts polls the diamonds; the welcome mail brings 100.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records a started service, so it is built from the recorded intent and
        // given startCommand to make its poll run.
        Robolectric.buildService(PublicChatService.class, service).create().startCommand(0, 1);
        MainActivity main = AppStart.startGame(loading);
        // Once the balance shows, the loop below drains every launch MainActivity queued at start,
        // so the lookup at the 签到 click returns the Sign launch and not an earlier one.
        AppStart.idleUntil(() -> PurchaseDialog.money == 100);
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // 更多 opens the row of 签到 with nothing selected yet
        View more = main.findViewById(R.id.moreoptions);
        // The options row is the second child of the 更多 button's parent, so this lookup depends on
        // that layout order.
        View options = ((ViewGroup) more.getParent()).getChildAt(1);
        more.performClick();
        assertEquals(View.VISIBLE, options.getVisibility());
        AppStart.click(options, "签到");
        // setup takes the Sign activity through create, start and resume from the intent
        // MainActivity started.
        ActivityController<Sign> controller = Robolectric.buildActivity(Sign.class, shadowOf(main).getNextStartedActivity()).setup();
        Sign sign = controller.get();
        TextView days = sign.findViewById(R.id.signday);
        // The streak text is filled in later, so the test waits until it is non-empty before
        // reading it.
        AppStart.idleUntil(() -> days.getText().length() > 0);
        assertEquals("尚未连续签到", days.getText().toString());
        // the "7+" tile shows what the 8th day pays
        assertEquals("200", ((TextView) ((ViewGroup) sign.findViewById(R.id.layout2)).getChildAt(2).findViewById(R.id.moneynum)).getText().toString());
        // With no streak, today's tile is the first child of layout1.
        View today = ((ViewGroup) sign.findViewById(R.id.layout1)).getChildAt(0).findViewById(R.id.sign);
        assertTrue(today.isClickable());

        // A double tap: the first sign is rewarded, the second is refused by the server.
        today.performClick();
        // The second tap comes before the first request is answered; the server refuses it with
        // the message this wait looks for.
        today.performClick();
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && "今天已经签到过了".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        // Exactly one Lucky launch: the null check proves the refused tap started no second wheel,
        // and resttime 1 means one spin.
        Intent lucky = shadowOf(sign).getNextStartedActivity();
        assertEquals(Lucky.class.getName(), lucky.getComponent().getClassName());
        assertEquals(1, lucky.getIntExtra("resttime", 0));
        assertNull(shadowOf(sign).getNextStartedActivity());
        // 150 is the welcome mail's 100 plus the 50 the first sign pays.
        AppStart.idleUntil(() -> PurchaseDialog.money == 150);

        // Back from the wheel the streak shows and no tile can be signed again today.
        controller.pause().resume();
        AppStart.idleUntil(() -> days.getText().toString().equals("已连续签到 1 天"));
        // Every tile in both rows is checked, the "7+" tile included.
        for (ViewGroup row : new ViewGroup[]{sign.findViewById(R.id.layout1), sign.findViewById(R.id.layout2)}) {
            for (int i = 0; i < row.getChildCount(); i++) assertTrue(!row.getChildAt(i).findViewById(R.id.sign).isClickable());
        }
    }
}
