/*
 * Runs one HTTP GET per getData call on a background thread and reads the body as UTF-8. It then
 * delivers the result through a Handler to the thread that created this object: onData for what
 * 100, or onError 500 ms later. getData first calls interrupt(), which waits for the previous
 * worker to open its connection or finish, disconnects it and joins it. The thread and
 * httpURLConnection fields are shared between caller and worker and are guarded only around the
 * connection assignment.
 */
package b00li.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

//  Http请求线程
public class HttpConnectionThread {
	
	private Thread thread;
	private IDataCallBack iDataCallback;
	private String urlstr;
	private static final int timeout = 20 * 1000;
	private HttpURLConnection httpURLConnection;
	
	class DataCallback{
		public IDataCallBack _callback;
		public String _data;
		public Exception _exp;
	}
	
	public interface IDataCallBack{
		public void onData(String data);
		public void onError(Exception exp);
	}
	
	/**
	 * Created together with the object, so callbacks run on the Looper of the constructing thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message message){
			procMsg(message);
		}
	};
	
	/**
	 * message.obj is always a DataCallback; any what other than 100 counts as an error.
	 */
	private void procMsg(Message message){
		if(message.what == 100){				//执行成功回调函数
			DataCallback dc = (DataCallback) message.obj;
			dc._callback.onData(dc._data);
		}else {									//执行错误回调函数
			DataCallback dc = (DataCallback) message.obj;
			Log.v("HttpConnectioinThread", "执行回调成功函数 on Error");
			dc._callback.onError(dc._exp);
		}
	}
	
	//urlstring	地址
	public void getData(final String urlstring,IDataCallBack iCallBack){
		//中断当前正在执行的请求
		interrupt();
		// The worker reads these fields when it starts, and copies the callback into the
		// DataCallback when it sends, so each message carries its own callback.
		iDataCallback = iCallBack;
		urlstr = urlstring;
		thread = new Thread(){
			public void run(){
				
				//发送给Handle的消息
				Message message = new Message();
				InputStream inputStream = null;
				InputStreamReader inputStreamReader = null;
				try {
					//请求
					URL url = new URL(urlstr);
					// Assigned under the lock that interrupt() polls, so a waiting caller sees the
					// connection as soon as it exists.
					synchronized (HttpConnectionThread.this) {
						httpURLConnection = (HttpURLConnection) url.openConnection();
					}
					// Only the connect phase is limited, to 20000 ms; reads have no timeout set
					// here.
					httpURLConnection.setConnectTimeout(timeout);
					httpURLConnection.connect();
					inputStream = httpURLConnection.getInputStream();
					//获取数据
					inputStreamReader = new InputStreamReader(inputStream,"utf8");
					char buf[] = new char[1024];
					String json = new String();
					int len;
					while ((len = inputStreamReader.read(buf)) != -1) {
						json = json.concat(new String(buf,0,len));
					}
					//成功发送Message
					message.what = 100;
					DataCallback dc = new DataCallback();
					dc._callback = iDataCallback;
					dc._data = json;
					message.obj = dc;
					handler.sendMessage(message);
				} catch (Exception ex) {
					message.what = 101;
					DataCallback dc = new DataCallback();
					dc._exp = ex;
					dc._callback = iDataCallback;
					message.obj = dc;
					handler.sendMessageDelayed(message, 500);
					ex.printStackTrace();
				}finally{
					try {
						if(httpURLConnection != null){
							httpURLConnection.disconnect();
						}
						if(inputStreamReader != null)
							inputStreamReader.close();
						if(inputStream != null)
							inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Clearing the field lets interrupt() stop waiting when the worker ends before
					// opening a connection.
					thread = null;
				}
			}
		};
		thread.start();
	}
	
	public void interrupt(){
		// Polls every 1 ms until the worker has published its connection or has ended.
		while(true){
			synchronized (this) {
				if(httpURLConnection != null || thread == null)
					break;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (httpURLConnection != null)
		{
			// Disconnecting makes a read blocked on the socket fail, so the worker reaches its
			// catch and finally blocks.
			httpURLConnection.disconnect();
		}
		try{
			Thread worker = thread;		// the worker clears the field when it ends
			if(worker != null){
				worker.interrupt();			//不算完， 在这里等等
				// Joining waits for the worker's finally block, so a previous request never
				// overlaps the next one.
				worker.join();
			}
		}catch(InterruptedException exp){
			exp.printStackTrace();
		}
		thread = null;
		httpURLConnection = null;
	}

}
