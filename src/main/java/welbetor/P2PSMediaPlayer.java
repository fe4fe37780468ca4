/*
 * Plays a media stream pulled from a P2PSClient by feeding its items into Android MediaCodec
 * decoders on a dedicated play thread. start() launches PlayThread, whose loop in _doRun pulls
 * batches from the client and routes each item through deliverFrame into a per-track pending
 * queue. From there tryEnqueueVideoFrame and tryEnqueueAudioFrame push items into the decoders,
 * and _doRender drains decoder output: video frames are released to the Surface, timed against the
 * SoundPlayer clock, and audio PCM is posted to the SoundPlayer. Mime items carry JSON that builds
 * the MediaFormat, and a header item whose bytes differ from the stored one makes the decoder be
 * recreated. Surface changes are recorded under the object's lock and applied by the play thread,
 * which rebuilds the video decoder and replays the stored mime and header. Buffering, end of
 * stream and video size changes reach the caller as Handler messages or through polled flags.
 */
package welbetor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import zensaren.P2PSClient;

/**
 * The volatile flags are shared with the caller's thread while the play thread runs. Decoders,
 * pending queues and held buffer indices are driven by the play thread, and stop() touches the
 * queues only after joining it.
 */
@SuppressLint("NewApi")
public class P2PSMediaPlayer {
    private Surface _surface;
    /**
     * Set by setSurface and consumed by the play thread at its next pass, both under the object's
     * lock.
     */
    private volatile boolean _changeSurface;
    private P2PSClient _client;
    private MediaCodec _videoDec;
    private MediaCodec _audioDec;
    private Thread _playThread;
    private volatile boolean _quit;
    /**
     * True until the first batch is large enough or the client stops; while it is true the loop
     * keeps reading and does not decode.
     */
    private boolean _justStart;
    private volatile boolean _paused;
    private volatile boolean _bufferring;
    /**
     * Set when a stopped client returns an empty batch, or when a type 8 item arrives; from then
     * on _sendStreamEof queues end markers and tryDequeueFrames checks for drained tracks.
     */
    private volatile boolean _streamEof;
    /**
     * Set by tryDequeueFrames once every track that has a decoder has drained; read by eof().
     */
    private volatile boolean _eof;
    private MediaFormat _vformat;
    /**
     * The last mime and header items are kept rather than returned to the client, so they can be
     * replayed into a new video decoder after a surface change.
     */
    private P2PSClient.DataItem _videoMime;
    private P2PSClient.DataItem _videoHeader;
    private MediaFormat _aformat;
    private P2PSClient.DataItem _audioMime;
    private P2PSClient.DataItem _audioHeader;
    private int _avlVideoInputBuf = -1;
    private int _avlAudioInputBuf = -1;
    /**
     * Index of an output buffer already dequeued but not yet released, or -1 when none; while one
     * is held, no further output is dequeued for that track.
     */
    private int _avlVideoOutputBuf = -1;
    private int _avlAudioOutputBuf = -1;
    /**
     * Filled by dequeueOutputBuffer and read again later, when the held buffer is finally rendered
     * or posted.
     */
    private MediaCodec.BufferInfo _videoInfo = new MediaCodec.BufferInfo();
    private MediaCodec.BufferInfo _audioInfo = new MediaCodec.BufferInfo();

    /**
     * Items not yet accepted by a decoder; new items join at the tail and only the head is ever
     * submitted, so stream order is kept.
     */
    private List<P2PSClient.DataItem> _videoQueue = new LinkedList<>();
    private List<P2PSClient.DataItem> _audioQueue = new LinkedList<>();

    /**
     * Ascending list of video input times in microseconds, used to give decoder output a
     * presentation time when the decoder reports none.
     */
    static class TimeQueue
    {
        /**
         * Sentinel for no time; enqueue rejects it and the dequeue methods return it when nothing
         * matches.
         */
        public static long INVALID_TIME = Long.MIN_VALUE;

        private List<Long> _times = new LinkedList<>();
        /**
         * Last time handed out, or after an unmatched dequeueFrom, the time that was asked for.
         */
        private long _lastOutputTime;

        public TimeQueue()
        {
            reset();
        }

        public void reset()
        {
            _times.clear();
            _lastOutputTime = INVALID_TIME;
        }

        public long getLastOutputTime()
        {
            return _lastOutputTime;
        }

        /**
         * Insertion sort scanning from the tail: with [10,30], enqueuing 20 stops at 10 and
         * inserts at index 1, giving [10,20,30]. An equal value goes after its equals, so [10,20]
         * plus 20 gives [10,20,20]; duplicates are kept.
         */
        public boolean enqueue(long t)
        {
            if(t == INVALID_TIME) return false;
            for(int i=_times.size()-1; i>=0; i--){
                long currentTime = _times.get(i);
                if(t > currentTime){
                    _times.add(i+1, t);
                    return true;
                }
            }
            // Reached when the list is empty or t is not greater than any entry, so t becomes the
            // new head.
            _times.add(0, t);
            return true;
        }

        /**
         * Removes the earliest time and records it as the last output time.
         */
        public long dequeue()
        {
            if(_times.size() == 0) return INVALID_TIME;
            _lastOutputTime = _times.get(0);
            _times.remove(0);
            return _lastOutputTime;
        }

