/*
 * Keeps a licence activation alive through a P2PSActivate object and reports its state to a
 * listener. The constructor first copies the bundled ca.crt asset into the app data directory. It
 * then builds the activator from the auth URLs plus a hardware fingerprint, restores the last
 * saved activation state from SharedPreferences, and starts a one-second polling loop on a
 * Handler. Each poll maps the activator's status string to an AUTHR_RESULT code, saves changed
 * state and the uid, and posts onUserInfoLoaded. pause and close stop the loop, and resume starts
 * it again.
 */
package b00li.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import b00li.util.MD5Util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import zensaren.P2PSActivate;

public class UserLicense
{
	protected String getCrtPath()
	{
		// The certificate sits in the app's private data directory; copyCrtFile writes it there
		// and P2PSActivate is given this path.
		return _app.getApplicationInfo().dataDir + "/ca.crt";
	}
	
	/**
	 * Overwrites any existing copy on every construction. If a read or write fails, the error is
	 * only printed and a partial file may remain.
	 */
	private void copyCrtFile()
	{
		InputStream in = null;
		FileOutputStream out = null;
		try{
			in = _app.getAssets().open("ca.crt");
			out = new FileOutputStream(getCrtPath());
			byte[] tmp = new byte[4096];
			for (;;)
			{
				int count = in.read(tmp);
				if (count ==-1)
					break;
				out.write(tmp, 0,count);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
	}
	
	public static final String TAG = "UserLicense ";

	/**
	 * These are the result codes passed to onUserInfoLoaded; validateUserInfo maps status strings
	 * to them and uses -1 for any status it doesn't recognise.
	 */
	public static final int AUTHR_RESULT_OK = 0;
	public static final int AUTHR_RESULT_NOT_FOUND = 1007;
	public static final int AUTHR_RESULT_EXPIRED = 1008;
	public static final int AUTHR_RESULT_DISABLED = 1009;
	public static final int AUTHR_RESULT_BADHARDWARE = 1010;
	public static final int AUTHR_RESULT_CUSTOMER_NOT_FOUND = 1011;
	public static final int AUTHR_RESULT_NO_NOT_FOUND = 1012;
	public static final int AUTHR_RESULT_PRODUCT_MISMATCH = 1013;
	public static final int AUTHR_RESULT_SERVERERROR = 1014;
	public static final int AUTHR_RESULT_NETWORK_ERROR = 1015;


	/**
	 * Called on the handler's thread after each validation, with one of the AUTHR_RESULT codes or
	 * -1.
	 */
	public interface IUserLicense
	{
		public void onUserInfoLoaded(int errcode);
	}


	private Context _app;

	private Handler _handler;

	private SharedPreferences _sharedPreferences;
	private SharedPreferences.Editor _editor;
	/**
	 * Base64 of the last activation state. It is mirrored in preferences under "userInfo" and
	 * compared on each poll to detect a change.
	 */
	private String _userInfoStr;

	private IUserLicense _userIntf;

	private P2PSActivate _activater;
	private String[] _authUrls;
	/**
	 * Hash of the first signing signature and part of the fingerprint in getUserMac, so signing
	 * with another key changes the fingerprint.
	 */
	private int _appHashCode;
	private String _packageName;
	private int _appVersion;
	private String _appLicName;
	
	public UserLicense(Context app, String[] authUrls, String licAppName)
	{

		_appLicName = licAppName;
		_app = app;
		_authUrls = authUrls;

		_sharedPreferences = app.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		_editor = _sharedPreferences.edit();
		_userInfoStr = _sharedPreferences.getString("userInfo", null);
		String uid = _sharedPreferences.getString("uid", null);
		
		
		// new Handler() binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one.
		_handler = new Handler();
		
		try {
			PackageInfo info = _app.getPackageManager().getPackageInfo(_app.getPackageName(), PackageManager.GET_SIGNATURES);
			_appHashCode = info.signatures[0].hashCode();
			_packageName = _app.getPackageName();
			_appVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		copyCrtFile();
		// The stored uid goes in here as id with no cid, while activateWithUID passes the new id
		// and sends the stored uid as cid.
		createActivater(uid, null);
		// A missing or empty saved state is skipped.
		if (_userInfoStr != null && !_userInfoStr.equals(""))
		{
			_activater.setActivateState(decryptBASE64(_userInfoStr));
		}
		// forceEvent is true so the listener gets one result at startup even when the state
		// matches the saved one, unless the status is "notload".
		loadUserInfo(true);
		_startLoaderLoop();
	}

	public void setUserLicenseInterface(IUserLicense userIntf)
	{
		_userIntf = userIntf;
	}
	
	/**
	 * Null becomes an empty string, and an empty id is left out of the auth URLs.
	 */
	public void activateWithUID(String id)
	{
		if (_activater != null)
		{
			_activater.close();
			_activater = null;
		}
		
		if (id == null)
			id = "";

		id=id.trim();
				
		String uid = _sharedPreferences.getString("uid", null);
		createActivater(id, uid);
	}

	/**
	 * This getter and the ones below delegate to the current activator, so they need one to exist
	 * and close() not to have been called.
	 */
	public String getExtra(String key) {
		return _activater.getExtra(key);
	}

	public String getChannelHost()
	{
		return _activater.allocServer("channel", true);
	}

	public String getLiveVideoHost()
	{
		return _activater.allocServer("live", true);
	}
	
	public String getVodHost()
	{
		return _activater.allocServer("vod", true);
	}
	
	public String getBalancers()
	{
		return _activater.getBalancers();
	}

	public String getUID()
	{
		return _activater.getUID();
	}

	public String activateStatus()
	{
		return _activater.activateStatus();
	}
	
	public long getExpiredTime()
	{
		return _activater.getExpiredTime();
	}

	public long getCreateTime()
	{
		return _activater.getCreateTime();
	}
	
	public long getServerTime()
	{
		return _activater.getServerTime();
	}

	/**
	 * Fingerprint made of the first 16 characters of MD5Util.MD5 over the signature hash, package
	 * name, Wi-Fi MAC, CPU serial and eth0 MAC, joined together; a missing eth0 MAC counts as "".
	 */
	public String getUserMac()
	{
		String realMac = P2PSActivate.getMac("eth0");
		if (realMac == null)
			realMac = "";
		String mac = MD5Util.MD5(_appHashCode + _packageName + getWIFIAddress() + getCPUID() + realMac);
		return mac.substring(0,16);
	}
	
	public void pause()
	{
		_handler.removeCallbacksAndMessages(null);
	}
	
	public void resume()
	{
		_startLoaderLoop();
	}
	
	public void close()
	{
		if (_activater != null)
			_activater.close();
		_activater = null;
		_handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Each run reschedules itself 1000 ms later, so polling continues until pause or close clears
	 * the handler's queue; each call starts its own chain.
	 */
	private void _startLoaderLoop()
	{
		_handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				loadUserInfo(false);
				_startLoaderLoop();
			}
		}, 1000);
	}

	private void loadUserInfo(boolean forceEvent)
	{
		// While the status is "notload", nothing is saved or reported, even when forced.
		String status = _activater.activateStatus();
		if (status.equals("notload"))
			return;
		Log.v("UserLicense", "status=" + status);
		// These error statuses are reported on every poll without saving any state.
		if (status.equals("internal")||
				status.equals("badparam")||
				status.equals("ec_customer_not_found") ||
				status.equals("ec_no_not_found") ||
				status.equals("ec_product_mismatch") ) {
			validateUserInfo();
		}
		else {
			byte[] state = _activater.getActivateState();
			String tmpState = encryptBASE64(state);
			// Other statuses are saved and reported only when the encoded state has changed, or
			// when forced.
			if (_userInfoStr == null || !tmpState.equals(_userInfoStr) || forceEvent)
			{
				_userInfoStr = tmpState;
				_editor.putString("userInfo", tmpState);
				_editor.commit();
				validateUserInfo();
			}
		}
	}

	private void createActivater(String id, String uid)
	{
		if (_activater != null) {
			_activater.close();
			_activater = null;
		}

		// Joins one URL per auth server with "|". For example, two servers give
		// "A&hardware=..&ver=..|B&hardware=..&ver=..", and each part gets the same optional id,
		// cid and app_name parameters.
		String urls = "";
		String mac = getUserMac();
		for (int i = 0; i < _authUrls.length; i++)
		{
			if (urls.length() != 0)
				urls += "|";
			urls += _authUrls[ i ] + "&hardware=" + mac + "&ver=" + _appVersion;
			if (id != null && id.length() != 0)
				urls = urls + "&id=" + id;
			if (uid != null && uid.length()!= 0)
				urls = urls + "&cid=" + uid;
			if (_appLicName !=null)
				urls += "&app_name=" + _appLicName;
		}
		Log.v("UserLicense", urls);

		try
		{
			// If construction fails, _activater stays null.
			_activater = new P2PSActivate(_app, urls, getCrtPath());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private int validateUserInfo()
	{
		String status = _activater.activateStatus();
		int errcode = 0;
		// A non-empty uid is stored so that the next start and activateWithUID can reuse it.
		String uid = getUID();
		if ( uid!=null && ! uid.equals("") )
		{
			_editor.putString("uid", uid);
			_editor.commit();
		}
		if (status.equals("ok")) {
			errcode = AUTHR_RESULT_OK;
		}
		else if (status.equals("badparam")) {
			errcode = AUTHR_RESULT_SERVERERROR;
		}
		else if (status.equals("notfound")) {
			errcode = AUTHR_RESULT_NOT_FOUND;
		}
		else if (status.equals("internal")) {
			errcode = AUTHR_RESULT_SERVERERROR;
		}
		else if (status.equals("expired")) {
			errcode = AUTHR_RESULT_EXPIRED;
		}
		else if (status.equals("disabled")) {
			errcode = AUTHR_RESULT_DISABLED;
		}
		else if (status.equals("badhardware")) {
			errcode = AUTHR_RESULT_BADHARDWARE;
		}
		else if (status.equals("ec_product_mismatch")) {
			errcode = AUTHR_RESULT_PRODUCT_MISMATCH;
		}
		else if (status.equals("ec_customer_not_found")) {
			errcode = AUTHR_RESULT_CUSTOMER_NOT_FOUND;
		}
		else if (status.equals("ec_no_not_found")) {
			errcode = AUTHR_RESULT_NO_NOT_FOUND;
		}
		else
			errcode = -1;

		final int err = errcode;
		// Posting delivers the callback on the handler's thread after the current poll returns.
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (_userIntf != null)
					_userIntf.onUserInfoLoaded(err);
			}
		});
		return errcode;
	}

