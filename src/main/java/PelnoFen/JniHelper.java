/*
 * Bridges a Cocos2d-x Lua game to Android. Lua calls these methods to read device, app and network
 * details, use the clipboard, build MD5 request signatures, delete files, save images and start
 * features that the activity or device object carries out. Methods that start an asynchronous
 * feature first store the caller's Lua function id in a matching public static field, with -1
 * meaning unset, and then hand off the work. Push_To_GLThread passes a string to a Lua function id
 * on the GL thread. A JniHelper must be constructed first, because the activity and clipboard
 * fields start as null and every static method that uses them depends on the constructor.
 */
package PelnoFen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.MyAppActivity;
import org.cocos2dx.lua.MyDevice;
import org.cocos2dx.lua.PermissionManager;

public class JniHelper {
	
	private static final String TAG = JniHelper.class.getSimpleName();
	
    /**
     * Uri that onActivityResult hands to the media scanner after a successful 40001 result.
     */
    private static Uri mPhotoUri;
    
    private static MyAppActivity MainActivity=null;
    /**
     * Holds only the most recent clip, because GetClipBoardInfo and SetClipBoardInfo both
     * overwrite it.
     */
    private static ClipData mClipData = null;
    private static ClipboardManager mClipboardManager = null;
    private static MyDevice mydevice = null;
    
    /**
     * Lua function ids for pending callbacks, where -1 means unset; camera_screen_shot and
     * open_album share camera_screen_callback, so starting one replaces the other's id.
     */
    public static int camera_screen_callback = -1;
    public static int download_callback_id=-1;
    public static int location_callback_id=-1;
    public static int location_open_callback_id=-1;
    public static int audio_granted_callback=-1;
    public static int Alipay_pay_callback_id=-1;
    public static int QRCODE_analysis_type=-1;

    public static int battery_monitor_callback_id=-1;
    public static int netping_monitor_callback_id=-1;
    public static int upload_callback_id=-1;

    public static int wx_callback_id=-1;
    public static int wx_pay_callback_id=-1;
    public static int wx_share_success_callback_id=-1;

    public static int qq_share_callback_id=-1;
    public static int qq_mExtarFlag = 0;//qq分享参数

    public static int mo_share_callback_id=-1;
    public static int saveimg_tosys_callback_id=-1;
    public static int get_obb_callback_id=-1;

    /**
     * Any value other than -1 makes get_obb_files skip the check and return 0.
     */
    public static int get_obb_status_moved=-1;

    public JniHelper(MyAppActivity _activity)
    {
        // These are static, so the most recently built instance supplies the activity and
        // clipboard service for all static calls.
        MainActivity=_activity;
        mClipboardManager = (ClipboardManager) _activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }


    /**
     * 处理相机拍摄后的图片及向应用发送数据的结果
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 传递回来的数据
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only request code 40001 with RESULT_OK scans the photo into the gallery and shows a
        // dialog whose button just closes it; 40002 with RESULT_OK only logs, and any other code
        // or a cancelled result does nothing.
        if (requestCode == 40001 && resultCode == Activity.RESULT_OK) {
            Log.v("mad_login.JniHelper", "拍摄完成");
            MainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mPhotoUri));
            new AlertDialog.Builder(MainActivity)
                    .setTitle("保存成功")
                    .setMessage("请到相册中查看保存的图片。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create().show();
        } else if (requestCode == 40002 && resultCode == Activity.RESULT_OK) {
            Log.d("mad_login.JniHelper", "send data to app success");
        }
    }
    
    /**
     * 删除文件夹和文件夹里面的文件
     * @param floder_path 文件夹
     */
    public static void delete_file(String floder_path) {
        deleteFile(new File(floder_path)); //调用删除文件夹方法
    }

