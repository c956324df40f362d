/*
 * Shows a prize wheel of jewel unlocks: the prize list is built in onCreate and handed to
 * LuckyPanView, and a tap either spins the wheel to an index drawn with weights or starts the
 * slowdown of a moving one. When the wheel view calls the reset callback, a chance is spent and a
 * zero-price purchase dialog for the selected jewel opens, whose success updates the user's jewel
 * list. Back presses are ignored, and taps close the screen only when no chances are left.
 */
package com.by122006.jeweltd.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.Callback;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.PurchaseCallback;
import com.by122006.jeweltd.PurchaseDialog;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.combat.JewelRecipe;
import com.by122006.jeweltd.combat.UserManager;
import com.by122006.jeweltd.view.LuckyPanView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Lucky extends BaseActivity {

    private LuckyPanView panView;
    /**
     * Each map holds id, name, worth, bitmap and content; the pan view receives this list object,
     * so fillPrizes clears and refills it in place.
     */
    ArrayList<HashMap<String, Object>> prizes = new ArrayList<>();
    /**
     * Index drawn by pickPrizeIndex for the last spin, read again by the reset callback to name
     * the jewel to unlock.
     */
    int selectedIndex = 0;
    /**
     * Spins left; set from the resttime extra, default 1, and decremented in the reset callback.
     */
    int remainingChances = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_lucky);
        // Prizes are filled before initPan because setData takes this list.
        fillPrizes(0);
        remainingChances = getIntent().getIntExtra("resttime",1);
        initPan();
    }

    @Override
    public void onResume() {
        super.onResume();
        ApiClient.activity = this;
    }

    /**
     * Lazy cache filled by getJewelIds on first use and kept for the life of this activity.
     */
    ArrayList<Integer> jewelIds = null;

    public void fillPrizes(int modeType) {
        if (prizes == null)
            prizes = new ArrayList<HashMap<String, Object>>();
        else
            prizes.clear();
        System.gc();
        switch (modeType) {
            case 0:
                // These three prizes take an id from 50 to 57, since 50 plus 8 times random()
                // truncates to one of eight values.
                for (int i = 0; i < 3; i++)
                    addJewelPrize((int) (50 + 8 * Math.random()));
                for (int i = 0; i < 9; ) {
                    // addJewelPrize returns 0 or -1, so i advances by 1 or by 2; a config that
                    // fails to parse returns 0 and still counts, so fewer than nine prizes may be
                    // added, and ids may repeat.
                    i = i - addJewelPrize(getJewelIds().get((int) (Math.random() * getJewelIds().size()))) + 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps jewel ids of 100 and above whose first recipe has zero bonusTier and zero bonus; the
     * random fill draws only from these.
     */
    public ArrayList<Integer> getJewelIds() {
        if (jewelIds != null) return jewelIds;
        jewelIds = new ArrayList<>();
        for (Integer id : GameState.jewelConfigs.keySet()) {
            ArrayList<JewelRecipe> recipes = JewelRecipe.findRecipesByResult(id);
            if (recipes.size() != 0 && jewelIds.indexOf(id) == -1 && id >= 100 && recipes.get(0).bonusTier == 0 && recipes.get(0).bonus == 0) {
                jewelIds.add(id);
            }
        }
        return jewelIds;
    }

    public int addJewelPrize(int id) {
        Log.i("addJewelData", "id=" + id);
        JSONObject j;
        try {
            j = new JSONObject(GameState.jewelConfigs.get(id));
        } catch (JSONException e) {
            e.printStackTrace();
            j = null;
        }
        if (j == null)
            return 0;
        ArrayList<JewelRecipe> recipes = JewelRecipe.findRecipesByResult(id);
        // A jewel whose first recipe has a bonus is refused with -1 and no prize is added.
        if (recipes.size() != 0 && recipes.get(0).bonus != 0) {
            return -1;
        }
        // The worth shown on the wheel is the first recipe's category, or 8000 when the jewel has
        // no recipe.
        addPrize(id, j.optString("name"), GameState.loadBitmap(Lucky.this, j.optString("img")), "解锁宝石 " + id, recipes.size() == 0 ? 8000 : recipes.get(0).category);

        return 0;
    }

    public void addPrize(int id, String name, Bitmap bitmap, String content, int level) {
        HashMap<String, Object> prize = new HashMap<>();
        prize.put("id", id);
        prize.put("name", name);
        prize.put("worth", level);
        prize.put("bitmap", bitmap);
        prize.put("content", content);
        prizes.add(prize);
    }

    public void initPan() {
        panView = (LuckyPanView) findViewById(R.id.id_luckypan);
        // setData receives the prize list and a callback whose reset spends one chance and offers
        // the selected jewel through a zero-price purchase dialog.
        panView.setData(prizes, new Callback() {
            @Override
            public void execute() {
            }

            @Override
            public void reset() {
                remainingChances--;
                PurchaseDialog.show(Lucky.this, "解锁宝石 " + prizes.get(selectedIndex).get("id"), 0, new PurchaseCallback() {
                    @Override
                    public void onSuccess(JSONObject j) {
                        // Only the have_jewels field of a successful reply is copied into the
                        // current user.
                        UserManager.currentUser.jewels=j.optString("have_jewels");
                    }

                    @Override
                    public void onFailure(JSONObject j) {
                        PurchaseDialog.onPurchaseDone(j);
                    }
                }, "随机获得", false);
            }
        });
        panView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With chances left, a still wheel is sent to a weighted index and a rotating
                // wheel that is not yet slowing down starts slowing to a stop. With none left, a tap closes the screen.
                if (remainingChances > 0) {
                    if (!panView.isSpinning()) {
                        selectedIndex = pickPrizeIndex();
                        panView.spinTo(selectedIndex);

                    } else {
                        if (!panView.isStarted()) {
                            panView.startScroll();
                        }
                    }
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * Each prize weighs 700 minus its worth, and the weights are scaled to a total near 10000
     * before a draw from 0 to 9999 is matched against running intervals. For worths 100 and 400
     * the weights 600 and 300 scale to 6666 and 3333, so a draw of 5000 gives index 0 and 8000
     * gives index 1.
     */
    public int pickPrizeIndex() {
        int i;
        int worstId = 0;
        int worth = (int) prizes.get(0).get("worth");
        int totalChance = 0;
        for (i = 0; i < prizes.size(); i++) {
            int chance = 700 - (int) (prizes.get(i).get("worth"));
            totalChance += chance;
            if (worth > chance) {
                worth = chance;
                worstId = i;
            }
        }
        float mul = (float) 10000 / (float) totalChance;
        int random = (int) (Math.random() * 10000);
        int t = 0;
        for (i = 0; i < prizes.size(); i++) {
            int chance = (int) ((700 - (int) (prizes.get(i).get("worth"))) * mul);
            if (random > t && random < t + chance) {
                return i;
            } else
                t += chance;
        }
        // A draw on an interval edge, such as 0, or in values lost to truncation, such as 9999
        // above, matches no interval and returns worstId.
        return worstId;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按下键盘上返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed, so the wheel cannot be left with the back key.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside touches are consumed whether or not they close the screen.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isTouchOutsideWindow(this, event)) {
            if (remainingChances == 0)
                finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 判断点击窗外事件
     */
    private boolean isTouchOutsideWindow(Activity context, MotionEvent event) {
        // Points on the decor view's border count as outside because the comparisons include
        // equality; with left 0 and width 600, x values 0 and 600 are both outside.
        int x = (int) event.getX();
        int y = (int) event.getY();
        int left = (int) getWindow().getDecorView().getX();
        int top = (int) getWindow().getDecorView().getY();
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();
        if (x <= left || x >= left + w || y <= top || y >= top + h) {
            return true;
        }
        return false;
    }
}
