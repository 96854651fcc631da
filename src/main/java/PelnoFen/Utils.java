/*
 * Helpers the native side calls. showText posts a short toast on the UI thread of the running
 * activity, and showDebugText always logs but toasts only in debug builds. uploadFile sends one
 * file as a multipart form on a new thread, then hands the outcome to the callback from that same
 * thread.
 */
package PelnoFen;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.zalbelio.launcher.az.BuildConfig;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.lua.MyAppActivity;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * rlt is true with the response body text only for a 2xx answer; any other status, or any
     * exception, gives false with "fail".
     */
    public interface SHUploadCallback {
        void OnResult(boolean rlt, String info);
    }

    public static void showText(final String msg) {
        final Activity activity = (Activity) MyAppActivity.getContext();
        // Toasts must be shown on the UI thread, so callers on the GL thread or on worker threads
        // can call this directly.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //调试信息：只在 DEBUG 包中提示
    public static void showDebugText(String msg) {
        Log.d(TAG, msg);
        if (BuildConfig.DEBUG)
            showText(msg);
    }

    //以表单方式上传文件，结果为服务器的应答，失败时为 "fail"
    public static void uploadFile(final String url, final String filePath, final String fileName, final SHUploadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean rlt = false;
                String info = "fail";
                try {
                    RequestBody body = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", fileName,
                                    RequestBody.create(MediaType.parse("application/octet-stream"), new File(filePath)))
                            .build();
                    Request request = new Request.Builder().url(url).post(body).build();
                    // try-with-resources closes the response even when reading the body throws.
                    try (Response response = new OkHttpClient().newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            info = response.body().string();
                            rlt = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs on the upload thread, not the UI thread, so a callback that touches views
                // must post its work elsewhere.
                callback.OnResult(rlt, info);
            }
        }).start();
    }
}
