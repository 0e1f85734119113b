/*
 * Runs location through AndroidBridge on a newly launched activity. StartLocation answers false
 * and asks for the permission, the test answers the dialog, and GetLocation then gives one of
 * three answers: a JSON fix after a grant and a fix, an empty string after a refusal, or "getnull"
 * after a grant with no fix yet.
 */
package com.solvovan.playpinoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.solvovan.playpinoy.utils.LocationUtil;
import com.unity3d.player.UnityStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Location after the user's grant, and the answers without a grant or a fix. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private CustomUnityPlayerActivity activity;

    @Before
    public void launch() {
        activity = UnityStart.launch(UnityStart.launcherIntent());
        // each test has a new device, so the location singleton starts afresh
        LocationUtil.Instance = null;
    }

    @Test
    public void locationAfterGrantAndFixIsJson() {
        assertFalse(AndroidBridge.StartLocation());
        // The permission StartLocation asked for is recognised by this request code before its
        // dialog is answered.
        assertEquals(10004, shadowOf(activity).getLastRequestedPermission().requestCode);
        UnityStart.answerPermissionDialog(activity, true);
        UnityStart.simulateFix(14.5995, 120.9842);
        assertEquals("{\"latitude\":14.5995,\"longitude\":120.9842}", AndroidBridge.GetLocation());
        AndroidBridge.StopLocation();
    }

    @Test
    public void locationWithoutGrantOrFix() {
        assertFalse(AndroidBridge.StartLocation());
        UnityStart.answerPermissionDialog(activity, false);
        assertEquals("", AndroidBridge.GetLocation());
        // After the refusal a second StartLocation asks again, so the grant can be tested in the
        // same launch.
        assertFalse(AndroidBridge.StartLocation());
        UnityStart.answerPermissionDialog(activity, true);
        assertEquals("getnull", AndroidBridge.GetLocation());
    }
}