        /**
         * Removes every leading entry not later than t and returns the largest one removed: with
         * [10,20,30] and t=25 it removes 10 and 20, returns 20 and leaves [30]. With t=5 nothing
         * is removed, 5 is recorded and INVALID_TIME is returned.
         */
        public long dequeueFrom(long t)
        {
            if(t == INVALID_TIME) return dequeue();
            boolean found = false;
            for(int i=0; i<_times.size(); i++){
                long currentTime = _times.get(i);
                if(currentTime <= t){
                    _lastOutputTime = currentTime;
                    _times.remove(i);
                    // Steps back after the removal so the element that moved into slot i is
                    // checked next.
                    i--;
                    found = true;
                }else{
                    break;
                }
            }
            if(!found){
                _lastOutputTime = t;
                return INVALID_TIME;
            }
            return _lastOutputTime;
        }

        public int size()
        {
            return _times.size();
        }
    }

    /**
     * Its getTimeStamp is the clock that video frames are matched against; it is created anew by
     * each start() and released by stop().
     */
    private SoundPlayer _audPlayer;
    /**
     * Sent means an end marker was queued for that decoder; Out means the decoder produced a
     * buffer flagged end of stream. Both reset whenever the decoder is released.
     */
    private boolean _audioEofSent;
    private boolean _videoEofSent;
    private boolean _audioEofOut;
    private boolean _videoEofOut;
    /**
     * pts of the newest data item received from the client for each track, in the client's units
     * (multiplied by 1000 to get decoder microseconds); getBufferLength uses them.
     */
    private int _videoQueueEndPts;
    private boolean _videoQueueEndPtsSet;
    private int _audioQueueEndPts;
    private boolean _audioQueueEndPtsSet;
    private TimeQueue _vTimeQueue = new TimeQueue();

    private Handler _handler;
    private int _width;
    private int _height;
    /**
     * Sample aspect ratio read from the video mime JSON; 0 in either field disables the size
     * correction in tryDequeueFrames.
     */
    private int _sarNum;
    private int _sarDen;

    /**
     * Holds the player only for the duration of the run and drops the reference when the loop
     * exits.
     */
    static class PlayThread extends Thread
    {
        private P2PSMediaPlayer _player;

        PlayThread(P2PSMediaPlayer player){
            _player = player;
        }

