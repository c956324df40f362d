/*
 * Robolectric tests of the public chat, with a second device, OTHER, named 小明 on the first run in
 * a process. The first test starts PublicChatService by hand, waits for OTHER's message on the
 * floating window, and taps through to the chat page. There it mentions the sender, sends, and
 * deletes its own message. The second test checks that another player's message has no usable
 * delete and that blank text never reaches the server. row() finds list rows by message text and
 * chatWindow() finds the floating window by its text view.
 */
package com.by122006.jeweltd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.by122006.jeweltd.R;
import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.activity.SettingActivity;
import com.by122006.jeweltd.combat.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PublicChatTest {
    /** Another player's device on the same server. */
    static final String OTHER = "1-77";

    @Test
    public void chatWindowPageSendMentionAndDelete() {
        MainActivity main = start();
        // Robolectric only records a started service, so the intent the game sent is taken from
        // the application's shadow and the service is created and started by hand.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PublicChatService.class, service).create().startCommand(0, 1);
        // OTHER posts only after the service is running, so the message must arrive through the
        // service's later fetches.
        other("app_sendpublicchat", "content", "有人吗");
        // The service's polling brings the message to the floating window.
        View window = chatWindow();
        TextView line = window.findViewById(R.id.showtextview);
        // The window shows each message as "sender : content".
        AppStart.idleUntil(() -> line.getText().toString().equals("小明 : 有人吗"));

        // A tap on the window opens the chat page.
        View details = window.findViewById(R.id.detials);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP with the same down time, 50 ms apart at (1,1), make one tap delivered
        // as raw touch events.
        details.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        details.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent page = shadowOf(main).getNextStartedActivity();
        // The chat page is asked for with thissecondtabindex 2. The default of -1 would reveal a
        // missing extra.
        assertEquals(2, page.getIntExtra("thissecondtabindex", -1));
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, page).setup().get();
        ListView list = setting.findViewById(R.id.setting_chatlist);
        AppStart.idleUntil(() -> row(list, "有人吗") != null);

        // A long press on the sender's name mentions him, once.
        EditText input = setting.findViewById(R.id.sendtext);
        input.setText("你好");
        row(list, "有人吗").findViewById(R.id.fromerlayout).performLongClick();
        row(list, "有人吗").findViewById(R.id.fromerlayout).performLongClick();
        // Two long presses leave a single "@小明 " with its trailing space. The mention follows the
        // text already typed.
        assertEquals("你好@小明 ", input.getText().toString());
        input.append("在");
        setting.findViewById(R.id.setting_send).performClick();
        AppStart.idleUntil(() -> row(list, "你好@小明 在") != null);
        // A successful send clears the input.
        assertEquals("", input.getText().toString());

        // One's own message can be deleted; the list is fetched anew without it.
        row(list, "你好@小明 在").findViewById(R.id.delete).performClick();
        // Both conditions are needed: the own message is gone while 小明's message is still listed.
        AppStart.idleUntil(() -> row(list, "你好@小明 在") == null && row(list, "有人吗") != null);
    }

    @Test
    public void othersMessagesCannotBeDeletedAndEmptyTextIsNotSent() {
        MainActivity main = start();
        other("app_sendpublicchat", "content", "别删我");
        // The chat page is opened from the main screen by the label "聊天".
        AppStart.click(main.getWindow().getDecorView(), "聊天");
        SettingActivity setting = AppStart.opened(main, SettingActivity.class);
        ListView list = setting.findViewById(R.id.setting_chatlist);
        AppStart.idleUntil(() -> row(list, "别删我") != null);
        // Neither the hidden delete button nor blank text sends a request the server would refuse.
        Dialog before = ShadowDialog.getLatestDialog();
        View delete = row(list, "别删我").findViewById(R.id.delete);
        assertEquals(View.GONE, delete.getVisibility());
        // performClick still runs a GONE view's click handler, so this checks the handler itself
        // sends nothing.
        delete.performClick();
        ((EditText) setting.findViewById(R.id.sendtext)).setText("  ");
        setting.findViewById(R.id.setting_send).performClick();
        assertEquals("内容不可为空", ShadowToast.getTextOfLatestToast());
        long end = System.currentTimeMillis() + 4000;
        // Four seconds of wall-clock time leave room for any reply to arrive before the dialog is
        // compared.
        AppStart.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertTrue(row(list, "别删我") != null);
    }

    /** The game as its user reaches it; the loader runs once a process, later tests open MainActivity as it does. */
    private static MainActivity start() {
        MainActivity main;
        if (UserManager.currentUser == null) {
            other("app_changename", "newname", "小明");
            main = AppStart.startGame(AppStart.load());
        } else main = AppStart.reopenGame();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    /**
     * Unlike its twin in RankingProfileTest, this helper takes exactly one key and one value.
     */
    private static void other(String action, String key, String value) {
        AppStart.other(OTHER, action, key, value);
    }

    private static View chatWindow() {
        Object windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : ((ShadowWindowManagerImpl) windows).getViews()) {
            if (view.findViewById(R.id.showtextview) != null) return view;
        }
        // Fails the test at once when no window holds R.id.showtextview.
        throw new AssertionError("no chat window");
    }

    /** The row the chat list shows for the message with this text, or null. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a context view are skipped instead of failing.
            TextView context = list.getChildAt(i).findViewById(R.id.context);
            if (context != null && context.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }
}
