package com.solvovan.playpinoy.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Emulator check: reads the system properties, files and device features that tell an emulator
 * from a phone.
 */
public class EmulatorCheckUtil {

    /**
     * Private so that only the holder below creates the single instance.
     */
    private EmulatorCheckUtil() {

    }

    /**
     * The holder class is loaded only on the first getSingleInstance() call, and class
     * initialisation makes the creation thread-safe without locking.
     */
    private static class SingletonHolder {
        private static final EmulatorCheckUtil INSTANCE = new EmulatorCheckUtil();
    }

    public final static EmulatorCheckUtil getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns "suspectCount=N;signs=a,b" with the names of the signs that point to an emulator:
     * hardware, flavor, model (emulator values of those properties), baseband (no radio
     * firmware), flash (no camera flash), lightsensor (no light sensor) and cgroup (the process
     * cgroups cannot be read).
     */
    public String readSysProperty(Context context) {
        // The signs are added in a fixed order, and callers compare the joined string, so
        // reordering these checks changes the result.
        CommandUtil command = CommandUtil.getSingleInstance();
        List<String> signs = new ArrayList<>();

        if (matches(command.getProperty("ro.hardware"), "goldfish", "ranchu", "vbox86", "nox", "ttvm")) {
            signs.add("hardware");
        }
        if (matches(command.getProperty("ro.build.flavor"), "vbox", "sdk_gphone", "sdk_x86", "emulator")) {
            signs.add("flavor");
        }
        if (matches(command.getProperty("ro.product.model"), "google_sdk", "emulator", "android sdk built for")) {
            signs.add("model");
        }
        // A null or empty baseband both count as a sign.
        if (TextUtils.isEmpty(command.getProperty("gsm.version.baseband"))) {
            signs.add("baseband");
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            signs.add("flash");
        }
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service counts the same as a missing light sensor, rather than failing.
        if (sensorManager == null || sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) == null) {
            signs.add("lightsensor");
        }
        // Only an empty or null output counts as a sign; any text read from the file clears it.
        if (TextUtils.isEmpty(command.exec("cat /proc/self/cgroup"))) {
            signs.add("cgroup");
        }
        // For example, three signs give "suspectCount=3;signs=baseband,flash,lightsensor", and
        // none give "suspectCount=0;signs=".
        return "suspectCount=" + signs.size() + ";signs=" + TextUtils.join(",", signs);
    }

    /**
     * A null property never matches. The value is lower-cased and searched for each candidate as a
     * substring, so candidates must be lower case; "Android SDK built for x86" matches "android
     * sdk built for".
     */
    private static boolean matches(String value, String... emulatorValues) {
        if (value == null) {
            return false;
        }
        // Locale.ROOT keeps the lower-casing from depending on the device language.
        String lower = value.toLowerCase(Locale.ROOT);
        for (String emulatorValue : emulatorValues) {
            if (lower.contains(emulatorValue)) {
                return true;
            }
        }
        return false;
    }
}
