/*
 * Java face of the native cache and download manager in p2psclient. Files are addressed by vsid,
 * and cache roots and download limits are set through native calls. Events can be queued and read
 * back into a P2PSMgrEventInfo, or sent with dispatchEvent. As in the other wrappers, _handle is
 * never touched by Java code, and a failed library load is only printed.
 */
package zensaren;

import welbetor.Interfaces;

public class P2PSManager {
	private long _handle;
	public native boolean open(String p2pConfig);
	public native void close();
	public native void setAllowP2P(boolean allow);
	public native boolean existsFile(String vsid);
	public native boolean removeFile(String vsid);
	public native String getFiles();
	public native String getFileInfo(String vsid);
	public native String getCacheRoots();
	public native boolean removeCacheRoot(String root, boolean immidiate);
	public native boolean addCacheRoot(String root, boolean tailer);
	public native boolean cacheSpaceTooSmall();
	public native void setMaxDownload(int max);
	public native int getMaxDownloads();
	public native void allowDownload(boolean allow);
	public native boolean createDownload(String vsid, String url, String path, int priority, int flags);
	public native boolean setDownloadType(String vsid, int newPriority, boolean newFlags, String newToken);
	public native void dispatchEvent(int code, String vsid, String extra);
	public native void enableEventsQueue(boolean enable);
	public native boolean pullEvent(P2PSMgrEventInfo event);
	
	public native void readHttpRtmfpFile(String vsid, String url, String path, Interfaces.OnHttpResponse onResponse);
	
	/**
	 * Plain public fields with no constructor logic, so one instance can be reused across
	 * pullEvent calls.
	 */
	public static class P2PSMgrEventInfo{
		public int eventCode;
		public String vsid;
		public String eventId;
	}
	
	static{
        // System.loadLibrary does nothing if p2psclient is already loaded, so each wrapper class
        // can request it on its own.
        try{
        	// @@@load engine
            System.loadLibrary("p2psclient");
        }catch(java.lang.Error e){
            e.printStackTrace();
        }
	}
	
	public static final int evMgrCose = 0;
	public static final int evFileOpen = 1;
	public static final int evFileClose = 2;
	public static final int evFileCreatePlayOK = 3;
	public static final int evFilePlayHeadChanged = 4;
	public static final int evFileCreatePlayFailed = 5;
	public static final int evFileCreateDownloadOK = 6;
	public static final int evFileCreateDownloadFailed = 7;
	public static final int evFileListChanged = 8;
	public static final int evFileDownloadProgress = 9;
	public static final int evFileDownloadFinished = 10;
}
