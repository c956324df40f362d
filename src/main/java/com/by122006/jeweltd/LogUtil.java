/*
 * Holds shared logging state: the external storage root path, a year-month-day date formatter, a
 * per-thread Formatter writing into its own StringBuilder, a debug flag and a log string. logWarn
 * and logInfo have empty bodies, so calling them has no effect.
 */
package com.by122006.jeweltd;

import android.os.Environment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.Locale;

public class LogUtil{
    public static final String externalPath = Environment.getExternalStorageDirectory().getPath();
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.SIMPLIFIED_CHINESE);
    /**
     * initialValue gives each thread its own FormatHolder the first time get is called on that
     * thread.
     */
    private static final ThreadLocal<FormatHolder> formatterHolder = new ThreadLocal<FormatHolder>() {
        protected LogUtil.FormatHolder createHolder() {
            return new LogUtil.FormatHolder();
        }

        @Override
        protected FormatHolder initialValue() {
            return createHolder();
        }
    };
    private static class FormatHolder {
        private StringBuilder builder = new StringBuilder();
        private Formatter formatter = new Formatter(builder);
    }

    public static boolean debugEnabled = false;
    public static String logText="";

    public static void logWarn(String text){
    }

    public static void logInfo(String e){
    }
}