	/**
	 * Plain Base64 with Base64.DEFAULT on both sides, so freshly encoded and stored strings
	 * compare equal for the same bytes.
	 */
	protected static byte[] decryptBASE64(String key)
	{
		return Base64.decode(key, Base64.DEFAULT);
	}

	protected static String encryptBASE64(byte[] bytes)
	{
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	/**
	 * Depth of nested Looper.loop calls in getWIFIAddress; the posted runnable throws only while
	 * it is above zero.
	 */
	private volatile int _looping = 0;
	/**
	 * Turns Wi-Fi on if it is off and retries until getConnectionInfo gives a MAC, running the
	 * thread's message queue for about 100 ms between tries. It returns "" only when there is no
	 * WifiManager.
	 */
	private String getWIFIAddress()
	{
		String macAddress = "";
		WifiManager wifiMgr = (WifiManager) _app.getSystemService(Context.WIFI_SERVICE); 
		if (wifiMgr == null)
			return macAddress.trim();
		

		while(true)
		{
			if (!wifiMgr.isWifiEnabled()){
				wifiMgr.setWifiEnabled(true);
			}

			WifiInfo info = wifiMgr.getConnectionInfo();

			if (info != null) {
				macAddress = info.getMacAddress();
				if (macAddress != null)
					break;
			}
			if (macAddress != null && !macAddress.equals(""))
				break;

			// Spin the looper until the posted runnable throws to break out of it
			_handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (_looping != 0)
					{
						throw new RuntimeException("Quit loop");
					}
				}
			}, 100);
			