        public void run()
        {
            _player._doRun();
            _player = null;
            super.run();
            try {
                finalize();
            }catch(Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Sent after the decoder reports a new output format, once _width and _height hold the
     * aspect-corrected size; MSG_BUFFER_UPDATE is sent during initial and low-buffer buffering.
     */
    public final static int MSG_VIDEO_SIZE = 100;
    private final static int MSG_BUFFER_UPDATE = 101;

    /**
     * Only stores its arguments; nothing plays until start().
     */
    public P2PSMediaPlayer(final Context context, P2PSClient client, Surface surface, Handler handler){
        _surface = surface;
        _client = client;
        _handler = handler;
    }

    /**
     * Builds a comma-separated list of stream codec names for which a video decoder exists, e.g.
     * an avc decoder adds "h264,avc,avc1". Below API 16 the result is empty, and two decoders of
     * one type add its names twice.
     */
    public static String getSupportedVideoCodecList(boolean justHardware){
        String decCodecList = "";
        if(Build.VERSION.SDK_INT < 16) return decCodecList;
        int cnt;
        MediaCodecInfo[] codecInfos = null;
        // API 21 and later enumerate through a MediaCodecList instance, while older levels use the
        // static count and index accessors.
        if(Build.VERSION.SDK_INT >= 21) {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            codecInfos = codecList.getCodecInfos();
            cnt = codecInfos.length;
        }else{
            cnt = MediaCodecList.getCodecCount();
        }
        for(int i=0; i<cnt; i++) {
            MediaCodecInfo codecInfo;
            if(Build.VERSION.SDK_INT >= 21) {
                codecInfo = codecInfos[i];
            }else {
                codecInfo = MediaCodecList.getCodecInfoAt(i);
            }
            Log.v("P2PSService", "codec name: "+codecInfo.getName());
            String[] types = codecInfo.getSupportedTypes();
            String sdata = "";
            for(int k=0; types!=null && k<types.length; k++){
                sdata += types[k];
                sdata += ",";
            }
            // With justHardware set, only the decoder with exactly this name is left out.
            if(justHardware && codecInfo.getName().equals("OMX.google.hevc.decoder")) continue;
            if(codecInfo.isEncoder()){
                Log.v("P2PSService", "encoder types: "+sdata);
            }else{
                Log.v("P2PSService", "decoder types: "+sdata);
                if(types==null || types.length==0) continue;
                for(int j=0; j<types.length; j++){
                    if(types[j].startsWith("video/")){
                        if(types[j].endsWith("/avc")){
                            // The separator goes in only once the list has content, so the result
                            // never starts with a comma.
                            if(decCodecList.length() != 0){
                                decCodecList += ",";
                            }
                            decCodecList += "h264";
                            decCodecList += ",avc";
                            decCodecList += ",avc1";
                        }else if(types[j].endsWith("/hevc")){
                            if(decCodecList.length() != 0){
                                decCodecList += ",";
                            }
                            decCodecList += "h265";
                            decCodecList += ",hevc";
                        }else if(types[j].endsWith("/mp4v-es")){
                            if(decCodecList.length() != 0){
                                decCodecList += ",";
                            }
                            decCodecList += "mp4v";
                        }else if(types[j].endsWith("/3gpp")){
                            if(decCodecList.length() != 0){
                                decCodecList += ",";
                            }
                            decCodecList += "h263";
                        }
                    }
                }
            }
        }
        return decCodecList;
    }

    public int getWidth(){
        return _width;
    }

    public int getHeight(){
        return _height;
    }

    /**
     * Stops any running play thread first, so at most one runs, then resets the per-run flags;
     * _bufferring stays true until the initial batch is ready.
     */
    public void start(){
        stop();
        _justStart = true;
        _quit = false;
        _paused = false;
        _bufferring = true;
        _streamEof = false;
        _audioEofSent = false;
        _videoEofSent = false;
        _videoQueueEndPtsSet = false;
        _audioQueueEndPtsSet = false;
        _audioQueueEndPts = 0;
        _audioQueueEndPts = 0;
        _eof = false;
        _playThread = new PlayThread(this);
        _audPlayer = new SoundPlayer(_playThread);
        _playThread.start();
        // Priority is raised after the thread has started.
        _playThread.setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Each pass: wait while paused or while the client is not ready, read a batch unless enough is
     * buffered, apply any surface change, hand items to the queues, feed the decoders, queue end
     * markers, drain output, then choose how long the next read may wait.
     */
    protected void _doRun(){
        List<P2PSClient.DataItem> items = new LinkedList<P2PSClient.DataItem>();
        boolean enoughData = false;
        int needMoreDataSleepMS = -1;
        while(!_quit){
            // Waits in 5 ms steps while paused, or while the client is neither ready nor stopped.
            for(;(_paused || !_client.ready() && !_client.stopped()) && !_quit;) {
                if(!_quit) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException exp) {
                    }
                }
            }
            if(_quit) break;
            if(!enoughData) {
                // Passes the wait computed at the end of the previous pass, or -1 on the first
                // pass.
                _client.getRaw(items, needMoreDataSleepMS);
                if (items.isEmpty() && _client.stopped()) {
                    _streamEof = true;
                }
                // Initial buffering: while fewer than 50 items are at hand and the client is still
                // running, notify and go round again without decoding anything.
                if (_justStart && items.size() < 50 && !_client.stopped()) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException exp) {
                    }
                    _handler.sendEmptyMessage(MSG_BUFFER_UPDATE);
                    continue;
                } else if (_justStart) {
                    _handler.sendEmptyMessage(MSG_BUFFER_UPDATE);
                }
                _bufferring = false;
                _justStart = false;
            }
            // Shares the lock with setSurface. Pushing header, then mime, onto the head leaves the
            // queue as [mime, header, ...], so the next pass rebuilds the decoder for the new
            // surface before any data arrives.
            synchronized (this){
                if(_changeSurface){
                    Log.v("P2PSService", "Apply change surface request");
                    _changeSurface = false;
                    _releaseVideoDec();
                    if(_videoMime != null){
                        if(_videoHeader != null) _videoQueue.add(0, _videoHeader);
                        _videoQueue.add(0, _videoMime);
                    }
                }
            }//mutex

            // Remembered so the pass ends with a short sleep when nothing arrived, instead of
            // spinning.
            boolean sourceEmpty = items.isEmpty();
            while(!items.isEmpty() && !_quit){
                P2PSClient.DataItem item = items.get(0);
                items.remove(0);
                // With false, deliverFrame appends the item to its track's queue and tries the
                // head once.
                deliverFrame(item, false);
            }

            // Keeps submitting head items until the queue empties or the decoder refuses one, for
            // example because it has no free input buffer.
            while(!_videoQueue.isEmpty() && !_quit && tryEnqueueVideoFrame(_videoQueue.get(0), true)){}
            while(!_audioQueue.isEmpty() && !_quit && tryEnqueueAudioFrame(_audioQueue.get(0), true)){}
            _sendStreamEof();
            _doRender();
            enoughData = false;
            // In microseconds. Below 0.1 s with the client still running, the player goes back to
            // buffering and notifies the caller.
            long bufLen = getBufferLength();
            if(bufLen < 100000 && !_client.stopped()){
                _justStart = false;
                _bufferring = true;
                _handler.sendEmptyMessage(MSG_BUFFER_UPDATE);
            }
            // Above 30 s the next read is skipped. If a decoder's queue is empty, or the audio
            // player holds under 16384 pending bytes, reading still happens, with a 5 s wait.
            if(bufLen >= 30*1000000L){
                enoughData = true;
                needMoreDataSleepMS = 1000;
                if(_videoDec != null && _videoQueue.isEmpty()){
                    enoughData = false;
                    needMoreDataSleepMS = 5*1000;
                }
                if(_audioDec != null && _audioQueue.isEmpty() && _audPlayer.getPendingBytes()<16384){
                    enoughData = false;
                    needMoreDataSleepMS = 5*1000;
                }
            }else{
                // Wait equals the shortfall to 30 s in ms: a 20,000,000 µs buffer gives
                // (30,000,000 - 20,000,000) / 1000 = 10000.
                needMoreDataSleepMS = (int)((30*1000000L-bufLen) / 1000);
                if(needMoreDataSleepMS <= 0){
                    needMoreDataSleepMS = 1000;
                }
            }
            if(sourceEmpty && !_quit){
                try{
                    Thread.sleep(5);
                }catch(InterruptedException exp){}
            }
        }
        // Decoders are released on the play thread itself once the loop ends.
        _releaseVideoDec();
        _releaseAudioDec();
    }

