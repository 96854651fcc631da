/*
 * Robolectric tests of JniHelper's static entry points as Lua uses them: device and app facts,
 * network state, clipboard, md5 keys, logging, folder delete, launching another app, payment,
 * battery and ping monitors, toast, restart and the saved-shot result. Values pushed to Lua are
 * read back from the bridge's log through LuaTestBase, which also waits for worker threads. App
 * facts are compared with fixed expected values from the manifest and its metadata.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import PelnoFen.JniHelper;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class JniHelperTest extends LuaTestBase {

    @Test
    public void startCreatesTheHelpersForLua() {
        // onCreate must already have set the context and both static helpers.
        assertSame(activity, MyAppActivity.getContext());
        assertNotNull(MyAppActivity.jniHelper);
        assertSame(activity, MyAppActivity.mydevice._activity);
    }

    @Test
    public void deviceFacts() {
        assertEquals(Build.MODEL, JniHelper.get_phone_type());
        assertEquals("android" + Build.VERSION.RELEASE, JniHelper.get_sys_ver());
        // Without READ_PHONE_STATE the UUID is the empty string; after the grant it is the
        // shadow's device id.
        assertEquals("", JniHelper.get_UUID());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860001");
        assertEquals("860001", JniHelper.get_UUID());
        // Changes the JVM-wide default locale; "zh" is its language code.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("zh", JniHelper.get_locate_lang());
    }

    @Test
    public void appFactsComeFromTheManifest() {
        assertEquals(169, JniHelper.get_ver_code());
        assertEquals("2.0.169", JniHelper.get_ver_name());
        assertEquals(1, JniHelper.get_res_version());
        assertEquals(1001, JniHelper.get_channel_code());
        assertEquals("zalbelio", JniHelper.get_ument_channel());
        assertEquals("http://localhost/location", JniHelper.get_location_url());
    }

    @Test
    public void networkStateWithAndWithoutANetwork() {
        assertTrue(JniHelper.get_network_status());
        assertNotEquals("无", JniHelper.get_net_type());
        // A null active network means offline: status false and type "无".
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(JniHelper.get_network_status());
        assertEquals("无", JniHelper.get_net_type());
    }

    @Test
    public void clipboardAndSharedPassword() {
        // An empty clipboard gives "" for both reads.
        assertEquals("", JniHelper.GetClipBoardInfo());
        assertEquals("", JniHelper.get_shared_password());
        JniHelper.SetClipBoardInfo("join me [a1b2] now");
        assertEquals("join me [a1b2] now", JniHelper.GetClipBoardInfo());
        // The shared password is the text between the brackets, and reading it empties the
        // clipboard, so the next read gives "".
        assertEquals("a1b2", JniHelper.get_shared_password());
        assertEquals("", JniHelper.GetClipBoardInfo());
        JniHelper.SetClipBoardInfo("no brackets");
        // Text without brackets gives "".
        assertEquals("", JniHelper.get_shared_password());
    }

    @Test
    public void requestKeysAreMd5OfKeyAndValues() {
        // Fixed digests pin the exact inputs and their order; any change in how the key and values
        // are joined changes these strings.
        assertEquals("72e98af8dd0c9fcb879912115c8572aa", JniHelper.get_new_md5("1.0", "1001", "tok"));
        assertEquals("9ec6717d78d7e2b6edb432284bd555ee", JniHelper.get_new_key(7, 2, 100, 50200, 300));
        assertEquals("0cb6c00d8790efc7fc3364266e4e616c", JniHelper.get_cancel_key(7, 6000, "ord", "cancel"));
    }

    @Test
    public void luaLogAndDeleteFolder() throws Exception {
        JniHelper.get_show_log("hello from lua");
        // Lua's log lines appear under this logcat tag.
        assertEquals("hello from lua", ShadowLog.getLogsForTag("From Lua 信息提示: ").get(0).msg);
        File folder = new File(activity.getCacheDir(), "res/sub");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "a.txt").createNewFile());
        // Deletion is recursive: the folder, its subfolder and the file inside all go.
        JniHelper.delete_file(new File(activity.getCacheDir(), "res").getPath());
        assertFalse(new File(activity.getCacheDir(), "res").exists());
    }

    @Test
    public void installedAppsAndStartingTheGameClient() {
        assertTrue(JniHelper.checkIsAppInstalled(activity.getPackageName()));
        // For an app that is not installed, the check is false and createProcessX gives -1 because
        // no launch intent exists.
        assertFalse(JniHelper.checkIsAppInstalled("com.example.client"));
        assertEquals(-1, JniHelper.createProcessX("1", "u", "e", "at", "rt", "com.example.client", "auth"));

        ComponentName client = new ComponentName("com.example.client", "com.example.client.Main");
        // Registering a MAIN/LAUNCHER activity makes a launch intent exist for the package.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(client);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(client, filter);
        assertTrue(JniHelper.checkIsAppInstalled("com.example.client"));
        assertEquals(0, JniHelper.createProcessX("1", "u", "e", "at", "rt", "com.example.client", "auth"));

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(client, started.getComponent());
        // The token fields travel as extras under their own names.
        assertEquals("at", started.getStringExtra("access_token"));
        assertEquals("auth", started.getStringExtra("auth"));
        // the client's answer comes back to JniHelper.onActivityResult
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        // JniHelper logs this line when it handles the client's result.
        assertEquals("send data to app success", ShadowLog.getLogsForTag("mad_login.JniHelper").get(0).msg);
    }

    @Test
    public void alipayAnswersUnpaidAndAnEmptyOrderIsRefused() throws Exception {
        // An empty order is refused with a toast before anything is pushed to Lua.
        JniHelper.Alipay_pay("", 31);
        assertEquals("支付参数错误！", ShadowToast.getTextOfLatestToast());
        assertTrue(luaCalls(31).isEmpty());
        JniHelper.Alipay_pay("app_id=1&biz_content=x", 32);
        // Lua gets the resultStatus string unchanged.
        assertEquals("6001", luaGot(32));

        // Push_Screen_back sets the activity's requested orientation.
        MyAppActivity.jniHelper.Push_Screen_back(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void batteryMonitorPushesEachChangeUntilClosed() throws Exception {
        JniHelper.battery_monitor(41);
        // 150 of 200 gives 75 by integer division.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 200));
        assertEquals("75", luaGot(41));
        JniHelper.close_battery_monitor();
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10));
        // After close the receiver is gone, so the second broadcast adds nothing.
        assertEquals(1, luaCalls(41).size());
        // Closing releases the Lua callback id, which the bridge logs under "release".
        assertTrue(luaCalls("release").contains("41"));
    }

    @Test
    public void netpingMonitorPushesRoundTripsOrMinusOne() throws Exception {
        JniHelper.netping_monitor("localhost", 51);
        // localhost answers, so the round trip is zero or more milliseconds.
        assertTrue(Long.parseLong(luaGot(51)) >= 0);
        JniHelper.close_netping_monitor();
        // An unparseable host fails to resolve and reports -1.
        JniHelper.netping_monitor("[bad address", 52);
        assertEquals("-1", luaGot(52));
        JniHelper.close_netping_monitor();
        // Closing releases callback 52 as well.
        assertTrue(luaCalls("release").contains("52"));
    }

    @Test
    public void restartAndToast() {
        // Push_Msg_To_UIThread shows its text as a toast.
        MyAppActivity.jniHelper.Push_Msg_To_UIThread("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        JniHelper.restartApp();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyAppActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        // restartApp must start this activity in a cleared task, finish the current one and kill
        // the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void savedShotResultTellsTheUser() {
        // An OK result for 40001 must broadcast a media scan and show a dialog.
        activity.onActivityResult(40001, Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
