// Stands in for the native SIP engine SDK's JNI helpers (cz.dorvezo.jni.JNI), which cannot be
// had: a plain-Java replacement written from the app's calls.
package cz.dorvezo.jni;

import android.os.SystemClock;

import cz.dorvezo.libsoftphone.Engine;
import cz.dorvezo.libsoftphone.Instance;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The engine's helpers: log lines, the shared files dir and WAV playback. (The stand-in has no
 * audio output: playback advances with the clock, as it would while sounding.)
 */
public final class JNI {

	private JNI() {}

	/**
	 * Adds a line to the SIP log (kept while logging is enabled).
	 */
	public static void log2(String line) {
		Instance.Log.log(line);
	}

	/**
	 * Adds a traffic line to the SIP log; kept only while traffic logging is on too.
	 */
	public static void trafficLog(String line) {
		if (Instance.preferences != null && Boolean.TRUE.equals(Instance.preferences.trafficLogging.get()))
			Instance.Log.log(line);
	}

	/**
	 * The absolute path of a file under the files dir the engine shares with the app (its
	 * parent dirs made).
	 */
	public static String makeSharedRWPath(String relativePath) {
		File file = new File(Engine.context().getFilesDir(), relativePath);
		file.getParentFile().mkdirs();
		return file.getAbsolutePath();
	}

	/**
	 * { size of the sound data in bytes, bytes per second, channels } of a PCM WAV file, or null
	 * when the file cannot be read as one.
	 */
	public static int[] getWavFileInfo(String path) {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			try {
				byte[] head = new byte[12];
				file.readFully(head);
				if (!new String(head, 0, 4, "US-ASCII").equals("RIFF") || !new String(head, 8, 4, "US-ASCII").equals("WAVE"))
					return null;
				int byteRate = -1;
				int channels = -1;
				byte[] chunk = new byte[8];
				while (file.getFilePointer() + 8 <= file.length()) {
					file.readFully(chunk);
					String id = new String(chunk, 0, 4, "US-ASCII");
					long size = littleEndian(chunk, 4) & 0xffffffffL;
					if (id.equals("fmt ")) {
						byte[] fmt = new byte[16];
						file.readFully(fmt);
						channels = (fmt[2] & 0xff) | (fmt[3] & 0xff) << 8;
						byteRate = littleEndian(fmt, 8);
						file.seek(file.getFilePointer() + size - 16 + (size & 1));
					} else if (id.equals("data")) {
						if (byteRate <= 0 || channels <= 0)
							return null;
						long available = file.length() - file.getFilePointer();
						return new int[] { (int) Math.min(size, available), byteRate, channels };
					} else {
						file.seek(file.getFilePointer() + size + (size & 1));
					}
				}
				return null;
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static int littleEndian(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	private static boolean sPlaying;
	private static int sSize;
	private static int sByteRate;
	private static int sChannels;
	private static int sStartOffset;
	private static long sStartTime;

	/**
	 * Plays the WAV file from the byte offset into its sound data.
	 */
	public static void playWavFile(String path, int offset) {
		int[] info = getWavFileInfo(path);
		if (info == null) {
			sPlaying = false;
			return;
		}
		sSize = info[0];
		sByteRate = info[1];
		sChannels = info[2];
		sStartOffset = Math.max(0, Math.min(offset, sSize));
		sStartTime = SystemClock.uptimeMillis();
		sPlaying = true;
	}

	private static int bytePosition() {
		long played = (SystemClock.uptimeMillis() - sStartTime) * sByteRate / 1000;
		return (int) Math.min(sSize, sStartOffset + played);
	}

	/**
	 * Whether a file is playing; playback stops by itself at the end of the file.
	 */
	public static boolean isPlaybackFile() {
		if (sPlaying && bytePosition() >= sSize)
			sPlaying = false;
		return sPlaying;
	}

	public static void stopPlayback() {
		sPlaying = false;
	}

	/**
	 * The playing position: the byte offset into the sound data divided by the channel count;
	 * 0 when nothing plays.
	 */
	public static int getCurrentPlaybackPosition() {
		return sPlaying ? bytePosition() / sChannels : 0;
	}

	/**
	 * Moves the playing file to the byte offset into its sound data.
	 */
	public static void setCurrentPlaybackPosition(int offset) {
		if (!sPlaying)
			return;
		sStartOffset = Math.max(0, Math.min(offset, sSize));
		sStartTime = SystemClock.uptimeMillis();
	}
}
