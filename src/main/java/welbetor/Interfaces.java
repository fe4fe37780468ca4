package welbetor;

import java.util.Map;

/**
 * Define some callback interfaces for the P2PS player, like Android MediaPlayer
 * @see android.media.MediaPlayer.
 */ 
public class Interfaces {
	/**
	 * Notify the player is ready to play
	 */
	public interface OnPreparedListener
	{
		void onPrepared();
	}

	/**
	 * Notify the player is buffering and percent of buffer
	 */
	public interface OnBufferingUpdateListener
	{
		void onBufferingUpdate(int percent);
	}

	/**
	 * Notify the player has done playing
	 */
	public interface OnCompletionListener
	{
		void onCompletion();
	}

	/**
	 * Notify the player occur error
	 */
	public interface OnErrorListener
	{
		void onError(Exception ex, String text);
	}

	/**
	 * Notify if video size changed
	 */
	public interface OnVideoSizeChangedListener
	{
		void onVideoSizeChanged(int width, int height);
	}
	
	/**
	 * Notify the player has done seeking.
	 */
	public interface OnSeekCompleteListener
	{
		void onSeekComplete();
	}
	
	/**
	 * In P2PSMgr, when the service is not bound, the remote call fails or the connection drops,
	 * onData is called with err true, rtmfpget false and null data, so implementations must accept
	 * null data.
	 */
	public interface OnHttpResponse {
		/**
		 * Report the result of reading a file
		 * @param err: error happened
		 * @param rtmfpget: get via rtmfp
		 * @param data: data that was read
		 */
		public void onData(boolean err, boolean rtmfpget, byte[] data);
	}
	
	public interface OnHttpProgressResponse {
		/**
		 * Report the response header of the http get
		 * @param statusCode: status code like 200 for OK
		 * @param error: error happened
		 * @param headers: http header key/value
		 * @param contentLength: length of the content
		 */
		public void onResponseHeader(int statusCode, boolean error, Map<String, String> headers, long contentLength);
		
		public void onProgress(byte[] data, int length);
		
		/**
		 * Report the http get is all done. 
		 * @param rtmfpget: get via rtmfp
		 */
		public void onResponseEnd(boolean rtmfpget);
	}
	

	/**
	 * Callback if the data under file root path has been updated.
	 */
	public interface OnFileListChangedListener
	{
		void onChanged(String vsid);
	}

	/**
	 * Callback if the file download progress has been changed
	 */
	public interface OnFileDownloadProgressListener
	{
		/**
		 * P2PSMgr forwards the percent from the service unchanged and calls this on its main
		 * handler thread.
		 */
		void onProgress(String vsid, int percent);
	}

	/**
	 * Callback if the file download finished
	 */
	public interface OnFileDownloadFinishedListener
	{
		void onDownloadFinished(String vsid);
	}

	/**
	 * Callback if the file download being created
	 */
	public interface OnFileDownloadCreatedListener
	{
		void onCreated(String vsid);
	}
	
	/**
	 * Callback if the file download being failed
	 */
	public interface OnFileDownloadFailedListener
	{
		/**
		 * P2PSMgr passes an empty vsid when the request never reached the service or the service
		 * connection was lost.
		 */
		void onFailed(String vsid);
	}

	/**
	 * Callback if the Service is ready to provide local download file
	 */
	public interface OnServiceReadyListener
	{
		/**
		 * P2PSMgr calls this once per successful binding, so again after each automatic reconnect.
		 */
		void onServiceReady();
	}
	
}
