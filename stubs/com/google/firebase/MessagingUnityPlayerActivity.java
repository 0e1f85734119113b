/*
 * Stand-in for Firebase Messaging's Unity activity (not served by any registry): the Unity
 * activity with nothing added, since no messaging service runs here.
 */
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
