/*
 * Tests the multi-app and emulator checks through AndroidBridge after a normal launch, plus
 * CommandUtil.exec on large and delayed output. The multi-app tests depend on
 * ShadowLocalServerSocket's process-wide set of held names, which freeTheName clears of this
 * process's own name before each test.
 */
package com.solvovan.playpinoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.LocalServerSocket;

import com.solvovan.playpinoy.utils.CommandUtil;
import com.solvovan.playpinoy.utils.VirtualApkCheckUtil;
import com.unity3d.player.UnityStart;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

/** The multi-app and emulator checks. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {
    private CustomUnityPlayerActivity activity;

    @Before
    public void launch() {
        activity = UnityStart.launch(UnityStart.launcherIntent());
    }

    /** Frees the name that this process's check holds, as a copy that has not checked yet. */
    @Before
    public void freeTheName() throws Exception {
        Field held = VirtualApkCheckUtil.class.getDeclaredField("localServerSocket");
        held.setAccessible(true);
        LocalServerSocket socket = (LocalServerSocket) held.get(VirtualApkCheckUtil.getSingleInstance());
        if (socket != null) {
            // close removes the name from the shadow's set. Clearing the field matters too,
            // because the check returns false without trying while the field is set.
            socket.close();
            held.set(VirtualApkCheckUtil.getSingleInstance(), null);
        }
    }

    @Test
    public void aLoneCopyIsNotReported() {
        assertFalse(AndroidBridge.CheckMultiApp());
        // The second call returns false because this process already holds the name.
        assertFalse(AndroidBridge.CheckMultiApp());
    }

    @Test
    public void anotherCopyHoldingTheNameIsReported() throws Exception {
        AtomicBoolean suspect = new AtomicBoolean();
        // The other socket takes "tongitspinoy" first, so creating the check's socket fails and
        // both calls report a copy. Closing it at the end of the try frees the name again.
        try (LocalServerSocket otherCopy = new LocalServerSocket("tongitspinoy")) {
            assertTrue(AndroidBridge.CheckMultiApp());
            assertTrue(VirtualApkCheckUtil.getSingleInstance().checkByCreateLocalServerSocket("tongitspinoy", () -> suspect.set(true)));
        }
        assertTrue(suspect.get());
    }

    /** Output past the pipe's buffer, on either stream, or with a pause, is read whole and stalls nothing. */
    @Test
    public void commandOutputIsReadWhole() throws Exception {
        String output = CompletableFuture.supplyAsync(() -> CommandUtil.getSingleInstance()
                .exec("head -c 300000 /dev/zero >&2; echo a; sleep 0.5; head -c 300000 /dev/zero | tr '\\0' a")).get(30, TimeUnit.SECONDS);
        // The expected 300002 characters are "a" plus its newline and then 300000 a's. The 300000
        // bytes sent to stderr are drained but are not part of the returned text.
        assertEquals(300002, output.length());
    }

    @Test
    public void emulatorCheckNamesTheSigns() {
        // On Robolectric's device the baseband property is empty and there is no flash or light
        // sensor, so those three signs appear. The hardware, flavor and model values match no
        // emulator name, and the cgroup file can be read.
        assertEquals("suspectCount=3;signs=baseband,flash,lightsensor", AndroidBridge.CheckAndroidEmulator());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // Once the flash feature and a light sensor are added, only baseband remains.
        assertEquals("suspectCount=1;signs=baseband", AndroidBridge.CheckAndroidEmulator());
    }
}
