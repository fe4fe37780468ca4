package welbetor;

import android.view.Surface;
import welbetor.aidl.OnBufferingUpdateListener;
import welbetor.aidl.OnFileDownloadCreatedListener;
import welbetor.aidl.OnFileDownloadFailedListener;
import welbetor.aidl.OnFileDownloadFinishedListener;
import welbetor.aidl.OnFileDownloadProgressListener;
import welbetor.aidl.OnFileListChangedListener;
import welbetor.aidl.OnHttpResponse;
import welbetor.aidl.OnVideoSizeChangedListener;

/**
 * The binder of P2PSService: one playback session and the download manager.
 */
interface IP2PSRemote {
	// playback session
	boolean beginPlay(String type);
	void endPlay();
	boolean addFile(String urls, String streamers, String opts, int start, int duration, int index, int format);
	boolean removeFile(int index);
	void clear();
	int fileCount();
	boolean fileReady(int index);
	boolean stopped();
	String getStatus();
	boolean seek(int t);
	boolean isLive();
	void pause();
	void play();
	int duration();
	boolean ready();
	boolean error();
	int port();
	boolean noSignal();
	double getOutSidePlayerTimeCode(int outsideTime);
	int getOutSidePlayerStreamTime(int outsideTime);
	int inTimeShiftMode();
	boolean bufferring();
	String getCurrentPlayVsid();

	// raw playback
	boolean usingRaw();
	void setSurface(in Surface surface);
	boolean isEof();
	int getRawTime();
	boolean rawBufferring();
	long getRawBufferLength();
	String getSupportedVideoCodecList();
	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l);
	void setOnBufferingUpdateListener(OnBufferingUpdateListener l);

	// download manager
	void setMaxDownload(int maxDownloads);
	int getMaxDownloads();
	boolean setDownloadType(String vsid, int type, boolean downloadImd);
	void setAllowP2P(boolean allow);
	boolean removeFileByID(String vsid);
	boolean addCacheRoot(String root, boolean resetP2P);
	boolean removeCacheRoot(String root, boolean removeVideo);
	String getCacheRoots();
	boolean enableLocalStorage(boolean enable);
	String getFiles();
	String getFileInfo(String vsid);
	boolean existsFile(String vsid);
	boolean createDownload(String urls, String streamers, String opts, int type, int format, OnFileDownloadCreatedListener onCreate, OnFileDownloadFailedListener onFailed);
	boolean cacheSpaceTooSmall();
	void allowDownload(int allow, boolean background);
	int getAllowDownload();
	boolean getAllowDownloadBackground();
	boolean isCurrentAllowDownload();
	void setBackground(boolean back);
	void setOnFileListChangedListener(OnFileListChangedListener l);
	void setOnFileDownloadProgressListener(OnFileDownloadProgressListener l);
	void setOnFileDownloadFinishedListener(OnFileDownloadFinishedListener l);
	void startPullEvents();
	void stopPullEvents();
	void readHttpRtmfpFile(String httpUrls, String rtmfpUrls, String filePath, OnHttpResponse cb);
}