    /**
     * Queues one end-of-stream item per existing decoder, only once per decoder, behind any
     * pending input.
     */
    private void _sendStreamEof(){
        if(!_streamEof) return;
        if(_videoDec != null && !_videoEofSent){
            _videoEofSent = true;
            _videoQueue.add(new P2PSClient.DataItem(0, 8));
        }
        if(_audioDec != null && !_audioEofSent){
            _audioEofSent = true;
            _audioQueue.add(new P2PSClient.DataItem(0, 8));
        }
    }

    /**
     * Only records the request; the play thread applies it on its next pass. The same instance or
     * an equal surface is ignored, while null or an invalid surface is still accepted and only
     * logged.
     */
    public void setSurface(Surface surface){
        synchronized (this) {
            if (surface == _surface) {
                Log.v("P2PSService", "Surface is the same");
                return;
            }
            if (surface != null && _surface != null && _surface.equals(surface)) {
                Log.v("P2PSService", "Surface is the same");
                return;
            }
            if (surface != null && !surface.isValid()) {
                Log.v("P2PSService", "Change surface with a bad surface");
            }
            _surface = surface;
            _changeSurface = true;
            Log.v("P2PSService", "Change surface request");
        }
    }

    public boolean bufferring(){
        return _bufferring;
    }

    /**
     * The audio player is paused first; the play loop then idles in its wait at the top of the
     * next pass.
     */
    public void pause(){
        if(_audPlayer != null) _audPlayer.pause();
        _paused = true;
    }

    /**
     * Audio player clock, with -1 mapped to 0; returns 0 when no audio player exists.
     */
    public long getTime(){
        if(_audPlayer != null){
            long t = _audPlayer.getTimeStamp();
            if(t == -1) t = 0;
            return t;
        }else{
            return 0;
        }
    }

    /**
     * Microseconds of media queued ahead of audio output: the later of the two end pts times 1000,
     * minus the audio player's frame timestamp. With ends 12000 and 11500 and an output at
     * 9,000,000 µs this returns 12,000,000 - 9,000,000 = 3,000,000.
     */
    public long getBufferLength(){
        if(_audPlayer == null) return 0;
        int endPTS;
        if(_videoQueueEndPtsSet && _audioQueueEndPtsSet){
            // The later end is picked by the sign of the difference.
            if(_videoQueueEndPts - _audioQueueEndPts > 0){
                endPTS = _videoQueueEndPts;
            }else{
                endPTS = _audioQueueEndPts;
            }
        }else if(_videoQueueEndPtsSet){
            endPTS = _videoQueueEndPts;
        }else if(_audioQueueEndPtsSet){
            endPTS = _audioQueueEndPts;
        }else{
            return 0;
        }
        long outPTS = _audPlayer.getFrameTimeStamp();
        if(outPTS == -1){
            //has no valid data yet.
            return ((long)endPTS) * 1000L;
        }
        long end = ((long)endPTS)*1000L;
        if(end-outPTS > 0){
            return end-outPTS;
        }
        return 0;
    }

    /**
     * Without an audio player (never started, or stopped) playback is started from scratch.
     */
    public void resume(){
        _paused = false;
        if(_audPlayer != null) _audPlayer.resume();
        else{
            start();
        }
    }

    public boolean eof(){
        return _eof;
    }

    /**
     * Interrupts and joins, so the play thread has released the decoders before the audio player
     * is released and the queues are cleared.
     */
    public void stop(){
        _quit = true;
        if(_playThread != null){
            _playThread.interrupt();
            try{
                _playThread.join();
            }catch(InterruptedException exp){
                exp.printStackTrace();
            }
            _playThread = null;
        }
        if(_audPlayer != null) _audPlayer.release();
        _audPlayer = null;
        _videoQueue.clear();
        _audioQueue.clear();
        _bufferring = false;
    }

    /**
     * Repeats tryDequeueFrames. It returns when nothing happened, loops at once while video output
     * moves or stays idle, and when a video frame is held waiting for its time it either goes back
     * to feed input or sleeps 5 ms if the audio player is full.
     */
    private void _doRender(){
        while(!_quit){
            int dr = tryDequeueFrames();
            int ar = dr>>8;
            // The low bits equal 1 only when a video frame was dequeued and left waiting; a
            // rendered frame sets 3 and no video activity leaves 0, e.g. 0x303 gives 3.
            int vr = dr&15;
            if(dr == 0) break;
            else if(vr != 1) continue;
            if(!_audPlayer.full()) break;
            try{
                Thread.sleep(5);
            }catch(InterruptedException exp){}
        }
    }

    @SuppressLint("NewApi")
    private void _releaseVideoDec(){
        if(_videoDec != null) {
            try {
                _videoDec.stop();
            } catch (Error exp) {
                exp.printStackTrace();
            }catch(Exception exp){
                exp.printStackTrace();
            }
            try {
                _videoDec.release();
            } catch (Error exp) {
                exp.printStackTrace();
            }catch(Exception exp){
                exp.printStackTrace();
            }
        }
        _videoDec = null;
        _avlVideoInputBuf = -1;
        _avlVideoOutputBuf = -1;
        _videoEofSent = false;
        _videoEofOut = false;
        _vTimeQueue.reset();
    }

