/*
 * Links the Lua side to Android device features: APK download, microphone and location permission
 * checks, and a photo flow that picks or shoots an image, crops it and copies the result to a path
 * Lua gave. Album and camera calls store the save path, ask MyPermissions for access, then start a
 * system activity. Results come back through AlbumListener and CameraListener, which are
 * registered with Cocos2dxHelper. They start the crop and finally save_crop_photo, which pushes
 * the saved path to the GL thread. These steps share photo_graph_uri, uritempFile and
 * photo_graph_save_path, and the activity must forward permission results to
 * onRequestPermissionsResult.
 */
package org.cocos2dx.lua;

import PelnoFen.JniHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MyDevice {
    private static int SHARE_FOR_WX = 1;
    private static int SHARE_FOR_MW = 2;
    private static int SHARE_FOR_ZFB = 3;
    private static int SHARE_FOR_DD = 4;
    private static int SHARE_FOR_QQ = 5;
    private CameraListener camera_listener;
    private AlbumListener album_listener;
    private MyPermissions permissions_manager;
    public MyAppActivity _activity = null;

    public final int PERMISSIONS_CAMERA_REQUEST_CODE = 100;
    public final int PERMISSIONS_CROP_REQUEST_CODE = 101;
    public final int PERMISSIONS_ALBUM_REQUEST_CODE = 102;
    public final int PERMISSIONS_DOWNLOAD_REQUEST_CODE = 103;
    public final int PERMISSIONS_LOCATION_REQUEST_CODE = 104;
    public final int PERMISSIONS_RECORD_REQUEST_CODE = 105;
    public final int PERMISSIONS_VIBRATE_REQUEST_CODE = 106;
    public final int PERMISSIONS_SHARE_REQUEST_CODE = 107;
    public final int PERMISSIONS_DEFAULT_REQUEST_CODE = 108;

    public final int OPEN_CAMERA_REQUEST_CODE = 1;
    public final int OPEN_CAMERA_CROP_REQUEST_CODE = 2;
    public final int OPEN_ALBUM_REQUEST_KITKAT_CODE = 3;
    public final int OPEN_ALBUM_REQUEST_CODE = 4;
    public final int OPEN_ALBUM_CROP_REQUEST_CODE = 5;

    private String deep_link_param = "";
    private String deep_link_type = "";
    private String download_apk_url = "";
    private String download_apk_type = "";
    /**
     * Keeps its last value when a later call passes an empty size; starts at 0.
     */
    private long download_apk_size = 0;
    private File photo_graph = null;
    private String photo_graph_save_path = "";
    /**
     * Source image for the crop: the camera output URI, replaced by the album pick's data URI when
     * the album path runs.
     */
    private Uri photo_graph_uri = null;
    private String record_file_path = "";
    private int share_callback = -1;
    private String share_content = "";
    private int share_platform = -1;
    private String share_thumb_path;
    private String share_title = "";
    private String share_download_url;
    /**
     * Crop output file that save_crop_photo copies from; set on each crop start.
     */
    private Uri uritempFile = null;
    private int use_deep_link = 0;
    private Vibrator vibrator = null;
    private int vibrator_time = 3;

    /**
     * The permissions manager is built before the listeners so their callbacks can reach it; each
     * listener registers itself for activity results during init.
     */
    public MyDevice(MyAppActivity activity) {
        _activity = activity;
        permissions_manager = new MyPermissions(_activity);

        camera_listener = new CameraListener();
        camera_listener.init(this);

        album_listener = new AlbumListener();
        album_listener.init(this);
    }

    /**
     * Stores the request, then starts the download unless API 26+ lacks
     * install-from-unknown-sources permission; in that case it only opens the settings screen and
     * downloads nothing.
     */
    public void download_apk(String apk_url, String file_type, String file_size) {
        download_apk_url = apk_url;
        download_apk_type = file_type;
        // A non-numeric size makes Long.parseLong throw NumberFormatException; "2048" is stored as
        // 2048L.
        if (file_size.length() > 0)
            download_apk_size = Long.parseLong(file_size);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean hasInstallPermission = _activity.getPackageManager().canRequestPackageInstalls();

                if (!hasInstallPermission) {
                    _activity.startInstallPermissionSettingActivity();
                    return;
                }
            }
            init_download_apk();
        } else {
            init_download_apk();
        }
    }

    /**
     * Uses the stored fields, so it can be called again later with the values from the last
     * download_apk.
     */
    public void init_download_apk() {
        new downloadApkThread(download_apk_url, download_apk_type, download_apk_size, _activity).start();
    }

    public void open_audio_permissions() {
        // Reports granted as "true,false" when permission is already held; when a request is
        // needed, nothing is pushed from here.
        String access_result = "true,false";

        if (PermissionManager.checkPermissions(PermissionManager.PERMISSION_RECORD_AUDIO)) {
            _activity.jniHelper.Push_To_GLThread(JniHelper.audio_granted_callback, access_result, true);
        } else {
            PermissionManager.requestPermissions(PermissionManager.PERMISSION_RECORD_AUDIO, "");
        }
    }

    public void open_location() {
        if (PermissionManager.checkPermissions(PermissionManager.PERMISSION_LOCATION)) {
            init_location();
        } else {
            PermissionManager.requestPermissions(PermissionManager.PERMISSION_LOCATION, "");
        }
    }

    /**
     * Pushes whether a location provider is on to location_open_callback_id, then, when one is,
     * "latitude,longitude" to location_callback_id: the last known one, else the first update.
     */
    private void init_location() {
        // GPS is preferred; network is used only when GPS is off.
        LocationManager location_manager = (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        if (location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            provider = LocationManager.GPS_PROVIDER;
        else if (location_manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            provider = LocationManager.NETWORK_PROVIDER;
        // Lua gets "true" or "false" before any coordinates, and only "false" when both providers
        // are off.
        _activity.jniHelper.Push_To_GLThread(JniHelper.location_open_callback_id, String.valueOf(provider != null), true);
        if (provider == null)
            return;

        // A cached fix is sent at once; otherwise one fresh fix is awaited on the main looper.
        Location location = location_manager.getLastKnownLocation(provider);
        if (location != null) {
            push_location(location);
        } else {
            location_manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    push_location(location);
                }
            }, Looper.getMainLooper());
        }
    }

    /**
     * Example: latitude 40.5 and longitude 116.25 push "40.5,116.25".
     */
    private void push_location(Location location) {
        _activity.jniHelper.Push_To_GLThread(JniHelper.location_callback_id,
                location.getLatitude() + "," + location.getLongitude(), true);
    }


    /**
     * The save path must be set before the picker starts, because save_crop_photo reads it at the
     * end of the flow.
     */
    public void open_album(String save_path) {
        photo_graph_save_path = save_path;
        detect_album_permissions();
    }

    public void open_camera(String save_path) {
        photo_graph_save_path = save_path;
        detect_camera_permissions();
    }

    private void detect_album_permissions() {
        String[] album_permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // The listener may run at once (permission already held or API below 23) or later through
        // onRequestPermissionsResult; the code check keeps a reused listener from acting on
        // another request.
        permissions_manager.addPermissionsListener(PERMISSIONS_ALBUM_REQUEST_CODE, album_permissions, new MyPermissionsListener() {
            @Override
            public void requestPermissionsResult(Integer request_code, boolean permissions_granted, boolean is_callback) {
                if (request_code == PERMISSIONS_ALBUM_REQUEST_CODE) {
                    if (permissions_granted) {
                        do_open_album();
                    } else {
                        _activity.jniHelper.Push_Msg_To_UIThread("您拒绝打开相册权限,将无法使用相册功能!");
                    }
                }
            }
        });
    }

    private void detect_camera_permissions() {
        String[] camera_permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        permissions_manager.addPermissionsListener(PERMISSIONS_CAMERA_REQUEST_CODE, camera_permissions, new MyPermissionsListener() {
            @Override
            public void requestPermissionsResult(Integer request_code, boolean permissions_granted, boolean is_callback) {
                if (request_code == PERMISSIONS_CAMERA_REQUEST_CODE) {
                    if (permissions_granted) {
                        do_open_camera();

                    } else {
                        _activity.jniHelper.Push_Msg_To_UIThread("您拒绝打开相机权限,将无法使用相机功能!");
                    }
                }
            }
        });
    }

    /**
     * crop_request_code is captured so the crop result reaches CameraListener under the album or
     * camera crop code.
     */
    private void detect_crop_permissions(final int crop_request_code) {
        String[] crop_permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        permissions_manager.addPermissionsListener(PERMISSIONS_CROP_REQUEST_CODE, crop_permissions, new MyPermissionsListener() {
            @Override
            public void requestPermissionsResult(Integer request_code, boolean permissions_granted, boolean is_callback) {
                if (request_code == PERMISSIONS_CROP_REQUEST_CODE) {
                    if (permissions_granted) {
                        do_open_crop(crop_request_code);
                    } else {
                        _activity.jniHelper.Push_Msg_To_UIThread("您拒绝读取内存卡权限,将无法使用裁剪功能!");
                    }
                }
            }
        });
    }

    /**
     * Must be called by the activity for every permission result, or the detect_* listeners never
     * hear about a dialog answer.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissions_manager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void do_open_album() {
        // Without mounted external storage the picker is not opened and Lua only gets a message.
        if (Environment.getExternalStorageState().equals
                (Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // From API 24 the pick uses the KITKAT code, which AlbumListener routes to crop only
            // when runtime permissions apply. Below 24 it uses OPEN_ALBUM_REQUEST_CODE, which
            // goes to crop whenever the user picked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photo_graph = new File(_activity.getExternalFilesDir("head"), "my_camera_shot.jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photo_graph);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                _activity.startActivityForResult(intent, OPEN_ALBUM_REQUEST_KITKAT_CODE);
            } else {
                _activity.startActivityForResult(intent, OPEN_ALBUM_REQUEST_CODE);
            }
        } else {
            _activity.jniHelper.Push_Msg_To_UIThread("您手机没有存储空间了,无法拍照");
        }

    }

    /**
     * The shot goes to my_camera_shot.jpg in the app's external "head" folder, replacing any
     * earlier shot with that name.
     */
    private void do_open_camera() {
        if (Environment.getExternalStorageState().equals
                (Environment.MEDIA_MOUNTED)) {
            photo_graph = new File(_activity.getExternalFilesDir("head"), "my_camera_shot.jpg");
            Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // On API 23+ a content URI from the FileProvider is passed with read and write grants;
            // older versions take a plain file URI.
            if (permissions_manager.needRequestPermissions()) {
                String package_name = getPackageNameForFile();
                photo_graph_uri = FileProvider.getUriForFile(_activity, package_name, photo_graph);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            } else {
                photo_graph_uri = Uri.fromFile(photo_graph);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    photo_graph_uri);
            // The result arrives in CameraListener under OPEN_CAMERA_REQUEST_CODE.
            _activity.startActivityForResult(intent,
                    OPEN_CAMERA_REQUEST_CODE);
        } else {
            _activity.jniHelper.Push_Msg_To_UIThread("您手机没有存储空间了,无法拍照");
        }

    }

    /**
     * Crops photo_graph_uri to a square (aspect 1:1) and asks the crop activity to write into
     * small.jpg at the root of external storage.
     */
    private void do_open_crop(final int crop_request_code) {
        final Intent intent = new Intent("com.android.camera.action.CROP");
        // URI grants are added only on API 23+, matching the content URI used for the camera
        // there.
        if (permissions_manager.needRequestPermissions()) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(photo_graph_uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", '@');
        intent.putExtra("outputY", '@');
        intent.putExtra("return-data", true);

        // Any existing small.jpg is deleted first, so the file found after cropping comes from
        // this run. The result carries crop_request_code.
        uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        File f = new File(uritempFile.getPath());
        if (f.exists() && f.isFile()) {
            f.delete();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
        _activity.startActivityForResult(intent, crop_request_code);
    }

    /**
     * The authority must match the FileProvider declared for the app. For example,
     * "com.zalbelio.launcher.az" gives "com.zalbelio.launcher.az.FileProvider".
     */
    public String getPackageNameForFile() {
        return _activity.getPackageName() + ".FileProvider";
    }

    /**
     * Handles album pick results and starts the crop step; codes that are not album codes fall
     * through the switch.
     */
    public class AlbumListener implements PreferenceManager.OnActivityResultListener {

        private MyDevice mydevice = null;

        /**
         * Registering adds this listener to Cocos2dxHelper, which passes activity results to it.
         */
        public void init(MyDevice device) {
            mydevice = device;
            Cocos2dxHelper.addOnActivityResultListener(this);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {

                case OPEN_ALBUM_REQUEST_KITKAT_CODE:

                    // A null intent gives a null URI, which the crop would then receive as its
                    // data.
                    photo_graph_uri = data == null ? null : data.getData();
                    // The pick always ran with this code on API 24+, so this check is true there
                    // and the crop step starts once the user picked.
                    if (resultCode == Activity.RESULT_OK && mydevice.permissions_manager.needRequestPermissions()) {

                        detect_crop_permissions(OPEN_ALBUM_CROP_REQUEST_CODE);

                    }

                    break;

                case OPEN_ALBUM_REQUEST_CODE:

                    photo_graph_uri = data == null ? null : data.getData();
                    // Below API 24 the pick used this code, so any confirmed pick leads to a crop.
                    if (resultCode == Activity.RESULT_OK)
                        detect_crop_permissions(OPEN_ALBUM_CROP_REQUEST_CODE);

                    break;
            }

            // Returns true for every request code, including ones it does not handle.
            return true;
        }

    }

    /**
     * Handles the shot (OPEN_CAMERA_REQUEST_CODE) and both crop results (codes 2 and 5), which
     * save the cropped photo to photo_graph_save_path.
     */
    public class CameraListener implements PreferenceManager.OnActivityResultListener {

        static final int ENABLE_REQUEST_CODE = 1;
        private MyDevice mydevice = null;

        public void init(MyDevice device) {
            mydevice = device;
            Cocos2dxHelper.addOnActivityResultListener(this);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                // Shot and crop results are handled here; album pick codes are left to
                // AlbumListener.
                case OPEN_CAMERA_REQUEST_CODE:
                    // On cancel, the empty or partial shot file is removed.
                    if (resultCode == Activity.RESULT_OK) {
                        detect_crop_permissions(OPEN_CAMERA_CROP_REQUEST_CODE);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        if (photo_graph != null && photo_graph.exists()) {
                            photo_graph.delete();
                        }
                    }

                    break;
                // Both crop codes end the same way; a cancelled crop saves nothing and Lua gets no
                // path.
                case OPEN_CAMERA_CROP_REQUEST_CODE:
                case OPEN_ALBUM_CROP_REQUEST_CODE:
                    if (resultCode == Activity.RESULT_OK) {
                        save_crop_photo();
                    }
                    break;
            }
            return true;
        }

    }

    /**
     * Copies the cropped file (uritempFile) to the path Lua gave, and pushes that path to Lua.
     */
    private void save_crop_photo() {
        // try-with-resources closes both streams even when the copy fails.
        try (InputStream in = new FileInputStream(uritempFile.getPath());
             OutputStream out = new FileOutputStream(photo_graph_save_path)) {
            // Copies in 4096-byte chunks until read returns -1; a 10000-byte file takes three
            // reads of 4096, 4096 and 1808.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Reached only after a full copy; Lua receives the same path it passed to open_album or
        // open_camera.
        _activity.jniHelper.Push_To_GLThread(JniHelper.camera_screen_callback, photo_graph_save_path, true);
    }

}
