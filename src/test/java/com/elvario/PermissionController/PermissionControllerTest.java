/*
 * Exercises PermissionController's message dialog and permission-request flows under Robolectric,
 * with a UnityPlayerNativeActivity as host. Before each test, the host is set up so
 * currentActivity is set, and both static states are reset to -1; being static, they would
 * otherwise carry over between tests. The tests check several things. Dialog state goes from 0 to
 * 1 only on OK, and Back, Search and outside touches leave the dialog open. A request runs from
 * the dialog through OverrideUnityActivity to state 1, an already-held permission skips the
 * dialog, and shouldShowRequest follows Android's answer.
 */
package com.elvario.PermissionController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionControllerTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private Activity unity;

    @Before
    public void startUnity() {
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        unity = UnityPlayer.currentActivity;
        // -1 is the value a test sees when no dialog or request ran, as asserted in the
        // already-held case.
        PermissionController.f_state = -1;
        PermissionController.f_dialogState = -1;
    }

    /** Back and Search are consumed, and a touch outside does not cancel. */
    private static void assertOnlyOkCloses(AlertDialog dialog) {
        // Each key is sent as a down and then a tracked up, because Dialog acts on Back only on a
        // key-up that is tracking; a plain up event would never reach the cancel path and the
        // check would prove nothing.
        for (int key : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_SEARCH}) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            dialog.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, key), KeyEvent.FLAG_TRACKING));
        }
        // Idling runs any dismissal the key handling posted before isShowing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    @Test
    public void openDialogStateIsZeroWhileShowingAndOneAfterOk() {
        PermissionController.openDialog("Title", "Message");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals(0, PermissionController.getDialogState());
        assertOnlyOkCloses(dialog);
        // Still 0 after the keys, so neither key completed the dialog.
        assertEquals(0, PermissionController.getDialogState());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, PermissionController.getDialogState());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void requestPermissionRunsTheDialogThenOverrideUnityActivityUntilStateOne() {
        // CAMERA is not granted here, so the dialog is shown and the state becomes 0 at once.
        PermissionController.requestPermission(CAMERA, "Camera", "Needed for photos");
        assertEquals(0, PermissionController.getState());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camera", shadowOf(dialog).getTitle().toString());
        assertEquals("Needed for photos", shadowOf(dialog).getMessage().toString());
        assertOnlyOkCloses(dialog);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The state is still 0 after OK, because only OverrideUnityActivity's result callback sets
        // it to 1.
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(OverrideUnityActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(CAMERA, started.getStringExtra("PERMISSION_NAME"));
        assertEquals(0, PermissionController.getState());

        // Building from the recorded intent passes the PERMISSION_NAME extra into onCreate, which
        // then asks Android for exactly that permission.
        OverrideUnityActivity asking = Robolectric.buildActivity(OverrideUnityActivity.class, started).setup().get();
        PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertEquals(1, request.requestedPermissions.length);
        assertEquals(CAMERA, request.requestedPermissions[0]);

        // The grant must precede the callback; the callback ignores grantResults, so hasPermission
        // below depends on this grant alone.
        shadowOf(asking.getApplication()).grantPermissions(CAMERA);
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, PermissionController.getState());
        // isFinishing is true because the result callback calls finish().
        assertTrue(asking.isFinishing());
        assertTrue(PermissionController.hasPermission(CAMERA));
    }

    @Test
    public void requestPermissionAlreadyHeldShowsNoDialogAndKeepsState() {
        // Granting first forces the already-held path: no dialog is built, and the state keeps the
        // -1 set in @Before.
        shadowOf(unity.getApplication()).grantPermissions(CAMERA);
        PermissionController.requestPermission(CAMERA, "Camera", "Needed for photos");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(-1, PermissionController.getState());
    }

    @Test
    public void shouldShowRequestFollowsAndroid() {
        // Robolectric answers false until the rationale flag is set, so the flip to true shows
        // that the method passes Android's answer through.
        assertFalse(PermissionController.shouldShowRequest(CAMERA));
        shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(PermissionController.shouldShowRequest(CAMERA));
    }
}
