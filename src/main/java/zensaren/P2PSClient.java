/*
 * Native streaming client plus a Java pool of DataItem buffers. Ten free lists hold buffers by
 * size class, level i standing for 256 << i bytes, from 256 B to 128 KiB. _getDataItem takes a
 * buffer from the class big enough for the request, and releaseDataItem files a buffer under the
 * largest class it can fill; both work under the object's lock.
 */
package zensaren;

import java.util.LinkedList;
import java.util.List;

public class P2PSClient {
	
	public static final int formatAuto = 0;
	public static final int formatFPV = 1;
	public static final int formatFLV = 2;
	public static final int formatMP4 = 3;
	public static final int formatTS = 4;
	public static final int formatHLS = 5;
	public static final int formatVMS = 6;
	
	private long _handle;
	public native boolean open(Object context, P2PSManager manager, String url);
	public native boolean addFile(String vsid, String url, String saveName, int format, int startTime, int startClusterSize, int tmode);
	public native boolean removeFile(int index);
	public native int fileCount();
	public native void clear();
	public native boolean fileReady(int index);
	public native boolean error();
	public native boolean ready();
	public native int port();
	public native void play();
	public native void pause();
	public native boolean seek(int seekTime);
	public native byte[] get();
	public native void fill(DataItem it);
	
	private DataItem _data = new P2PSClient.DataItem();
	/**
	 * One shared DataItem is refilled on each call, so each call overwrites the previous result.
	 */
	public DataItem get2(){
		fill(_data);
		return _data;
	}
	
	private List<DataItem>[] _freeLists;
	
	/**
	 * Types pass to and from native code as ordinals, so reordering the constants changes their
	 * numbers.
	 */
	public static enum RawDataType{
		videoMime,		// 视频编码格式
		audioMime,		// 音频编码格式
		videoCfgData,	// 视频配置数据
		audioCfgData,	// 音频配置数据
		videoFrame,		// 视频编码帧（H.264/VPx），包括实时和映射文件两种
		audioFrame,		// 音频编码帧（aac/ogg/wav/amr），包括实时和映射文件两种
		fileHeader,		// 文件头，如mp4的moov/flv的头，或：m3u8的媒体索引内容
		fileBody,		// 文件中部分片段，包括ts/moof文件
		fileTailer,		// 文件尾巴
	};
	
	public static class DataItem{
		public DataItem(){
			data = new byte[1024*1024];
			size = 0;
			type = RawDataType.fileBody.ordinal();
		}
		
		public DataItem(int bufSize, int type){
			data = new byte[bufSize];
			size = 0;
			this.type = type;
		}
		
		public byte data[];
		public int size;
		public int type;
		public int dts;
		public int pts;
	}
	
	public P2PSClient(){
		super();
		
		// 初始化freelists，这些list里包含的byte数组的长度固定
		_freeLists = new List[10];
		for (int i = 0; i < 10; ++i){
			_freeLists[i] = new LinkedList<P2PSClient.DataItem>();
		}
	}
	
	/**
	 * Returns the smallest level whose class holds the size. For 1000 bytes, 256 and 512 are too
	 * small and 1024 fits, giving level 2; sizes above 131072 get no level.
	 */
	private int _calcSizeLevelToGet(int size){
		int orgSize = 256;
		for (int i = 0; i < 10; ++i){
			if (size <= orgSize)
				return i;
			orgSize <<= 1;
		}
		return -1;
	}
	
	/**
	 * Returns the largest level whose class size the buffer length reaches, so a pooled buffer
	 * always fits any request mapped to that level. For example, 3000 bytes gives level 3 (2048);
	 * lengths under 256 or from 256 KiB up are not pooled.
	 */
	private int _calcSizeLevelToRelease(int size){
		int orgSize = 256*1024;
		if (size >= orgSize)
			return -1;
		
		orgSize >>= 1;
		for (int i = 9; i >= 0; --i){
			if (size >= orgSize)
				return i;
			orgSize >>= 1;
		}
		
		return -1;
	}
	
	private DataItem _getDataItem(int bufSize, int type){		
		int l = _calcSizeLevelToGet(bufSize);
		// A request too large for any class, or an empty list, gets a new buffer of exactly the
		// requested size. A reused buffer keeps its old contents and may be larger than the
		// request.
		if (l == -1)
			return new DataItem(bufSize, type);
		List<DataItem> list = _freeLists[l];
		
		synchronized(this){
			if (list.isEmpty())
				return new DataItem(bufSize, type);
			
			DataItem it = list.get(0);
			it.size = 0;
			it.type = type;
			list.remove(0);
			
			return it;
		}
	}
	
	public void releaseDataItem(DataItem it){
		int l = _calcSizeLevelToRelease(it.data.length);
		if (l == -1)
			return;
		List<DataItem> list = _freeLists[l];
		// itsize is 256 << l, and a list stops growing once its count times itsize exceeds 1 MiB.
		// For example, level 9 (128 KiB) holds up to 9 items.
		int itsize = (int)Math.pow(2, l + 8);
		
		synchronized(this){
			if (list.size()*itsize > 1024*1024)
				return;
			list.add(it);
		}
	}
	
	public void freeAllDataItems(){
		synchronized(this){
			for (int i = 0; i < 10; ++i){
				_freeLists[i].clear();
			}
		}
	}
	
	public native int getRaw(List<DataItem> data, int maxCount);
	
	public native String getCurrentPlayVsid();
	
	public native boolean stopped();
	public native int duration();
	public native boolean isLive();
	public native void close();
	public native boolean noSignal();
	public native String getStatus();
	public native double getTimeCode();
	public native int getTime();
	public native int getOutSidePlayerStreamTime(int streamIndex);
	public native double getOutSidePlayerTimeCode(int streamIndex);
	public native int inTimeShiftMode();
	public native boolean bufferring();
	
	static{
        try{
        	// @@@load engine
            System.loadLibrary("p2psclient");
        }catch(java.lang.Error e){
            e.printStackTrace();
        }
	}
}
