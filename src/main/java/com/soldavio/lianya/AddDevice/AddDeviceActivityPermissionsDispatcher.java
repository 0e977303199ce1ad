/*
 * Routes the camera permission request for AddDeviceActivity and maps each outcome to one of its
 * callback methods. permissionSucceedWithPermissionCheck calls permissionSucceed when the
 * permission is already held. Otherwise it hands a PermissionRequest to permissionShowRationable
 * when a rationale is due, or asks the system directly with request code 0.
 * onRequestPermissionsResult then reports granted, denied, or denied without further prompting.
 */
package com.soldavio.lianya.AddDevice;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class AddDeviceActivityPermissionsDispatcher {
  /**
   * Request code shared by both request paths, so onRequestPermissionsResult recognizes either.
   */
  private static final int REQUEST_PERMISSIONSUCCEED = 0;

  private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {"android.permission.CAMERA"};

  private AddDeviceActivityPermissionsDispatcher() {
  }

  static void permissionSucceedWithPermissionCheck(AddDeviceActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
      target.permissionSucceed();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
        target.permissionShowRationable(new AddDeviceActivityPermissionSucceedPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
      }
    }
  }

  static void onRequestPermissionsResult(AddDeviceActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSIONSUCCEED:
      // verifyPermissions checks the grant results passed in; it is true only when they all report
      // granted.
      if (PermissionUtils.verifyPermissions(grantResults)) {
          target.permissionSucceed();
        } else {
          // After a refusal, no rationale being due is read as "ask again" (permissionAskAgain); a
          // rationale still being due means a plain denial.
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

  private static final class AddDeviceActivityPermissionSucceedPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending request does not keep the activity alive; once it is gone, proceed
     * and cancel do nothing.
     */
    private final WeakReference<AddDeviceActivity> weakTarget;

    private AddDeviceActivityPermissionSucceedPermissionRequest(AddDeviceActivity target) {
      this.weakTarget = new WeakReference<AddDeviceActivity>(target);
    }

    @Override
    public void proceed() {
      AddDeviceActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
    }

    @Override
    public void cancel() {
      AddDeviceActivity target = weakTarget.get();
      if (target == null) return;
      target.permissionDenied();
    }
  }
}
