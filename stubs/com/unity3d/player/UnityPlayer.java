/*
 * Stand-in for the Unity engine's UnityPlayer, which Unity supplies at run time and no registry
 * serves. It holds only what the plug-ins read: the activity that Unity runs in.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
