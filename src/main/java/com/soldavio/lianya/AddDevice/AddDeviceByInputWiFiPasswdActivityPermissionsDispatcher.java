/*
 * Checks and requests six network, Wi-Fi and location permissions for
 * AddDeviceByInputWiFiPasswdActivity and routes the outcome to its callbacks.
 * permissionSucceedWithPermissionCheck does one of three things: calls permissionSucceed at once,
 * hands a request object to permissionShowRationable, or asks the system directly with request
 * code 1. The activity forwards onRequestPermissionsResult here, where code 1 is mapped to
 * success, denied or ask-again.
 */
package com.soldavio.lianya.AddDevice;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

// permission Helper

@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
final class AddDeviceByInputWiFiPasswdActivityPermissionsDispatcher {
    // Request code matched in onRequestPermissionsResult; any other code is ignored there.
    private static final int REQUEST_PERMISSIONSUCCEED = 1;

    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[]{"android.permission.CHANGE_NETWORK_STATE", "android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    private AddDeviceByInputWiFiPasswdActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(AddDeviceByInputWiFiPasswdActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionSucceed();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                target.permissionShowRationable(new AddDeviceByInputWiFiPasswdActivityPermissionSucceedPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
            }
        }
    }

    static void onRequestPermissionsResult(AddDeviceByInputWiFiPasswdActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONSUCCEED:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.permissionSucceed();
                } else {
                    // When the system would no longer show a rationale after a refusal, the
                    // refusal is treated as permanent and reported as ask-again; otherwise it
                    // counts as an ordinary denial.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                        target.permissionAskAgain(); }
                    else {
                        target.permissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }

    // Holds the activity through a weak reference so a stored request does not keep it reachable;
    // once it has been collected, proceed and cancel do nothing.
    private static final class AddDeviceByInputWiFiPasswdActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        private final WeakReference<AddDeviceByInputWiFiPasswdActivity> weakTarget;

        private AddDeviceByInputWiFiPasswdActivityPermissionSucceedPermissionRequest(AddDeviceByInputWiFiPasswdActivity target) {
            this.weakTarget = new WeakReference<AddDeviceByInputWiFiPasswdActivity>(target);
        }

        @Override
        public void proceed() {
            AddDeviceByInputWiFiPasswdActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        @Override
        public void cancel() {
            AddDeviceByInputWiFiPasswdActivity target = weakTarget.get();
            if (target == null) return;
            target.permissionDenied();
        }
    }
}
