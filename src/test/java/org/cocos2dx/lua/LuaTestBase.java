/*
 * Shared Robolectric setup: each test starts MyAppActivity through its full lifecycle with
 * external storage mounted. What Lua received is read back from lines the bridge logs under its
 * tag. Pushes run on the UI looper or the GL thread, so every read first drains both, and luaGot
 * also polls to catch pushes from worker threads.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts MyAppActivity as Android does, and reads what Lua got from the bridge stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class LuaTestBase {
    protected MyAppActivity activity;

    @Before
    public void startApp() {
        // Mounted before the activity starts, so external-storage paths work from the first step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MyAppActivity.class).setup().get();
    }

    /** Runs what the UI and GL threads have queued so far. */
    protected static void runQueued() throws InterruptedException {
        // Runs the UI-thread tasks posted so far.
        shadowOf(Looper.getMainLooper()).idle();
        final CountDownLatch done = new CountDownLatch(1);
        // Queued after everything already on the GL queue, so once this runs the earlier GL events
        // have run too.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // Gives up after 5 seconds without failing the test.
        done.await(5, TimeUnit.SECONDS);
    }

    /** The strings each call of the Lua function (or "global NAME") got so far, in order. */
    protected static List<String> luaCalls(Object function) throws InterruptedException {
        runQueued();
        // Integer ids match lines starting "call <id> ", such as "call 41 "; any other value, such
        // as "release", matches "<value> ".
        String prefix = (function instanceof Integer ? "call " : "") + function + " ";
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            if (item.msg.startsWith(prefix))
                calls.add(item.msg.substring(prefix.length()));
        }
        return calls;
    }

    /** Waits for a worker thread's push, and gives the last string the Lua function got. */
    protected static String luaGot(Object function) throws InterruptedException {
        // Up to 1000 tries, 10 ms apart: about 10 seconds plus drain time.
        for (int i = 0; i < 1000; i++) {
            List<String> calls = luaCalls(function);
            if (!calls.isEmpty())
                return calls.get(calls.size() - 1);
            Thread.sleep(10);
        }
        throw new AssertionError("Lua got nothing at " + function);
    }
}
