/*
 * Native URL balancer with a Java retry loop around getBestUrl.
 */
package zensaren;

import android.os.Handler;
import android.os.Message;

public class P2PSBalancer {
	private long _handle;
	public native void open(String[] urls);
	public native void addUrls(String[] urls, boolean disorder);
	public native String getBestUrl(boolean noDelay);
	public native String syncHostToUrl(String host, String url);
	public native void close();
	
	public interface IOnGetBaseURLCallback{
		public void onUrl(P2PSBalancer balancer, String url);
	}
	private Handler _handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == RETRY_GET_URL_MSG)
				getBestUrl((IOnGetBaseURLCallback)msg.obj, false);
		}};
	private static final int RETRY_GET_URL_MSG = 100;
	
	/**
	 * Polls the native choice until it is non-empty. A null or empty result schedules another try
	 * 100 ms later, without the random fallback, on the Handler's thread, which is the thread that
	 * built this object. The callback runs on that thread, and retries never stop on their own.
	 */
	public void getBestUrl(IOnGetBaseURLCallback cb, boolean randomIfNoBestDetected){
		String url = getBestUrl(randomIfNoBestDetected);
		if (url == null || url.equals("")){
			Message msg = new Message();
			msg.obj = cb;
			msg.what = RETRY_GET_URL_MSG;
			_handler.sendMessageDelayed(msg, 100);
		}else
			cb.onUrl(this, url);
	}
	
    static{
        try{
        	// @@@ load engine
        	System.loadLibrary("p2psclient");
        }catch(java.lang.Error e){
            e.printStackTrace();
        }
    }
}
