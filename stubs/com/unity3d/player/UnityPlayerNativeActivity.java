/*
 * Stand-in for Unity's main activity, which Unity supplies at run time. Like Unity's player, it
 * makes itself UnityPlayer.currentActivity when it starts; it draws nothing.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
