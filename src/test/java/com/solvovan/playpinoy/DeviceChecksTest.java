package com.solvovan.playpinoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.solvovan.playpinoy.utils.VirtualApkCheckUtil;
import com.unity3d.player.UnityStart;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 20 and 21: the multi-app and emulator checks. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {
    private CustomUnityPlayerActivity activity;

    @Before
    public void launch() {
        activity = UnityStart.launch(UnityStart.launcherIntent());
    }

    @Test
    public void multiAppCheckReportsTheNameTaken() {
        // no local socket can be created under Robolectric, so the name is never this process's
        assertTrue(AndroidBridge.CheckMultiApp());
    }

    @Test
    public void callbackHearsWhenTheNameCannotBeTaken() {
        AtomicBoolean suspect = new AtomicBoolean();
        assertTrue(VirtualApkCheckUtil.getSingleInstance().checkByCreateLocalServerSocket("tongitspinoy", () -> suspect.set(true)));
        assertTrue(suspect.get());
    }

    @Test
    public void emulatorCheckNamesTheSigns() {
        assertEquals("suspectCount=3;signs=baseband,flash,lightsensor", AndroidBridge.CheckAndroidEmulator());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertEquals("suspectCount=1;signs=baseband", AndroidBridge.CheckAndroidEmulator());
    }
}
