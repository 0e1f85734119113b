/*
 * Derives a device identifier by appending Build.SERIAL to the ANDROID_ID secure setting and
 * hashing the result to lowercase hex MD5. init must store the activity before getAndroidDeviceId
 * runs, since the content resolver is reached through it.
 */
package com.solvovan.playpinoy.utils;

import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceUtil {
    private static UnityPlayerActivity u3dActivity;

    public static void init(UnityPlayerActivity unityActivity) {
        u3dActivity = unityActivity;
    }

    private static String MD5(String str) throws NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder();
        // A null or empty input gives null, not a hash.
        if (str == null || str.length() == 0) return null;
        // 如果是要将一个大文件MD5,应该分段读入并update
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(str.getBytes());

        for (byte b : md5.digest()) {
            // Each of the 16 digest bytes becomes two hex digits, giving 32 characters; byte 0x0a
            // gives "0a" and byte -1 gives "ff".
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    public static String getAndroidDeviceId() {
        String uniqueId = Settings.Secure.getString(u3dActivity.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        // String concatenation turns a null setting into the text "null" before the serial.
        uniqueId = uniqueId + Build.SERIAL;
        try {
            uniqueId = MD5(uniqueId);
        } catch (NoSuchAlgorithmException nsae) {
            // If MD5 is unavailable, the unhashed concatenation is returned.
            nsae.printStackTrace();
        }
        return uniqueId;
    }
}
