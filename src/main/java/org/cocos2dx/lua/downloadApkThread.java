/*
 * Downloads the file named by a URL into the external Download folder on a background thread and
 * reports progress to the game's GL thread as "percent:bytes:total" strings. For type "apk" it
 * streams the whole file with HttpURLConnection and then hands it to the system installer through
 * openAPKFile. For type "obb" it uses OkHttp with a Range header to continue from the bytes
 * already on disk. Settings live in static fields set by the constructor, so openAPKFile uses the
 * activity and apk_path left by the latest download. Setting cancelUpdate stops the apk loop.
 */
package org.cocos2dx.lua;

import PelnoFen.JniHelper;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class downloadApkThread extends Thread {
    public static MyAppActivity MainActivity;
    public static String m_download_url = "";
    public static String m_download_type = "";
    public static long m_download_size = 0;
    public static boolean cancelUpdate = false;
    public static JniHelper jniHelper = null;
    public static String apk_path = "/mnt/sdcard/download/temp321.apk";
    /**
     * Used only by getContentLength; the obb transfer builds its own client with timeouts.
     */
    private OkHttpClient mClient;
    
    public downloadApkThread(String url, String file_type, long file_size, MyAppActivity _activity) {
        m_download_url = url;
        m_download_type = file_type;
        m_download_size = file_size;
        MainActivity = _activity;
        this.mClient = new OkHttpClient.Builder()
                .build();
    }

    @Override
    public void run() {
        try {
            {
                // The file name is the last segment after splitting on "/"; for example,
                // …/v2/main.obb is saved as <external storage>/Download/main.obb.
                String[] saveFileName = MyAppActivity.jniHelper.splitString(m_download_url, "/");
                int	iLen = saveFileName.length;
                String file_full_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + saveFileName[iLen-1];

                String sdStatus = Environment.getExternalStorageState();
                // When external storage is not mounted, nothing is downloaded and no progress is
                // reported.
                if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                    return;
                }   

                if( m_download_type.equals("apk" )) {
                    File saveFile = new File(file_full_path);
                    apk_path = file_full_path;

                    // Any existing file or directory at the target is removed, so an apk download
                    // always starts from zero.
                    deleteFile(saveFile);
                    if(!saveFile.exists())
                        saveFile=new File(file_full_path);
                    FileOutputStream output_stream=new FileOutputStream(saveFile);
                    URL url=new URL(	m_download_url);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.connect();
                    
                    // getContentLength gives -1 when the length is unknown; the raw header is then
                    // tried as a fallback.
                    long lenghtOfFile = conn.getContentLength();
                    InputStream input_stream = conn.getInputStream();
                    if(lenghtOfFile < 0)
                        lenghtOfFile = getContentLengthFromHeader(conn);

                    int count = 0;
                    byte[] buf = new byte[1024 * 1024];
                    while(true) {
                    	int numread = input_stream.read(buf);
                    	count += numread;
                    	if(numread <= 0) {

                    		// The end of the stream triggers the installer. A cancel leaves the
                    		// loop through the check below, and the installer is not launched.
                    		openAPKFile();
                    		break;
                    	} else {
                			output_stream.write(buf, 0, numread);
                			// Example: 524288 of 2097152 bytes gives 25.0, sent as
                			// "25.0:524288:2097152".
                			double percent = ((double)count / lenghtOfFile * 100.0);
                			double nPercent = Math.floor(percent);
                    		MyAppActivity.jniHelper.Push_To_GLThread(JniHelper.download_callback_id, Double.toString(nPercent) + ":" + Long.toString(count) + ":" + Long.toString(lenghtOfFile), false );
                    	}
                    	if(cancelUpdate) {
                    		break;
                    	}
                    }
                    output_stream.close();
                    input_stream.close();
                }

                // Only "obb" continues past this point; an apk download and any other type end
                // here.
                if(!m_download_type.equals("obb")) {
                    return;
                }

                File saveFile = new File(file_full_path);

                // length() is 0 for a missing file, so a fresh download asks for "bytes=0-".
                long downloadLength = saveFile.length();

                long contentLength = getContentLength(m_download_url);

                boolean isResume = saveFile.exists();

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build();
                // Resume from the bytes already on disk, if the server answers the range
                Request request = new Request.Builder()
                        .addHeader("Range", "bytes=" + downloadLength + "-")
                        .url(m_download_url)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                    if (response.code() != 206) {// the server ignored the range and sends the whole file
                        // Clearing isResume makes the FileOutputStream below truncate the file
                        // instead of appending to it.
                        isResume = false;
                        downloadLength = 0;
                    }

                    try (InputStream inputStream = response.body().byteStream();
                         FileOutputStream outputStream = new FileOutputStream(saveFile, isResume)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        long downloadedBytes = 0;

                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            downloadedBytes += bytesRead;
                            // Progress counts the bytes already on disk plus the bytes received;
                            // for example, 1000 resumed plus 500 new of 3000 gives 50.0.
                            double percent = ((downloadedBytes + downloadLength) / (double) contentLength * 100.0);
                            double nPercent = Math.floor(percent);

                            MyAppActivity.jniHelper.Push_To_GLThread(JniHelper.download_callback_id, Double.toString(nPercent) + ":" + Long.toString(downloadedBytes + downloadLength) + ":" + Long.toString(contentLength), false );
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Issues a full GET only to read the body length. A zero length, a failed response and an
     * exception all yield -1.
     */
    private long getContentLength(String downloadUrl) {
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();
        try (Response response = mClient.newCall(request).execute()) {
            if (response != null && response.isSuccessful()) {
                long contentLength = response.body().contentLength();
                response.close();
                return contentLength == 0 ? -1 : contentLength;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    private long getContentLengthFromHeader(URLConnection urlConnection) {
    	// Uses the first value of the header, parsed as base 10; an absent or empty header gives
    	// -1.
    	List<String> header = urlConnection.getHeaderFields().get("content-Length");
        if(header == null || header.isEmpty())
            return -1;
    	String sLength = header.get(0);
        if(sLength != null)
            return Long.parseLong(sLength, 10);
        else
            return -1;
    }

    /**
     * Deletes depth-first, so each directory is already empty when its own delete runs.
     */
    private static void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles(); //声明目录下所有的文件 files[];
                for (int i = 0; i < files.length; i++) { //遍历目录下所有的文件
                    deleteFile(files[i]); //把每个文件用这个方法进行迭代
                }
            }
            file.delete();
        }
    }
	/**
	 * From Android N on, the file is shared through a FileProvider content URI with the authority
	 * packageName + ".FileProvider", since file URIs cannot be passed to other apps. From O on,
	 * without install permission it opens the permission settings and returns without installing,
	 * so it must be called again afterwards. When some activity resolves the intent,
	 * startActivityForResult with request code 30002 is used; otherwise it falls back to plain
	 * startActivity.
	 */
	public static void openAPKFile() throws InterruptedException {

    	File file = null;
    	if (!TextUtils.isEmpty(apk_path)) {
    		// Parsing and taking getPath turns either a plain path or a file URI string into a
    		// filesystem path.
    		file = new File(Uri.parse(apk_path).getPath());
    	}
    	
    	if (file == null) {
    		return;
    	}
		String type = "application/vnd.android.package-archive";
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri contentUri = FileProvider.getUriForFile(
						MainActivity, MainActivity.getPackageName() + ".FileProvider", file);
				intent.setDataAndType(contentUri, type);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					boolean hasInstallPermission = MainActivity.getPackageManager().canRequestPackageInstalls();
					if (!hasInstallPermission) {
						MyAppActivity.startInstallPermissionSettingActivity();
						return;
					}
				}
			} else {
				intent.setDataAndType(Uri.fromFile(file), type);
			}
			PackageManager manager = MainActivity.getPackageManager();
			List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
			if (infos.size() > 0) {
				// 有匹配的程序才调用系统应用安装界面
				MainActivity.startActivityForResult(intent, 30002);
			} else {
				MainActivity.startActivity(intent);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
}
