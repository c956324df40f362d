/*
 * Holds one public chat entry parsed from a server JSON object and turns it into a list row. The
 * constructor fills every field through parseJson. createView then picks one of three layouts: a
 * notice layout, a right-aligned one when the sender id equals the current ApiClient token, or the
 * default one. The row's listeners open the settings page or another user's profile popup, append
 * an @mention to the activity's send box, copy the text to the clipboard, or call deleteMessage.
 * Deletion sends a request on a background task, empties the shared PublicChatService.chatMessages
 * list under its lock, and then asks the service to fetch again.
 */
package com.by122006.jeweltd.combat;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.activity.SettingActivity;
import com.by122006.jeweltd.service.PublicChatService;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 公共聊天消息，包括玩家发送的和系统发出的
 */
public class PublicChatMessage {
    /**消息ID*/
    public int id;

    /**发送者ID*/
    String fromerId = "null";

    /**发送者名称*/
    public String fromerName = "null";

    /**发送时间*/
    String time = "null";

    /**消息文本内容*/
    public String context = "null";

    /**是否为系统通知消息*/
    boolean notice;

    /**当前用户是否拥有删除该消息的权限*/
    boolean canDelete;

    /**发送者头像图标索引*/
    int iconIndex;

    /**
     * 从JSON对象构造聊天消息
     * @param object 消息JSON数据
     */
    public PublicChatMessage(JSONObject object) {
        parseJson(object);
    }

    /**解析JSON数据填充消息字段*/
    public void parseJson(JSONObject object) {
        // optInt, optString and optBoolean do not throw on a missing key: a missing id or icon
        // becomes 0, a missing string becomes the empty string and a missing flag becomes false,
        // so the "null" defaults declared above are replaced on every parse.
        id = object.optInt("id");
        fromerId = object.optString("fromerid");
        fromerName = object.optString("fromername");
        time = object.optString("time");
        context = object.optString("context");
        notice = object.optBoolean("notice");
        // The permission is read from the key "candetele" exactly as spelled. A reply that omits
        // it leaves canDelete false, which hides the delete button in createView and makes
        // deleteMessage return at once.
        canDelete = object.optBoolean("candetele");
        iconIndex = object.optInt("icon");
    }

