/*
 * Collects device details (WiFi MAC, telephony device id and line number, this process's name),
 * lists the root asset names, renders the window to a bitmap or PNG, hashes files to lowercase hex
 * MD5, and runs an in-app APK update driven from Unity. The update path needs initAppUpdateData
 * first, which stores the Context in a static field and parses the dialog texts. downLoadApp then
 * fetches the APK with HttpUtils, shows progress in a ProgressDialog, checks the MD5 and calls
 * installApk. The update methods report "status" or "status|detail" strings to Unity through
 * OnUnityLoadOK. log and the toasts reuse the same static context.
 */
package com.example.u3d;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.laserstudio.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;

public class AndroidUtils {
	
	/**
	 * When true, log writes to logcat and, once the static context is set, also shows each message
	 * as a toast.
	 */
	public static boolean debugFlag = true;
	
	private static final String TAG = "Unity AndroidUtils";

	/**
	 * 获取WiFi网卡的MAC地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getMacAddress(Context context) {

		// The MAC comes from the current WiFi connection info as the system reports it.
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

		return wifiInfo.getMacAddress();
	}

	public static String getDeviceId(Context context) {
		// Returns the telephony identifier as reported by the system; reading it needs the
		// phone-state permission.
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telManager.getDeviceId();
	}

	public static String getPhoneNumber(Context context) {
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telManager.getLine1Number();
	}
	
	/**
	 * Joins the root asset names with commas, e.g. ["a.ab","b.ab"] gives "a.ab,b.ab"; an empty
	 * folder or an IOException gives "".
	 */
	public static String getAssetBundleList(Context mContext) {
		String assetbundles = "";
		AssetManager am = mContext.getResources().getAssets();
		String[] fileNames;
		try {
			fileNames = am.list("");
			for(int i=0; i<fileNames.length; i++){
				// The first name starts the string, so there is no leading comma.
				if(i==0){assetbundles = fileNames[i];}
				else{ assetbundles += "," + fileNames[i]; }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return assetbundles;
	}
	
	/**
	 * Renders the decor view into an ARGB_8888 bitmap and writes it as PNG; every failure,
	 * including an unopenable path, is caught and printed, so the caller gets no signal.
	 */
	public static void saveScreenShot(Activity activity, String filePath){
		try {
			View dView = activity.getWindow().getDecorView();
			// createBitmap throws when the view is not laid out yet (width or height 0); the outer
			// catch takes that too.
			Bitmap bmp = Bitmap.createBitmap(dView.getWidth(), dView.getHeight(), Bitmap.Config.ARGB_8888); 
			Canvas canvas = new Canvas(); 
			canvas.setBitmap(bmp); 
			dView.draw(canvas);
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(filePath);
			} catch (FileNotFoundException e) {
				// Turns the open failure into an unchecked exception that the outer catch handles;
				// no stream was opened, so there is nothing to close.
				throw new InvalidParameterException();
			}
			// PNG is lossless, so the quality value 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取屏幕截图 
	 * @return
	 */
	public static Bitmap captureScreen(Activity activity) {
	    // Same rendering as saveScreenShot, but the bitmap is returned and exceptions reach the
	    // caller.
	    View cv = activity.getWindow().getDecorView();
	    Bitmap bmp = Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), Bitmap.Config.ARGB_8888); 
	    Canvas canvas = new Canvas(bmp); 
	    cv.draw(canvas);    
	    return bmp;
	}
	
	/**
	 * Exact, case-sensitive match against the root asset names; returns at the first hit, and
	 * false when listing fails.
	 */
	public static boolean checkAssetbundleExist(Context mContext, String assetbundleFileName){
		AssetManager am = mContext.getResources().getAssets();
		boolean bExist = false;
		String[] fileNames;  
		try {
			fileNames = am.list("");
			for(String fileName : fileNames){
				if(fileName.equals(assetbundleFileName)){
					bExist = true;
					return bExist;
				}
			}
		} catch (IOException e) {			
			e.printStackTrace();
		}
		return bExist;
	}
	

	/**
	 * 调用系统默认浏览器打开链接
	 * @param context
	 */
	public void OpenWebBrowser(Context context, final String paramUrl) {
		 // context is cast to Activity, so a non-Activity Context throws ClassCastException; the
		 // ACTION_VIEW intent is started on the UI thread and the system picks the handler for the
		 // URL's scheme.
		 log("AndroidUtils", "OpenWebBrowser start");
		 Activity activity = ((Activity) context);		 
		 activity.runOnUiThread(new Runnable(){
				public void run() {
					
					Intent intent = new Intent();  
					intent.setAction(Intent.ACTION_VIEW);  
					Uri contentUrl = Uri.parse(paramUrl);  
					intent.setData(contentUrl);  
					activity.startActivity(intent);
					
					 log("AndroidUtils", "OpenWebBrowser finish");
				}
		});
	}
	

	/**  
	 * Try to get the md5 of file
	 *   
	 * @param file  
	 * @return return "" if get md5 failed  
	 */  
	public static String getFileMD5(File file) {
		// Returns "" for null, missing or directory paths, so a caller comparing with an expected
		// hash sees a mismatch instead of an exception.
		if (file == null||file.isFile()==false) {  
	        return "";  
	    }  			
		MessageDigest messageDigest = null;  
	    byte[] buffer = new byte[1024];  
	    try {  
	        messageDigest = MessageDigest.getInstance("MD5");
	        FileInputStream in = new FileInputStream(file);  
	        int len;  
	        // Reads in 1024-byte chunks and hashes only the len bytes read, so a short final chunk
	        // is not padded.
	        while ((len = in.read(buffer, 0, 1024)) != -1) {  
	        	messageDigest.update(buffer, 0, len); 
	        }
	        in.close();  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	        return "";  
	    }
	        // The 16-byte digest becomes a 32-character lowercase hex string.
	        return bytesToHexString(messageDigest.digest()); // digest()返回byte[]，转化为十六进制的字符串
   }
	
	/**
	 *转换成16进制，比如1转换成01，255转换成ff
	 * @param src
	 * @return
	 */
	public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");   
        // Null or empty input gives null, not "".
        if (src == null || src.length <= 0) {   
               return null;    
        }    
        for (int i = 0; i < src.length; i++) {   
               // Masking maps signed bytes to 0..255, e.g. byte -1 becomes 255 and prints "ff"
               // instead of "ffffffff".
               int v = src[i] & 0xFF;    
               String hv = Integer.toHexString(v);   
               // One-digit values get a leading zero so each byte is two characters, e.g. 10 gives
               // "a", then "0a".
               if (hv.length() < 2) {    
            	   stringBuilder.append(0);    
               }   
               stringBuilder.append(hv);   
        }   
        return stringBuilder.toString();    
    }
	
