/*
 * Gates one action of LuDoorbellLiveActivity on the RECORD_AUDIO runtime permission.
 * permissionSucceedWithPermissionCheck either runs permissionSucceed at once, hands the activity a
 * rationale request to confirm or cancel, or asks the system directly. The activity must pass its
 * own onRequestPermissionsResult on to onRequestPermissionsResult here, so that the system's
 * answer reaches permissionSucceed, permissionAskAgain or permissionDenied.
 */
package com.soldavio.lianya;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LuDoorbellLiveActivityPermissionsDispatcher {
    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[]{"android.permission.RECORD_AUDIO"};

    /**
     * Request code that links the system's answer back to this check; onRequestPermissionsResult
     * ignores results with any other code.
     */
    private static final int REQUEST_PERMISSIONSUCCEED = 3;

    private LuDoorbellLiveActivityPermissionsDispatcher() {
    }

    /**
     * Three outcomes, tried in order: already granted runs the action, a rationale is due shows it
     * first, and otherwise the system dialog is requested straight away.
     */
    static void permissionSucceedWithPermissionCheck(LuDoorbellLiveActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionSucceed();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
            // The activity decides when to call proceed or cancel on this request, for example
            // from buttons in its own explanation dialog.
            target.permissionShowRationable(new LuDoorbellLiveActivityPermissionSucceedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }
    }

    /**
     * grantResults must be the array the system delivered for this request; verifyPermissions
     * treats the request as granted only when every entry is granted.
     */
    static void onRequestPermissionsResult(LuDoorbellLiveActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONSUCCEED:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.permissionSucceed();
                } else {
                    // A denial after which the system no longer wants a rationale is read as a
                    // permanent refusal and goes to permissionAskAgain; any other denial goes to
                    // permissionDenied.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                        target.permissionAskAgain();
                    } else {
                        target.permissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly, so a pending rationale does not keep a finished activity alive;
     * if the activity is gone, proceed and cancel do nothing.
     */
    private static final class LuDoorbellLiveActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        private final WeakReference<LuDoorbellLiveActivity> weakTarget;

        private LuDoorbellLiveActivityPermissionSucceedPermissionRequest(LuDoorbellLiveActivity target) {
            this.weakTarget = new WeakReference<LuDoorbellLiveActivity>(target);
        }

        @Override
        public void proceed() {
            LuDoorbellLiveActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
            }
        }

        @Override
        public void cancel() {
            LuDoorbellLiveActivity target = this.weakTarget.get();
            if (target != null) {
                target.permissionDenied();
            }
        }
    }
}
