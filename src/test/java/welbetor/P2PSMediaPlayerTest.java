/*
 * Checks P2PSMediaPlayer by feeding it a scripted P2PSClient whose items all go over in one getRaw
 * call, with pass-through shadow decoders so decoded output equals the input frames. Each playback
 * test builds a player that posts to a main-looper Handler, resumes it, then polls with
 * Hosts.waitFor, which idles the main looper while it waits, and asserts on the clock, buffer
 * length and end of stream. Player time is read in microseconds, so 1000000 is the 1000 ms of the
 * first frame. tearDown stops any player a test left; the codec-list test makes none and only
 * calls the static query.
 */
package welbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import testhost.Hosts;
import zensaren.P2PSClient;

@RunWith(RobolectricTestRunner.class)
public class P2PSMediaPlayerTest {
	/**
	 * An engine session that hands over one AAC track: its mime item, a header and 20 ms frames of
	 * 8000 Hz mono PCM (the decoder passes them through), then reports the end.
	 */
	static class AudioClient extends P2PSClient {
		/**
		 * Queued in playback order; getRaw drains it whole and stopped turns true once it is
		 * empty.
		 */
		private final List<DataItem> _items = new ArrayList<>();
		/**
		 * Volatile so the test thread sees the increments, whichever thread releases the items.
		 */
		volatile int released;

		AudioClient(int frames) {
			// 8000 Hz mono at 20 ms per frame is 160 samples, which is 320 bytes at two bytes a
			// sample and matches the frame size below.
			_items.add(item(RawDataType.audioMime, "{\"mime\":\"audio/aac\",\"sampleRate\":8000,\"channels\":1}".getBytes(StandardCharsets.UTF_8), 0));
			_items.add(item(RawDataType.audioCfgData, new byte[] { 0x15, (byte) 0x88 }, 0));
			// Frame i gets pts 1000 + 20·i ms, so with 60 frames the last one is at 1000 + 59·20 =
			// 2180 ms.
			for (int i = 0; i < frames; i++)
				_items.add(item(RawDataType.audioFrame, new byte[320], 1000 + i * 20));
		}

		/**
		 * The DataItem is sized to the data and tagged with the type's ordinal; pts and dts get
		 * the same millisecond value.
		 */
		private static DataItem item(RawDataType type, byte[] data, int pts) {
			DataItem it = new DataItem(data.length, type.ordinal());
			System.arraycopy(data, 0, it.data, 0, data.length);
			it.size = data.length;
			it.pts = it.dts = pts;
			return it;
		}

		@Override
		public synchronized int getRaw(List<DataItem> data, int maxCount) {
			int n = _items.size();
			data.addAll(_items);
			_items.clear();
			return n;
		}

		@Override
		public synchronized boolean stopped() {
			return _items.isEmpty();
		}

		@Override
		public boolean ready() {
			// Always ready, so the player starts pulling items at once.
			return true;
		}

		@Override
		public void releaseDataItem(DataItem it) {
			// Counted before the item goes back to the base class.
			released++;
			super.releaseDataItem(it);
		}
	}

	private P2PSMediaPlayer _player;
	private AudioClient _client;

	@Before
	public void setUp() {
		// A fresh pass-through decoder for each test: 4096-byte buffers, each input copied
		// straight to the output.
		ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
	}

	@After
	public void tearDown() {
		// Only tests that called play have a player to stop.
		if (_player != null)
			_player.stop();
	}

	private void play(int frames) {
		play(new AudioClient(frames));
	}

	private void play(AudioClient client) {
		_client = client;
		// The Handler is on the main looper, so its work runs only while Hosts.waitFor idles that
		// looper.
		_player = new P2PSMediaPlayer(RuntimeEnvironment.getApplication(), _client, null,
				new Handler(Looper.getMainLooper()));
		_player.resume();
	}

