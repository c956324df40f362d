/*
 * Shows the settings as two rows of tabs, one page attached at a time. Every page change goes
 * through switchPage: it clamps the two indices, copies them into the static fields other code
 * reads, rebuilds both tab strips, empties the page frame and attaches the page that buildPage
 * returns. The static fields instance, chatListView and the tab indices are shared with other
 * code, so onResume rebuilds the page when another settings activity has changed them, and
 * onDestroy clears only the ones that still point at this activity. Each control writes a static
 * of GameState, Game, MainActivity or another class and then saves through GameSaver.
 */
package com.by122006.jeweltd.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.GameSaver;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.PurchaseCallback;
import com.by122006.jeweltd.PurchaseDialog;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.UpdateChecker;
import com.by122006.jeweltd.combat.GameRecord;
import com.by122006.jeweltd.combat.JewelRecipe;
import com.by122006.jeweltd.combat.JewelUtil;
import com.by122006.jeweltd.combat.PublicChatMessage;
import com.by122006.jeweltd.combat.UserManager;
import com.by122006.jeweltd.combat.UserProfile;
import com.by122006.jeweltd.service.PublicChatService;
import com.by122006.jeweltd.settingpanels.ExtensionTab;
import com.by122006.jeweltd.settingpanels.OtherOptionsPanel;
import com.by122006.jeweltd.theme.GameTheme;
import com.by122006.jeweltd.tools.MusicPlayer;
import com.by122006.jeweltd.tools.PlayState;
import com.by122006.jeweltd.tools.ViewTools;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 设置界面：两级标签，每次只挂载一个页面（多个页面共用 content、sendtext 等id）
 * 页面 (第一级, 第二级)：
 * (0,0) 英雄与难度  (0,1) 显示与操作  (0,2) 主题  (0,3) 图鉴
 * (1,0) 个人资料  (1,1) 排行榜  (1,2) 公共聊天  (1,3) 钻石（推广）
 * (2,0) 其他选项  (2,1) 更新日志
 */
public class SettingActivity extends BaseActivity {
    /**
     * The settings activity in front; the panels build their views with it.
     */
    public static SettingActivity instance;
    /**
     * The page shown, kept for the chat service and the update log. pageMode/pageState are the
     * same two indices under the names UpdateChecker reads; switchPage keeps them equal.
     */
    public static int firstTabIndex = 0, secondTabIndex = 0;
    public static int pageMode = 0, pageState = 0;
    /**
     * The chat list while the chat page is attached, else null. It has no header or footer, so
     * getAdapter() stays the ChatListAdapter that PublicChatService casts to.
     */
    public static ListView chatListView;
    /**
     * Unlocked jewels kept with the game save (GameSaver "have_jewels_thisgame").
     */
    public static String haveJewelsThisGame = "";
    /**
     * 英雄表，按英雄id索引：{图片, 名称, 技能名, 英雄id, 备用, 技能说明}
     * JewelUtil joins columns 1, 2 and 5 for a pair of heroes.
     */
    public static Object[][] heroes = {
            {R.drawable.hero_0, "狂战士", "狂暴", 0, "", "所有宝石的伤害额外提高10%\n（双英雄时为6%）"},
            {R.drawable.hero_1, "学徒", "无", 1, "", "没有特殊技能"},
            {R.drawable.hero_2, "破甲者", "破甲", 2, "", "怪物护甲降为35%并再减少20，魔抗降为35%\n（双英雄时护甲降为70%并减少10，魔抗降为70%）"},
            {R.drawable.hero_3, "冰霜法师", "减速", 3, "", "怪物移动速度降低30%，最低速度降为60\n（双英雄时降低25%，最低速度70）"},
            {R.drawable.hero_4, "炮手", "溅射", 4, "", "宝石的溅射伤害提高40，没有溅射的宝石获得溅射\n（双英雄时为25）"},
            {R.drawable.hero_5, "猎手", "洞察", 5, "", "怪物闪避降为20%，并且无法恢复生命\n（双英雄时闪避降为50%）"},
            {R.drawable.hero_6, "驱魔师", "驱散", 6, "", "普通怪物有20%几率、Boss有5%几率失去所有能力\n（双英雄时为10%与3%）"},
            {R.drawable.hero_7, "旅人", "无", 7, "", "没有特殊技能"},
            {R.drawable.hero_8, "祭司", "献祭", 8, "", "可以献祭选中的怪物：怪物立即死亡，城堡承受它的伤害，击杀与经验归等级最高的宝石"},
            {R.drawable.hero_9, "守望者", "无", 9, "", "没有特殊技能"},
            {R.drawable.hero_10, "统帅", "统御", 10, "", "宝石的攻击、攻速、射程与技能数值提高20%\n（双英雄时为13%）"},
    };
    /**
     * The same hero table under the name JewelUtil reads.
     */
    public static Object[][] jewelInfo = heroes;
    /**
     * 图鉴中解锁一种宝石所需的钻石
     */
    public static final int UNLOCK_PRICE = 200;

