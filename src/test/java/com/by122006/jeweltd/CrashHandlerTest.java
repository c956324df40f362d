/*
 * Checks that an uncaught exception thrown on a new thread is stored in the User preferences under
 * errordetial, prefixed with the chapter, and that the process is then killed with the report
 * still there because the server was unreachable. A later AppStart.load against the stub server
 * sends the report and leaves success in its place.
 */
package com.by122006.jeweltd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Process;

import com.by122006.jeweltd.activity.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void crashIsStoredThenSentOnTheNextStart() throws Exception {
        String server = StubServer.start();
        // The server is out of reach when the game crashes: a loopback port nobody listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The try-with-resources closes the socket at once, so the port is free but nothing
            // listens on it and connections are refused.
            ApiClient.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("测试崩溃");
        });
        crashing.start();
        crashing.join();
        SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("User", 0);
        String stored = user.getString("errordetial", "");
        assertTrue(stored, stored.startsWith("第" + GameState.chapter + "关  ；放置石头\n"));
        assertTrue(stored.contains("测试崩溃"));
        AppStart.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        // The failed send leaves the stored report unchanged for the next start.
        assertEquals(stored, user.getString("errordetial", ""));

        // Next start, with the server back: the loader sends the stored report.
        ApiClient.baseUrl = server;
        AppStart.load();
        assertEquals("success", user.getString("errordetial", ""));
    }
}