	public static String getAppProcessName(Context context) {
		// Finds the running process whose pid equals ours; "" when none matches. redirectToAppShop
		// uses the result as the store id.
		int pid = android.os.Process.myPid();
	    ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
	        }
		}
		return ""; 
	}
	
	
	/**
	 * Static so the static log can toast; it is set only by initAppUpdateData, shared by every
	 * instance, and cast to Activity by the update methods.
	 */
	private static Context context;
	/**
	 * While false, downLoadApp and installApk send STATUS_ERROR_SDKNOTINIT and stop.
	 */
	private boolean isInited;
	/**
	 * 自定义的进度条对话框
	 */
	private ProgressDialog dialog;
	/**
	 * Absolute path of the APK, set by downLoadApp and read by the callbacks and installApk.
	 */
	private String target;
	/**
	 * 下载任务的句柄
	 */
	private HttpHandler httpHandler;
	/**
	 * Defaults, replaced by initAppUpdateData.
	 */
	private String title = "更新游戏";
	private String downloadTips = "游戏下载中。。。";
	private String installTips = "最新版本正在更新中...";
	private String okBtnTxt = "确定";
	private String cancelBtnTxt = "取消";
	
	/**
	 * 初始化App更新功能
	 * @param mContext
	 */
	public void initAppUpdateData(Context mContext,String appupdatedata){
		// Needs at least five space-separated fields: title, download tip, install tip, OK text,
		// cancel text, e.g. "Update Loading Installing OK Cancel"; fewer throws before isInited is
		// set, and a field cannot contain a space.
		context = mContext;
		// This dialog is not shown; the first progress tick replaces it in initProgressDialog.
		dialog = new ProgressDialog(mContext);
		String[] updatedatas = appupdatedata.split(" ");
		title = updatedatas[0];
		downloadTips = updatedatas[1];
		installTips = updatedatas[2];
		okBtnTxt = updatedatas[3];
		cancelBtnTxt = updatedatas[4];
		isInited = true;
		log(TAG, "App更新功能初始化完成");
	}
	
	/**
	 * 下载App安装包
	 * @param downloadUrl
	 */
	protected void downLoadApp(final String downloadUrl, String md5){
		if(!isInited){
			log(TAG, "App更新功能没有初始化...");
			OnUnityLoadOK(String.valueOf(STATUS_ERROR_SDKNOTINIT));
			return;
		}
		//从下载地址中解析出apk文件名
				String[] temArr = downloadUrl.split("/");
				String fileName = "mobile.apk";
				for(int i=0;i<temArr.length;i++){
					String temStr = temArr[i];
					if(temStr.contains(".apk")){
						fileName = temArr[i];
						break;
					}
				}
				
				// Uses external storage when mounted, otherwise the app cache dir; a fixed
				// subfolder and the file name are then appended.
				target = Environment.getExternalStorageDirectory().getAbsolutePath() ;
				if(!android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					log(TAG, "sd卡没有挂载...");
					target = context.getCacheDir().getAbsolutePath() ;
				}
				target = target + "/mysticalCard/"+fileName;
				// Cancels any earlier download so at most one handler writes at a time.
				if(httpHandler!=null){
					httpHandler.cancel();
					httpHandler = null;
				}
				HttpUtils http = new HttpUtils();
				// The first true flag tells HttpUtils to resume a partly downloaded file.
				httpHandler = http.download(downloadUrl, target, true, true, new RequestCallBack<File>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						// Failures reach Unity as "2|code", e.g. "2|404".
						final int exceptionCode = exception.getExceptionCode();
						dismissProgressDialog();
						log(TAG, "下载失败 -- exception code:"+exceptionCode+"/msg:"+msg);
						OnUnityLoadOK(STATUS_DOWNLOAD_FAILED+"|"+exceptionCode);
						// A 416 reply means no range remains to fetch; a file with a matching MD5
						// is installed, any other is deleted so the next call starts fresh.
						if(exceptionCode == 416){
							//文件已存在：md5一致则直接安装，否则删掉以便重新下载
							File temFile = new File(target);
							String temMd5 = AndroidUtils.getFileMD5(temFile);
							if(temMd5.equalsIgnoreCase(md5)){
								installApk();
							}else{
								temFile.delete();
							}
						}
						
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						// Success still needs a case-insensitive MD5 match; a mismatch deletes the
						// file and reports "2|0".
						dismissProgressDialog();
						File temFile = new File(target);
						String temMd5 = AndroidUtils.getFileMD5(temFile);
						if(!temMd5.equalsIgnoreCase(md5)){
							log(TAG, "下载失败 -- md5不一致");
							temFile.delete();
							OnUnityLoadOK(STATUS_DOWNLOAD_FAILED+"|0");
							return;
						}
						showShortToast(context, "下载成功");
						// installApk only shows the confirm dialog, so success is reported before
						// the user chooses.
						installApk();
						OnUnityLoadOK(String.valueOf(STATUS_DOWNLOAD_SUCCESS));
					}

					@Override
					public void onCancelled() {
						// Reached after the cancel button or the back key; reported as status 4.
						log(TAG, "onCancelled");
						OnUnityLoadOK(String.valueOf(STATUS_DOWNLOAD_CANCELED));
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						super.onLoading(total, current, isUploading);
						// Each tick updates the dialog and sends "5|current|total", e.g.
						// "5|524288|2097152".
						initProgressDialog(total, current);
						OnUnityLoadOK(STATUS_DOWNLOAD_LOADING+"|"+current+"|"+total);
					}
				});
	}
	
	
	/**
	 * 安装apk
	 * @param
	 */
	public void installApk(){
		if(!isInited){
			log(TAG, "App更新功能没有初始化...");
			OnUnityLoadOK(String.valueOf(STATUS_ERROR_SDKNOTINIT));
			return;
		}
		((Activity) context).runOnUiThread(new Runnable() {  
            @Override  
            public void run() {
            	new AlertDialog.Builder(context).setTitle(title).setMessage(installTips)
        		.setCancelable(false)
        		.setPositiveButton(okBtnTxt, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				Intent intent = new Intent();
        				intent.setAction(Intent.ACTION_VIEW);
        				intent.addCategory(Intent.CATEGORY_DEFAULT);
        				intent.setDataAndType(Uri.parse("file://"+target), "application/vnd.android.package-archive");
        				context.startActivity(intent);
        				//打开安装界面后关闭当前Activity
        				((Activity) context).finish();
        				
        			}
        		}).setNegativeButton(cancelBtnTxt, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				
        			}
        		}).show();
            }  
        });  
	}
	

	/**
	 * Builds a new dialog with max = total whenever none is showing, so the first tick and any
	 * tick after a dismissal create one; later ticks only move the bar.
	 */
	protected void initProgressDialog(long total, long current) {
		((Activity) context).runOnUiThread(new Runnable() {
            @Override  
            public void run() { 
				if(dialog!=null&&dialog.isShowing()){
					dialog.setProgress((int) current);
				}else{
					dialog = new ProgressDialog(context);
					dialog.setTitle(title);
					dialog.setMessage(downloadTips);
					dialog.setIcon(R.attr.actionBarDivider);
		    		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    		dialog.setMax((int) total);
					dialog.setProgress((int) current);
					// The back key and the negative button both cancel the download through
					// httpHandler.
					dialog.setOnKeyListener(onKeyListener);
					dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, cancelBtnTxt, onClickListener);
					dialog.setOnDismissListener(onDismissListener);
					dialog.show();
				}
            	
			}  
        });  
	}	

	private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			log(TAG, "onDismiss");
		}
	};
	/**
	 * Cancels the running download through the handle that downLoadApp keeps.
	 */
	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			//点击取消按钮时取消下载
			httpHandler.cancel();
		}
	};
	
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		// 按下返回键时取消下载
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
				httpHandler.cancel();
			}
			// Returning false lets the dialog still handle the key, so back also closes it.
			return false;
		}
	};

	private void dismissProgressDialog() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips dismissing while the Activity is finishing.
				if ((context != null) && ((Activity)context).isFinishing()) {
					log(TAG, "上下文已经销毁~~~~~~~~~~");
					return;
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	public void deleteFile(File file){
		file.delete();
	}
	
	
	public void redirectToAppShop() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("market://details?id="+ getAppProcessName(context));
		try {
			intent.setData(uri);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {//一般是没有应用市场
			log(TAG, "redirectToAppShop:"+e.getMessage());
			OnUnityLoadOK(STATUS_REDIRECT_SHOP_FAILED+"|"+e.getMessage());
		}
	}
	

	/**
	 * 调试开关打开时输出日志并弹出toast
	 * @param TAG
	 * @param msg
	 */
	public static void log(String TAG,String msg) {
		// Toasts appear only once initAppUpdateData has set the static context.
		if (debugFlag) {			
			Log.d(TAG, msg);			
			if (context != null) showShortToast(context, msg);
		}
	}
	/**
	 * -------------------------------------errorCode  msg-------------------------------------
	 */

	/**
	 * 网络下载--未初始化SDK
	 */
    static final int STATUS_ERROR_SDKNOTINIT = 1;
    /**
	 * 网络下载--下载失败
	 */
	static final int STATUS_DOWNLOAD_FAILED = 2;
	/**
	 * 网络下载--下载成功
	 */
	static final int STATUS_DOWNLOAD_SUCCESS = 3;
	/**
	 * 网络下载--主动取消下载
	 */
	static final int STATUS_DOWNLOAD_CANCELED = 4;
	/**
	 * 网络下载--正在反馈下载信息
	 */
	static final int STATUS_DOWNLOAD_LOADING = 5;
	/**
	 * 安装--主动取消安装
	 */
	static final int STATUS_INSTALL_CANCELED = 6;
	/**
	 * 网络下载--反馈重定向到应用市场的信息
	 */
	static final int STATUS_REDIRECT_SHOP_FAILED = 7;
	
	/**
	 * 下载进度，以及download成功或失败的反馈
	 * @param status
	 */
	private void OnUnityLoadOK(String status){
		// Unity delivers the status to method OnLoadOK on the object named "UpdateAppPlugin",
		// which must exist in the scene.
		UnityPlayer.UnitySendMessage("UpdateAppPlugin", "OnLoadOK", status);
	}
	
	/**
	 * Means:显示短toast，在主线程上显示，可从任意线程调用
	 * @param context
	 * @param toastMsg--toast信息
	 */
	public static void showShortToast(Context context, String toastMsg) {
		showToast(context, toastMsg, Toast.LENGTH_SHORT);
	}

	/**
	 * Means:显示长toast，在主线程上显示，可从任意线程调用
	 * @param context
	 * @param toastMsg--toast信息
	 */
	public static void showLongToast(Context context, String toastMsg) {
		showToast(context, toastMsg, Toast.LENGTH_LONG);
	}

	/**
	 * Toast只能在有Looper的线程上创建，所以交给主线程显示
	 */
	private static void showToast(final Context context, final String toastMsg, final int duration) {
		// Posting to the main looper lets any thread call this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, toastMsg, duration).show();
			}
		});
	}
}
