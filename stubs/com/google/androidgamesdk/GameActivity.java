// Stand-in for the Android Game Development Kit's GameActivity, the host activity the native engine
// runs in. It loads no engine: it only gives the game screen the render surface it lays its overlays over.
package com.google.androidgamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class GameActivity extends Activity {
    /** The engine's render surface; set by onCreate as the content view. */
    protected SurfaceView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurfaceView = new SurfaceView(this);
        setContentView(mSurfaceView);
    }
}
