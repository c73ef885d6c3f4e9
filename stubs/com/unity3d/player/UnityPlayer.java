// Stand-in for Unity's player (the engine, which can't run here): only the member the plugin reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
