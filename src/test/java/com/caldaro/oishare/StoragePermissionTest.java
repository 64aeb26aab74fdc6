/*
 * The permission screen is built directly with Robolectric, and the main looper is idled after
 * each step so that posted work and dialogs run. The explanation dialog's button makes the
 * activity request permissions; the test answers with a denial for each one and then confirms the
 * exit dialog that follows.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.caldaro.oishare.splash.CheckPermissionsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A storage (media) permission that the user refuses ends the app through the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {
    @Test
    public void deniedStorageEndsTheApp() {
        // setup() takes the activity through create, start and resume.
        CheckPermissionsActivity a = Robolectric.buildActivity(CheckPermissionsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen first says why it needs the pictures; its button asks the system.
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(why);
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertNotNull(request);
        // There is one PERMISSION_DENIED per requested permission, matching the request's length.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The result is delivered as the system would deliver it, with the request code the
        // activity used.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(exit);
        // This must be a new dialog, not the explanation dialog again.
        assertTrue(exit != why);
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
