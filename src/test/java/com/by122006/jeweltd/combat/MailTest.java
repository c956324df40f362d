package com.by122006.jeweltd.combat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.by122006.jeweltd.PurchaseDialog;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.Loading;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.service.PublicChatService;
import com.by122006.jeweltd.view.Game;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    @Test
    public void savedMailsLoadAndTheWelcomeMailGivesItsDiamondsOnce() {
        MainActivity main = start();
        TextView diamonds = main.findViewById(R.id.diamond);
        // The service's poll brings the server's welcome mail, which is shown and credited.
        AppStart.idleUntil(() -> diamonds.getText().toString().equals("100"));
        assertEquals(100, PurchaseDialog.money);

        // Each mail titled by its cause and told by its reward: the welcome mail and the kept one.
        View welcome = row("新手礼包");
        assertEquals("获得了 100 钻石", ((TextView) welcome.findViewById(R.id.content)).getText().toString());
        assertNotNull(row("钻石赠送"));

        // Reading it again shows it without paying it again, also after more polls.
        welcome.performClick();
        long end = System.currentTimeMillis() + 4000;
        AppStart.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(100, PurchaseDialog.money);
        assertEquals("100", diamonds.getText().toString());
        assertTrue(((JSONObject) welcome.getTag()).optBoolean("read"));
    }

    @Test
    public void aConfirmationMailIsAnsweredOnceAndStaysAnswered() {
        MainActivity main = start();
        // Another player, with diamonds from a code, asks to move his phone's data to this account.
        other("激活码", "{\"code\":\"NEWPLAYER\"}");
        other("更换手机", "{\"newname\":\"" + UserManager.currentUser.name + "\"}");
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "更换手机确认".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()));
        Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.no).performClick();
        AppStart.idleUntil(() -> !question.isShowing());
        // The answer is kept, so the next start does not ask again.
        AppStart.idleUntil(() -> stored("更换手机确认").optBoolean("read"));
        row("更换手机").performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, again.findViewById(R.id.yes).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.no).getVisibility());
    }

    /** The game as its user reaches it, after a run that kept one mail; the loader runs once a process. */
    private static MainActivity start() {
        if (UserManager.currentUser != null) return AppStart.reopenGame();
        // A mail kept from an earlier run, as GameSaver.saveMails stores it.
        RuntimeEnvironment.getApplication().getSharedPreferences("mails", 0).edit().putString("list",
                "[{\"title\":\"钻石赠送\",\"content\":\"玩家2 赠送了你 10 钻石\",\"json\":{\"style\":\"message\",\"cause\":\"钻石赠送\"},"
                        + "\"getdate\":1000,\"read\":true}]").commit();
        Loading loading = AppStart.load();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PublicChatService.class, service).create().startCommand(0, 1);
        return AppStart.startGame(loading);
    }

    private static void other(String style, String data) {
        AppStart.other("1-66", "app_otheroptions", "style", style, "data", data);
    }

    /** The mail with this title as GameSaver.saveMails stored it for the next start. */
    private static JSONObject stored(String title) {
        try {
            JSONArray list = new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("mails", 0).getString("list", "[]"));
            for (int i = 0; i < list.length(); i++) if (title.equals(list.getJSONObject(i).optString("title"))) return list.getJSONObject(i);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return new JSONObject();
    }

    /** The inbox row, from the game's mail button, whose title shows this text. */
    private static View row(String title) {
        AppStart.click(Game.activity.getWindow().getDecorView(), "邮件");
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) return row;
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
