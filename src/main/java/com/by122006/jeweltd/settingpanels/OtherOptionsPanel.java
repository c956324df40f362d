/*
 * Builds a scrolling settings panel of collapsible sections, each with a title, tip text and a
 * body that opens a form dialog. getPanel caches the panel per context. buildPanel fills a
 * vertical LinearLayout through addSection, which appends to the panel's first child, so
 * buildPanel must add that layout before any section. Tapping a section body calls
 * showDetailDialog, which renders each OptionField and hands the fields, the dialog title and the
 * dialog to a ConfirmListener. The EditText each field creates is what the submit task later
 * reads, and the static context is shared by all these methods and by that task.
 */
package com.by122006.jeweltd.settingpanels;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.by122006.jeweltd.R;
import com.by122006.jeweltd.PurchaseDialog;

public class OtherOptionsPanel {
    /**
     * Set by getPanel and used for inflating views, creating dialogs and building the submit
     * request, so the other methods expect getPanel to have run first.
     */
    static Context context;
    public static ViewGroup panel;

    public static ViewGroup getPanel(Context c) {
        // Updated on every call. The panel is built again for a new activity, such as one
        // recreated on rotation, so it never holds or sits in a finished one.
        context = c;
        // This compares object identity, so any different Context object forces a rebuild.
        if (panel == null || panel.getContext() != c) {
            // Cleared so that buildPanel creates a new ScrollView in the new context rather than
            // emptying the old one.
            panel = null;
            buildPanel();
        }
        return panel;
    }

