/*
 * Singleton helper that gives the game device queries and screen launchers once init has stored a
 * context: app version, country, Wi-Fi state, free storage, store and web pages, app settings, the
 * video and web-view activities, and local push setup. Most methods use the stored context without
 * checking it, so init must run first; getVersion is the only one that returns a default, 0, when
 * it is missing. setLocalPush parses a JSON message, saves it through SharedPrefab when its key is
 * new, and asks LocalPushManager to schedule it. cancelSchedule removes a matching alarm for
 * LocalPushBroadcast. The instance isAppRunning checks foreground state by blocking on an
 * AsyncTask.
 */
package com.elritix.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elritix.plugin.Activity.VideoPlayActivity;
import com.elritix.plugin.Activity.WebViewActivity;
import com.elritix.plugin.Service.LocalPushBroadCast;
import com.elritix.plugin.Service.SharedPrefab;

import java.util.List;

import org.json.JSONObject;

public class Util {
	private final String TAG = Util.class.getSimpleName();
	private static Util instance;
	private Context context;

	/**
	 * Public, so instances other than the singleton can exist; each one has no context until init
	 * is called on it.
	 */
	public Util() {
	}

	public static Util getInstance() {
		if(instance == null) 
				instance = new Util();
		return instance;
	}

	/**
	 * Stores the context used by all the instance helpers. setLocalPush casts it to Activity on
	 * Android 13 and later when notification permission is missing.
	 */
	public void init(Context ctx) {
		context = ctx;
		Log.d(TAG, ">>> Util Init Context : " + (context == null ? " IS NULL" : "IS NOT NULL"));
	}

	/**
	 * Returns this package's versionCode, or 0 when there is no context or the package lookup
	 * fails.
	 */
	public int getVersion() {

		if(context == null) return 0;

		int version = 0;
		
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			Log.d(TAG, "getVersionInfo :" + version);
		}catch(PackageManager.NameNotFoundException e) {
			Log.d(TAG, "getVersionInfo NameNotFoundException :" + e.getMessage());
		}
		
