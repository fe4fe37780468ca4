package welbetor;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;

import java.util.LinkedList;

/**
 * Plays the PCM that P2PSMediaPlayer's audio decoder puts out through an AudioTrack, and keeps the
 * playback clock in microseconds. The clock runs in real time from the time it was last set, and
 * stands still while paused. An output thread hands each queued buffer to the AudioTrack once the
 * clock is within LEAD_US of its presentation time; the first buffer, or one more than 10 s away
 * from the clock, sets the clock to its own time. The output thread ends with release(), or when
 * the owner thread has ended.
 */
@SuppressLint("NewApi")
public class SoundPlayer {
    private static final long LEAD_US = 200000;
    /**
     * full() once more than this much audio waits in the queue.
     */
    private static final long MAX_QUEUED_US = 1000000;
    private static final long JUMP_US = 10*1000000L;

    private final Thread _owner;
    private Thread _outputThread;
    private AudioTrack _track;
    private int _bytesPerSecond = 48000*2*2;
    private final LinkedList<SoundPlayerBuffer> _queue = new LinkedList<>();
    private int _pendingBytes;
    private long _clockBase = -1;
    private long _clockNanos;
    private long _frameTimeStamp = -1;
    private long _playedEnd = -1;
    private boolean _paused;
    private boolean _audioEnd;
    private boolean _released;

    public SoundPlayer(Thread owner){
        _owner = owner;
    }

    /**
     * (Re)creates the AudioTrack for the decoder's output format. Missing values default to
     * 48000 Hz and 2 channels, as for the decoder's input format.
     */
    public void rebuild(MediaFormat fmt){
        int sr = 48000;
        int chnls = 2;
        if(fmt != null && fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sr = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        if(fmt != null && fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) chnls = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int chnlCfg = chnls == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        AudioTrack track = null;
        try{
            int bufSize = Math.max(AudioTrack.getMinBufferSize(sr, chnlCfg, AudioFormat.ENCODING_PCM_16BIT),
                    (int)(sr*chnls*2*LEAD_US*2/1000000));
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sr, chnlCfg, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
        }catch(Exception e){
            e.printStackTrace();
        }
        AudioTrack old;
        synchronized (this){
            old = _track;
            _track = track;
            _bytesPerSecond = sr*chnls*2;
            if(!_paused && !_audioEnd) _play();
            _startOutput();
        }
        _releaseTrack(old);
    }

    public void postBuffer(SoundPlayerBuffer b){
        synchronized (this){
            if(_released || b.pcm.length == 0) return;
            _queue.add(b);
            _pendingBytes += b.pcm.length;
            if(_audioEnd){
                _audioEnd = false;
                if(!_paused) _play();
            }
            _startOutput();
            notifyAll();
        }
    }

    public synchronized boolean full(){
        return (long)_pendingBytes*1000000L/_bytesPerSecond > MAX_QUEUED_US;
    }

    public synchronized int getPendingBytes(){
        return _pendingBytes;
    }

    /**
     * Nothing queued, and the clock has passed the end of the audio handed over.
     */
    public synchronized boolean empty(){
        if(!_queue.isEmpty()) return false;
        return _playedEnd == -1 || getTimeStamp() >= _playedEnd;
    }

    /**
     * No more buffers come: the AudioTrack plays out what it holds and stops.
     */
    public synchronized void setAudioEnd(){
        if(_audioEnd) return;
        _audioEnd = true;
        if(_track != null){
            try{
                _track.stop();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public synchronized long getTimeStamp(){
        if(_clockBase == -1) return -1;
        if(_paused) return _clockBase;
        return _clockBase + (System.nanoTime() - _clockNanos)/1000;
    }

    public synchronized void setTimeStamp(long t){
        _clockBase = t;
        _clockNanos = System.nanoTime();
        notifyAll();
    }

    public synchronized long getFrameTimeStamp(){
        return _frameTimeStamp;
    }

    public synchronized void pause(){
        if(_paused) return;
        _clockBase = getTimeStamp();
        _paused = true;
        if(_track != null){
            try{
                _track.pause();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public synchronized void resume(){
        if(!_paused) return;
        _paused = false;
        _clockNanos = System.nanoTime();
        if(!_audioEnd) _play();
        notifyAll();
    }

    public void release(){
        Thread t;
        AudioTrack old;
        synchronized (this){
            _released = true;
            _queue.clear();
            _pendingBytes = 0;
            t = _outputThread;
            _outputThread = null;
            old = _track;
            _track = null;
            notifyAll();
        }
        if(old != null){
            try{
                old.stop();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(t != null){
            t.interrupt();
            try{
                t.join(1000);
            }catch(InterruptedException exp){
                exp.printStackTrace();
            }
        }
        _releaseTrack(old);
    }

    /**
     * A track that failed to initialise refuses play(); the clock runs on without it.
     */
    private void _play(){
        if(_track == null) return;
        try{
            _track.play();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private static void _releaseTrack(AudioTrack track){
        if(track == null) return;
        try{
            track.stop();
        }catch(Exception e){
        }
        try{
            track.release();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void _startOutput(){
        if(_outputThread != null || _released) return;
        _outputThread = new Thread("SoundPlayer-" + _owner.getName()){
            public void run(){
                _doOutput();
            }
        };
        _outputThread.setDaemon(true);
        _outputThread.start();
    }

    private void _doOutput(){
        for(;;){
            SoundPlayerBuffer b;
            AudioTrack track;
            synchronized (this){
                try{
                    for(;;){
                        if(_released || _owner.getState() == Thread.State.TERMINATED) return;
                        if(_paused || _queue.isEmpty()){
                            wait(100);
                            continue;
                        }
                        b = _queue.getFirst();
                        long t = getTimeStamp();
                        if(t == -1 || Math.abs(b.presentationTimeUs - t) > JUMP_US){
                            setTimeStamp(b.presentationTimeUs);
                            t = b.presentationTimeUs;
                        }
                        long waitUs = b.presentationTimeUs - LEAD_US - t;
                        if(waitUs <= 0) break;
                        wait(waitUs/1000 + 1);
                    }
                }catch(InterruptedException exp){
                    return;
                }
                _queue.removeFirst();
                _pendingBytes -= b.pcm.length;
                _frameTimeStamp = b.presentationTimeUs;
                _playedEnd = b.presentationTimeUs + (long)b.pcm.length*1000000L/_bytesPerSecond;
                track = _track;
            }
            // Written outside the lock: a streaming AudioTrack blocks until it has room.
            int off = 0;
            while(track != null && off < b.pcm.length){
                int r;
                try{
                    r = track.write(b.pcm, off, b.pcm.length - off);
                }catch(Exception e){
                    break;
                }
                if(r <= 0) break;
                off += r;
                synchronized (this){
                    if(track != _track) break;
                }
            }
        }
    }
}