    /**
     * An existing panel has its views removed first, so calling this twice gives one set of
     * sections, not two.
     */
    static public void buildPanel() {
        if (panel == null) {
            panel = new ScrollView(context);
        } else {
            panel.removeAllViews();
        }
        panel.setOverScrollMode(View.OVER_SCROLL_NEVER);
        panel.setVerticalScrollBarEnabled(false);
        LinearLayout main = new LinearLayout(context);
        // This layout is the ScrollView's single child and is the view addSection appends every
        // section to.
        panel.addView(main);
        main.setOrientation(LinearLayout.VERTICAL);
        // The phone-transfer section appears only if the balance is at least 500 when the panel is
        // built. A later change in balance shows up only after a rebuild, such as for a new
        // context in getPanel.
        if (PurchaseDialog.money >= 500) {
            addSection("更换手机", "1、你可以发送转移申请，只有在对方确认后才会正式转移数据\n" +
                            "2、转移数据后，新手机上的原有数据将会被覆盖为旧手机数据，此时旧手机无数据\n" +
                            "3、每次更换申请需要500钻石\n" +
                            "4、新手机原有账号将不会保存且无法找回",
                    "填写详情", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDetailDialog("更换手机"
                                    , new OptionField().setTitle("覆盖账号名：")
                                            .setHint("该账号名下数据会清除，被本手机账号数据完全替换")
                                            .setKey("newname").enableSingleLine());
                        }
                    });
        }
        addSection("钻石赠送", "1、交易时请确认对方游戏名称是否正确\n" +
                        "2、每次赠送需要200钻石手续费用",
                "填写详情", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDetailDialog("钻石赠送"
                                , new OptionField().setTitle("对方账号名：")
                                        .setHint("请确认账号名的正确").setKey("username").enableSingleLine()
                                , new OptionField().setTitle("数额：").setHint("手续费为200，系统自动扣除")
                                        .setKey("num").enableSingleLine()
                                , new OptionField().setTitle("附言：").setHint("").setKey("text")
                        );
                    }
                });

        addSection("激活码兑换", "1、激活码由各种渠道放出\n" +
                        "2、使用正确的激活码可以获得奖励\n" +
                        "3、每个用户激活码只可以使用一次\n" +
                        "4、每个激活码兑换总量有限，请尽快兑换\n" +
                        "5、某些激活码需要满足特定条件才可以进行兑换\n" +
                        "6、最终解释权归作者君所有~",
                "填写激活码", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showDetailDialog("激活码"
                                , new OptionField().setTitle("激活码：")
                                        .setHint("请输入你的激活码")
                                        .setKey("code").enableSingleLine()
                        );
                    }
                });
        addSection("补偿与奖励申请", "1、补偿与奖励内容仅限钻石\n" +
                        "2、请完整写明申请理由与数额\n" +
                        "3、如果被驳回，将会进行通知\n" +
                        "4、审核可能需要0-2天\n" +
                        "5、最终解释权归作者君所有~",
                "填写详情", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDetailDialog("钻石申请"
                                , new OptionField().setTitle("原因：")
                                        .setHint("请写明详细的原因").setKey("cause")
                                , new OptionField().setTitle("数额：").setHint("只会发放钻石，其他补偿请折价")
                                        .setKey("num").enableSingleLine()
                        );
                    }
                });
        addSection("查询指令", "1、用来查询更多游戏性数据",
                "指令详情", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Like every form, these keys go into the JSON "data" field of the submit
                        // request, with the dialog title sent as the style.
                        showDetailDialog("查询"
                                , new OptionField().setTitle("指令：")
                                        .setHint("请完整输入指令名称").setKey("_style")
                                , new OptionField().setTitle("参数：")
                                        .setHint("如无参数可以留空").setKey("_data").enableSingleLine()
                        );
                    }
                });
    }

    public static void addSection(String title, String tips, String b_tv, View.OnClickListener listener) {
        // With attachToRoot set to true, inflate returns the new LinearLayout root that wraps the
        // inflated layout. That is why the result is cast to LinearLayout and the lookups below
        // search inside it.
        LinearLayout child = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.settingtab_otheroptions, new LinearLayout(context), true);
        TextView textView = (TextView) child.findViewById(R.id.title);
        textView.setText(title);
        TextView tv = (TextView) child.findViewById(R.id.tips);
        tv.setText(tips);
        TextView confirm = (TextView) child.findViewById(R.id.confirm);
        confirm.setText(b_tv);
        final LinearLayout contentLayout = (LinearLayout) child.findViewById(R.id.content);
        // Sections start collapsed, and tapping the title switches the body between GONE and
        // VISIBLE.
        contentLayout.setVisibility(View.GONE);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentLayout.setVisibility(contentLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });
        // The form listener sits on the whole body, not only on the confirm label, so a tap
        // anywhere in the expanded body opens the dialog.
        contentLayout.setOnClickListener(listener);
        child.setGravity(Gravity.CENTER);
        ((ViewGroup) panel.getChildAt(0)).addView(child);
    }

    /**
     * Describes one form input, built with chained setters. key names the entry in the submitted
     * JSON, and input stays null until createView runs.
     */
    public static class OptionField {
        String title;
        EditText input = null;
        String hint, key;
        boolean singleLine;

        public OptionField setTitle(String title) {
            this.title = title;
            return this;
        }

        public OptionField setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public OptionField setKey(String key) {
            this.key = key;
            return this;
        }

        public OptionField enableSingleLine() {
            this.singleLine = true;
            return this;
        }

        public View createView(Context c) {
            LinearLayout layout = new LinearLayout(c);
            layout.setMinimumWidth(500);
            TextView title = new TextView(c);
            title.setText(this.title);
            title.setTextSize(15);

            // Replaced on each call, so the field keeps only the EditText from its latest dialog,
            // and that is the reference the submit task reads.
            input = new EditText(c);
            input.setHint(hint);
            input.setTextSize(13);
            input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (singleLine) {
                input.setSingleLine();
            }
            layout.addView(title);
            layout.addView(input);
            return layout;
        }
    }

    public static void showDetailDialog(String title, OptionField... fields) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Dialog dialog = new Dialog(context, R.style.dialog);
        View v = inflater.inflate(R.layout.dialog_otheroptions_detials, null, true);
        dialog.addContentView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView titleView = (TextView) v.findViewById(R.id.title);
        titleView.setText(title);
        LinearLayout fieldsLayout = (LinearLayout) v.findViewById(R.id.content);
        for (OptionField f : fields) {
            fieldsLayout.addView(f.createView(context));
        }
        v.findViewById(R.id.confirm).setClickable(true);
        // The dialog title also serves as the request style, for example "钻石赠送" for the gift form.
        // The same fields array lets the listener read the inputs built just above.
        v.findViewById(R.id.confirm).setOnClickListener(new ConfirmListener(fields, title, dialog));
        dialog.setContentView(v);
        dialog.show();
    }
}
