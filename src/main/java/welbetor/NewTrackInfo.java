package welbetor;

/**
 * Audio track information for a P2P stream
 * @see android.media.MediaPlayer.TrackInfo
 *
 */
public final class NewTrackInfo {
	/**
	 * Plain public fields with no checks; unset values stay 0.
	 */
	public int chnls;
	public int sampleRate;
	public int chnlCfg;
}
