// Stand-in for Unity's main activity (the engine, which can't run here): on create it makes itself
// the current activity, as Unity's player does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's own activity also builds and shows its player view here; this stub only records
        // itself as the current activity.
        UnityPlayer.currentActivity = this;
    }
}