    /**
     * 创建聊天消息的视图项，根据消息类型（通知/自己/他人）显示不同布局
     * @param activity 宿主Activity
     * @return 消息项的根视图
     */
    public LinearLayout createView(final Activity activity) {
        LinearLayout linearLayout = null;
        if (notice) {
            linearLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.item_public_notice, null);
        } else {
            // The sender counts as the current user when fromerId equals the token ApiClient
            // returns for this activity. Notices skip this check and always use the notice layout.
            if (fromerId.equals(ApiClient.getToken(activity))) {
                linearLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.item_public_no_notice_right , null);// 自己发送的消息用右对齐布局

            } else {
                linearLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.item_public_no_notice , null);
            }
        }
        ((TextView) linearLayout.findViewById(R.id.context)).setText(context);// 设置消息文本
        ((TextView) linearLayout.findViewById(R.id.time)).setText(time);// 设置发送时间
        ((TextView) linearLayout.findViewById(R.id.fromer)).setText(fromerName);// 设置发送者名称
        // All three layouts must contain the context, time, fromer and fromerlayout views. If one
        // is absent, findViewById returns null and these calls throw before the row is returned.
        linearLayout.findViewById(R.id.fromerlayout).setClickable(true);// 使发送者布局可点击
        linearLayout.findViewById(R.id.fromerlayout).setOnClickListener(new View.OnClickListener() {// 点击发送者名跳转详情
            @Override
            public void onClick(View v) {
                // The self-check runs again at tap time, so it compares against the token current
                // when the user taps.
                if (fromerId.equals(ApiClient.getToken(activity))) {
                    // 点击自己的名字时跳转设置页面
                    try {
                        ((SettingActivity) activity).switchPage(1, 0);
                    } catch (Exception e) {
                        // The cast to SettingActivity throws when the row sits in another
                        // activity. The exception is only printed, so the tap does nothing.
                        e.printStackTrace();
                    }
                } else {
                    // 点击他人名字显示用户资料弹窗
                    UserProfile.showProfilePopup(activity, fromerId);
                }
            }
        });
        // 长按发送者名字：在输入框中@用户名
        linearLayout.findViewById(R.id.fromerlayout).setLongClickable(true);
        linearLayout.findViewById(R.id.fromerlayout).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The send box is looked up in the host activity, not in the row, so the activity
                // must have a view with id sendtext.
                EditText editText = (EditText) activity.findViewById(R.id.sendtext);
                String str = editText.getText().toString();
                String strt = "@" + fromerName + " ";
                // The mention is appended only when that exact text is not already in the box, so
                // repeated long presses add it once. For example, a box holding "hi" and sender
                // "Tom" becomes "hi@Tom ".
                if (str.indexOf(strt) == -1) {
                    editText.setText(str + strt);
                }
                return true;
            }
        });
        // If the layout has no context_layout view, the calls below throw. The catch lets the row
        // still be returned, just without copy-on-long-press.
        try {
            // 长按消息内容：复制文本到剪贴板
            ((LinearLayout) linearLayout.findViewById(R.id.context_layout)).setLongClickable(true);
            linearLayout.findViewById(R.id.context_layout).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The clipboard service comes from SettingActivity.instance, not from the
                    // activity passed in. If the legacy android.text.ClipboardManager cast or call
                    // throws, the catch switches to the android.content one with a plain-text
                    // ClipData.
                    try {
                        // 先使用旧版 android.text.ClipboardManager
                        ClipboardManager clip=(ClipboardManager) SettingActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(context);
                    } catch (Exception e) {
                        // 失败时改用 android.content.ClipboardManager
                        ((android.content.ClipboardManager) SettingActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, context));
                    }
                    Toast.makeText(SettingActivity.instance, "内容已复制至剪贴板", Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception while setting the avatar from GameState.iconBitmaps is swallowed, leaving
        // the image view as the layout defined it.
        try {
            ((ImageView) linearLayout.findViewById(R.id.imageView1)).setImageBitmap(GameState.iconBitmaps.get(iconIndex));
        } catch (Exception e) {
        }
        // When canDelete is false the button is both hidden and made unclickable. The listener is
        // attached either way, and deleteMessage checks canDelete again.
        linearLayout.findViewById(R.id.delete).setVisibility(canDelete ? View.VISIBLE : View.GONE);
        linearLayout.findViewById(R.id.delete).setClickable(canDelete);
        linearLayout.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {// 删除按钮点击事件
            @Override
            public void onClick(View v) {
                deleteMessage(activity);
            }
        });

        return linearLayout;
    }
    /**
     * 删除当前消息，请求发出后刷新聊天列表
     * @param activity 宿主Activity
     */
    public void deleteMessage(final Activity activity) {
        // This guard also covers direct calls, so no delete request is sent without permission.
        if (!canDelete) return;// 无删除权限时直接返回
        // 异步任务：向服务器发送删除请求后刷新消息列表
        new AsyncTask<Void, Void, Void>() {
            ArrayList<PublicChatMessage> messages = new ArrayList<PublicChatMessage>();

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a background thread. It sends the user token and this message's id and
                // ignores the reply, so the cache below is cleared whether or not the delete
                // succeeded.
                ApiClient.RequestParams requestParams = new ApiClient.RequestParams();
                requestParams.put("userid", "" + ApiClient.getToken(activity));
                requestParams.put("id", "" + id);// 传递要删除的消息ID
                requestParams.send("app_deletepublicchat");
                // Locks on the shared list itself, so code that synchronizes on the same list
                // never sees it half-cleared.
                synchronized (PublicChatService.chatMessages) {
                    PublicChatService.chatMessages.clear();// 清除本地消息缓存
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread after doInBackground returns, so the
                // refetch is scheduled only once the cache is empty.
                onDeleted(result);
            }


            protected void onDeleted(Void result) {
                PublicChatService.scheduleFetch(activity);// 触发服务刷新聊天列表
            }
        }.execute(null, null, null);
    }

}