    /**
     * The length of this row bounds the first index in switchPage. buildPage's three branches must
     * keep this order.
     */
    static final String[] firstTabTitles = {"游戏", "账号", "其他"};
    /**
     * Row i bounds the second index while the first is i. In buildPage, a title added to a row
     * without its own branch opens that row's last page: the codex, the diamonds or the update
     * log.
     */
    static final String[][] secondTabTitles = {
            {"英雄与难度", "显示与操作", "主题", "图鉴"},
            {"个人资料", "排行榜", "公共聊天", "钻石"},
            {"其他选项", "更新日志"}};

    /**
     * This activity's own page; the static indices follow whichever settings activity is in
     * front.
     */
    int pageFirst = 0, pageSecond = 0;
    /**
     * The frame that holds the one page shown. switchPage empties it before adding a page, and
     * onResume treats an empty frame as a page not built yet.
     */
    FrameLayout pageLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android needs a window feature requested before setContentView, so this call has to stay
        // above it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setting);
        // Set before any page is built, because the panels build their views with it.
        instance = this;
        // MainActivity opens the settings on each resume until they have been shown once.
        GameState.settingsShown = true;
        pageLayout = (FrameLayout) findViewById(R.id.setting_page);
        findViewById(R.id.setting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the indices are read here, and nothing is built. The first onResume finds
        // pageLayout empty and calls switchPage.
        readExtras(getIntent());
    }

    /**
     * Without extras the last page shown is opened again.
     */
    void readExtras(Intent intent) {
        // The defaults are the static indices, so a launch without extras reopens the page that
        // any settings activity showed last.
        pageFirst = intent.getIntExtra("thisfirsttabindex", firstTabIndex);
        pageSecond = intent.getIntExtra("thissecondtabindex", secondTabIndex);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent that first created the activity.
        setIntent(intent);
        instance = this;
        readExtras(intent);
        // The onResume that follows sees matching indices and a filled frame, so the page is not
        // built twice.
        switchPage(pageFirst, pageSecond);
    }

    @Override
    public void onResume() {
        super.onResume();
        ApiClient.activity = this;
        // Rebuilt when another settings activity took over the shared views and indices meanwhile.
        boolean stale = instance != this || pageLayout.getChildCount() == 0
                || firstTabIndex != pageFirst || secondTabIndex != pageSecond;
        // Taken back before switchPage, which builds the page with it.
        instance = this;
        // Example: this activity shows (0,0) and another settings activity switches to (1,2).
        // firstTabIndex is then 1, which differs from pageFirst 0, so the page is rebuilt. The
        // rebuild also sets the static indices back to 0 and 0.
        if (stale) switchPage(pageFirst, pageSecond);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checked first, so an older activity destroyed after a newer one took over does not clear
        // the newer one's reference.
        if (instance == this) instance = null;
        if (chatListView != null && chatListView.getContext() == this) chatListView = null;
        // The panel is built once with the context it first gets, so it is rebuilt for the next
        // activity.
        if (OtherOptionsPanel.panel != null && OtherOptionsPanel.panel.getContext() == this)
            OtherOptionsPanel.panel = null;
    }

