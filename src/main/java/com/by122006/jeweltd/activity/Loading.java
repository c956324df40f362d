/*
 * Runs the startup screen: a sensor listener keeps the screen in one of the landscape
 * orientations, the phone-state and overlay permissions are requested, and a background thread
 * waits on a one-count latch that the permission answers release before it derives the player id
 * and loads game data. The load runs in an AsyncTask that sets up the game subsystems, starts the
 * chat service and may restore a save, then shows the layout whose start button calls startgame.
 * The static initialized flag makes this sequence run once per process; a later creation may
 * forward to MainActivity and always closes.
 */
package com.by122006.jeweltd.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.CrashHandler;
import com.by122006.jeweltd.GameSaver;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.MyApplication;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.UpdateChecker;
import com.by122006.jeweltd.combat.MailManager;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.combat.UserManager;
import com.by122006.jeweltd.combat.WaveTable;
import com.by122006.jeweltd.service.PublicChatService;
import com.by122006.jeweltd.tools.Md5Util;
import com.by122006.jeweltd.tools.PlayState;
import com.by122006.jeweltd.tools.ToastUtil;
import com.by122006.jeweltd.view.CustomDialog;
import com.by122006.jeweltd.view.Game;

import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import permissions.dispatcher.PermissionRequest;

public class Loading extends BaseActivity {
    /**
     * Sixteen grid cells, given as column and row, that createJewels turns into preset towers:
     * four cells at each end of column 18 (rows 0–3 and 33–36) and four at each end of row 18
     * (columns 36–33 and 0–3).
     */
    public static int[][] positions = new int[][]{
            {18, 0},
            {18, 1},
            {18, 2},
            {18, 3},
            {18, 33},
            {18, 34},
            {18, 35},
            {18, 36},
            {36, 18},
            {35, 18},
            {34, 18},
            {33, 18},
            {0, 18},
            {1, 18},
            {2, 18},
            {3, 18}};
    //标记初始化是否已执行，防止重复执行
    static boolean initialized = false;
    /**
     * Read by onCreate and startgame; while it is false both of them open MainActivity instead of
     * calling enterGame.
     */
    static boolean dataReady = false;
    /**
     * Holds the loader thread until a permission callback or the pre-HONEYCOMB_MR1 path counts it
     * down; with a count of one the first count-down opens it and later calls change nothing.
     */
    static final CountDownLatch permissionLatch = new CountDownLatch(1);
    /**
     * Kept as a field so that onDestroy can disable the sensor callbacks that would otherwise keep
     * calling setRequestedOrientation.
     */
    private OrientationEventListener orientationListener;

