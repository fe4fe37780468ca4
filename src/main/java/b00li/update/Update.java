/*
 * Polls a JSON descriptor at _appInfoUrl on a background thread, every _retryTime ms. When the
 * remote verCode exceeds the installed versionCode, it downloads the APK into the app's data
 * directory, resuming any matching partial file. A size and MD5 check then sets _ready, and
 * onNeedUpdate is posted through the Handler. install() then hands the file to the system
 * installer. stop() replaces _downloadThread, which both the polling loop and the copy loop
 * compare against, so the worker exits.
 */
package b00li.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import b00li.util.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {
	private Context _app;
	private int _currentVersionCode;
	private String _downloadPath;
	private String _packageName;
	private String _appInfoUrl;
	private Thread _downloadThread ;
	private IUpdate _onUpdate;
	private Handler _handler;
	private boolean _ready = false;
	private String _currentVersionName;
	private int _retryTime = 300000;
	
	public int getCurrentVersionCode() {
		return _currentVersionCode;
	}
	
	/**
	 * Returns one shared instance, built on the first call; later arguments are ignored. If the
	 * package lookup fails, it returns null and the next call tries again.
	 */
	public static Update getUpdate(Context app,String appInfoUrl)
	{
		if(gGlobalUpdate == null)
		{
			try {
				gGlobalUpdate = new Update(app,appInfoUrl);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return gGlobalUpdate;
	}
	
	private static Update gGlobalUpdate;
	
	public Update(Context app,String appInfoUrl) throws PackageManager.NameNotFoundException
	{
		_app = app;
		_downloadPath = app.getApplicationInfo().dataDir;
		_packageName = app.getApplicationInfo().packageName;
		PackageInfo info = _app.getPackageManager().getPackageInfo(_packageName,PackageManager.GET_SIGNATURES);
		_currentVersionCode = info.versionCode;
		_currentVersionName = info.versionName;
		_appInfoUrl = appInfoUrl;
		// The Handler binds to the calling thread's Looper, so the constructor needs a thread with
		// a Looper, and onNeedUpdate runs there.
		_handler = new Handler();
	}
	
	public void setOnUpdate(IUpdate intf)
	{
		_onUpdate = intf;
	}
	
	public void setRetryTime(int t)
	{
		_retryTime = t;
	}
	
	public interface IUpdate
	{
		void onNeedUpdate(int oldVerCode,String oldVerName,int newVerCode,String newVerName);
	}
	
	public void stop()
	{
		if(_downloadThread == null)
			return;
		
		try{
			// Interrupting ends a pending sleep at once, while a running copy stops at its next
			// chunk because the thread no longer matches the field.
			_downloadThread.interrupt();
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		_downloadThread = null;
	}
	
	public void start()
	{
		// Only one worker runs at a time; calling start after stop creates a fresh thread.
		if(_downloadThread != null)
			return;
		_downloadThread = new Thread()
		{
			public void run()
			{
				download(this);
			}
		};
		_downloadThread.start();
	}
	
	public boolean getReady(){
		return _ready;
	}
	
	public boolean install(){
		if(_ready == false)
			return false;
		
		try{
		
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Same path that getInstaller fills and marks world-readable, so the installer
			// activity can open it.
			File f = new File(_downloadPath,_packageName + ".apk"); 
			intent.setDataAndType(Uri.fromFile(f),  "application/vnd.android.package-archive"); 
			_app.startActivity(intent);
			return true;
		}
		catch(Exception exp){
			exp.printStackTrace();
			return false;
		}
	}
	
	class AppInfo
	{
		public int versionCode;
		public String versionName;	//可能没有
		public String fileHash;
		public String installerUrl;
		public long fileSize;
		public String json;
	}
	
	private void download(final Thread current)
	{
		// Each round refetches the descriptor, so a newer version published later replaces the one
		// being downloaded.
		while(current == _downloadThread)
		{
			final AppInfo info = getAppInfo();
			if(info != null && info.versionCode > _currentVersionCode)
			{
				if(getInstaller(info,current)){
					// Set before posting, so a listener that calls install sees the file as ready.
					_ready = true;
					_handler.post(new Runnable() {
						public void run()
						{
							if(_onUpdate != null)
								_onUpdate.onNeedUpdate(_currentVersionCode, _currentVersionName, info.versionCode, info.versionName);
						}
					});
				}
				else {
					_ready = false;
				}

				// Both branches wait _retryTime ms (300000 = 5 minutes by default), and an
				// interrupt from stop ends the loop.
				try {
					Thread.sleep(this._retryTime);
				} catch (InterruptedException e) {
					break;
				}
			}
			else
			{
				try {
					Thread.sleep(this._retryTime);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
	
	/**
	 * Any missing required key throws JSONException, which rejects the descriptor. verCode arrives
	 * as a string and is parsed. The hash is lowercased before it is compared with the computed
	 * one. name is optional and stays null when absent.
	 */
	private AppInfo paseAppInfo(String json) throws JSONException
	{
		JSONObject info = new JSONObject(json);
		AppInfo appInfo = new AppInfo();
		appInfo.versionCode = Integer.parseInt(info.getString("verCode"));
		appInfo.fileHash = info.getString("hashCode").toLowerCase();
		appInfo.installerUrl = info.getString("installer"); 
		appInfo.fileSize = info.getLong("fileSize");
		try{
			appInfo.versionName = info.getString("name"); 
		}
		catch (JSONException exp){
			exp.printStackTrace();
		}
		// The raw text is kept so saveAppInfo can write it unchanged.
		appInfo.json = json;
		return appInfo;
	}
	
	/**
	 * Reads the whole body as UTF-8 in 1024-char chunks. Any exception, including a parse failure,
	 * yields null, which download treats as no update.
	 */
	private AppInfo getAppInfo()
	{
		try {

			URL url = new URL(_appInfoUrl);
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			 
		      try {
		    	  InputStream ins = conn.getInputStream();
		    	  InputStreamReader reader = new InputStreamReader(ins,"utf8");
		    	  char br[] = new char[1024];
			      String json = new String();
		    	  int size;
		    	  while((size = reader.read(br)) != -1)
			      {
			    	  json = json.concat(new String(br,0,size));
			      }
		    	  
		    	  return paseAppInfo(json);
			      
		    	  
		      }
		      finally {
		        conn.disconnect();
		      }
		     
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return null;
	}
	
	/**
	 * Reads back the sidecar descriptor from an earlier round; it returns null when the file is
	 * absent, unreadable or unparseable.
	 */
	private AppInfo getLocalAppInfo()
	{
		File file = new File(_downloadPath,_packageName + ".json");
		if(!file.exists())
			return null;
		
		if(!file.isFile())
			return null;
		
		if(!file.canRead())
			return null;
		
		try{
			FileInputStream ins = new FileInputStream(file);
			try{
		    	  InputStreamReader reader = new InputStreamReader(ins,"utf8");
		    	  char br[] = new char[1024];
		    	  int size;
		    	  String json = new String();
		    	  while((size = reader.read(br)) != -1)
			      {
			    	  json = json.concat(new String(br,0,size));
			      }
		    	  
		    	  return paseAppInfo(json);
			      
		    	  			
			}
			finally {
		    	ins.close();
		    }
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		
		return null;
	}
	
	private boolean saveAppInfo(AppInfo info)
	{
		File file = new File(_downloadPath,_packageName + ".json");
		
		try{
			FileOutputStream ous = new FileOutputStream(file);
			try{
				ous.write(info.json.getBytes(Charset.forName("utf8")));
			}
			finally {
				ous.close();
			}
			
			return true;
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		
		return false;
	}
	
	private boolean getInstaller(AppInfo info,Thread current)
	{
		RandomAccessFile writer = null;
		File file = new File(_downloadPath,_packageName + ".apk");
		// A partial APK is kept only when the sidecar describes the same size, version and hash;
		// otherwise it is deleted, so a resume never mixes bytes from another build.
		AppInfo oldInfo = getLocalAppInfo();
		if(oldInfo != null)
		{
			if(info.fileSize == oldInfo.fileSize && info.versionCode == oldInfo.versionCode && info.fileHash.equals(oldInfo.fileHash))
			{
				
			}
			else
			{
				file.delete();
			}
		}
		else
		{
			file.delete();
		}
		
		// Saved before the transfer, so an interrupted download can resume on a later round.
		saveAppInfo(info);
		
		HttpURLConnection conn = null;
		long pos = 0;
		try{
			try{
				writer = new RandomAccessFile(file,"rw");
				pos = writer.length();
				// An oversize file is recreated empty and not downloaded this round; the hash
				// check below then runs on the empty file.
				if(pos > info.fileSize)
				{
					writer.close();
					writer = null;
					file.delete();
					writer = new RandomAccessFile(file,"rw");
					pos = 0;
				}
				else if(pos < info.fileSize)
				{
					URL url = new URL(info.installerUrl);
					
					conn = (HttpURLConnection) url.openConnection();
					// 断点续传：从已下载的位置继续
					conn.addRequestProperty("Range", "bytes=" + pos + "-");
					InputStream ins = conn.getInputStream();
					// Only a 206 partial response seeks to the end; otherwise writing starts at
					// offset 0, so a full 200 body overwrites the old bytes.
					if(conn.getResponseCode() == 206)
						writer.seek(pos);
									
					int size = -1;
					byte buf[] = new byte[1024];
					while((size = ins.read(buf)) != -1){
						if(current != _downloadThread)
							break;
						writer.write(buf,0,size);
					}
					
					// A short file returns false without deleting it, so the next round resumes
					// from its length.
					if(writer.length() != info.fileSize)
					{
						return false;
					}
				}
						
				// Readable by everyone so the installer can read it, but writable only by the
				// owner.
				file.setReadable(true, false);
				file.setWritable(true, true);
				file.setExecutable(true, false);
				String realHash = MD5Util.getFileMD5String(file);
				if(realHash != null && realHash.equals(info.fileHash))
				{
					return true;
				}
				
				// A hash mismatch discards the file, so the next attempt starts from zero.
				file.delete();
			}
			finally {
				if(writer != null)
					writer.close();
				if(conn != null)
					conn.disconnect();
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		
		return false;
	}
}