			_looping++;
			try
			{
				_app.getMainLooper();
				// The loop runs queued messages until the runnable's exception ends it; that
				// exception is swallowed and the depth is restored.
				Looper.loop();
			} catch (Exception e)
			{
			}
			_looping--;
		}

		return macAddress;
	}

	/**
	 * Reads /proc/cpuinfo in full and returns the trimmed text after the colon on the "Serial"
	 * line; for example, "\nSerial\t\t: 0000abcd\n" gives "0000abcd". It returns "" if that line,
	 * its colon or its line end is missing.
	 */
	private String getCPUID()
	{
		try
		{
			StringBuffer fileData = new StringBuffer(2048);
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			char[] buf = new char[1024];
			int numRead = 0;
			while ((numRead = reader.read(buf)) != -1)
			{
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
			String cpuInfo = fileData.toString();
			int pos = cpuInfo.indexOf("\nSerial");
			if (pos == -1)
				return "";
			// Adding 7 skips "\nSerial", so the colon search starts past the key.
			pos += 7;
			pos = cpuInfo.indexOf(":", pos);
			if (pos == -1)
				return "";
			pos++;
			int pos2 = cpuInfo.indexOf("\n", pos);
			if (pos2 == -1)
				return "";

			cpuInfo = cpuInfo.substring(pos, pos2).trim();
			Log.v("CPUID", cpuInfo);
			return cpuInfo;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns the raw file contents, including any trailing newline, or "" on an I/O error.
	 */
	private String getEthAddress()
	{
		try
		{
			StringBuffer fileData = new StringBuffer(1000);
			BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
			char[] buf = new char[1024];
			int numRead = 0;
			while ((numRead = reader.read(buf)) != -1)
			{
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
			return fileData.toString();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return "";
	}

};
