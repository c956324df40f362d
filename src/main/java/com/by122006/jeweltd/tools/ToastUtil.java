/*
 * Shows the given text as a long Android toast through one static helper.
 */
package com.by122006.jeweltd.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    /**
     * 显示提示信息，需在UI线程调用
     */
    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