	@Test
	public void audioPlaysToItsEnd() {
		play(60);
		assertTrue(Hosts.waitFor(() -> _player.getTime() > 1000000, 2000));
		long buffered = _player.getBufferLength();
		// More than 500000 µs buffered is more than 25 of the 20 ms frames.
		assertTrue(String.valueOf(buffered), buffered > 500000);
		assertTrue(Hosts.waitFor(() -> _player.eof(), 4000));
		// the last frame, at 2180 ms, lasts 20 ms
		assertTrue(_player.getTime() >= 2200000);
		// Nothing is left buffered once the end is reached.
		assertEquals(0, _player.getBufferLength());
		// the frames and the end-of-stream item go back to the client's pool
		assertEquals(61, _client.released);
	}

	@Test
	public void videoPlaysToItsEnd() {
		// Registered only in this test, with 64 KiB buffers.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
		// the same session with a video track in place of the audio one
		AudioClient client = new AudioClient(0);
		// The audio items from the constructor are dropped so that only the video track is queued.
		client._items.clear();
		client._items.add(AudioClient.item(P2PSClient.RawDataType.videoMime, "{\"mime\":\"video/h264\",\"width\":320,\"height\":240}".getBytes(StandardCharsets.UTF_8), 0));
		client._items.add(AudioClient.item(P2PSClient.RawDataType.videoCfgData, new byte[] { 0, 0, 0, 1, 0x67 }, 0));
		// Ten frames every 40 ms from 1000 ms, the last at 1360 ms.
		for (int i = 0; i < 10; i++)
			client._items.add(AudioClient.item(P2PSClient.RawDataType.videoFrame, new byte[100], 1000 + i * 40));
		play(client);
		assertTrue(Hosts.waitFor(() -> _player.eof(), 4000));
		// the frames were shown: the clock runs from the first one, at 1000 ms
		assertTrue(String.valueOf(_player.getTime()), _player.getTime() >= 1000000);
	}

	@Test
	public void pauseHoldsTheClock() {
		play(60);
		assertTrue(Hosts.waitFor(() -> _player.getTime() > 1000000, 2000));
		_player.pause();
		long t = _player.getTime();
		// The condition never holds, so this just runs the looper for 300 ms while the player is
		// paused.
		Hosts.waitFor(() -> false, 300);
		assertEquals(t, _player.getTime());
		assertFalse(_player.eof());
		_player.resume();
		// After resume the clock must move past the value it held while paused.
		assertTrue(Hosts.waitFor(() -> _player.getTime() > t, 1000));
	}

	@Test
	public void codecListNamesHardwareVideoDecoders() {
		// Five codecs: three video decoders, one video encoder and one audio decoder.
		ShadowMediaCodecList.addCodec(codec("OMX.hw.avc.decoder", false, "video/avc"));
		ShadowMediaCodecList.addCodec(codec("OMX.google.hevc.decoder", false, "video/hevc"));
		ShadowMediaCodecList.addCodec(codec("OMX.hw.mpeg4.decoder", false, "video/mp4v-es"));
		ShadowMediaCodecList.addCodec(codec("OMX.hw.avc.encoder", true, "video/avc"));
		ShadowMediaCodecList.addCodec(codec("OMX.hw.aac.decoder", false, "audio/mp4a-latm"));
		// With true the expected list lacks h265 and hevc, whose only decoder here is the
		// OMX.google one; with false they are included, and video/avc shows up as h264,avc,avc1.
		assertEquals("h264,avc,avc1,mp4v", P2PSMediaPlayer.getSupportedVideoCodecList(true));
		assertEquals("h264,avc,avc1,h265,hevc,mp4v", P2PSMediaPlayer.getSupportedVideoCodecList(false));
	}

	/**
	 * Video formats are 1280x720 with the flexible YUV420 colour format, audio ones are 48000 Hz
	 * stereo; no profile levels are given.
	 */
	private static MediaCodecInfo codec(String name, boolean encoder, String mime) {
		MediaFormat format = mime.startsWith("video/") ? MediaFormat.createVideoFormat(mime, 1280, 720)
				: MediaFormat.createAudioFormat(mime, 48000, 2);
		MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
				.setMediaFormat(format).setIsEncoder(encoder).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
		if (mime.startsWith("video/"))
			caps.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible });
		return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps.build()).build();
	}
}