    /**
     * 切换页面：只挂载所选的一个页面，索引超出范围时回到该级第一页
     */
    public void switchPage(int first, int second) {
        // Example: switchPage(5, 1) makes first 0. The second index is then checked against row 0,
        // where 1 is valid, so the display page opens.
        if (first < 0 || first >= firstTabTitles.length) first = 0;
        // Example: switchPage(2, 3): row 2 has two titles, so second becomes 0 and the other
        // options open.
        if (second < 0 || second >= secondTabTitles[first].length) second = 0;
        pageFirst = first;
        pageSecond = second;
        // Set before the page is built, so builders and callbacks see the page being shown.
        // unlockJewel's success callback compares these indices.
        firstTabIndex = pageMode = first;
        secondTabIndex = pageState = second;
        // buildTabs reads pageFirst and pageSecond, so it must run after they are set.
        buildTabs();
        // Keeps chatListView null unless the chat page is attached. If the new page is the chat
        // page, buildChatPage sets it again.
        if (chatListView != null && chatListView.getContext() == this) chatListView = null;
        pageLayout.removeAllViews();
        View page = buildPage(first, second);
        // A panel view taken from a static field may still have a parent, and addView throws for a
        // view that already has one.
        detach(page);
        pageLayout.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs once the page is attached: the update log looks its text view up in the activity.
        if (first == 2 && second == 1) UpdateChecker.checkUpdateFromSettings(this);
    }

