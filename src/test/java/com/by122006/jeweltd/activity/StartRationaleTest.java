/*
 * Covers the rationale path: with the permission withheld and the rationale flag set before
 * launch, Loading shows 需要权限 instead of asking at once, and only dismissing that dialog makes the
 * request. After the grant, loading finishes and the telephony device id becomes the token.
 */
package com.by122006.jeweltd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class StartRationaleTest {
    @Test
    public void rationaleThenProceedAsksAndLoadsWithTheDeviceId() {
        Application app = RuntimeEnvironment.getApplication();
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // The device id is set up front but is readable only once the permission flag is turned on
        // below.
        telephony.setDeviceId("867530012345678");
        telephony.setReadPhoneStatePermission(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(phone[0], true);
        Loading loading = AppStart.launch(false).get();

        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals("需要权限", ((TextView) rationale.findViewById(R.id.title)).getText().toString());
        // No request yet: the rationale comes first.
        assertNull(shadowOf(loading).getLastRequestedPermission());
        // Back dismisses the dialog; idling the main looper runs the work that dismissal posts,
        // after which the request is recorded.
        rationale.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(phone[0], shadowOf(loading).getLastRequestedPermission().requestedPermissions[0]);

        // Both the app grant and the telephony flag are set, so the device id read after the
        // result succeeds.
        shadowOf(app).grantPermissions(phone[0]);
        telephony.setReadPhoneStatePermission(true);
        loading.onRequestPermissionsResult(0, phone, new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.idleUntil(() -> loading.findViewById(R.id.ver) != null);
        assertEquals("867530012345678", ApiClient.token);
    }
}
