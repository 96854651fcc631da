/*
 * The game's activity creates the shared JniHelper and MyDevice on start, then routes activity and
 * permission results to them and to PermissionManager. Its static methods read manifest metadata,
 * check for and launch other packages, check obb files and forward voice results to Lua. Its
 * instance methods run payment, battery and ping work and report through
 * jniHelper.Push_To_GLThread. The statics cast getContext() to this activity, so onCreate must
 * have run before any of them is used.
 */
package org.cocos2dx.lua;

import PelnoFen.JniHelper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import com.alipay.sdk.app.PayTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class MyAppActivity extends Cocos2dxActivity {

    public static final int INSTALL_PERMISSION_REQUEST_CODE = 30001;
    public static final int NETPING_INTERVAL_MS = 3000;

    /**
     * Static so that static code called from Lua can reach it; each run of onCreate replaces both
     * helpers.
     */
    public static JniHelper jniHelper = null;
    public static MyDevice mydevice = null;

    /**
     * At most one battery receiver and one ping thread exist at a time, because each start method
     * closes the previous one first.
     */
    private BroadcastReceiver battery_receiver = null;
    private Thread netping_thread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jniHelper = new JniHelper(this);
        mydevice = new MyDevice(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // JniHelper sees every result first, including 40002 from StartGameClient, before the
        // install-permission check below.
        JniHelper.onActivityResult(requestCode, resultCode, data);
        // back from the install-permission settings screen: the stored download goes on once granted
        if (requestCode == INSTALL_PERMISSION_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().canRequestPackageInstalls()) {
            mydevice.init_download_apk();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both handlers get every result, and each acts only on the request codes it owns.
        mydevice.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Falls back to an empty Bundle when looking up this package fails.
     */
    public static Bundle getMetaData() {
        try {
            return getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return new Bundle();
        }
    }

    public static int getMetaInt(String key) {
        // Bundle.getInt returns 0 for a missing key or for a value of another type.
        return getMetaData().getInt(key);
    }

    public static boolean checkIsAppInstalled(String packageName) {
        try {
            // Only whether the lookup succeeds matters; NameNotFoundException means the package
            // was not found.
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //启动游戏服客户端，结果由 JniHelper.onActivityResult 的 40002 处理
    public static int StartGameClient(String id, String uuid, String email, String access_token,
                                      String refresh_token, String package_name, String auth) {
        // Null when the package has no launcher activity, which gives -1 without starting
        // anything.
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(package_name);
        if (intent == null)
            return -1;
        intent.putExtra("id", id);
        intent.putExtra("uuid", uuid);
        intent.putExtra("email", email);
        intent.putExtra("access_token", access_token);
        intent.putExtra("refresh_token", refresh_token);
        intent.putExtra("package", package_name);
        intent.putExtra("auth", auth);
        ((Activity) getContext()).startActivityForResult(intent, 40002);
        return 0;
    }

    public static String GetSysLang() {
        return Locale.getDefault().getLanguage();
    }

    //检查 obb 扩展包：已在 obb 目录返回 0；下载目录中已下载完整时移入 obb 目录并返回 0；否则返回 1
    public static int Check_ObbFiles(String packageSize, int mainVersion, int patchVersion, String packageName) {
        // For mainVersion 3 and package com.x the name is main.3.com.x.obb.
        String obb_name = "main." + mainVersion + "." + packageName + ".obb";
        // A size that is not a number throws NumberFormatException.
        long size = Long.parseLong(packageSize);
        File obb_file = new File(getContext().getObbDir(), obb_name);
        // File.length() is 0 for a missing file, so a missing obb matches only a size of "0".
        if (obb_file.length() == size)
            return 0;
        File download_file = new File(Environment.getExternalStorageDirectory(), "Download/" + obb_name);
        // Only a file of exactly the expected size counts: 3 bytes out of 6 returns 1 and leaves
        // the file where it is.
        if (download_file.length() == size) {
            // renameTo fails if the parent folder is missing, so it is created first; a failed
            // rename falls through to return 1.
            obb_file.getParentFile().mkdirs();
            if (download_file.renameTo(obb_file)) {
                JniHelper.get_obb_status_moved = 1;
                // Marks the move and sends Lua "1" on its stored callback; a file already in the
                // obb folder returns 0 without doing either.
                jniHelper.Push_To_GLThread(JniHelper.get_obb_callback_id, "1", true);
                return 0;
            }
        }
        return 1;
    }

    public static void startInstallPermissionSettingActivity() {
        Activity activity = (Activity) getContext();
        // Opens the system screen for this app's install-unknown-apps permission; the answer
        // returns to onActivityResult with INSTALL_PERMISSION_REQUEST_CODE.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE);
    }

    public static void OnUserVoiceResult(int opCode, boolean success, String param) {
        // Lua receives one comma-joined string: opCode 2, success true and param "ok" become
        // "2,true,ok", with param appended as is.
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("OnUserVoiceResult", opCode + "," + success + "," + param);
    }

    public void set_screen_onpay(int flag) {
        // flag is passed straight through as an ActivityInfo screen-orientation constant.
        setRequestedOrientation(flag);
    }

    public void AlipayPay(final String orders) {
        final Activity activity = this;
        // payV2 waits for the payment outcome, so it runs on its own thread; only the resultStatus
        // string reaches Lua.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String status = new PayTask(activity).payV2(orders, true).get("resultStatus");
                jniHelper.Push_To_GLThread(JniHelper.Alipay_pay_callback_id, status, true);
            }
        }).start();
    }

    public void battery_monitor() {
        // Unregisters any earlier receiver, so repeated calls never leave two registered.
        close_battery_monitor();
        battery_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Reports a whole percentage by integer division: level 150 of scale 200 gives 75.
                // A missing scale defaults to 100, which reports the level unchanged.
                jniHelper.Push_To_GLThread(JniHelper.battery_monitor_callback_id, String.valueOf(level * 100 / scale), false);
            }
        };
        registerReceiver(battery_receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void close_battery_monitor() {
        if (battery_receiver != null) {
            // unregisterReceiver throws for a receiver that is not registered; clearing the field
            // makes a second close do nothing.
            unregisterReceiver(battery_receiver);
            battery_receiver = null;
        }
    }

    //每隔几秒测一次到 ip 的往返毫秒数，不可达时为 -1
    public void netping_monitor(final String ip) {
        close_netping_monitor();
        netping_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An interrupt during the probe leaves the flag set, so this test ends the loop
                // after one more push.
                while (!Thread.currentThread().isInterrupted()) {
                    long start = System.nanoTime();
                    long ms = -1;
                    try {
                        // isReachable waits up to the interval. A false result and an unresolvable
                        // name both report -1; otherwise elapsed nanoseconds divided by 1,000,000
                        // give whole milliseconds.
                        if (InetAddress.getByName(ip).isReachable(NETPING_INTERVAL_MS))
                            ms = (System.nanoTime() - start) / 1000000;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    jniHelper.Push_To_GLThread(JniHelper.netping_monitor_callback_id, String.valueOf(ms), false);
                    try {
                        // One sample roughly every 3 seconds, plus the time the probe takes.
                        Thread.sleep(NETPING_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        // Catching the interrupt clears the flag, so returning here is what ends
                        // the thread when it is interrupted during sleep.
                        return;
                    }
                }
            }
        });
        netping_thread.start();
    }

    public void close_netping_monitor() {
        if (netping_thread != null) {
            netping_thread.interrupt();
            // The old thread may still finish its current probe and push one more value after
            // this.
            netping_thread = null;
        }
    }

    public void camera_shot(String path) {
        mydevice.open_camera(path);
    }

    public void open_album(String path) {
        mydevice.open_album(path);
    }

    public void doRestart() {
        // CLEAR_TASK together with NEW_TASK starts this app's launch activity in a fresh task.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        // Killing the process after finish means the relaunched activity starts with fresh static
        // state.
        Process.killProcess(Process.myPid());
    }
}