    /**
     * Both strips are rebuilt on every switch. A first-level tab opens the first page of its row;
     * a second-level tab keeps the current row.
     */
    void buildTabs() {
        LinearLayout firstTabs = (LinearLayout) findViewById(R.id.setting_firsttabs);
        firstTabs.removeAllViews();
        for (int i = 0; i < firstTabTitles.length; i++) {
            final int index = i;
            firstTabs.addView(createTab(firstTabTitles[i], i == pageFirst, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchPage(index, 0);
                }
            }));
        }
        LinearLayout secondTabs = (LinearLayout) findViewById(R.id.setting_secondtabs);
        secondTabs.removeAllViews();
        for (int i = 0; i < secondTabTitles[pageFirst].length; i++) {
            final int index = i;
            secondTabs.addView(createTab(secondTabTitles[pageFirst][i], i == pageSecond, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchPage(pageFirst, index);
                }
            }));
        }
    }

    TextView createTab(String title, boolean selected, View.OnClickListener listener) {
        TextView tab = new TextView(this);
        tab.setText(title);
        tab.setTextSize(16);
        tab.setPadding(20, 12, 20, 12);
        // Colours the selected tab white on orange; the others are grey on a transparent
        // background.
        tab.setTextColor(selected ? 0xFFFFFFFF : 0xFFBBBBBB);
        tab.setBackgroundColor(selected ? 0xFFDD8C00 : 0x00000000);
        tab.setClickable(true);
        tab.setOnClickListener(listener);
        return tab;
    }

    /**
     * Expects the indices switchPage has clamped. Any second index past the named branches falls
     * to the row's last page.
     */
    View buildPage(int first, int second) {
        if (first == 0) {
            if (second == 0) return buildHeroPage();
            if (second == 1) return buildDisplayPage();
            if (second == 2) return buildThemePage();
            return buildCodexPage();
        } else if (first == 1) {
            if (second == 0) return buildProfilePage();
            if (second == 1) return buildRankPage();
            if (second == 2) return buildChatPage();
            return buildDiamondPage();
        } else {
            if (second == 0) return buildOtherOptionsPage();
            return buildUpdateLogPage();
        }
    }

    /**
     * The panels keep their views in static fields, so a view may still sit in an earlier page.
     */
    static void detach(View view) {
        // A view without a parent is left as it is.
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
    }

    LinearLayout inflateItem(Bitmap image, String title, String text) {
        // Inflated without a parent, so the caller gives the row its layout params when it adds
        // it.
        LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.setting_item, null);
        // With no image the image view is hidden, so the title and text take the whole row.
        if (image != null) ((ImageView) item.findViewById(R.id.setting_itemimage)).setImageBitmap(image);
        else item.findViewById(R.id.setting_itemimage).setVisibility(View.GONE);
        ((TextView) item.findViewById(R.id.setting_itemtitle)).setText(title);
        ((TextView) item.findViewById(R.id.setting_itemtext)).setText(text);
        return item;
    }

    /**
     * Used as a whole page when no user is logged in.
     */
    TextView messageView(String message) {
        TextView text = new TextView(this);
        text.setText(message);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(16);
        text.setPadding(10, 10, 10, 10);
        return text;
    }

    //----(0,0) 英雄与难度：下一局游戏使用
    /**
     * Hero and difficulty belong to a game before it starts (tip 28): they can be changed only
     * until the first chapter's place phase is left (chapter -1 before any game).
     */
    static boolean canChooseHero() {
        // Example: before any game, chapter is -1 and thisAction is 0, so the choice is open. In
        // chapter 0 during the keep phase (thisAction 1) it is closed, and from chapter 1 on it is
        // closed in every phase.
        return GameState.chapter <= 0 && GameState.thisAction == 0;
    }

    View buildHeroPage() {
        View page = getLayoutInflater().inflate(R.layout.setting_hero, null);
        // Computed once per build. A hero click rebuilds the page through switchPage, which
        // computes it again.
        final boolean editable = canChooseHero();
        RadioGroup difficulty = (RadioGroup) page.findViewById(R.id.setting_difficulty);
        final int[] difficultyIds = {R.id.setting_difficulty0, R.id.setting_difficulty1, R.id.setting_difficulty2, R.id.setting_difficulty3};
        // A value outside 0 to 3 leaves no button checked. The button is checked before the
        // listener is set, so building the page saves nothing.
        if (GameState.difficulty >= 0 && GameState.difficulty < difficultyIds.length)
            difficulty.check(difficultyIds[GameState.difficulty]);
        for (int id : difficultyIds) page.findViewById(id).setEnabled(editable);
        difficulty.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < difficultyIds.length; i++) {
                    // A button's index in difficultyIds is the difficulty it stands for.
                    if (difficultyIds[i] == checkedId) GameState.difficulty = i;
                }
                GameSaver.saveSettings(SettingActivity.this);
                // Written both to the settings and to the game save's "difficulty" key.
                GameSaver.putGameInt(SettingActivity.this, "difficulty", GameState.difficulty);
            }
        });
        LinearLayout list = (LinearLayout) page.findViewById(R.id.setting_list);
        for (int i = 0; i < heroes.length; i++) {
            final int heroId = i;
            Bitmap image = null;
            try {
                image = JewelUtil.getJewelBitmap(this, heroId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LinearLayout item = inflateItem(image, (String) heroes[i][1] + "（" + heroes[i][2] + "）", (String) heroes[i][5]);
            item.setBackgroundColor(GameState.hero == heroId ? 0x66DD8C00 : 0x00000000);
            // When the choice is closed, only the current hero is drawn at full opacity.
            item.setAlpha(editable || GameState.hero == heroId ? 1f : 0.5f);
            if (editable) {
                item.setClickable(true);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameState.hero = heroId;
                        GameSaver.saveSettings(SettingActivity.this);
                        GameSaver.putGameInt(SettingActivity.this, "hero", heroId);
                        // Rebuilds the page so the highlight moves to the hero just chosen.
                        switchPage(0, 0);
                    }
                });
            }
            list.addView(item);
        }
        return page;
    }

    //----(0,1) 显示与操作
    View buildDisplayPage() {
        View page = getLayoutInflater().inflate(R.layout.setting_display, null);
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // One listener serves every check box; applySwitch tells them apart by view id.
                applySwitch(button.getId(), checked);
                GameSaver.saveSettings(SettingActivity.this);
            }
        };
        bindSwitch(page, R.id.setting_music, PlayState.playable, listener);
        bindSwitch(page, R.id.setting_chatwindow, PublicChatService.showWindow, listener);
        bindSwitch(page, R.id.setting_showdataanim, Game.drawFrontEffects, listener);
        bindSwitch(page, R.id.setting_showsayanim, Game.showLayer, listener);
        bindSwitch(page, R.id.setting_showranges, Game.showRanges, listener);
        bindSwitch(page, R.id.setting_showfps, Game.debugFps, listener);
        bindSwitch(page, R.id.setting_sun, MainActivity.showFullInfo, listener);
        bindSwitch(page, R.id.setting_canrotate, GameState.canRotate, listener);
        bindSwitch(page, R.id.setting_quickput, GameState.quickPut, listener);
        bindSwitch(page, R.id.setting_putstyle, GameState.putStyleButton, listener);
        // Index into the game loop's frame budgets {10, 25, 50} ms.
        RadioGroup frameRate = (RadioGroup) page.findViewById(R.id.setting_framerate);
        final int[] frameRateIds = {R.id.setting_framerate0, R.id.setting_framerate1, R.id.setting_framerate2};
        // A value outside 0 to 2 leaves no button checked. As with difficulty, it is checked
        // before the listener is set.
        if (GameState.refreshFrequencyStyle >= 0 && GameState.refreshFrequencyStyle < frameRateIds.length)
            frameRate.check(frameRateIds[GameState.refreshFrequencyStyle]);
        frameRate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < frameRateIds.length; i++) {
                    if (frameRateIds[i] == checkedId) GameState.refreshFrequencyStyle = i;
                }
                GameSaver.saveSettings(SettingActivity.this);
            }
        });
        return page;
    }

    static void bindSwitch(View page, int id, boolean value, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox box = (CheckBox) page.findViewById(id);
        // Checked before the listener is set, so filling in the current values applies and saves
        // nothing.
        box.setChecked(value);
        box.setOnCheckedChangeListener(listener);
    }

    void applySwitch(int id, boolean checked) {
        if (id == R.id.setting_music) {
            PlayState.playable = checked;
            // With music off, play only stops the track that is playing.
            if (!checked) MusicPlayer.getInstance(this).play("", false);
        } else if (id == R.id.setting_chatwindow) PublicChatService.showWindow = checked;
        else if (id == R.id.setting_showdataanim) Game.drawFrontEffects = checked;
        else if (id == R.id.setting_showsayanim) Game.showLayer = checked;
        else if (id == R.id.setting_showranges) Game.showRanges = checked;
        else if (id == R.id.setting_showfps) Game.debugFps = checked;
        else if (id == R.id.setting_sun) MainActivity.showFullInfo = checked;
        else if (id == R.id.setting_canrotate) GameState.canRotate = checked;
        else if (id == R.id.setting_quickput) GameState.quickPut = checked;
        else if (id == R.id.setting_putstyle) GameState.putStyleButton = checked;
    }

    //----(0,2) 主题
    View buildThemePage() {
        View page = getLayoutInflater().inflate(R.layout.setting_list, null);
        ((TextView) page.findViewById(R.id.setting_header)).setText("点击选择游戏主题");
        LinearLayout list = (LinearLayout) page.findViewById(R.id.setting_list);
        for (final Class themeClass : GameTheme.themeClasses) {
            GameTheme theme;
            try {
                // A theme class that cannot be created with its no-argument constructor is left
                // out of the list.
                theme = (GameTheme) themeClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            Bitmap preview = null;
            try {
                preview = theme.getPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The theme in use is matched by the class's simple name against GameTheme.themeName.
            boolean current = themeClass.getSimpleName().equals(GameTheme.themeName);
            LinearLayout item = inflateItem(preview, theme.getName(), current ? "使用中" : "");
            item.setBackgroundColor(current ? 0x66DD8C00 : 0x00000000);
            item.setClickable(true);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameTheme.setTheme(themeClass);
                    GameSaver.saveSettings(SettingActivity.this);
                    // Rebuilds the page so the "in use" marker moves to the theme just chosen.
                    switchPage(0, 2);
                }
            });
            list.addView(item);
        }
        return page;
    }

    //----(0,3) 图鉴
    View buildCodexPage() {
        View page = getLayoutInflater().inflate(R.layout.setting_list, null);
        TextView header = (TextView) page.findViewById(R.id.setting_header);
        LinearLayout list = (LinearLayout) page.findViewById(R.id.setting_list);
        // Without recipe data the page shows only this header.
        if (JewelRecipe.recipes == null) {
            header.setText("暂无配方数据");
            return page;
        }
        // The diamond count is read once when the page is built. It changes on screen only when
        // the page is rebuilt.
        header.setText("所有配方，未解锁的宝石可以花费 " + UNLOCK_PRICE + " 钻石解锁（拥有钻石：" + PurchaseDialog.money + "）");
        for (final JewelRecipe recipe : JewelRecipe.getAllRecipes()) {
            JSONObject jewel = jewelJson(recipe.resultId);
            Bitmap image = null;
            try {
                // For a jewel without config data, jewelJson returns null and this call throws.
                // The empty catch then leaves the row without an image.
                image = GameState.loadBitmap(this, jewel.optString("img"));
            } catch (Exception e) {
            }
            final boolean locked = isLocked(recipe.resultId);
            String text = jewelName(recipe.type1) + " + " + jewelName(recipe.type2) + " + " + jewelName(recipe.type3)
                    + (locked ? "\n未解锁：点击解锁" : "");
            ViewGroup item = inflateItem(image, jewelName(recipe.resultId), text);
            if (locked) {
                item.setClickable(true);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unlockJewel(recipe.resultId);
                    }
                });
                // addMask hands the row's layout params to the mask's frame.
                item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The masked view that addMask returns replaces the row, and the list adds that
                // view.
                item = ViewTools.addMask(item);
            }
            list.addView(item);
        }
        return page;
    }

    /**
     * 以钻石解锁宝石，成功后服务器返回新的已解锁宝石
     */
    void unlockJewel(int jewelId) {
        // Without a logged-in user there is no "have_jewels" list to update.
        if (UserManager.currentUser == null) {
            Toast.makeText(this, "未登录，无法解锁", Toast.LENGTH_LONG).show();
            return;
        }
        PurchaseDialog.show(this, "解锁宝石 " + jewelId, UNLOCK_PRICE, new PurchaseCallback() {
            @Override
            public void onSuccess(JSONObject j) {
                // The server's new unlock list replaces the user's. The codex is rebuilt only if
                // this activity is still in front on the codex page.
                UserManager.currentUser.jewels = j.optString("have_jewels");
                if (firstTabIndex == 0 && secondTabIndex == 3 && instance == SettingActivity.this)
                    switchPage(0, 3);
            }

            @Override
            public void onFailure(JSONObject j) {
                // A failed purchase is passed to PurchaseDialog.onPurchaseDone.
                PurchaseDialog.onPurchaseDone(j);
            }
        }, "玩家购买", true);
    }

    static JSONObject jewelJson(int jewelId) {
        try {
            // A missing or unreadable entry in jewelConfigs ends in the catch and returns null.
            return new JSONObject(GameState.jewelConfigs.get(jewelId));
        } catch (Exception e) {
            return null;
        }
    }

    static String jewelName(int jewelId) {
        // 98 stands for any jewel in a recipe.
        if (jewelId == 98) return "任意宝石";
        JSONObject jewel = jewelJson(jewelId);
        // Falls back to "#" and the id when there is no data or no "name".
        return jewel == null ? "#" + jewelId : jewel.optString("name", "#" + jewelId);
    }

    /**
     * 宝石是否尚未在账号上解锁（图鉴中可解锁的宝石）
     */
    public static boolean isLocked(int jewelId) {
        // With no user logged in, hasJewel gets null and returns false, so every unlockable jewel
        // counts as locked.
        return isUnlockable(jewelId) && !hasJewel(UserManager.currentUser == null ? null : UserManager.currentUser.jewels, jewelId);
    }

    /**
     * 宝石在本局是否不可用：与 isLocked 相同的判断
     */
    public static boolean isDisabled(int jewelId) {
        return isLocked(jewelId);
    }

    /**
     * The jewels that can be unlocked, as Lucky offers them: 50 to 57, and ids from 100 whose
     * first recipe has neither bonus nor bonus tier. Everything else is always available.
     */
    static boolean isUnlockable(int jewelId) {
        if (jewelId >= 50 && jewelId < 58) return true;
        if (jewelId < 100 || JewelRecipe.recipes == null) return false;
        ArrayList<JewelRecipe> recipes = JewelRecipe.findRecipesByResult(jewelId);
        // Only the first recipe that yields the jewel is checked. A jewel with no recipe can't be
        // unlocked.
        return recipes.size() != 0 && recipes.get(0).bonus == 0 && recipes.get(0).bonusTier == 0;
    }

    /**
     * The server's "have_jewels": jewel ids separated by any non-digit, e.g. "50,103".
     */
    static boolean hasJewel(String jewels, int jewelId) {
        if (jewels == null) return false;
        // Example: "50,103" splits into "50" and "103". A leading separator gives an empty first
        // element, which matches no id. The comparison is exact, so "050" would not match 50.
        for (String id : jewels.split("[^0-9]+")) {
            if (id.equals("" + jewelId)) return true;
        }
        return false;
    }

    //----(1,0) 个人资料
    View buildProfilePage() {
        // The message view is the whole page.
        if (UserManager.currentUser == null) return messageView("未登录，无法查看个人资料");
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.userdatalayout, null);
        // bindView also sends a name change (app_changename) from the commit button.
        return UserManager.currentUser.bindView(layout, this);
    }

    //----(1,1) 排行榜
    View buildRankPage() {
        final View page = getLayoutInflater().inflate(R.layout.setting_list, null);
        // Filled at once from the cached ranking, then filled again on the UI thread once the
        // background refresh is done.
        fillRanking(page);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                UserManager.refreshRanking(SettingActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                fillRanking(page);
            }
        }.execute(null, null, null);
        return page;
    }

    void fillRanking(View page) {
        // myRank is used as it stands. A rank of 0 is shown as none.
        GameRecord mine = UserManager.myRank;
        ((TextView) page.findViewById(R.id.setting_header)).setText("我的最佳：" + mine.score + " 分  排名 "
                + (mine.rank == 0 ? "无" : GameRecord.formatRank(mine.rank, mine.rankPercent)));
        LinearLayout list = (LinearLayout) page.findViewById(R.id.setting_list);
        list.removeAllViews();
        // Held while reading, because the refresh fills the ranking from the AsyncTask's
        // background thread.
        synchronized (UserManager.rankLock) {
            for (int i = 0; i < UserManager.ranks.size(); i++) {
                final GameRecord record = UserManager.ranks.get(i);
                Bitmap hero = null;
                try {
                    if (record.heroId != -1) hero = JewelUtil.getJewelBitmap(this, record.heroId);
                } catch (Exception e) {
                }
                // A record with rank 0 is shown with its place in the list, counted from 1.
                String rank = record.rank == 0 ? "" + (i + 1) : GameRecord.formatRank(record.rank, record.rankPercent);
                LinearLayout item = inflateItem(hero, rank + ".  " + record.gameName,
                        record.score + " 分  第 " + record.chapter + " 关  " + record.time);
                item.setClickable(true);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameRecord.showPopup(SettingActivity.this, record.gameId);
                    }
                });
                // A tap on the title opens the player's profile; a tap anywhere else in the row
                // opens the game record.
                item.findViewById(R.id.setting_itemtitle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserProfile.showProfilePopup(SettingActivity.this, record.userId);
                    }
                });
                list.addView(item);
            }
        }
    }

    //----(1,2) 公共聊天
    View buildChatPage() {
        View page = getLayoutInflater().inflate(R.layout.setting_chat, null);
        final ListView list = (ListView) page.findViewById(R.id.setting_chatlist);
        ChatListAdapter adapter = new ChatListAdapter(this);
        list.setAdapter(adapter);
        // Scrolls to the last item, the newest message.
        if (adapter.getCount() > 0) list.setSelection(adapter.getCount() - 1);
        // Registered only after the adapter is set, because the service expects getAdapter() to be
        // a ChatListAdapter.
        chatListView = list;
        final EditText input = (EditText) page.findViewById(R.id.sendtext);
        page.findViewById(R.id.setting_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChat(input);
            }
        });
        // Schedules a fetch of new messages through PublicChatService each time the chat page is
        // built.
        PublicChatService.scheduleFetch(this);
        return page;
    }

    void sendChat(final EditText input) {
        final String text = input.getText().toString();
        // Text that is only whitespace is refused. Other text is sent untrimmed.
        if (text.trim().length() == 0) {
            Toast.makeText(this, "内容不可为空", Toast.LENGTH_LONG).show();
            return;
        }
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                ApiClient.RequestParams req = new ApiClient.RequestParams();
                req.put("userid", "" + ApiClient.getToken(SettingActivity.this));
                // As in Strategy, '%' goes as the full-width '％' because the server decodes
                // percent escapes.
                req.put("content", text.replace('%', '％'));
                return req.send("app_sendpublicchat");
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // The input is cleared only when the server answers "success". A fetch is
                // scheduled either way, so the list catches up.
                if (result != null && "success".equals(result.optString("result"))) input.setText("");
                PublicChatService.scheduleFetch(SettingActivity.this);
            }
        }.execute(null, null, null);
    }

    /**
     * 公聊列表：第i项为 PublicChatService.chatMessages 的第i条（最新的在最后）
     * The service adds messages from its polling thread, so the list shows the copy taken at the
     * last notifyDataSetChanged.
     */
    public static class ChatListAdapter extends BaseAdapter {
        Activity activity;
        ArrayList<PublicChatMessage> messages;

        public ChatListAdapter(Activity activity) {
            this.activity = activity;
            synchronized (PublicChatService.chatMessages) {
                // The copy is taken under the list's lock because the service adds to it from its
                // polling thread.
                messages = new ArrayList<>(PublicChatService.chatMessages);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Copies the list again before the parent notifies, so getCount and getView match the
            // new data.
            synchronized (PublicChatService.chatMessages) {
                messages = new ArrayList<>(PublicChatService.chatMessages);
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position in the copy.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new view from the message; convertView is not reused.
            return messages.get(position).createView(activity);
        }
    }

    //----(1,3) 钻石：余额与推广奖励
    View buildDiamondPage() {
        View page = getLayoutInflater().inflate(R.layout.setting_diamond, null);
        ((TextView) page.findViewById(R.id.setting_header)).setText("拥有钻石：" + PurchaseDialog.money);
        View tab = ExtensionTab.createTab();
        // The tab may still sit in an earlier diamond page.
        detach(tab);
        ((ViewGroup) page.findViewById(R.id.setting_list)).addView(tab);
        return page;
    }

    //----(2,0) 其他选项
    View buildOtherOptionsPage() {
        // The panel's sections depend on the user's diamonds.
        if (UserManager.currentUser == null) return messageView("未登录，无法使用其他选项");
        // The panel is reused while this activity lives. onDestroy clears it so the next activity
        // gets one built with its own context.
        return OtherOptionsPanel.getPanel(this);
    }

    //----(2,1) 更新日志：文字由 UpdateChecker.checkUpdateFromSettings 填入 content
    View buildUpdateLogPage() {
        View page = getLayoutInflater().inflate(R.layout.setting_updatelog, null);
        String version = GameState.getVersionName(this);
        ((TextView) page.findViewById(R.id.setting_header)).setText("当前版本：" + version + "（点击更新日志检查更新）");
        ((TextView) page.findViewById(R.id.content)).setText("正在获取更新日志……");
        return page;
    }
}
