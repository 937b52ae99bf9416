// Stand-in for Unity's UnityPlayerActivity: Unity, the engine, is not rebuilt here; this is a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
