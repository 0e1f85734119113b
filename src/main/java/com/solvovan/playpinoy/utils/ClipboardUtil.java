/*
 * Wraps the system clipboard for plain text. init must run first to store the ClipboardManager in
 * a static field; until then GetText returns "" and CleanText and SetText do nothing.
 */
package com.solvovan.playpinoy.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * pasteBoard
 */
public class ClipboardUtil {
    private static ClipboardManager clipboardMgr;

    public static void init(Activity unityActivity) {
        clipboardMgr = (ClipboardManager) unityActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static void CleanText() {
        if(clipboardMgr != null){
            // Clearing is done by replacing the primary clip with an empty, unlabelled text clip.
            ClipData clipData = ClipData.newPlainText(null, "");
            clipboardMgr.setPrimaryClip(clipData);
        }
    }

    public static String GetText(){
        String str = "";
        try {
            if(clipboardMgr != null){
                boolean hasText = clipboardMgr.hasPrimaryClip();
                if(hasText){
                    ClipData data = clipboardMgr.getPrimaryClip();
                    // Only the first item of a multi-item clip is read.
                    ClipData.Item item = data.getItemAt(0);
                    // Items with no text, such as a URI-only clip, leave the result as "".
                    if(item.getText() != null){
                        str = item.getText().toString();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading is swallowed, and the method returns "".
            e.printStackTrace();
        }
        return str;
    }

    public static void SetText(String text) {
        if(clipboardMgr != null){
            // The clip is labelled "text"; the label is not part of the copied content.
            ClipData clipData = ClipData.newPlainText("text", text);
            clipboardMgr.setPrimaryClip(clipData);
        }
    }
}
