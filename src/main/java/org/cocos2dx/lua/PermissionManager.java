/*
 * Maps Lua's permission types to Android permissions, checks and requests them, and turns the
 * system's answer into a Lua callback. A microphone answer is pushed as "granted,true"; a location
 * grant goes on to open location, while a location denial pushes "false".
 */
package org.cocos2dx.lua;

import PelnoFen.JniHelper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Permissions that Lua asks for by type: 10003 location, 10004 microphone. The type is also the
 * request code, so the answer comes back to onRequestPermissionsResult with it.
 */
public class PermissionManager {

    public static final int PERMISSION_LOCATION = 10003;
    public static final int PERMISSION_RECORD_AUDIO = 10004;

    /**
     * Any type other than the two constants gives null.
     */
    private static String getPermission(int type) {
        if (type == PERMISSION_LOCATION)
            return Manifest.permission.ACCESS_FINE_LOCATION;
        if (type == PERMISSION_RECORD_AUDIO)
            return Manifest.permission.RECORD_AUDIO;
        return null;
    }

    //权限检查方法，false代表没有该权限，true代表有该权限
    public static boolean checkPermissions(int type) {
        String permission = getPermission(type);
        // An unknown type is reported as not granted.
        return permission != null
                && ContextCompat.checkSelfPermission(MyAppActivity.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(int type, String tip) {
        ((Activity) MyAppActivity.getContext()).requestPermissions(new String[]{getPermission(type)}, type);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result counts; an empty array, as after a dismissed dialog, counts as
        // denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == PERMISSION_RECORD_AUDIO) {
            // A grant pushes "true,true" and a denial pushes "false,true".
            MyAppActivity.jniHelper.Push_To_GLThread(JniHelper.audio_granted_callback, granted + ",true", true);
        } else if (requestCode == PERMISSION_LOCATION) {
            if (granted)
                MyAppActivity.mydevice.open_location();
            else
                MyAppActivity.jniHelper.Push_To_GLThread(JniHelper.location_open_callback_id, "false", true);
        }
    }
}