    /**
     * 递归删除文件夹
     * @param file 文件或者文件夹
     */
    public static void deleteFile(File file) {
        // Depth-first: children are deleted before their directory, because File.delete fails on a
        // non-empty directory; a missing path is left alone.
        if (file.exists()) { //判断文件是否存在
            if (file.isFile()) { //判断是否是文件
                file.delete(); //删除文件
            } else if (file.isDirectory()) { //否则如果它是一个目录
                File[] files = file.listFiles(); //声明目录下所有的文件 files[];
                for (int i = 0; i < files.length; i++) { //遍历目录下所有的文件
                    deleteFile(files[i]); //把每个文件 用这个方法进行迭代
                }
            }
            file.delete(); //删除文件夹
        }
    }
    
	public static boolean checkIsAppInstalled(String packageName) {
		Log.i("cocos2d-x\u00a0debug\u00a0info","into checkIsAppInstalled( "+packageName+" )");
		return MyAppActivity.checkIsAppInstalled(packageName);
	}

	public static void download_apk(String apk_url,String file_type,String file_size,int download_callback) {
		Log.i("cocos2d-x\u00a0debug\u00a0info","into download_apk()");
        download_callback_id = download_callback;
		MyAppActivity.mydevice.download_apk(apk_url, file_type,file_size);
	}
	
	public static String get_phone_type() {
		Log.i("cocos2d-x\u00a0debug\u00a0info","into get_phone_type()");
		return android.os.Build.MODEL;
	}

	public static String get_sys_ver() {
		Log.i("cocos2d-x\u00a0debug\u00a0info","into get_sys_ver()");
		return "android" + android.os.Build.VERSION.RELEASE;
	}
	
	public static String get_UUID() {
		Log.i("cocos2d-x\u00a0debug\u00a0info","into get_UUID()");
		String serialnum="";
		// Without READ_PHONE_STATE the result is the empty string; with it, the order is the
		// telephony device id, then Build.SERIAL when that is null or empty, then ANDROID_ID when
		// the serial reads "unknown".
		if (ActivityCompat.checkSelfPermission(MainActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager)MainActivity.getSystemService(Context.TELEPHONY_SERVICE);
			serialnum = tm.getDeviceId();
			if (serialnum == null || serialnum.isEmpty()) {
				serialnum = android.os.Build.SERIAL;
				if(serialnum.equals("unknown")){
					serialnum = Settings.Secure.getString(MyAppActivity.getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
				}
			}
		}
		Log.d("cocos2d-x\u00a0debug\u00a0info", "UUID( "+serialnum+")");
		return serialnum;
	}
	
	//获取当前应用程序版本号（内部版本号）
	public static int get_ver_code() {
		Log.i("cocos2d-x\u00a0debug\u00a0info","into get_ver_code()");
		try {
		       PackageManager manager = MainActivity.getPackageManager();
		       PackageInfo info = manager.getPackageInfo(MainActivity.getPackageName(), 0);
		       Log.i("cocos2d-x\u00a0debug\u00a0info","get_ver_code() == "+info.versionCode);
		       // Any failure is logged and yields 0 instead of a version code.
		       return info.versionCode;
		   } catch (Exception e) {
			   e.printStackTrace();
		       Log.d("JniHelper", "+++++++++GetVersionCodeFailed:" + e.getMessage());
		   }
		   return 0;
	}
    //获取当前应用程序版本号（可见版本号）
	public static String get_ver_name() {
		Log.i("cocos2d-x\u00a0debug\u00a0info","into get_ver_name()");
		try {
			PackageManager manager = MainActivity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(MainActivity.getPackageName(), 0);
			// Returns the empty string when the package lookup fails.
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("JniHelper", "+++++++++GetVersionName Failed:" + e.getMessage());
		}
		return "";
  }
	//获取资源版本号
	public static int get_res_version(){
		Log.i("cocos2d-x\u00a0debug\u00a0info","into get_res_version()");
		return MyAppActivity.getMetaInt("RES_VER");
	}
	
	//获取渠道编号
	public static int get_channel_code() {
		Log.i("cocos2d-x\u00a0debug\u00a0info","into get_channel_code()");
		// Bundle.getInt yields 0 when CHANNEL_CODE is absent from the metadata.
		int ChannelCode=MyAppActivity.getMetaData().getInt("CHANNEL_CODE");
		Log.d("JniHelper", "+++++++++ChannelCode="+ChannelCode);
	    return ChannelCode;
    }
	
	//获取UMENG渠道编号，获取不到时返回 "na"
	public static String get_ument_channel() {
		Log.i("cocos2d-x\u00a0debug\u00a0info","into get_ument_channel()");
		// The "na" default covers a missing UMENG_CHANNEL key.
		String ChannelCode=MyAppActivity.getMetaData().getString("UMENG_CHANNEL","na");
		Log.d("JniHelper", "+++++++++UMENG_CHANNEL="+ChannelCode);
	    return ChannelCode;
    }

	public static String get_net_type() {
		Log.i("cocos2d-x\u00a0debug\u00a0info","into get_net_type()");
		ConnectivityManager connManager = (ConnectivityManager)MainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connManager.getActiveNetworkInfo();
		// Gives the active network's type name, such as "WIFI" or "MOBILE", and "无" when no
		// network is active.
		if(networkinfo != null)
			return networkinfo.getTypeName();
		return "无";
	}

	public static String get_shared_password() {
		String str_psw="";
		String strMsg = GetClipBoardInfo();
		if (!strMsg.isEmpty()) {
			// Takes the text between the last '[' and the last ']': "join [abc] now" gives "abc"
			// and clears the clipboard, while "x]y[z" has end before begin, so it returns "" and
			// leaves the clipboard as it was.
			int begin = strMsg.lastIndexOf("[");
			int end = strMsg.lastIndexOf("]");
			if (begin >= 0 && end > begin) {
				str_psw=strMsg.substring(begin + 1, end);
				SetClipBoardInfo("");
			}
		}
		return str_psw;
	}
	
	public static boolean get_network_status() {
		Log.i("cocos2d-x\u00a0debug\u00a0info","into get_network_status()");
		ConnectivityManager connManager = (ConnectivityManager)MainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);  
		// False when there is no active network or when it reports itself unavailable, otherwise
		// true.
		if(connManager.getActiveNetworkInfo() == null || !connManager.getActiveNetworkInfo().isAvailable())
			return false;
		else
		{
			Log.i("cocos2d-x\u00a0debug\u00a0info","into get_network_status() == true");
			return true;
		}
	}
	
