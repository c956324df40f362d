/*
 * Robolectric tests of the other options page, reached from the game's settings and the "其他" tab.
 * The first test redeems an activation code, waits for the diamonds, then submits a phone transfer
 * to another phone's player. The second test sets the balance to 499: the transfer section is
 * hidden, and a gift to an unknown player is refused with the form left open. submit() opens a
 * section, fills its form in tree order and confirms. collectInputs and otherPlayer are shared
 * with ExtensionTabTest.
 */
package com.by122006.jeweltd.settingpanels;

import static com.by122006.jeweltd.activity.SettingPagesTest.find;
import static com.by122006.jeweltd.activity.SettingPagesTest.game;
import static com.by122006.jeweltd.activity.SettingPagesTest.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.by122006.jeweltd.PurchaseDialog;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtherOptionsTest {
    /** The other options page (2,0), reached from the game's settings button and the "其他" tab. */
    static View otherOptions(MainActivity main) {
        AppStart.click(main.getWindow().getDecorView(), "设置");
        View root = AppStart.opened(main, SettingActivity.class).getWindow().getDecorView();
        tap(root, "其他");
        return root;
    }

    /**
     * Opens a section, taps its button, types the values into the form's inputs in order and
     * submits it; returns the form once the reply has come.
     */
    public static Dialog submit(View root, String section, String button, String... values) {
        View title = find(root, section);
        title.performClick();
        // The button is searched only under the section title's parent, so the same label in
        // another section is not picked.
        tap((View) title.getParent(), button);
        Dialog form = ShadowDialog.getLatestDialog();
        List<EditText> inputs = new ArrayList<>();
        collectInputs(form.getWindow().getDecorView(), inputs);
        // Values fill the inputs in tree order. Fewer values leave later inputs untouched, and
        // more values than inputs throw IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) inputs.get(i).setText(values[i]);
        View confirm = form.findViewById(R.id.confirm);
        confirm.performClick();
        // Either outcome ends the wait: a closed form, or a confirm button that is clickable
        // again.
        AppStart.idleUntil(() -> !form.isShowing() || confirm.isClickable());
        return form;
    }

    public static void collectInputs(View view, List<EditText> inputs) {
        if (view instanceof EditText) inputs.add((EditText) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectInputs(((ViewGroup) view).getChildAt(i), inputs);
        }
    }

    /** Another phone's player, made known to the server by its first request; returns its name. */
    public static String otherPlayer(String token) {
        // optString gives an empty name when the reply has no name.
        return AppStart.other(token, "app_getmydata").optJSONObject("mydata").optString("name");
    }

    @Test
    public void activationCodeThenPhoneTransfer() {
        MainActivity main = game();
        // The other phone's player name is what the transfer form asks for.
        String newPhone = otherPlayer("new-phone");
        View settings = otherOptions(main);
        // A form that closed after submit means the code was accepted.
        assertFalse(submit(settings, "激活码兑换", "填写激活码", "NEWPLAYER").isShowing());
        // The diamonds come with the chat page's next poll; reopened settings then offer the transfer.
        tap(settings, "账号");
        // Each check taps "公共聊天" again and ends once PurchaseDialog.money reaches 500.
        AppStart.idleUntil(() -> {
            tap(settings, "公共聊天");
            return PurchaseDialog.money >= 500;
        });
        // otherOptions is called again so that the page is rebuilt with the new balance and offers
        // "更换手机".
        assertFalse(submit(otherOptions(main), "更换手机", "填写详情", newPhone).isShowing());
    }

    @Test
    public void refusedFormStaysOpenAndTheTransferNeedsDiamonds() {
        MainActivity main = game();
        // 499 is one diamond below the 500 at which the transfer section is expected to be
        // offered.
        PurchaseDialog.money = 499;
        View root = otherOptions(main);
        assertNull(find(root, "更换手机"));
        // The third value, the gift's message, is left empty.
        Dialog form = submit(root, "钻石赠送", "填写详情", "无此玩家", "100", "");
        assertTrue(form.isShowing());
        // A refused form stays open with its confirm button usable again, and the refusal text
        // appears in the newest dialog.
        assertTrue(form.findViewById(R.id.confirm).isClickable());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "对方账号不存在"));
    }
}