    @SuppressLint("NewApi")
    private void _releaseAudioDec(){
        if(_audioDec != null) {
            try {
                _audioDec.stop();
            } catch (Error exp) {
                exp.printStackTrace();
            }catch(Exception exp){
                exp.printStackTrace();
            }
            try {
                _audioDec.release();
            } catch (Error exp) {
                exp.printStackTrace();
            }catch(Exception exp){
                exp.printStackTrace();
            }
        }
        _audioDec = null;
        _avlAudioInputBuf = -1;
        _avlAudioOutputBuf = -1;
        _audioEofSent = false;
        _audioEofOut = false;
    }

    @SuppressLint("NewApi")
    private boolean deliverFrame(P2PSClient.DataItem item, boolean inVideoQueue){
        boolean ok = false;
        if(item.type == 0 || item.type == 2 || item.type == 4){
            if(item.type == 4 && !inVideoQueue){
                _videoQueueEndPts = item.pts;
                _videoQueueEndPtsSet = true;
            }
            if(tryEnqueueVideoFrame(item, inVideoQueue)) ok = true;
        }else if(item.type == 1 || item.type == 3 || item.type == 5){
            if(item.type == 5 && !inVideoQueue){
                _audioQueueEndPts = item.pts;
                _audioQueueEndPtsSet = true;
            }
            if(tryEnqueueAudioFrame(item, inVideoQueue)) ok = true;
        }else if(item.type == 8){
            _streamEof = true;
            _client.releaseDataItem(item);
            ok = true;
        }else{
            _client.releaseDataItem(item);
            ok = true;
        }
        return ok;
    }

