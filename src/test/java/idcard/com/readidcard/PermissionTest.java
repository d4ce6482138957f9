/*
 * Checks that MainActivity asks for the permissions it lacks and keeps asking while any of them is
 * refused. Each test starts with all PERMISSIONS denied and keeps the request the activity made.
 * It then answers through onRequestPermissionsResult followed by a pause and resume, and checks
 * for the dialog that names a refused permission.
 */
package idcard.com.readidcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PermissionTest extends AppTestSupport {

    private ShadowActivity.PermissionsRequest request;

    @Before
    public void startWithoutPermissions() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        launch(2);
        // This is the request made at launch, and its code and permission order must be echoed
        // back in each answer.
        request = shadowOf(activity).getLastRequestedPermission();
        ShadowAlertDialog.reset();
    }

    private void answer(int... results) {
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The activity checks permissions again on resume, so every answer is followed by a pause
        // and resume.
        controller.pause().resume();
    }

    @Test
    public void missingPermissionsAreRequestedAndGranted() {
        // storage is asked for only below Android 13, where it can still be granted
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT},
                request.requestedPermissions);
        // Granting in the shadow application matters as well, since the check made on resume reads
        // that permission state rather than the results passed in.
        shadowOf(app).grantPermissions(PERMISSIONS);
        int granted = PackageManager.PERMISSION_GRANTED;
        answer(granted, granted, granted);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedPermissionBringsDialogBackOnResume() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Only READ_PHONE_STATE, first in the request, is refused.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, granted, granted});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("READ_PHONE_STATE"));
        dialog.dismiss();
        // The permission is still refused, so resuming after the dismissal shows a new dialog.
        controller.pause().resume();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }
}
