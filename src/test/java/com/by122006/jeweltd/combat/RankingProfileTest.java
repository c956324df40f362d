/*
 * Robolectric tests drive the ranking and profile screens against a server that another device,
 * OTHER, has already used: on the first run in a process it renames itself 小红 and submits a
 * 500-point score with no board. The first test settles the current player's game, reads the
 * two-row ranking, checks each record's map button, opens the other profile, and renames the
 * player to 阿强. The second test checks the three ways a rename is refused. The third test counts
 * the raw streams a MapView opens in one frame. Popup windows are found through Robolectric's
 * ShadowWindowManagerImpl list of added views.
 */
package com.by122006.jeweltd.combat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.by122006.jeweltd.R;
import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.activity.SettingActivity;
import com.by122006.jeweltd.view.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RankingProfileTest {
    /** Another player's device on the same server. */
    static final String OTHER = "1-88";

    @Test
    public void rankingRecordsMapsProfilesAndNameChange() {
        MainActivity main = start();
        // The player settles the game: its record, with the board, goes to the server.
        main.findViewById(R.id.savenum).performClick();
        // window() returns the whole popup view that contains the id. The same id is then looked
        // up inside it to reach the button itself.
        AppStart.idleUntil(() -> window(R.id.sendscore) != null);
        window(R.id.sendscore).findViewById(R.id.sendscore).performClick();
        // The newest dialog is the confirmation, and its R.id.yes button sends the record.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // String.valueOf turns a missing toast into "null", so the check stays false instead of
        // throwing until a toast appears.
        AppStart.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("结算完成"));

        // The first tap on the rank shows its tip, the second opens the ranking.
        main.findViewById(R.id.rank).performClick();
        main.findViewById(R.id.rank).performClick();
        // last() builds the settings screen from the newest intent the game started, which is the
        // one the second tap opened.
        SettingActivity setting = last(main);
        ViewGroup list = setting.findViewById(R.id.setting_list);
        // Two rows are expected: the other player's record and the one just settled.
        AppStart.idleUntil(() -> list.getChildCount() == 2);
        String me = UserManager.currentUser.name;
        // Row titles are "rank.  name" with two spaces. 小红's record is expected to rank above the
        // current player's.
        assertEquals("1.  小红", title(list, 0).getText().toString());
        assertEquals("2.  " + me, title(list, 1).getText().toString());

        // One's own record shows the board it ended with.
        list.getChildAt(1).performClick();
        // The popup's gamername field must show the player's own name, which ties the popup to row
        // 1 and not to a stale popup.
        AppStart.idleUntil(() -> window(R.id.showothersmap) != null
                && ((TextView) window(R.id.showothersmap).findViewById(R.id.gamername)).getText().toString().equals(me));
        View map = window(R.id.showothersmap).findViewById(R.id.showothersmap);
        // An alpha of 1 marks the map button as usable, because this record was sent with a board.
        assertEquals(1f, map.getAlpha(), 0);
        map.performClick();
        // holds() searches each window's whole view tree, so the MapView counts wherever it is
        // nested.
        assertTrue(windows().stream().anyMatch(view -> holds(view, MapView.class)));
        // Another player's record without a board has no map.
        list.getChildAt(0).performClick();
        // The showothersmap popup already exists from row 1, so the wait checks for the new name
        // and not just for the window.
        AppStart.idleUntil(() -> ((TextView) window(R.id.showothersmap).findViewById(R.id.gamername)).getText().toString().equals("小红"));
        // An alpha of 0.3 marks the button as dimmed. The 0.001 tolerance covers float rounding.
        assertEquals(0.3f, window(R.id.showothersmap).findViewById(R.id.showothersmap).getAlpha(), 0.001);

        // Another player's profile.
        title(list, 0).performClick();
        // A popup with R.id.commitname whose name field reads 小红 is taken as the other player's
        // profile.
        AppStart.idleUntil(() -> window(R.id.commitname) != null
                && ((TextView) window(R.id.commitname).findViewById(R.id.name)).getText().toString().equals("小红"));

        // One's own profile: a new name reaches the server and the ranking shows it.
        AppStart.click(setting.getWindow().getDecorView(), "个人资料");
        EditText name = setting.findViewById(R.id.username);
        // The username field is expected to be prefilled with the current name.
        assertEquals(me, name.getText().toString());
        name.setText("阿强");
        setting.findViewById(R.id.commitname).performClick();
        // Switching back to "排行榜" needs a fresh setting_list lookup, and that lookup is held in
        // ranking instead of reusing list.
        AppStart.click(setting.getWindow().getDecorView(), "排行榜");
        ViewGroup ranking = setting.findViewById(R.id.setting_list);
        // Row 2 must read "2.  阿强". This shows the server kept the rename and the order of the two
        // records did not change.
        AppStart.idleUntil(() -> ranking.getChildCount() == 2 && title(ranking, 1).getText().toString().equals("2.  阿强"));
    }

    @Test
    public void namesTooLongEmptyOrTakenAreRefused() {
        MainActivity main = start();
        // The player's name at the top opens the profile.
        AppStart.click(main.getWindow().getDecorView(), UserManager.currentUser.name);
        SettingActivity setting = last(main);
        EditText name = setting.findViewById(R.id.username);
        View commit = setting.findViewById(R.id.commitname);
        String before = UserManager.currentUser.name;
        // Six characters, one over the five allowed by the toast's wording.
        name.setText("一二三四五六");
        commit.performClick();
        // These two refusals are asserted straight after the click with no wait, so they must
        // appear without a server reply.
        assertEquals("名称长度最大为5字符", ShadowToast.getTextOfLatestToast());
        name.setText("");
        commit.performClick();
        assertEquals("名称不可为空", ShadowToast.getTextOfLatestToast());
        // 小红 is held by OTHER, set up by start() on the first run. This refusal comes back in a
        // dialog, so the test waits for it.
        name.setText("小红");
        commit.performClick();
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && "该名称已被使用".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        // After all three refusals the local name must be unchanged.
        assertEquals(before, UserManager.currentUser.name);
    }

    @Test
    public void eachFrameOfARecordMapClosesTheArrowStreamsItOpens() {
        Resources app = RuntimeEnvironment.getApplication().getResources();
        List<boolean[]> streams = new ArrayList<>();
        // Resources that note, for each raw stream they open, whether the map closed it.
        Resources marking = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                boolean[] closed = new boolean[1];
                streams.add(closed);
                return new FilterInputStream(super.openRawResource(id)) {
                    @Override
                    public void close() throws IOException {
                        closed[0] = true;
                        super.close();
                    }
                };
            }
        };
        // The ContextWrapper hands out the marking Resources, so every resource the MapView reads
        // goes through the wrapper.
        MapView map = new MapView(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return marking;
            }
        });
        // The empty item list gives a board with no jewels. 370 matches the side of the square
        // bitmap drawn on below.
        map.setItems(new ArrayList<>(), 370);
        Canvas frame = new Canvas(Bitmap.createBitmap(370, 370, Bitmap.Config.ARGB_8888));
        // The first frame also decodes the ground tiles, which the map keeps; the next one opens only the arrows.
        map.draw(frame);
        // Clearing after the first frame drops the ground-tile streams, so only the second frame's
        // openings are counted.
        streams.clear();
        map.draw(frame);
        // Exactly five raw streams are expected in a later frame, and each must have been closed.
        assertEquals(5, streams.size());
        for (boolean[] closed : streams) assertTrue(closed[0]);
    }

    /** The game as its user reaches it; the loader runs once a process, later tests open MainActivity as it does. */
    private static MainActivity start() {
        MainActivity main;
        if (UserManager.currentUser == null) {
            other("app_changename", "newname", "小红");
            other("app_submitscore", "score", "500", "chapter", "3", "hero", "2", "difficulty", "1");
            main = AppStart.startGame(AppStart.load());
        } else main = AppStart.reopenGame();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    private static void other(String action, String... keysAndValues) {
        AppStart.other(OTHER, action, keysAndValues);
    }

    /** The settings screen the game opened last. */
    private static SettingActivity last(MainActivity main) {
        Intent intent = null;
        // Walks the queue of started activities and keeps only the newest intent, dropping the
        // earlier ones.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) intent = next;
        // setup() takes the activity through create, start and resume, so its views exist before
        // any lookup.
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static TextView title(ViewGroup list, int row) {
        return list.getChildAt(row).findViewById(R.id.setting_itemtitle);
    }

    /** The newest popup window holding a view with this id, or null. */
    private static View window(int id) {
        View found = null;
        // The last match in the window manager's list wins, so with several popups holding the id
        // the most recently added one is returned.
        for (View view : windows()) if (view.findViewById(id) != null) found = view;
        return found;
    }

    private static boolean holds(View view, Class<? extends View> type) {
        // A depth-first search that returns on the first view of the given type.
        if (type.isInstance(view)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (holds(((ViewGroup) view).getChildAt(i), type)) return true;
        }
        return false;
    }

    private static List<View> windows() {
        // Shadow.extract gives Robolectric's shadow of the window manager, which records the views
        // added as windows.
        Object manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return ((ShadowWindowManagerImpl) manager).getViews();
    }
}