	//[jni接口] 调试lua输出信息
	public static void get_show_log(String lua_log) {
		Log.d("From Lua 信息提示: ", ""+lua_log);
	}
	
	//[jni接口] 获取服务器所需要的Md5参数
	public static String get_new_md5(String ver,String channel,String token) {
		String sdk_Key="YOUR_SDK_KEY";		
		// The hash input is the key, then token, channel and ver, joined with no separator; this
		// is not the parameter order, and changing it changes the digest the server has to match.
		return md5(sdk_Key+token+channel+ver);
	}

	//[jni接口] 获取服务器所需要的 Key
	public static String get_new_key(int uid, int payFor, int id, int money, int receiver) {
		String sdk_Key="YOUR_SDK_KEY";		
		// The ints are appended in decimal with no separator, so uid 12 and payFor 3 contribute
		// "123" to the string that gets hashed.
		return md5(sdk_Key+uid+payFor+id+money+receiver);
	}

	//获取取消支付所需要的 Key
	public static String get_cancel_key(int uid, int money, String order, String msg) {
		String sdk_Key="YOUR_SDK_KEY";
		// Here order comes before money, unlike the parameter list.
		return md5(sdk_Key+uid+order+money+msg);
	}

	public void Push_Screen_back(int flag) {
		MainActivity.set_screen_onpay(flag);
	}

    //  支付宝支付
    public static void Alipay_pay(String orders, int pay_callback) {
        // Null or empty orders show a toast and return before the callback id is stored, so the
        // previous Alipay_pay_callback_id stays. Push_Msg_To_UIThread is an instance method, so
        // the call goes through MyAppActivity.jniHelper.
        if (TextUtils.isEmpty(orders)) {
            MyAppActivity.jniHelper.Push_Msg_To_UIThread("支付参数错误！");
            return;
        }
        Alipay_pay_callback_id = pay_callback;
        MainActivity.AlipayPay(orders);
    }

