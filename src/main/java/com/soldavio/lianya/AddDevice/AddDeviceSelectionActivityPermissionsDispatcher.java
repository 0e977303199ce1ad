/*
 * Routes the camera permission request for AddDeviceSelectionActivity to one of its callbacks.
 * permissionSucceedWithPermissionCheck calls permissionSucceed at once if the permission is held,
 * hands a rationale request to the activity if one should be shown, or asks the system directly.
 * The system's answer must be passed back through onRequestPermissionsResult. The nested request
 * object lets the rationale UI either go on to the system prompt or report a denial.
 */
package com.soldavio.lianya.AddDevice;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class AddDeviceSelectionActivityPermissionsDispatcher {
    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[]{"android.permission.CAMERA"};

    /**
     * Request code 2 also appears as a literal in every requestPermissions call and in the result
     * check, so these must keep the same value for results to be routed here.
     */
    private static final int REQUEST_PERMISSIONSUCCEED = 2;

    private AddDeviceSelectionActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(AddDeviceSelectionActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionSucceed();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionShowRationable(new AddDeviceSelectionActivityPermissionSucceedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, 2);
        }
    }

    /**
     * Results carrying any other request code are ignored.
     */
    static void onRequestPermissionsResult(AddDeviceSelectionActivity target, int requestCode, int[] grantResults) {
        if (requestCode == 2) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.permissionSucceed();
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                target.permissionAskAgain();
            } else {
                target.permissionDenied();
            }
        }
    }

    private static final class AddDeviceSelectionActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending rationale request does not keep the activity alive; once it is
         * collected, proceed and cancel do nothing.
         */
        private final WeakReference<AddDeviceSelectionActivity> weakTarget;

        private AddDeviceSelectionActivityPermissionSucceedPermissionRequest(AddDeviceSelectionActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            AddDeviceSelectionActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, AddDeviceSelectionActivityPermissionsDispatcher.PERMISSION_PERMISSIONSUCCEED, 2);
            }
        }

        @Override
        public void cancel() {
            AddDeviceSelectionActivity target = this.weakTarget.get();
            if (target != null) {
                target.permissionDenied();
            }
        }
    }
}
