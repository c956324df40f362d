package com.by122006.jeweltd.activity;

import static com.by122006.jeweltd.activity.ComposeTest.popup;
import static com.by122006.jeweltd.activity.ComposeTest.put;
import static com.by122006.jeweltd.activity.ComposeTest.round;
import static com.by122006.jeweltd.activity.ComposeTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.GameSaver;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.PurchaseDialog;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.tools.Md5Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5 of issue 12: the shop's lucky pick and the saves, bought with diamonds through
 * PurchaseDialog from the stand-in server. Each test spends all the diamonds it brings in, so
 * each starts from none: the activation code's 500 here, the first sign-in's 50 there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class ShopTest {
    /** A request to the game server, as the activation code form or the sign-in page sends it. */
    private static void serverGets(String action, String... params) throws InterruptedException {
        Thread request = new Thread(() -> {
            ApiClient.RequestParams request1 = new ApiClient.RequestParams();
            request1.put("userid", ApiClient.getToken(null));
            request1.put("md5", Md5Util.getMd5(null));
            for (int i = 0; i < params.length; i += 2) request1.put(params[i], params[i + 1]);
            assertEquals("success", request1.send(action).optString("result"));
        });
        request.start();
        request.join();
    }

    /** Opens the shop (closed first, as the back key does, if an earlier test left it open) and returns its lucky pick. */
    private static View lucky(MainActivity main) {
        main.shopPopup.dismiss();
        AppStart.click(main.getWindow().getDecorView(), "商店");
        return ((ViewGroup) popup().getContentView().findViewById(R.id.itemrootlayout)).getChildAt(1);
    }

    /** Confirms the purchase that PurchaseDialog asks for. */
    private static void confirm(String content, int diamonds) {
        View dialog = popup().getContentView();
        assertEquals(content, ((TextView) dialog.findViewById(R.id.shoppingcontext)).getText().toString());
        assertEquals(diamonds + "", ((TextView) dialog.findViewById(R.id.moneynum)).getText().toString());
        dialog.findViewById(R.id.yes).performClick();
    }

    /** The server's refusal, shown in a dialog. */
    private static boolean refused() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), "钻石不足");
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void luckyPickAndSaves() throws Exception {
        MainActivity main = round();
        // the lucky pick of the first round is free and fixes the next jewel placed
        View lucky = lucky(main);
        lucky.findViewById(R.id.choose1_right).performClick();
        lucky.findViewById(R.id.confirm2).performClick();
        AppStart.idleUntil(() -> GameState.nextJewel != -1);
        int bought = GameState.nextJewel;
        JSONObject jewel = new JSONObject(GameState.jewelConfigs.get(bought));
        assertEquals("下回合宝石：" + jewel.getString("smallname"), ((TextView) lucky.findViewById(R.id.nowchoose)).getText().toString());
        put(main, 1, 8, GameState.nextJewel);
        assertEquals(bought, GameState.roundJewels.get(0).median);

        // saves: offered once one is used, bought for 500 diamonds, refused while they are short
        for (int i = 1; i < 5; i++) put(main, 1 + i % 3, 8 + i / 3, i);
        select(main, 1, 8).findViewById(R.id.choosejewel).performClick();
        main.findViewById(R.id.savenum).performClick();
        popup().getContentView().findViewById(R.id.restart).performClick();
        assertEquals("9/10", ((TextView) main.findViewById(R.id.savenum)).getText().toString());
        main.findViewById(R.id.savenum).performClick();
        popup().getContentView().findViewById(R.id.buy).performClick();
        confirm("购买存档：5次", 500);
        AppStart.idleUntil(ShopTest::refused);
        assertEquals(1, GameSaver.saveCount);

        serverGets("app_otheroptions", "style", "激活码", "data", "{\"code\":\"NEWPLAYER\"}");
        main.findViewById(R.id.savenum).performClick();
        popup().getContentView().findViewById(R.id.buy).performClick();
        confirm("购买存档：5次", 500);
        AppStart.idleUntil(() -> GameSaver.saveCount == -4);
        assertEquals("14/10", ((TextView) main.findViewById(R.id.savenum)).getText().toString());
    }

    @Test
    public void luckyPickOnceAWave() throws Exception {
        // the keep phase: the pick is for the next wave, a perfect jewel at level 5 costs 50
        MainActivity main = round(0, 1, 2, 3, 4);
        GameState.level = 5;
        serverGets("app_sign", "action", "sign");
        PurchaseDialog.money = 50; // as the chat service's next poll reports the balance
        View lucky = lucky(main);
        while (lucky.findViewById(R.id.choose0_left).isClickable()) lucky.findViewById(R.id.choose0_left).performClick();
        for (int i = 0; i < 4; i++) lucky.findViewById(R.id.choose0_right).performClick();
        assertEquals("完美", ((TextView) lucky.findViewById(R.id.choose0_text)).getText().toString());
        lucky.findViewById(R.id.confirm2).performClick();
        confirm("真实幸运", 50);
        AppStart.idleUntil(() -> GameState.nextJewel >= 40);
        assertTrue(GameState.nextJewel < 48);
        assertEquals(0, PurchaseDialog.money);
        // the pick is taken for this wave
        assertFalse(lucky.findViewById(R.id.confirm2).isClickable());
    }
}
