/*
 * Stand-in for the Unity engine's UnityPlayerActivity: a plain activity with the engine's
 * lifecycle entry points, so the project's activity can be launched without the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
