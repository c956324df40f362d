/*
 * Asks the server for the latest release on a background AsyncTask and, back on the UI thread,
 * offers or forces the download, or exits the app when the check fails. checkUpdate is the main
 * flow; ApiClient also starts it when a reply reports a version error. checkUpdateFromSettings
 * fills the settings page with the changelog and turns its content view into a trigger for a
 * forced checkUpdate. The static currentDialog and ignoredVersionCode are shared across calls, so
 * a declined version stays quiet for later non-forced checks.
 */
package com.by122006.jeweltd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.by122006.jeweltd.activity.Loading;
import com.by122006.jeweltd.activity.SettingActivity;
import com.by122006.jeweltd.combat.UserManager;
import com.by122006.jeweltd.view.CustomDialog;

import org.json.JSONObject;

public class UpdateChecker {
    /**
     * Last dialog shown; while it is still showing, checkUpdate returns at once so update dialogs
     * don't stack.
     */
    static CustomDialog currentDialog;
    static CustomDialog.DialogBuilder updateDialogBuilder;
    /**
     * Version code the user last answered; it is 0 until the first answer, so any nonzero server
     * vercode triggers the first prompt.
     */
    static int ignoredVersionCode=0;
    /**
     * must marks a user-requested check: it shows the dialog even for an already answered version
     * and reports when no update exists.
     */
    public static void checkUpdate(final Activity activity, final boolean must){
        if (currentDialog!=null&&currentDialog.isShowing()) return;
        new AsyncTask<Void,Void,JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void... params) {
                ApiClient.RequestParams req = new ApiClient.RequestParams();
                // The extra needrefresh flag is sent only from the Loading screen and only for
                // that one user name.
                if (activity instanceof Loading) {
                    if (UserManager.currentUser!=null&& UserManager.currentUser.name!=null&& UserManager.currentUser.name.equals("作者君")) {
                        req.put("needrefresh","true");
                    }
                }

                // ApiClient appends the installed vercode itself and returns null on network or
                // parse failure, which leads to the exit dialog below.
                JSONObject response = req.send("app_update");
                Log.i("body", "=============body==========\n" + response);
                return response;
            }
            @Override
            protected void onPostExecute(final JSONObject result) {
                // Only a success result proceeds; an empty url means there is no newer build to
                // offer.
                if (result!=null && result.optString("result")!=null&&result.optString("result").equals("success")){
                    if (!result.optString("url").isEmpty()) {
                        boolean mustUpdate = result.optBoolean("must");
                        Log.i("must2","must2="+mustUpdate);
                        Log.i("must","must="+must);
                        Log.i("ingorever","ingorever="+mustUpdate);
                        final int vercode = result.optInt("vercode");
                        // Example: server vercode 57 with must false. On the first check
                        // ignoredVersionCode is 0, so the dialog shows. After either button it
                        // becomes 57, and later automatic checks skip it. A server must of true
                        // always shows the dialog.
                        if (mustUpdate||must||ignoredVersionCode!=vercode) {
                            updateDialogBuilder = new CustomDialog.DialogBuilder(activity);
                            updateDialogBuilder.setMessage(
                                    (mustUpdate ? "需要更新至版本：" : "是否下载最新版本：")
                                            + result.optString("ver")
                                            + "\n\n" +
                                            "更新日志：\n" +
                                            result.optString("content"));
                            updateDialogBuilder.setTitle("游戏更新");
                            updateDialogBuilder.setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    ignoredVersionCode=result.optInt("vercode");
                                    Uri uri = Uri.parse(result.optString("url"));
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // Opens the download url in whatever app handles it, then
                                    // finishes this activity after adding from=exit to its intent.
                                    activity.startActivity(intent);
                                    activity.getIntent().putExtra("from", "exit");
                                    activity.finish();
                                    // When the server sets stopnowgame, the game is marked ended,
                                    // a new game is flagged and the save count is zeroed. Settings
                                    // and game are saved before exitProcess is called, so the
                                    // reset state is written first.
                                    if (result.optBoolean("stopnowgame",false)){
                                        GameState.gameEnd = true;
                                        GameState.newGame = true;
                                        GameSaver.saveCount=0;
                                        GameSaver.saveSettings(activity);
                                        GameSaver.saveGame(activity);
                                    }
                                    ((MyApplication) activity.getApplicationContext()).exitProcess();
                                }
                            });
                            // A mandatory update gets no negative button, leaving download as its
                            // only button.
                            if (!mustUpdate) {
                                updateDialogBuilder.setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        ignoredVersionCode=result.optInt("vercode");
                                    }
                                });
                            }
                            currentDialog = updateDialogBuilder.create();
                            currentDialog.show();
                        }
                    }else {
                        // The no-update notice appears only for user-requested checks; automatic
                        // ones stay silent.
                        if (must) {
                            CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
                            builder.setMessage("已是最新版本，无需进行更新");
                            builder.setTitle("无更新");
                            builder.setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            currentDialog = builder.create();
                            currentDialog.show();
                        }
                    }
                }else {
                    // Any failed or non-success check shows a dialog whose dismissal, by its
                    // button or otherwise, calls System.exit(0).
                    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("错误！")
                            .setMessage( "获取更新配置文件失败！\n请稍后再试")
                            .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    System.exit(0);
                                }
                            }).show();
                }
            }
            @Override
            protected void onPreExecute() {

            }
        }.execute(null ,null ,null);
    }

    /**
     * Fetches release info for the settings page. vercode 0 is sent explicitly, which stops
     * ApiClient from appending the installed version code.
     */
    public static void checkUpdateFromSettings(final SettingActivity activity){
        new AsyncTask<Void,Void,JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void... params) {
                ApiClient.RequestParams req = new ApiClient.RequestParams();
                req.put("vercode",0);
                return req.send("app_update");
            }
            @Override
            protected void onPostExecute(final JSONObject result) {
                try {
                    // A null result from a failed request throws here and is caught below, leaving
                    // the page unchanged.
                    if (result.optString("result").equals("success")) {
                        // The changelog is written only when the settings page is in mode 2 with
                        // state 1 and the content view is on screen.
                        if (SettingActivity.pageMode == 2 && SettingActivity.pageState == 1) {
                            if (activity.findViewById(R.id.content).isShown()){
                                ((TextView) activity.findViewById(R.id.content)).setText(result.optString("content"));
                            }
                        }
                        // On success the content view becomes clickable and runs a forced check,
                        // which shows the update dialog even for an already answered version.
                        activity.findViewById(R.id.content).setClickable(true);
                        activity.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UpdateChecker.checkUpdate(activity, true);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            @Override
            protected void onPreExecute() {

            }
        }.execute(null ,null ,null);
    }
}
