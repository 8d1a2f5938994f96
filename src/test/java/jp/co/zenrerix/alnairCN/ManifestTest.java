/*
 * Reads the app's merged manifest through Robolectric's package manager. It checks that the
 * C2D_MESSAGE permission is declared at signature protection level and that the app also requests
 * it. Manifest is not imported, so it resolves to the Manifest class in this package, not
 * android.Manifest.
 */
package jp.co.zenrerix.alnairCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void c2dPermissionIsDeclaredAtSignatureLevelAndUsed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // getPermissionInfo throws NameNotFoundException when the permission is not declared, and
        // the throws clause turns that into a test failure.
        PermissionInfo info = pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
        String[] used = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(used).contains(Manifest.permission.C2D_MESSAGE));
    }
}
