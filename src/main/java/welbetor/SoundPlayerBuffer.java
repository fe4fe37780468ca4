package welbetor;

/**
 * One buffer of decoded 16-bit PCM and its presentation time in microseconds.
 */
public class SoundPlayerBuffer {
    final byte[] pcm;
    final long presentationTimeUs;

    public SoundPlayerBuffer(byte[] pcm, long presentationTimeUs){
        this.pcm = pcm;
        this.presentationTimeUs = presentationTimeUs;
    }
}
