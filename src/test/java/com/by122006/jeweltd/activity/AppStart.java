package com.by122006.jeweltd.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.StubServer;
import com.by122006.jeweltd.view.Game;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.function.BooleanSupplier;

/** Starts the game as its user does: the launcher Loading, then "start game" into MainActivity. */
public final class AppStart {
    private AppStart() {
    }

    /** Runs the main looper until done holds, while the loader's threads work; fails after 60 s. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A returning player, who has closed the tutorial's tips before. */
    public static void tipsSeen() {
        SharedPreferences.Editor tips = RuntimeEnvironment.getApplication().getSharedPreferences("tips", 0).edit();
        for (int i = 0; i < 30; i++) tips.putBoolean("" + i, true);
        tips.commit();
    }

    /** The game reopened as the launcher opens it, once this process has loaded. */
    public static MainActivity reopenGame() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("from", "loading")).setup().get();
    }

    /** A request of another player's device to the same server. */
    public static JSONObject other(String userid, String action, String... keysAndValues) {
        StubServer.start();
        ApiClient.RequestParams params = new ApiClient.RequestParams();
        params.put("userid", userid);
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params.send(action);
    }

    /** A finger's short tap on the centre of a map cell. */
    public static void tap(MainActivity main, int col, int row) {
        float x = screenX(col * Game.cellWidth + Game.cellWidth / 2);
        float y = screenY(row * Game.cellHeight + Game.cellHeight / 2);
        long now = SystemClock.uptimeMillis();
        main.game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        main.game.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where a point of the map, in map px, is on the game view. */
    public static float screenX(float mapX) {
        return (mapX - Game.targetOffsetX) * Game.zoom;
    }

    public static float screenY(float mapY) {
        return (mapY - Game.targetOffsetY) * Game.zoom;
    }

    /** Waits in real time, for what the app times with the wall clock. */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher with the stand-in server up; grantPhone says how the phone permission is answered. */
    public static ActivityController<Loading> launch(boolean grantPhone) {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        if (grantPhone) shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildActivity(Loading.class).setup();
    }

    /** Launches with the phone permission granted and waits for the loading screen. */
    public static Loading load() {
        Loading loading = launch(true).get();
        idleUntil(() -> loading.findViewById(R.id.ver) != null);
        return loading;
    }

    /** The launcher at the next start of the app, which loads again as a fresh process does. */
    public static Loading loadAgain() {
        Loading.initialized = false;
        return load();
    }

    /** Taps "start game" and opens the MainActivity that it starts. */
    public static MainActivity startGame(Loading loading) {
        click(loading.getWindow().getDecorView(), "开始游戏");
        Intent next = shadowOf(loading).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Runs what ends the process, with System.exit caught so the test goes on; the status it exited with, or -1. */
    public static int exitStatus(Runnable exiting) {
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            exiting.run();
        } catch (RuntimeException exited) {
        } finally {
            System.setSecurityManager(null);
        }
        return exitStatus[0];
    }

    /** Clicks the view below root that shows the given text, as a finger would; false when none shows it. */
    public static boolean click(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root.performClick();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Writes what the activity shows, its SurfaceViews' frames included, to target/screens/name.png. */
    public static void screenshot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        drawSurfaces(root, canvas);
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void drawSurfaces(View view, Canvas canvas) {
        if (view instanceof SurfaceView) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // The game draws its frame into the canvas that drawFrame locks; here that is a bitmap's.
            Bitmap frame = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas frameCanvas = new Canvas(frame);
            synchronized (view) {
                try {
                    Field backBuffer = view.getClass().getDeclaredField("backBuffer");
                    backBuffer.setAccessible(true);
                    backBuffer.set(view, frameCanvas);
                } catch (ReflectiveOperationException e) {
                    // a plain SurfaceView draws into the canvas it is given
                }
                view.draw(frameCanvas);
            }
            canvas.drawBitmap(frame, at[0], at[1], null);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
        }
    }

    /** The activity that the given one started last, created and resumed. */
    public static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