    @SuppressLint("NewApi")
    private boolean tryEnqueueVideoFrame(P2PSClient.DataItem item, boolean inQueue){
        if(!inQueue){
            _videoQueue.add(item);
            item = _videoQueue.get(0);
            inQueue = true;
        }
        boolean ok = false;
        switch(item.type) {
            case 4:
            case 2:
            case 8: {
                // A header equal to the stored one keeps the current decoder; a different header
                // releases it so it is recreated below.
                if(item.type == 2 && _vformat != null){
                    boolean recreate = true;
                    if(_videoDec != null && sameDataItem(_videoHeader, item)) recreate = false;
                    if(recreate && _videoDec != null){
                        _releaseVideoDec();
                    }
                }
                // The decoder is created lazily once a mime item has set _vformat; if creation
                // fails it is released and the item falls through to the discard branch below.
                if(_videoDec == null && _vformat != null){
                    try {
                        _videoDec = MediaCodec.createDecoderByType(_vformat.getString(MediaFormat.KEY_MIME));
                        _videoDec.configure(_vformat, _surface, null, 0);
                        _videoDec.start ();
                        _vTimeQueue.reset();
                    }catch(Throwable e){
                        e.printStackTrace();
                        _releaseVideoDec();
                    }
                }
                int inputBufIdx = -1;
                if(_videoDec != null) {
                    for(;;) {
                        try {
                            // A timeout of 0 returns at once; a negative index means no free
                            // buffer, and the item then stays at the head for a later pass.
                            inputBufIdx = _videoDec.dequeueInputBuffer(0);
                        }catch(Exception exp){
                            _releaseVideoDec();
                            break;
                        }catch(Error exp){
                            _releaseVideoDec();
                            break;
                        }
                        break;
                    }
                    if(inputBufIdx >= 0) {
                        try {
                            ByteBuffer buf;
                            if(Build.VERSION.SDK_INT >= 21) {
                                buf = _videoDec.getInputBuffer(inputBufIdx);
                            }else{
                                buf = _videoDec.getInputBuffers()[inputBufIdx];
                            }
                            buf.put(item.data, 0, item.size);
                            if (item.type == 4) {//data
                                // Client pts times 1000 gives decoder microseconds, e.g. 40
                                // becomes 40000; the time is also stored for outputs that come
                                // back without one.
                                long pts = item.pts*1000L;
                                _vTimeQueue.enqueue(pts);
                                _videoDec.queueInputBuffer(inputBufIdx, 0, item.size, pts, 0);
                            } else if (item.type == 2) {//header
                                _videoDec.queueInputBuffer(inputBufIdx, 0, item.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                            } else if (item.type == 8) {//EOF
                                _videoDec.queueInputBuffer(inputBufIdx, 0, item.size, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        }catch(Exception e){
                            _releaseVideoDec();
                        }catch(Error e){
                            _releaseVideoDec();
                        }
                        // The item leaves the queue even when queueing threw, since the decoder
                        // has then been released.
                        _videoQueue.remove(0);
                        // Headers are kept for comparison and replay; every other item goes back
                        // to the client.
                        if (item.type == 2) _videoHeader = item;
                        else _client.releaseDataItem(item);
                        ok = true;
                    }else{
                        // No free input buffer: the header stays at the queue head but is already
                        // stored.
                        if (item.type == 2) _videoHeader = item;
                    }
                }else{
                    // Without a decoder (no format yet, or creation failed) the item is dropped,
                    // though a header is still stored.
                    _videoQueue.remove(0);
                    if (item.type == 2) _videoHeader = item;
                    else _client.releaseDataItem(item);
                    ok = true;
                }
                break;
            }
            // Before switching format, an existing decoder is flushed and its output drained. If a
            // video output buffer is still held, false leaves the mime at the head to be retried.
            case 0:{//video mime response
                if(_videoDec != null){
                    try{
                        _videoDec.flush();
                    }catch(Exception e){}
                    tryDequeueFrames();
                    if(_avlVideoOutputBuf != -1){
                        return false;
                    }
                    _releaseVideoDec();
                }
                _videoQueue.remove(0);
                // The payload is JSON with mime, width, height and optional sarNum and sarDen.
                String cfg = new String(item.data, 0, item.size);
                String mime = "";
                int width = 0;
                int height = 0;
                try {
                    JSONObject mimeInfo = new JSONObject(cfg);
                    mime = mimeInfo.getString("mime");
                    width = mimeInfo.getInt("width");
                    height = mimeInfo.getInt("height");
                    _sarNum = mimeInfo.optInt("sarNum", 0);
                    _sarDen = mimeInfo.optInt("sarDen", 0);
                    if(width!=0 && height!=0) {
                        // E.g. 1080 % 16 = 8, so the width becomes 1088; the height is not
                        // rounded.
                        if(width%16 != 0) {
                            width += 16 - (width % 16); //round the width up to a multiple of 16
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A missing or zero size, including a JSON parse failure, falls back to 1280x720.
                if(width == 0 || height == 0){
                    width = 1280;
                    height = 720;
                }
                // Only h264 and h265 are mapped. For any other mime, _vformat keeps its previous
                // value, and if that is null no decoder is created and video items are dropped.
                if(mime.equals("video/h264")) {
                    mime = "video/avc";
                    try {
                        _vformat = new MediaFormat();
                        _vformat.setString(MediaFormat.KEY_MIME, mime);
                        // One byte per pixel of the rounded size, e.g. 1088 * 720 = 783,360.
                        _vformat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
                        _vformat.setInteger(MediaFormat.KEY_WIDTH, width);
                        _vformat.setInteger(MediaFormat.KEY_HEIGHT, height);
                    } catch (Exception e) {
                        e.printStackTrace();
                        _releaseVideoDec();
                    } catch (Error e) {
                        e.printStackTrace();
                        _releaseVideoDec();
                    }
                }else if(mime.equals("video/h265")) {
                    mime = "video/hevc";
                    try {
                        _vformat = new MediaFormat();
                        _vformat.setString(MediaFormat.KEY_MIME, mime);
                        _vformat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
                        _vformat.setInteger(MediaFormat.KEY_WIDTH, width);
                        _vformat.setInteger(MediaFormat.KEY_HEIGHT, height);
                    } catch (Exception e) {
                        e.printStackTrace();
                        _releaseVideoDec();
                    } catch (Error e) {
                        e.printStackTrace();
                        _releaseVideoDec();
                    }
                }
                // Kept, not returned to the client, so it can be replayed after a surface change.
                _videoMime = item;
                ok = true;
                break;
            }
            // Unknown types are returned to the client.
            default: {
                _videoQueue.remove(0);
                _client.releaseDataItem(item);
                ok = true;
                break;
            }
        }
        return ok;
    }

    /**
     * True when both are the same reference, including both null; otherwise type, size and each of
     * the first size bytes must match.
     */
    private static boolean sameDataItem(P2PSClient.DataItem data1, P2PSClient.DataItem data2){
        if(data1 == data2) return true;
        if(data1 == null) return false;
        if(data2 == null) return false;
        if(data1.type != data2.type) return false;
        if(data1.size != data2.size) return false;
        for(int i=0; i<data1.size; i++){
            if(data1.data[i] != data2.data[i]) return false;
        }
        return true;
    }

    @SuppressLint("NewApi")
    private boolean tryEnqueueAudioFrame(P2PSClient.DataItem item, boolean inQueue){
        if(!inQueue){
            _audioQueue.add(item);
            item = _audioQueue.get(0);
            inQueue = true;
        }
        boolean ok = false;
        switch(item.type) {
            case 3:
            case 5:
            case 8:
                if(item.type == 3 && _aformat != null){
                    boolean recreate = true;
                    if(_audioDec != null && sameDataItem(_audioHeader, item)) recreate = false;
                    if(recreate && _audioDec != null){
                        _releaseAudioDec();
                    }
                }
                if(_audioDec == null && _aformat != null) {
                    try {
                        _audioDec = MediaCodec.createDecoderByType(_aformat.getString(MediaFormat.KEY_MIME));
                        _audioDec.configure(_aformat, null, null, 0);
                        _audioDec.start();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        _releaseAudioDec();
                    }
                }
                int inputBufIdx = -1;
                // A failure here releases the decoder, so the item is then dropped by the branch
                // below.
                if(_audioDec != null) {
                    try {
                        inputBufIdx = _audioDec.dequeueInputBuffer(0);
                    }catch(Throwable e){
                        e.printStackTrace();
                        _releaseAudioDec();
                    }
                }
                if(_audioDec != null) {
                    if (inputBufIdx >= 0) {
                        try {
                            ByteBuffer buf;
                            if(Build.VERSION.SDK_INT >= 21) {
                                buf = _audioDec.getInputBuffer(inputBufIdx);
                            }else {
                                buf = _audioDec.getInputBuffers()[inputBufIdx];
                            }
                            buf.put(item.data, 0, item.size);
                            if (item.type == 5) {//data
                                _audioDec.queueInputBuffer(inputBufIdx, 0, item.size, item.pts*1000L, 0);
                            } else if (item.type == 3) {//header
                                _audioDec.queueInputBuffer(inputBufIdx, 0, item.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                            } else if (item.type == 8) {//EOF
                                _audioDec.queueInputBuffer(inputBufIdx, 0, item.size, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        }catch(Exception e){
                            _releaseAudioDec();
                        }catch(Error e){
                            _releaseAudioDec();
                        }
                            // Removed even when queueing threw, because the decoder has then been
                            // released.
                            _audioQueue.remove(0);
                            if(item.type == 3) {
                                _audioHeader = item;
                            }else{
                                _client.releaseDataItem(item);
                            }
                            ok = true;
                    }else{
                        if(item.type == 3) _audioHeader = item;
                    }
                }else{
                    _audioQueue.remove(0);
                    if(item.type == 3) {
                        _audioHeader = item;
                    }else{
                        _client.releaseDataItem(item);
                    }
                    ok = true;
                }
                break;
            // Same flush-and-drain check as the video mime case, keeping the item at the head
            // while an audio output buffer is still held.
            case 1://audio mime response
            {
                if(_audioDec != null) {
                    try {
                        _audioDec.flush();
                    }catch(Exception e){
                    }
                    tryDequeueFrames();
                    if(_avlAudioOutputBuf != -1){
                        return false;
                    }
                    _releaseAudioDec();
                }
                String cfg = new String(item.data, 0, item.size);
                String mime = "";
                int sr = 0;
                int chnls = 0;
                try {
                    JSONObject mimeInfo = new JSONObject(cfg);
                    mime = mimeInfo.getString("mime");
                    sr = mimeInfo.getInt("sampleRate");
                    chnls = mimeInfo.getInt("channels");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A missing sample rate or channel count falls back to 48000 Hz and 2 channels.
                if(sr == 0) sr = 48000;
                if(chnls == 0) chnls = 2;
                // Only aac and mp3 are mapped; any other mime leaves _aformat as it was.
                if(mime.equals("audio/aac")) {
                    mime = "audio/mp4a-latm";
                    try {
                        _aformat = new MediaFormat();
                        _aformat.setString(MediaFormat.KEY_MIME, mime);
                        // E.g. 2 * 48000 * 4 * 8 = 3,072,000 bytes.
                        _aformat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, chnls * sr * 4 * 8); //max 8 seconds audio data
                        _aformat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, chnls);
                        _aformat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        _releaseAudioDec();
                    } catch (Error e) {
                        e.printStackTrace();
                        _releaseAudioDec();
                    }
                }else if(mime.equals("audio/mp3")) {
                    mime = "audio/mpeg";
                    try {
                        _aformat = new MediaFormat();
                        _aformat.setString(MediaFormat.KEY_MIME, mime);
                        _aformat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, chnls * sr * 4 * 8); //max 8 seconds audio data
                        _aformat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, chnls);
                        _aformat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        _releaseAudioDec();
                    } catch (Error e) {
                        e.printStackTrace();
                        _releaseAudioDec();
                    }
                }
                _audioQueue.remove(0);
                _audioMime = item;
                ok = true;
                break;
            }
            default: {
                _audioQueue.remove(0);
                _client.releaseDataItem(item);
                ok = true;
                break;
            }
        }
        return ok;
    }

    /**
     * Result bits: 0x1 video output dequeued, 0x3 video buffer released to the surface, 0x100
     * audio output dequeued, 0x300 audio posted to the player. At most one output buffer per track
     * is held at a time.
     */
    private int tryDequeueFrames(){
        boolean anoutput = false;
        boolean vnoutput = false;
        // After the stream ends, a track counts as drained when it has no decoder, or its input
        // queue is empty and its decoder has handed out the end-of-stream buffer.
        if(_streamEof){//demux thread gets its end, let both decoders drain all frames.
            vnoutput = !(_videoDec != null && (!_videoQueue.isEmpty() || !_videoEofOut));
            anoutput = !(_audioDec != null && (!_audioQueue.isEmpty() || !_audioEofOut));
        }
        // Audio counts as drained only once the sound player is empty, at which point it is told
        // the audio has ended.
        if(anoutput && _audioDec != null){
            if(_audPlayer.empty()){
                _audPlayer.setAudioEnd();
            }else{
                anoutput = false;
            }
        }

        int result = 0;
        // A new video buffer is dequeued only when none is held.
        if(_videoDec != null && _avlVideoOutputBuf == -1) {
            int r = -1;
            try {
                r = _videoDec.dequeueOutputBuffer(_videoInfo, 0);
                // The size comes from the decoder and is stretched by the aspect ratio: 1440x1080
                // with 4/3 gives h = 810 < 1080, so the width becomes 1920. With 3/4, h = 1440, so
                // the height becomes 1440.
                if(r == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                    MediaFormat fmt = _videoDec.getOutputFormat();
                    _width = fmt.getInteger(MediaFormat.KEY_WIDTH);
                    _height = fmt.getInteger(MediaFormat.KEY_HEIGHT);
                    if(_sarNum != 0 && _sarDen != 0 && _width != 0){
                        int h = _height * _sarDen / _sarNum;
                        if(h < _height){
                            _width = _width * _sarNum / _sarDen;
                        }else{
                            _height = h;
                        }
                    }
                    _handler.sendEmptyMessage(MSG_VIDEO_SIZE);
                }
            }catch(Throwable e){
                e.printStackTrace();
                _releaseVideoDec();
            }
            if(r >= 0){
                if((_videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) _videoEofOut = true;
                // A time of 0 or the sentinel counts as missing; the earliest queued input time is
                // used instead, then the last time handed out, then 0.
                if(_videoInfo.presentationTimeUs == 0 || _videoInfo.presentationTimeUs == TimeQueue.INVALID_TIME) {
                    //no presentation time from the decoder, take it from the queued input times.
                    long time = _vTimeQueue.dequeue();
                    if(time == TimeQueue.INVALID_TIME){
                        time = _vTimeQueue.getLastOutputTime();
                        if(time == TimeQueue.INVALID_TIME) time = 0;
                    }
                    _videoInfo.presentationTimeUs = time;
                }else{
                    // With a real time from the decoder, queued input times up to it are dropped
                    // so the queue stays in step.
                    _vTimeQueue.dequeueFrom(_videoInfo.presentationTimeUs);
                }
                _avlVideoOutputBuf = r;
                result |= 1;
            }else if(anoutput && vnoutput){
                _eof = true;
            }
        }

        if(_audioDec != null && _avlAudioOutputBuf == -1) {
            int r = -1;
            try {
                r = _audioDec.dequeueOutputBuffer(_audioInfo, 0);
            }catch(Throwable e){
                e.printStackTrace();
                _releaseAudioDec();
            }
            if(r >= 0) {
                if((_audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) _audioEofOut = true;
                _avlAudioOutputBuf = r;
                result |= 0x100;
            }else if(r == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                MediaFormat fmt = _audioDec.getOutputFormat();
                _audPlayer.rebuild(fmt);
            }else if(anoutput && vnoutput && _avlVideoOutputBuf==-1){
                _eof = true;
            }
        }

        // Without any decoder, drained tracks can only be detected here.
        if(_videoDec == null && _audioDec == null && anoutput && vnoutput){//no data to enqueue, no data to drain
            _eof = true;
        }

        // t is the audio clock in microseconds, or -1 before it has a value.
        if(_avlVideoOutputBuf != -1){
            boolean renderIt;
            long t = _audPlayer.getTimeStamp();
            long renderTime = -1;
            if(Build.VERSION.SDK_INT >= 21){
                // Renders when there is no clock, the frame is at most 100 ms ahead of it, or it
                // is more than 10 s off in either direction. E.g. t=1,000,000 and pts=1,050,000
                // give dt=50,000 and a release at now + 50,000,000 ns.
                if(t == -1 || t+100000 >= _videoInfo.presentationTimeUs || Math.abs(_videoInfo.presentationTimeUs - t) > 10*1000000L){
                    renderIt = true;
                }else{
                    renderIt = false;
                }
                if(renderIt){
                    if(t != -1) {
                        long dt = _videoInfo.presentationTimeUs - t;
                        // Frames that are behind the clock or more than 10 s off keep renderTime
                        // at -1 and are released at once.
                        if(dt > 0 && Math.abs(dt) <=10*1000000L) {
                            if(dt > 500000){
                                renderIt = false;
                            }else {
                                renderTime = System.nanoTime() + dt * 1000;
                            }
                        }else{
                            renderTime = -1;
                        }
                    }
                    // When the audio clock has no value yet, it is seeded with the frame's time.
                    if(t != -1) {
                        _audPlayer.setTimeStamp(t);
                    }else{
                        _audPlayer.setTimeStamp(_videoInfo.presentationTimeUs);
                    }
                }
            }else{
                // Before API 21 a frame renders only once the clock has reached its time, with no
                // early window, and it is always released for immediate display.
                if(t == -1 || t >= _videoInfo.presentationTimeUs || Math.abs(_videoInfo.presentationTimeUs - t) > 10*1000000L){
                    renderIt = true;
                }else{
                    renderIt = false;
                }
                if(renderIt){
                    if(t != -1) {
                        _audPlayer.setTimeStamp(t);
                    }else{
                        _audPlayer.setTimeStamp(_videoInfo.presentationTimeUs);
                    }
                }
            }
            // A frame that is not rendered stays held with its index kept, so the next call
            // retries it before dequeuing more video.
            if(renderIt){
                try {
                    if(renderTime == -1) {
                        _videoDec.releaseOutputBuffer(_avlVideoOutputBuf, true);
                    }else{
                        _videoDec.releaseOutputBuffer(_avlVideoOutputBuf, renderTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    _releaseVideoDec();
                } catch (Error e) {
                    e.printStackTrace();
                    _releaseVideoDec();
                }
                // Cleared even when the release threw, since the decoder has then been released.
                _avlVideoOutputBuf = -1;
                result |= 3;
            }
        }
        // Copies the decoded bytes into a new array tagged with their time, posts them to the
        // sound player and then returns the buffer to the decoder.
        if(_avlAudioOutputBuf != -1){
            ByteBuffer buf = _audioDec.getOutputBuffers()[_avlAudioOutputBuf];
            byte[] b = new byte[_audioInfo.size];
            buf.get(b, 0, _audioInfo.size);
            _audPlayer.postBuffer(new SoundPlayerBuffer(b, _audioInfo.presentationTimeUs));
            _audioDec.releaseOutputBuffer(_avlAudioOutputBuf, true);
            _avlAudioOutputBuf = -1;
            result |= 0x300;
        }
        return result;
    }
}
