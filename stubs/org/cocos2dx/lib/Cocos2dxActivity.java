// Stand-in for the cocos2d-x engine's Cocos2dxActivity: no GL view or native engine, only the
// running activity, the GL-thread queue and the activity-result listeners that the app uses.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

public abstract class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        // a new activity starts a new engine: listeners of an earlier one are dropped
        Cocos2dxHelper.sOnActivityResultListeners.clear();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Events go to an executor thread that runs without any surface, where the engine passes them
     * to its GLSurfaceView's render thread.
     */
    public void runOnGLThread(Runnable runnable) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (PreferenceManager.OnActivityResultListener listener : Cocos2dxHelper.sOnActivityResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
