/*
 * Runs the RECORD_AUDIO runtime permission check for the live view screen and routes the outcome
 * to callbacks on the activity. A call starts with permissionSucceedWithPermissionCheck. Whenever
 * a system request is made, the activity must pass its result to onRequestPermissionsResult for
 * the flow to finish.
 */
package com.soldavio.lianya.Liveview;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LuLiveviewActivityPermissionsDispatcher {
    /**
     * Request code that ties the system's result back to this permission; proceed reuses it, so
     * results from both paths are handled alike.
     */
    private static final int REQUEST_PERMISSIONSUCCEED = 4;
    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {"android.permission.RECORD_AUDIO"};
    private LuLiveviewActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(LuLiveviewActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionSucceed();
        } else {
            // When the system says a rationale should be shown, the activity gets a request object
            // and decides whether to ask, rather than the prompt appearing at once.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                target.permissionShowRationable(new LuLiveviewActivityPermissionSucceedPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
            }
        }
    }

    static void onRequestPermissionsResult(LuLiveviewActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONSUCCEED:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.permissionSucceed();
                } else {
                    // A denial with no rationale wanted goes to permissionAskAgain; a denial where
                    // a rationale is still wanted goes to permissionDenied.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                        target.permissionAskAgain();
                    } else {
                        target.permissionDenied();
                    }
                }
                break;
            // Other request codes are ignored here and are left to the activity's own handling.
            default:
                break;
        }
    }

    private static final class LuLiveviewActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        /**
         * A weak reference, so a held request does not keep a finished activity alive; both
         * callbacks do nothing once the activity is gone.
         */
        private final WeakReference<LuLiveviewActivity> weakTarget;

        private LuLiveviewActivityPermissionSucceedPermissionRequest(LuLiveviewActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            LuLiveviewActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        @Override
        public void cancel() {
            LuLiveviewActivity target = weakTarget.get();
            if (target == null) return;
            target.permissionDenied();
        }
    }
}
