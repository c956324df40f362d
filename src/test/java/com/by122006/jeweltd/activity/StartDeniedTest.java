/*
 * Checks the start when READ_PHONE_STATE is refused: Loading asks for it, the denial with the
 * rationale flag set shows the 临时身份 dialog, and loading then finishes with a generated token
 * starting with "1-", kept in the "imei" preferences, and a current user.
 */
package com.by122006.jeweltd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.combat.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartDeniedTest {
    @Test
    public void deniedPhonePermissionShowsTemporaryIdentityAndLoadsWithGeneratedId() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the permission the phone gives no device id.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        // Right after launch Loading has requested the phone permission, as the next assertion
        // checks.
        Loading loading = AppStart.launch(false).get();
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        assertEquals(phone[0], shadowOf(loading).getLastRequestedPermission().requestedPermissions[0]);

        // The player denies; after a plain denial Android would ask again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(phone[0], true);
        // Calling the callback directly stands for the system's answer, since Robolectric shows no
        // permission prompt.
        loading.onRequestPermissionsResult(0, phone, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("临时身份", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());

        AppStart.idleUntil(() -> loading.findViewById(R.id.ver) != null);
        assertTrue(ApiClient.token.startsWith("1-"));
        // The generated id is stored so a later start reads it back instead of making a new one.
        assertEquals(ApiClient.token, loading.getSharedPreferences("imei", 0).getString("imei", null));
        assertNotNull(UserManager.currentUser);
    }
}