    public static String GetClipBoardInfo() {
        String clip_data = "";
        // Only the first item of the primary clip is read; a clip whose item has no text gives the
        // empty string.
        if (mClipboardManager.hasPrimaryClip()) {
            mClipData = mClipboardManager.getPrimaryClip();
            ClipData.Item item = mClipData.getItemAt(0);
            CharSequence text = item.getText();
            if (text != null)
                clip_data = text.toString();
        }
        return clip_data;
    }
    //推送Msg数据
    public void Push_Msg_To_UIThread(final String msg) {
        // Toasts have to be shown from the UI thread, so callers on other threads are routed
        // through runOnUiThread.
        MainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
    //推送String数据
    public void Push_To_GLThread(final int lua_functionID, final String content, final boolean is_realse_funciotn) {
        // Hops to the UI thread first and then to the GL thread, where the Lua bridge must be
        // called.
        MainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ids of 0 or below, including the -1 sentinel, are skipped silently.
                        if (lua_functionID > 0) {
                            // When is_realse_funciotn is false, the retain balances the release
                            // that follows, so the Lua function stays alive for later calls; when
                            // it is true, the release drops the caller's reference after this one
                            // call.
                            if (!is_realse_funciotn)
                                Cocos2dxLuaJavaBridge.retainLuaFunction(lua_functionID);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(lua_functionID, content);
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(lua_functionID);
                        }
                    }
                });
            }
        });
    }

    public static void SetClipBoardInfo(String text) {
        mClipData = ClipData.newPlainText("text", text);
        mClipboardManager.setPrimaryClip(mClipData);
    }


    //获取电池状态信息的代码
    public static void battery_monitor(int change_callback) {
        Log.e("battery_monitor", "change_callback:" + change_callback);
        // The id is stored before monitoring starts.
        battery_monitor_callback_id = change_callback;
        MainActivity.battery_monitor();
    }

    public static void close_battery_monitor() {
        MainActivity.close_battery_monitor();
        // Releases the Lua function and then resets the field, so it reads as unset again.
        Cocos2dxLuaJavaBridge.releaseLuaFunction(battery_monitor_callback_id);
        battery_monitor_callback_id = -1;
    }
    //获取网络状态信息的代码
    public static void netping_monitor(String net_ip, int change_callback) {
        Log.e("netping_monitor", "change_callback:" + change_callback + ", IP:" + net_ip);
        // The id is stored before the activity starts pinging net_ip.
        netping_monitor_callback_id = change_callback;
        MainActivity.netping_monitor(net_ip);
    }

    public static void close_netping_monitor() {
        MainActivity.close_netping_monitor();
        Cocos2dxLuaJavaBridge.releaseLuaFunction(netping_monitor_callback_id);
        netping_monitor_callback_id = -1;
    }


    public static void camera_screen_shot(String path,int callbackid) {
        // Shares its callback field with open_album.
        camera_screen_callback=callbackid;
        MainActivity.camera_shot(path);
    }

    //请求麦克风权限
    public static void is_audio_open_permission(int callbackid) {
        audio_granted_callback=callbackid;
        // The callback id is stored before the permission request starts.
        MyAppActivity.mydevice.open_audio_permissions();
    }

    public static void open_album(String path,int callbackid) {
        camera_screen_callback=callbackid;
        MainActivity.open_album(path);
    }

    public static void open_location(int callbackid1,int callbackid2) {
        // The first id goes to location_callback_id and the second to location_open_callback_id.
        location_callback_id=callbackid1;
        location_open_callback_id=callbackid2;
        MyAppActivity.mydevice.open_location();
    }

    //震动接口，当前为空实现
    public static void phone_shake(int permissionsid) {
    }
    /**
     * 重新启动程序
     */
    public static void restartApp() {
       MainActivity.doRestart();
    }

    public static boolean saveImageToSystemAlbum(String imagePath,String dirName,int save_callback)
    {
        // The callback id is stored even when decoding fails and false is returned.
        saveimg_tosys_callback_id = save_callback;
        Bitmap bmp = BitmapFactory.decodeFile(imagePath);
        if (bmp == null)
            return false;
        /*
         * 保存的路径和目录名称
         */
        String storePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // An empty dirName saves to the external storage root; "photos" saves to root/photos.
        // mkdir creates only that last directory level.
        if(!"".equals(dirName))
            storePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + dirName;
        File appDir = new File(storePath);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        /*
         * 保存文件名称
         */
        String fileName = System.currentTimeMillis()+".png";
        File file = new File(appDir, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            //通过io流保存文件
            boolean isSuccess = bmp.compress(Bitmap.CompressFormat.PNG, 60, fos);
            fos.flush();
            fos.close();
            //保存图片后发送广播通知更新数据库
            Uri uri = Uri.fromFile(file);
            // Asks the media scanner to index the new file so the gallery lists it, then returns
            // the compress result.
            MainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return isSuccess;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }



    private static String buildTransaction(final String type)  {
        // A null type gives just the current milliseconds; "img" gives "img" followed by them.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Lookup table that turns a 4-bit value into one lowercase hex digit.
     */
    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5','6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    //获取key签名MD5
    public static String md5(String s) {
        try {
            // Create Md5 Message-Digest
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // Calculate md5 result
            digest.update(s.getBytes());
            byte[] b = digest.digest();

            // Create Hex String
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (int i = 0; i < b.length; i++) {
                // Each byte becomes two digits, high nibble first: byte 0x3C gives '3' then 'c',
                // so the 16-byte digest becomes 32 characters.
                sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
                sb.append(HEX_DIGITS[b[i] & 0xf]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Null is reached only when MD5 is unavailable.
        return null;
    }

    //权限检查方法，false代表没有该权限，true代表有该权限
    public static boolean checkPermissions(int permissionType){
        return PermissionManager.checkPermissions(permissionType);
    }

    public static String get_location_url() {
        Log.i("cocos2d-x\u00a0debug\u00a0info","into get_location_url()");
        // Bundle.getString returns null when LOCATION_URL is absent.
        String strURL=MyAppActivity.getMetaData().getString("LOCATION_URL");
        Log.d("JniHelper", "+++++++++location_url="+strURL);
        return strURL;
    }
    //启动游戏服客户端
    public static int createProcessX(String str_id, String str_uuid, String str_email, String sz_access_token,
                                     String sz_refresh_token, String str_package, String str_auth) {
        return MyAppActivity.StartGameClient(str_id, str_uuid, str_email, sz_access_token,sz_refresh_token, str_package, str_auth);
    }

    //切割字符串函数
    public String[] splitString(String str, String delimiter) {
        // Scans with a sliding window of the delimiter's length: "a,b" with "," matches at index
        // 1, adds "a" and moves start to 2, then the tail "b" is added. Adjacent or trailing
        // delimiters give empty pieces: "a," gives ["a", ""].
        ArrayList<String> list = new ArrayList<>();
        int start = 0, end = 0;
        String sub;
        // Stops at the last index where a whole delimiter still fits.
        while (end < str.length() - delimiter.length() + 1) {
            sub = str.substring(end, end + delimiter.length());
            if (sub.equals(delimiter)) {
                list.add(str.substring(start, end));
                end += delimiter.length();
                start = end;
            } else
                end++;
        }
        // The text after the last match, or the whole string if nothing matched, is always added.
        list.add(str.substring(start));
        return list.toArray(new String[0]);
    }

    public static String get_locate_lang() {
	    return MyAppActivity.GetSysLang();
    }

    //检查 obb 扩展包，已迁移时直接返回 0
    public static int get_obb_files(String packageSize,int mainVersion,int patchVersion,String packageName,int get_obb_callback) {
        get_obb_callback_id=get_obb_callback;
        // The callback id is stored even when the check is skipped; iResult stays 0 unless
        // Check_ObbFiles runs.
        int iResult=0;
        if(get_obb_status_moved==-1)
            iResult=MyAppActivity.Check_ObbFiles(packageSize,mainVersion,patchVersion,packageName);
        return iResult;
    }



}