		return version;
	}
	
	/**
	 * Two-letter country of the current configuration's locale, for example "KR".
	 */
	public String getCountry() {
		return context.getResources().getConfiguration().locale.getCountry();
	}
	
	/**
	 * True only when Wi-Fi network info exists and reports connected; a null NetworkInfo gives
	 * false.
	 */
	public boolean isWifiConnected() {
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }
        else {
            return false;
        }
	}
	
	/**
	 * Opens this app's details page in system settings. FLAG_ACTIVITY_NEW_TASK lets the call work
	 * from a context that is not an Activity.
	 */
	public void openSetting() {
		Intent intentMyApp = new Intent( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts( "package", context.getPackageName(), null ));
		intentMyApp.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startActivity( intentMyApp );
	}
	
	public void showCompanyPage() {
		Intent companyPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(companyPageIntent);
	}
	
	public void showAppPage(String bundleID) {
		String pageUrl = "http://play.google.com/store/apps/details?id=" + bundleID;
		Log.d(TAG, "showAppPage URL :" + pageUrl);
		Intent appPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(appPageIntent);
	}
	
	/**
	 * Tries the YouTube app first. If it is not installed, the same URL goes to any app that
	 * handles ACTION_VIEW.
	 */
	public void showYoutube(String videoUrl) {
	    Intent webIntent = new Intent(Intent.ACTION_VIEW);
	    webIntent.setPackage("com.google.android.youtube");
	    webIntent.setData(Uri.parse(videoUrl));

	    try {
	        context.startActivity(webIntent);
	    } catch (ActivityNotFoundException ex) {
	        Intent webIntent2 = new Intent(Intent.ACTION_VIEW);
	        webIntent2.setData(Uri.parse(videoUrl));
	        context.startActivity(webIntent2);
	    }
	}
	
	public void openWebAppView(String url) {
		Log.d(TAG, "openWebAppView :" + url);
		Intent appPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(appPageIntent);
	}
	
	public void moreApp(String moreAppId) {
		if(moreAppId.isEmpty()) {
			Log.d(TAG, "moreAppId is empty");
			return;
		}

		PackageManager packageMgr = context.getPackageManager();
		
        try {
        	packageMgr.getApplicationInfo(moreAppId, PackageManager.GET_META_DATA);
    		Intent intent = packageMgr.getLaunchIntentForPackage(moreAppId);
    		if(intent == null) throw new PackageManager.NameNotFoundException(moreAppId);
    		context.startActivity(intent);
        }catch(PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
            Intent moreAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+moreAppId)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(moreAppIntent);
        }
	}

    /**
     * The URL reaches WebViewActivity as the "url_info" extra; an empty URL is only logged.
     */
    public void openWebView(String url) {
        if(url.isEmpty()) {
            Log.e(TAG, "ERROR : Web Url is empty");
        }
        else {
            context.startActivity(new Intent(context, WebViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("url_info", url));
        }
    }
	//Function to set local push
	public void setLocalPush(String _msg) {

		// POST_NOTIFICATIONS is a runtime permission from Android 13, so the request runs only
		// there. Request code 101 is what the Activity will see in its result callback.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if ( ContextCompat.checkSelfPermission( context, Manifest.permission.POST_NOTIFICATIONS ) != PackageManager.PERMISSION_GRANTED ){
				Activity activity = (Activity) context;
				//Request permission only when no rationale has to be shown
				if(!ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.POST_NOTIFICATIONS )) {
					ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.POST_NOTIFICATIONS}, 101);
				}
			}
		}

		// Defaults are used for any field that is missing or null in the JSON.
		String _key = "";
		String _title = "";
		String _contents = "";
		float _duration = Constants.DURATION_ONE_MONTH;
		float _renew = Constants.RENEW_THREE_DAY;

		try {

			Log.d(TAG, ">>>>> Json Msg : " + _msg);
			JSONObject jsonObject = new JSONObject(_msg);
			_key = jsonObject.isNull("key") ? "" : jsonObject.getString("key");
			_title = jsonObject.isNull("title") ? "" : jsonObject.getString("title");
			_contents = jsonObject.isNull("contents") ? "" : jsonObject.getString("contents");
			// Duration is a span in milliseconds that is added to the current time before saving.
			// For example, 86_400_000 stores an expiry one day from now.
			_duration =(float) (jsonObject.isNull("duration") ?	Constants.DURATION_ONE_MONTH : jsonObject.getDouble("duration"));
			_renew = (float) (jsonObject.isNull("renewTime") ? Constants.RENEW_THREE_DAY : jsonObject.getDouble("renewTime"));
			// Updates the global Constants.IS_TEST flag; it becomes false when "isTest" is absent.
			Constants.IS_TEST = jsonObject.isNull("isTest") ? false : jsonObject.getBoolean("isTest");
			if(Constants.IS_TEST)
				_duration = 8.64E07F; // one day in ms
			SharedPrefab prefab = new SharedPrefab(context);
			//Saved only if the key values are different, regardless of the duration value
			if(!prefab.getPushKey().equals(_key))
				prefab.setLocalPushData(
						_key,
						_title,
						_contents,
						(_duration + System.currentTimeMillis()),
						_renew);
			// Scheduling runs on every successful parse, whether or not the saved data was
			// replaced.
			LocalPushManager.getInstance().scheduleNotification(context, 0);
		}catch (Exception e) {
			// On bad JSON, the stack trace is printed and nothing is saved or scheduled; a
			// permission request above may already have been made.
			e.printStackTrace();
		}
	}

	public void showIntroVideo() {
		context.startActivity(new Intent(context, VideoPlayActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}
	/**
	 * Free bytes on the data partition, as available blocks times block size. For example,
	 * 1_000_000 blocks × 4096 gives 4_096_000_000. Returns -1 if StatFs fails.
	 */
	public long getAvailableStorage() {
		try {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			long blockSize = stat.getBlockSizeLong();
			long availableBlocks = stat.getAvailableBlocksLong();
			return availableBlocks * blockSize; // available storage in Bytes
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * True when any running process visible to the caller has exactly packageName as its process
	 * name; foreground state is not checked.
	 */
	public static boolean isAppRunning(Context context, String packageName) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
		if (runningProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
				if (runningProcess.processName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs ForegroundCheckTask and blocks the caller on get() until it finishes. Any exception,
	 * including interruption, yields false.
	 */
	public boolean isAppRunning(Context _context) {
		Log.d(TAG, ">>>>> Get Package Name :: " + _context.getPackageName());
		AsyncTask<Context, Void, Boolean> foregroundCheckTask = new ForegroundCheckTask();
		try {
			return foregroundCheckTask.execute(_context).get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Builds a PendingIntent for LocalPushBroadcast with request code id, so AlarmManager cancels
	 * an alarm registered with an equal intent and the same code.
	 */
	public void cancelSchedule(Context context, int id) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LocalPushBroadCast.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		am.cancel(pendingIntent);
	}

	class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Context... params) {
			final Context context = params[0].getApplicationContext();
			return isAppOnForeground(context);
		}

		/**
		 * True only when a process named after this package has IMPORTANCE_FOREGROUND. A null
		 * process list gives false.
		 */
		private boolean isAppOnForeground(Context context) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses == null) {
				return false;
			}
			final String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
					return true;
				}
			}
			return false;
		}
	}
}
