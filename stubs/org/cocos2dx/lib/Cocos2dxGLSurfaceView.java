// Stand-in for the cocos2d-x engine's GL view: no rendering, only its one GL thread, which runs
// the queued events in order.
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxGLSurfaceView {
    private static final Cocos2dxGLSurfaceView sInstance = new Cocos2dxGLSurfaceView();
    private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GL");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Never null here, unlike the engine's, which is set only once a view is built.
     */
    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    public void queueEvent(Runnable runnable) {
        mGLThread.execute(runnable);
    }
}
