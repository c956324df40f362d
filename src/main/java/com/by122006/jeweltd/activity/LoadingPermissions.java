package com.by122006.jeweltd.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Permission helpers for Loading. Request code 0 is for the phone permission, and 1 is for the
 * overlay permission.
 */
final class LoadingPermissions {
    private static final String[] phonePermissions={"android.permission.READ_PHONE_STATE"};
    private static final String[] overlayPermissions={"android.permission.SYSTEM_ALERT_WINDOW"};

    /**
     * Requests the Phone permission.
     * If a rationale should be shown, the activity is asked to show it first,
     * otherwise the permission is requested directly.
     */
    static void requestPhonePermission(Loading activity){
        if(PermissionUtils.hasSelfPermissions((Context) activity,phonePermissions)){
            // Phone permission has been already granted.
            activity.onPermissionGranted();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(activity,phonePermissions)){
            // Provide an additional rationale to the user first.
            activity.showPermissionRationale(new PermissionRequestCallback(activity));
        } else{
            // Phone permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(activity,phonePermissions,0);
        }
    }

    /**
     * Processes the result of the request for Phone permission.
     *
     * @param grantResults The permission grant results to verify.
     */
    static void onPhonePermissionResult(Loading activity,int requestCode,int[] grantResults){
        // Only request code 0 is handled. Other codes fall through with no callback.
        switch(requestCode){
            case 0:
                if((activity.getApplicationInfo().targetSdkVersion<23)&&!PermissionUtils.hasSelfPermissions((Context) activity,phonePermissions)){
                    //小于6.0
                    activity.onPermissionDenied();
                } else if(PermissionUtils.verifyPermissions(grantResults)){
                    activity.onPermissionGranted(); //获得了权限
                } else if(!PermissionUtils.shouldShowRequestPermissionRationale(activity,phonePermissions)){//没获得权限并且不允许弹录
                    activity.onPermissionNeverAskAgain();
                } else{
                    activity.onPermissionDenied();
                }
        }
    }

    /**
     * Requests the overlay permission: granted at once if held, otherwise the system settings
     * page is opened and its result comes back to onOverlayPermissionResult with code 1.
     */
    static void requestOverlayPermission(Loading activity){
        if(PermissionUtils.hasSelfPermissions((Context) activity,overlayPermissions)||
                Settings.canDrawOverlays(activity)){
            activity.onOverlayPermissionGranted();
        } else{
            Intent intent=new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:"+activity.getPackageName()));
            activity.startActivityForResult(intent,1);
        }
    }

    /**
     * Processes the result of the permission for overlay.
     */
    static void onOverlayPermissionResult(Loading activity,int requestCode){
        switch(requestCode){
            case 1:
                if(PermissionUtils.hasSelfPermissions((Context) activity,overlayPermissions)||
                        Settings.canDrawOverlays(activity)){
                    activity.onOverlayPermissionGranted();
                } else{
                    activity.onOverlayPermissionDenied();
                }
                return;
        }
    }

    /**
     * Callback handed over with the rationale; requests the Phone permission again.
     * The activity is held through a weak reference.
     */
    private static final class PermissionRequestCallback implements PermissionRequest {

        /**
         * A weak reference, so the callback does not keep Loading alive. If the activity is gone,
         * the request is dropped.
         */
        private final WeakReference<Loading> loadingRef;

        private PermissionRequestCallback(Loading activity){
            this.loadingRef=new WeakReference<Loading>(activity);
        }

        @Override
        public void proceed(){
            Loading activity=loadingRef.get();
            if(activity!=null){
                // Uses the same code 0 as the direct request, so both paths end in the code-0
                // branch of onPhonePermissionResult.
                ActivityCompat.requestPermissions(activity,phonePermissions,0);
            }
        }

        @Override
        public void cancel(){
            Loading activity=loadingRef.get();
            if(activity!=null){
                activity.onPermissionDenied();
            }
        }
    }

}
