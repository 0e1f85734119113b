/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not served by any registry).
 * UnitySendMessage prints each message and keeps it, so the start and the tests can see what
 * the Java side answers to the game.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** Every message sent so far, as "object|method|message", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "|" + method + "|" + message;
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }
}
