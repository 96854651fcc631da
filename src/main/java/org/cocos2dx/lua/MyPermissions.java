/*
 * Keeps one permission listener per request code and runs runtime permission requests for it.
 * addPermissionsListener finds which of the requested permissions are still missing. If any are
 * missing it records the listener and asks the activity. If none are missing, or the API is below
 * 23, it answers at once with is_callback false. onRequestPermissionsResult later passes the
 * system's answer to the listener stored under that code.
 */
package org.cocos2dx.lua;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MyPermissions {

    public MyAppActivity _activity = null;
    /*定义 listener */
    private HashMap<Integer, MyPermissionsListener> permissions_map;
    /**
     * Scratch list shared by all calls, cleared at the start of each request.
     */
    List<String> mPermissionList = new ArrayList<>();

    public MyPermissions(MyAppActivity app) {
        _activity = app;
        permissions_map = new HashMap<>();
    }


    /**
     * 添加 callback
     *
     * @param request_code      申请权限的code 用于系统回调区分
     * @param request           申请权限的数组
     * @param permissionListner 权限申请的回调接口
     */
    public void addPermissionsListener(Integer request_code, String[] request, MyPermissionsListener permissionListner) {

        // Below API 23 the listener is granted at once without any check.
        if (needRequestPermissions()) {

            mPermissionList.clear();

            for (int i = 0; i < request.length; i++) {
                // 判断权限是否被拒绝
                if (ContextCompat.checkSelfPermission(_activity, request[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(request[i]);
                }
            }

            if (!mPermissionList.isEmpty()) {// 申请的权限中有被拒绝的
                // 已经注册过此code，现把原先的删除
                if (permissions_map.containsKey(request_code))
                    permissions_map.remove(request_code);

                // 放入码与监听
                permissions_map.put(request_code, permissionListner);

                // 开始申请
                String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);
                // A later request with the same code replaces the stored listener, so only the
                // newest one is called back.
                _activity.requestPermissions(permissions, request_code);
            } else {// 本来就有权限
                // 直接回调给使用者了
                permissionListner.requestPermissionsResult(request_code, true, false);
            }

        } else {

            permissionListner.requestPermissionsResult(request_code, true, false);

        }

    }

    /**
     * 系统回调
     */
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {

        // Listeners are not removed after a callback; they stay mapped until their code is
        // registered again.
        Iterator<Integer> it = permissions_map.keySet().iterator();

        while (it.hasNext()) {

            // 拿到码
            Integer key = it.next();

            // The Integer key is unboxed for this comparison, so codes match by value.
            if (key == permsRequestCode) {
                // 拿到监听
                MyPermissionsListener listener = permissions_map.get(key);

                boolean isGranted = false;

                // 是否被允许 (只看第一个权限)
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    isGranted = true;

                // 回调
                listener.requestPermissionsResult(key, isGranted, true);
            }
        }
    }

    /**
     * True from API 23 (M), where permissions are granted at runtime.
     */
    public boolean needRequestPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else {
            return true;
        }
    }


}