    public static void enterGame(Context context, boolean reset) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ApiClient.activity = this;
        orientationListener = new OrientationEventListener(this) {
            // Rewritten on every reading, so it only carries the range of the latest angle into
            // the switch below.
            private int orientationMode;
            @Override
            public void onOrientationChanged(int i) {

                //判断当前屏幕朝向模式
                if (45 <= i && i < 135) {
                    orientationMode = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
                } else if (135 <= i && i < 225) {
                    orientationMode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else if (225 <= i && i < 315) {
                    orientationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    // The remaining angles, 315 up to 360 and below 45, land here, as does the
                    // value -1 that the listener reports when no orientation can be read.
                    orientationMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }
                // Without canRotate, the readings are overridden with SENSOR_LANDSCAPE. Otherwise only
                // 135–225 gives reverse landscape, and every other angle, portrait ranges
                // included, gives plain landscape.
                if (!GameState.canRotate)
                    Loading.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else
                    switch (orientationMode) {
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                            Loading.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                            Loading.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;
                        default:
                            Loading.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;
                    }
            }
        };
        orientationListener.enable();

        // initialized is static, so it outlives this activity and is only reset when the process
        // ends; a second Loading in the same process takes the else branch.
        if (!initialized) {
            initialized = true;
            // On API levels below HONEYCOMB_MR1 no request is made and the latch is opened at
            // once, so the loader thread does not wait.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                LoadingPermissions.requestPhonePermission(this);
                Log.i("Loading", "doACacheNeedsPermissionWithCheck");
            } else
                permissionLatch.countDown();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits up to 30 minutes; an interruption is swallowed and left to the
                        // count check below, which closes the screen if no permission answer
                        // arrived.
                        permissionLatch.await(30, TimeUnit.MINUTES);
                    } catch (InterruptedException e) {
                    }
                    if (permissionLatch.getCount() > 0) {
                        Loading.this.finish();
                        return;
                    }
                    // The chat window needs the overlay permission. It is asked only once the
                    // phone permission is answered, because its grant releases the latch too; its
                    // answer comes back to onActivityResult with code 1.
                    Loading.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingPermissions.requestOverlayPermission(Loading.this);
                        }
                    });
                    // Both calls run on this worker thread after the latch opens, so
                    // ApiClient.token is already set when the loading steps start.
                    Loading.this.fetchImei();
                    Loading.this.loadGameData();
                }
            }).start();
        } else {
            // A repeat launch forwards to MainActivity only while dataReady is false and
            // GameState.chapter differs from -1 or savedTime from 0.
            if (!dataReady && (GameState.chapter != -1 || GameState.savedTime != 0)) {
                Intent next = new Intent(this, MainActivity.class);
                next.putExtra("from", "loading");
                startActivity(next);
            }
            // Finishes in both cases, so a repeat launch never shows this screen.
            finish();
        }
    }

    /**
     * Runs the start-up steps off the UI thread and inflates the layout only when they are done,
     * so the start button appears after login, session and settings are set up.
     */
    public void loadGameData() {
        Log.i("Loading", "login");
        new AsyncTask<Void, String, Void>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... voids) {
                UpdateChecker.checkUpdate(Loading.this, false);
                Md5Util.init(Loading.this);
                MailManager.loadMails(Loading.this);
                WaveTable.initWaves();
                // Appends without clearing GameState.towers; the static initialized flag keeps
                // this path to one run per process.
                Loading.this.createJewels();
                UserManager.login(Loading.this);
                CrashHandler.getInstance().sendStoredError();
                GameState.initSession(Loading.this);
                // Settings are loaded before the save block below, which reads and raises
                // GameSaver.saveCount.
                GameSaver.loadSettings(Loading.this);
                try {
                    // The chat service is started by its action, limited to this package; if that
                    // throws, the explicit PublicChatService class is used instead.
                    Intent chatService = new Intent();
                    chatService.setAction("android.intent.action.chat");
                    chatService.setPackage(Loading.this.getPackageName());
                    startService(chatService);
                } catch (Exception e) {
                    startService(new Intent(Loading.this, PublicChatService.class));
                }
                // A save may be reloaded at most 10 times, and only loads with thisAction 2 of a
                // game that has not ended count.
                // For example, saveCount 3 becomes 4 and the toast reports 6 reloads left.
                if (!GameState.archiveFailed && GameSaver.saveCount < 10) {
                    try {
                        GameSaver.loadGame(Loading.this);
                        if (GameState.thisAction == 2 && !GameState.gameEnd) {
                            GameSaver.saveCount++;
                            GameSaver.saveSettings(Loading.this);
                            publishProgress("已读取存档。战斗阶段剩余重读次数 " + (10 - GameSaver.saveCount));
                        }
                        // A successful load returns here and leaves archiveFailed as it was; a
                        // load that throws falls through to the next check.
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the count is already 10 or more, or when the block above threw
                // after raising it from 9 to 10; the save is still loaded, but the toast warns
                // that settlement follows.
                if (!GameState.archiveFailed && GameSaver.saveCount >= 10) {
                    try {
                        GameSaver.loadGame(Loading.this);
                        publishProgress("存档已超过最大读取次数，游戏即将进入结算");
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when no load returned: a set archiveFailed flag skips loading this once
                // and is cleared here, so the next start tries again.
                GameState.archiveFailed = false;
                return null;
            }

            @Override
            protected void onProgressUpdate(String... message) {
                // Values passed to publishProgress in doInBackground arrive here on the UI thread,
                // where the toast can be shown.
                ToastUtil.show(Loading.this, message[0]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The content view is set only here, so until loading ends the screen has no
                // layout and no start button.
                PlayState.getInstance(Loading.this).putBoolean("loading.mid", true);
                setContentView(R.layout.activity_loading);
                ((TextView) findViewById(R.id.ver)).setText(GameState.getVersionName(Loading.this));
            }
        }

                .execute(null, null, null);
    }


    public void onPermissionGranted() {
        Log.i("doACacheNeedsPermission", "doACacheNeedsPermission   :  处理当用户允许该权限时需要处理的方法");
        permissionLatch.countDown();
    }

    /**
     * Closing the dialog in any way calls request.proceed(), so the system permission request
     * follows the explanation.
     */
    void showPermissionRationale(final PermissionRequest request) {
        Log.i("ACacheShowRationale", "ACacheShowRationale   :  提示用户权限使用的对话框 ");
        new CustomDialog.DialogBuilder(this)
                .setTitle("需要权限")
                .setMessage("程序即将需要“读取手机状态权限”的授权，以用于免登陆账号判定\n" +
                        "如果拒绝，你只能使用临时游客账号登陆")
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        request.proceed();
                    }
                })
                .create().show();
    }

    /**
     * Denial still opens the latch, so loading goes on and fetchImei uses its stored or generated
     * id when no device id can be read.
     */
    public void onPermissionDenied() {
        Log.i("PermissionDenied", "PermissionDenied   :  用户选择拒绝权限时操作 ");
        new CustomDialog.DialogBuilder(this)
                .setTitle("临时身份")
                .setMessage("你拒绝了权限授权，游戏将无法永久判定你的身份\n你正在通过临时身份进行该次游戏，如果意外失去游戏数据，你需要通过作者君进行游戏数据恢复与转移")
                .create().show();
        permissionLatch.countDown();
    }

    /**
     * Handled like a denial: the dialog is shown and the latch is opened so loading continues.
     */
    public void onPermissionNeverAskAgain() {
        Log.i("NeverAskAgain", "NeverAskAgain   :  授权被拒绝并不再提醒回调 ");
        new CustomDialog.DialogBuilder(this)
                .setTitle("临时身份")
                .setMessage("你拒绝了权限授权并不再提醒，游戏将无法永久判定你的身份\n你可以手动进入系统设置对该应用的权限进行修改")
                .create().show();
        permissionLatch.countDown();
    }

    /**
     * The overlay request is only made after the latch has opened, so this count-down has no
     * further effect on loading.
     */
    public void onOverlayPermissionGranted() {
        Log.i("doACacheNeedsPermission", "doACacheNeedsPermission   :  处理当用户允许SYSTEM_ALERT_WINDOW权限时需要处理的方法");
        permissionLatch.countDown();
    }

    /**
     * Refusing the overlay permission ends the whole process through MyApplication.exitProcess.
     */
    public void onOverlayPermissionDenied() {
        Log.i("exit", "exit   :  用户选择拒绝SYSTEM_ALERT_WINDOW权限时操作 ");
        ((MyApplication) getApplication()).exitProcess();
    }

    /**
     * Takes a View so it can serve as a click handler; when dataReady is false it opens
     * MainActivity with from=loading and closes this screen.
     */
    public void startgame(View v) {
        if (!dataReady) {
            Intent next = new Intent(this, MainActivity.class);
            next.putExtra("from", "loading");
            startActivity(next);
            finish();
        } else
            enterGame(this, true);
    }

    /**
     * Stops the chat service in the same two ways it was started, by action first and by explicit
     * class if that throws, before System.exit(0) ends the process.
     */
    public void exitgame(View v) {
        try {
            Intent danmakuService = new Intent();
            danmakuService.setAction("android.intent.action.chat");
            danmakuService.setPackage(this.getPackageName());
            stopService(danmakuService);
        } catch (Exception e) {
            stopService(new Intent(this, PublicChatService.class));
        }
        System.exit(0);
    }

    /**
     * Each cell becomes a tower at the pixel centre of that cell: for {18, 0} the x is 18
     * cellWidth plus half a cellWidth and the y is half a cellHeight.
     */
    private void createJewels() {
        for (int[] p : positions)
            GameState.towers.add(new Tower(p[0] * Game.cellWidth + Game.cellWidth / 2, p[1] * Game.cellHeight + Game.cellHeight / 2, true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        orientationListener.disable();
    }

    @Override
    protected void onResume() {
        // Without canRotate, plain landscape is requested again before super.onResume, and only
        // when the current request differs from it.
        if (!GameState.canRotate) {
            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("Loading", "onRequestPermissionsResult");
        // The request code and grant results of the phone permission are handed to
        // LoadingPermissions with this activity.
        LoadingPermissions.onPhonePermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is handed on; resultCode and data are not used, and super is not
        // called.
        LoadingPermissions.onOverlayPermissionResult(this, requestCode);
    }

    /**
     * Derives the player id kept in ApiClient.token: the device id when it looks usable, else the
     * id saved in the imei preferences, else a new one made of 1- and a random number below
     * 100000000.
     */
    public String fetchImei() {
        String imei = null;
        SharedPreferences sp = getSharedPreferences("imei", Context.MODE_PRIVATE);
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            try {
                // getDeviceId throws when the phone permission is missing; the exception is
                // swallowed so the fallback below takes over.
                imei = tm.getDeviceId();
            } catch (Exception e) {
            }
            if (imei == null || imei.length() < 3 || imei.startsWith("00000000000")) {
                imei = sp.getString("imei", null);
                // A stored 1-0 is replaced like a missing value.
                if (imei == null || imei.equals("1-0")) {
                    imei = "1-" + new SecureRandom().nextInt(100000000);
                    // commit writes synchronously, which this worker thread can afford, and the
                    // saved id is reused on every later launch.
                    sp.edit().putString("imei", imei).commit();
                }
            }
            ApiClient.token = imei;
        } catch (Exception e) {
            // Any other failure leaves the token null.
            ApiClient.token = null;
        }
        // checkAccountChanged reads the previous uid, so it must run before the next line
        // overwrites it with the new token; its result is not used here.
        checkAccountChanged();
        sp.edit().putString("uid", ApiClient.token).commit();
        return ApiClient.token;
    }

    /**
     * Compares the uid saved by the last fetchImei with the current token and returns false after
     * showing a change message; an empty or equal saved uid returns true. Generated ids contain a
     * dash, and a change is reported only between two generated ids or two ids without a dash: 1-5
     * to 1-7 is reported, but 1-5 to an id without a dash returns true silently.
     */
    public boolean checkAccountChanged() {
        SharedPreferences sp = getSharedPreferences("imei", Context.MODE_PRIVATE);
        String uid = sp.getString("uid", "");
        boolean empty = uid.length() == 0;
        if (!empty && !uid.equals(ApiClient.token)) {
            if (uid.contains("-") || ApiClient.token.contains("-")) {
                if (uid.contains("-") && ApiClient.token.contains("-")) {
                    GameState.showMessage(String.format("检测到账号变更：%s -> %s", uid, ApiClient.token));
                    return false;
                }
            } else {
                GameState.showMessage(String.format("检测到账号变更：%s -> %s", uid, ApiClient.token));
                return false;
            }
        }
        return true;
    }
}
