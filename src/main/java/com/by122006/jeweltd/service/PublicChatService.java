/*
 * Runs a started Android service that keeps a floating, draggable overlay with the newest public
 * chat line and polls a server every three seconds for chat, a system notice, push mails and the
 * player's money. fetchPublicChat fills static caches (chatMessages, noticeId and noticeText,
 * pushList, PurchaseDialog.money), and refreshChatView then reads them to update the overlay text,
 * the chat list in SettingActivity, a notice popup and the mail screens. All state is static, so
 * other screens can call scheduleFetch, which throttles to one fetch per second on an AsyncTask
 * and refreshes on the UI thread. The overlay text is only updated once createChatWindow has built
 * chatView, which onCreate does when showWindow is true. onStartCommand starts polling, and
 * onDestroy stops it and removes the overlay.
 */
package com.by122006.jeweltd.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.GameSaver;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.PurchaseDialog;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.activity.SettingActivity;
import com.by122006.jeweltd.combat.MailManager;
import com.by122006.jeweltd.combat.PublicChatMessage;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicChatService extends Service {
    /**
     * Holds the notice id last shown as a popup; refreshChatView shows the notice only while this
     * differs from noticeId, then copies noticeId here and calls GameSaver.saveSettings.
     */
    public static int lastNoticeId = -1;
    public static int noticeId = -1;
    public static String noticeText = "";
    public static ArrayList<PublicChatMessage> chatMessages = new ArrayList<>();//客户端的聊天缓存，用于在notifyDatasetChanged时绘制
    private static WindowManager windowManager;
    private static View chatView;
    /**
     * Time of the last fetch scheduleFetch started, in milliseconds; read only by its one-second
     * throttle.
     */
    private static long lastFetchTime = 0;

    // Synchronized: the polling thread and scheduleFetch's task each read lastId and add what came after it.
    public static synchronized void fetchPublicChat(Context context) {//客户端抓取服务器公聊数据
        try {
            ApiClient.RequestParams params = new ApiClient.RequestParams();
            params.put("userid", "" + ApiClient.getToken(context));
            // The last element is taken as the newest cached message; with an empty cache "-1" is
            // sent instead.
            int lastId = chatMessages == null || chatMessages.size() == 0 ? -1 : chatMessages.get(chatMessages.size() - 1).id;
            params.put("lastchatid", "" + lastId);
            JSONObject res = params.send("app_getpublicchat");//发送聊天通知、公告发送请求
            // A null reply leaves every cache unchanged, and callers still run refreshChatView on
            // the old data.
            if (res == null) {
                Log.i("公聊", "从服务器未获取数据");
                return;
            }
            JSONObject jsonobj = res.optJSONObject("notice");//加载公告
            if (jsonobj != null) {
                noticeId = jsonobj.optInt("id");
                // getString throws if "context" is missing, and the catch below then skips the
                // chat, push and money parts of this reply.
                noticeText = jsonobj.getString("context");
            }
            JSONArray array = res.optJSONArray("chatlist");//加载转播
            // The chat list copies chatMessages on the UI thread, under the same lock.
            if (array != null) synchronized (chatMessages) {
                for (int i = 0; i < array.length(); i++) {
                    // On the first fetch each item goes to the front, so the cache holds the array
                    // reversed: a reply of [a, b, c] gives [c, b, a]; later fetches append in
                    // array order.
                    if (lastId == -1)
                        chatMessages.add(0, new PublicChatMessage(array.optJSONObject(i)));
                    else
                        chatMessages.add(new PublicChatMessage(array.optJSONObject(i)));
                }
            }
            array = res.optJSONArray("pushlist");//加载通知
            if (array != null) {
                // pushList is created lazily on the first reply with a pushlist, and
                // refreshChatView drains it.
                if (pushList == null) pushList = new ArrayList<>();
                synchronized (pushList) {
                    for (int i = 0; i < array.length(); i++) {
                        pushList.add(array.optJSONObject(i));
                    }
                }
            }
            // -999 marks a missing "money" key, so PurchaseDialog.money keeps its value unless the
            // server sends one.
            if (res.optInt("money", -999) != -999) PurchaseDialog.money = res.optInt("money", -999);
        } catch (Exception e) {
            // Any failure is only logged, so caches may keep whatever this reply had already
            // added.
            e.printStackTrace();
        }
    }

    public static void scheduleFetch(Context context) {//每隔一秒获取一次
        // Calls at 0 ms, 400 ms and 1200 ms run the first and third; the second returns before
        // touching anything.
        if (System.currentTimeMillis() - lastFetchTime < 1000) return;
        lastFetchTime = System.currentTimeMillis();
        // The fetch runs off the main thread in doInBackground, and onPostExecute runs the refresh
        // on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                fetchPublicChat(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                refreshChatView(context);
            }
        }.execute(null, null, null);
    }

    /**
     * Called from the polling thread and from onPostExecute, so every view change here is posted
     * to a view or run through runOnUiThread.
     */
    public static void refreshChatView(Context context) {
        TextView text = null;
        try {
            // Before createChatWindow, chatView is null; the exception is swallowed, text stays
            // null, and the text.post below fails silently, skipping the overlay update.
            text = (TextView) chatView.findViewById(R.id.showtextview);
        } catch (Exception e) {
        }
        if (chatMessages != null && chatMessages.size() >= 1) {
            try {
                // The message is captured now, so the Runnable shows the newest message present at
                // this moment even if more arrive before it runs.
                final PublicChatMessage lastMessage = chatMessages.get(chatMessages.size() - 1);
                text.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((TextView) chatView.findViewById(R.id.showtextview)).setText(lastMessage.fromerName + " : " + lastMessage.context);
                        } catch (Exception e) {
                        }

                    }
                });
            } catch (Exception e) {
            }
            if (Game.activity == null) return;
            try {
                // The list is refreshed only while the chat page is showing, meaning tab indices 1
                // and 2, the same values the overlay tap passes as extras.
                if (SettingActivity.chatListView != null && SettingActivity.chatListView.isShown() && SettingActivity.firstTabIndex == 1 && SettingActivity.secondTabIndex == 2)
                    SettingActivity.chatListView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SettingActivity.ChatListAdapter adapter = (SettingActivity.ChatListAdapter) SettingActivity.chatListView.getAdapter();
                                adapter.notifyDataSetChanged();
                                // The list scrolls to the bottom only when the newest id differs
                                // from the one seen at the last refresh, so a refresh with no new
                                // message leaves the scroll position alone.
                                if (lastChatId != chatMessages.get(chatMessages.size() - 1).id)
                                    SettingActivity.chatListView.setSelection(adapter.getCount() - 1);
                                lastChatId = chatMessages.get(chatMessages.size() - 1).id;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
            } catch (Exception e) {
            }

            if (Game.activity == null) return;
            try {
                // The popup needs a changed notice id, a shown game view and a hidden in-game
                // notice view; otherwise it waits for a later refresh.
                if (noticeId != lastNoticeId && Game.activity.findViewById(R.id.game).isShown() && Game.activity.findViewById(R.id.notice).getVisibility() == View.GONE) {//每当公告发送更新时，对更新信息进行弹窗显示
                    // The id is recorded before the popup is shown, so later refreshes do not open
                    // it again.
                    lastNoticeId = noticeId;
                    GameSaver.saveSettings(Game.activity);
                    final PopupWindow popup = new PopupWindow();
                    FrameLayout contentView = (FrameLayout) ApiClient.activity.getLayoutInflater().inflate(R.layout.dialog_push, null);
                    contentView.setBackgroundColor(0x00000000);
                    ((TextView) contentView.findViewById(R.id.content)).setText(noticeText);
                    ((TextView) contentView.findViewById(R.id.title)).setText("系统公告");
                    ((TextView) contentView.findViewById(R.id.cause)).setText("作者君");
                    contentView.findViewById(R.id.icon).setVisibility(View.GONE);
                    popup.setOutsideTouchable(true);
                    popup.update();
                    popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A non-null background drawable, together with setOutsideTouchable, lets a
                    // touch outside the popup close it.
                    popup.setBackgroundDrawable(new BitmapDrawable());
                    popup.setFocusable(true);
                    popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    popup.setContentView(contentView);
                    // The popup is built on the calling thread but shown on the UI thread,
                    // anchored at the centre of the activity's decor view.
                    ApiClient.activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            popup.showAtLocation(ApiClient.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This block runs even with an empty chat cache, since mails and money arrive apart from
        // chat.
        if (pushList != null) try {
            // With no activity, pushList is left as it is and handled by a later refresh.
            if (ApiClient.activity == null) return;
            ApiClient.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {//每当检查邮件通知更新时对于推送需要保存的消息、弹窗显示该消息
                    try {
                        // Shows the money value the last fetch wrote into PurchaseDialog.money.
                        if (Game.activity.findViewById(R.id.diamond).isShown())
                            ((TextView) Game.activity.findViewById(R.id.diamond)).setText("" + PurchaseDialog.money);
                    } catch (Exception e) {
                    }
                    // The fetch adds to pushList on its own thread, under the same lock.
                    synchronized (pushList) {
                        try {
                            for (JSONObject j : pushList) {
                                // "save" defaults to true, so a mail is stored unless the server
                                // sends false; it is shown in either case.
                                if (j.optBoolean("save", true)) MailManager.addMail(ApiClient.activity, j);
                                MailManager.showMailDetail(ApiClient.activity, j);
                            }
                        } catch (Exception e) {
                        }
                        // The list is cleared even if a mail threw above, so items not yet handled
                        // are dropped, not retried.
                        pushList.clear();
                    }
                }
            });
        } catch (Exception e) {

        }

    }

    /**
     * Starting screen position of the overlay, used only by createChatWindow.
     */
    public static int windowX = 100, windowY = 200;
    public static LayoutParams layoutParams;
    /**
     * Id of the newest message when the chat list was last refreshed; -1 before the first refresh.
     */
    static int lastChatId = -1;
    private static ArrayList<JSONObject> pushList = null;
    /**
     * Read only in onCreate, so changing it affects only later service creations.
     */
    public static boolean showWindow = true;

    /**
     * Grants the 5 saves of a bought "存档：5次" as a mail's save reward does: saveCount counts used
     * saves, so it drops by 5, is stored where loadSettings reads it, and the badge shows
     * 10 - saveCount.
     */
    public static void addSaveCount(Activity activity) {
        // With saveCount 7 this gives 2, and the badge reads 8/10.
        GameSaver.saveCount -= 5;
        GameSaver.putSettingInt(activity, "lastsavecount", GameSaver.saveCount);
        ((TextView) activity.findViewById(R.id.savenum)).setText((10 - GameSaver.saveCount) + "/10");
        GameState.saveCountChanged = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The overlay is built once per service instance, before any polling starts.
        if (showWindow) createChatWindow();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is set before the thread starts so its loop runs; each start command starts a
        // further thread, and all of them stop once polling is false.
        polling = true;
        startPolling();
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return Service.START_STICKY;
    }

    private static boolean polling = false;

    public void startPolling() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass fetches, refreshes, then sleeps three seconds; an interrupt is only
                // logged and the loop goes on.
                while (polling) {
                    fetchPublicChat(PublicChatService.this);
                    refreshChatView(PublicChatService.this);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void createChatWindow() {
        layoutParams = new LayoutParams();
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        // TYPE_PHONE places the view in a system window above other apps, which needs the overlay
        // permission.
        layoutParams.type = LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE leaves key input with the window underneath.
        layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        // Left and top gravity makes x and y offsets from the screen's top-left corner.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = windowX;
        layoutParams.y = windowY;
        layoutParams.alpha = 1.0f;
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;

        chatView = LayoutInflater.from(getApplication()).inflate(R.layout.windowpopup_public_chat, null);
        chatView.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When collapsing, the window origin moves to the icon's screen position, so the
                // icon stays put after the details panel is gone.
                if (chatView.findViewById(R.id.detials).getVisibility() == View.VISIBLE) {
                    int[] location = new int[2];
                    chatView.findViewById(R.id.icon).getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    chatView.findViewById(R.id.detials).setVisibility(View.GONE);
                    chatView.findViewById(R.id.detials).setClickable(false);
                    chatView.findViewById(R.id.detials).setLongClickable(false);
                    layoutParams.x = x;
                    layoutParams.y = y;
                    windowManager.updateViewLayout(chatView, layoutParams);
                } else {
                    int[] location = new int[2];
                    chatView.findViewById(R.id.icon).getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    chatView.findViewById(R.id.detials).setVisibility(View.VISIBLE);
                    chatView.findViewById(R.id.detials).setClickable(true);
                    chatView.findViewById(R.id.detials).setLongClickable(true);
                    // The details panel sits to the left of the icon, so the window moves left by
                    // its width: icon at x 500 with a 300-wide panel gives window x 200.
                    layoutParams.x = x - chatView.findViewById(R.id.detials).getWidth();
                    layoutParams.y = y;
                    windowManager.updateViewLayout(chatView, layoutParams);
                }
            }
        });
        try {
            // If adding fails, the overlay is not shown, but the listeners below are still
            // attached.
            windowManager.addView(chatView, layoutParams);
        } catch (Exception e) {
        }
        // Measures the view at its natural size, with no size limit, before its first layout.
        chatView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        chatView.findViewById(R.id.detials).setOnTouchListener(new View.OnTouchListener() {
            // Time of the last press on the details panel, used to tell a tap from a long hold.
            long lastDownTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastDownTime = System.currentTimeMillis();
                        chatView.findViewById(R.id.detials).setAlpha(1);
                        break;
                    case MotionEvent.ACTION_UP:
                        chatView.findViewById(R.id.detials).setAlpha(0.7f);
                        // Release within 500 ms of the press counts as a tap and opens
                        // SettingActivity on the chat page.
                        if (Game.activity != null && System.currentTimeMillis() - lastDownTime < 500)
                            try {
                                Intent intent = new Intent(Game.activity, SettingActivity.class);
                                intent.putExtra("thissecondtabindex", 2);
                                intent.putExtra("thisfirsttabindex", 1);
                                Game.activity.startActivity(intent);
                            } catch (Exception e) {
                                // On failure the same page is requested again with
                                // FLAG_ACTIVITY_SINGLE_TOP.
                                Intent intent = new Intent(Game.activity, SettingActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("thissecondtabindex", 2);
                                intent.putExtra("thisfirsttabindex", 1);
                                Game.activity.startActivity(intent);
                            }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        // Other actions, such as cancel, restore the dim alpha and restart the
                        // timer.
                        chatView.findViewById(R.id.detials).setAlpha(0.7f);
                        lastDownTime = System.currentTimeMillis();
                        break;
                }
                return false;
            }
        });
        chatView.findViewById(R.id.icon).setOnTouchListener(new View.OnTouchListener() {
            // Offset of the finger inside the icon at the press, kept so the icon does not jump
            // under the finger.
            private float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        chatView.findViewById(R.id.detials).setAlpha(1);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Window x is the finger's screen x minus that offset, minus the panel
                        // width when it is visible: rawX 600, downX 20 and a 300-wide panel give x
                        // 280.
                        layoutParams.x = (int) (rawX - downX) - (chatView.findViewById(R.id.detials).getVisibility() == View.GONE ? 0 : chatView.findViewById(R.id.detials).getWidth());
                        layoutParams.y = (int) (rawY - downY);
                        windowManager.updateViewLayout(chatView, layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        layoutParams.x = (int) (rawX - downX) - (chatView.findViewById(R.id.detials).getVisibility() == View.GONE ? 0 : chatView.findViewById(R.id.detials).getWidth());
                        layoutParams.y = (int) (rawY - downY);
                        windowManager.updateViewLayout(chatView, layoutParams);
                        chatView.findViewById(R.id.detials).setAlpha(0.7f);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the icon's own handling, so the click
                // listener above still sees taps.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling threads stop after their current sleep, once they next check the flag.
        polling = false;
        try {
            // The exception is swallowed when the view was never added or chatView is null.
            windowManager.removeView(chatView);
        } catch (Exception e) {
        }
    }
}
