/*
 * Reads a text asset bundled with the app, opened through the activity held in
 * CustomUnityPlayerActivity.instance, and returns its whole content as one string.
 */
package com.solvovan.playpinoy.utils;

import com.solvovan.playpinoy.CustomUnityPlayerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AndroidAssetUtil {
    public static String ReadTextLines(String fileName) {
        StringBuilder sb = new StringBuilder();
        try (InputStream stream = CustomUnityPlayerActivity.instance.getAssets().open(fileName);
             BufferedReader bf = new BufferedReader(new InputStreamReader(stream))) {
            // Each line gets a trailing newline, so "a" then "b" yields "a\nb\n" even if the file
            // has no final newline.
            for (String data = bf.readLine(); data != null; data = bf.readLine()) {
                sb.append(data);
                sb.append("\n");
            }
        } catch (IOException e) {
            // A missing asset or read error returns whatever was read so far, which is "" if open
            // failed.
            e.printStackTrace();
        }
        return sb.toString();
    }
}
