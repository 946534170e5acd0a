/*
 * Records 16-bit mono PCM from the microphone on a background thread and streams it through a LAME
 * encoder into an mp3 file. start launches the thread, which runs record until stop clears
 * mIsRecording; stop then joins it so the file is complete when stop returns. Each buffer read
 * also yields a loudness value, which is sent to the Handler if one is set. encodeFile converts an
 * existing PCM file instead, keeping its encoder in mEncoder until destroyEncoder or the next
 * encodeFile call releases it.
 */
package com.syrarel.mp3decode;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 麦克风录音 (16 位单声道 PCM) 并编码成 mp3 文件；录音时向 setHandle 给出的 Handler 发送音量 (what = 5, arg1 = 0-100)。
 * encodeFile 把一个 PCM 文件 (如讯飞评测保存的 16kHz 音频) 转成 mp3。mp3 编码由 jump3r (LAME 的 Java 版) 完成。
 */
public class MP3Recorder {

	/**
	 * Message.what value the Handler receives for volume updates; the level goes in arg1.
	 */
	private static final int MSG_VOLUME = 5;

	/**
	 * Constant mp3 bit rate handed to every encoder created here.
	 */
	private static final int BIT_RATE = 32; // kbps

	private String mMp3Path;
	private int mSampleRate;
	private Handler mHandler;
	/**
	 * Volatile because stop writes it on the caller's thread while the recording loop reads it on
	 * its own thread.
	 */
	private volatile boolean mIsRecording = false;
	private Thread mRecordThread;
	private LameEncoder mEncoder;

	/**
	 * 用于 encodeFile：讯飞评测音频为 16kHz
	 */
	public MP3Recorder() {
		// Only encodeFile uses this instance, so no output path is needed and the rate is fixed at
		// 16000 Hz.
		this(null, 16000);
	}

	public MP3Recorder(String mp3Path, int sampleRate) {
		this.mMp3Path = mp3Path;
		this.mSampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * 开始录音 (在新线程中录音并编码到 mp3Path)
	 */
	public void start() {
		// A second start while recording is ignored, so only one recording thread writes mp3Path
		// at a time.
		if (mIsRecording) {
			return;
		}
		mIsRecording = true;
		mRecordThread = new Thread() {
			@Override
			public void run() {
				record();
			}
		};
		mRecordThread.start();
	}

	/**
	 * 停止录音，等待 mp3 文件写完
	 */
	public void stop() {
		mIsRecording = false;
		// Joining the current thread would block forever, so stop called from the recording thread
		// itself only clears the flag.
		if (mRecordThread != null && mRecordThread != Thread.currentThread()) {
			try {
				mRecordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mRecordThread = null;
	}

	private void record() {
		int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize returns a negative error code for unsupported settings; the fallback is
		// 0.2 s of 16-bit samples, e.g. 16000 / 5 * 2 = 6400 bytes.
		if (minBufferSize <= 0) {
			minBufferSize = mSampleRate / 5 * 2;
		}
		AudioRecord audioRecord = null;
		OutputStream output = null;
		LameEncoder encoder = createEncoder(mSampleRate);
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
			output = new FileOutputStream(mMp3Path);
			byte[] mp3Buffer = new byte[encoder.getMP3BufferSize()];
			// The read buffer is no larger than either the recorder's minimum or what the encoder
			// accepts, and & ~1 makes it even so it holds whole 16-bit samples, e.g. 1281 becomes
			// 1280.
			byte[] pcmBuffer = new byte[Math.min(minBufferSize, encoder.getPCMBufferSize()) & ~1];
			audioRecord.startRecording();
			while (mIsRecording) {
				int read = audioRecord.read(pcmBuffer, 0, pcmBuffer.length);
				// A negative count is an AudioRecord error code, so recording stops and the
				// encoder is still flushed below.
				if (read < 0) {
					break;
				}
				if (read > 0) {
					sendVolume(pcmBuffer, read);
					// An odd trailing byte is dropped so the encoder only sees complete samples.
					int encoded = encoder.encodeBuffer(pcmBuffer, 0, read & ~1, mp3Buffer);
					if (encoded > 0) {
						output.write(mp3Buffer, 0, encoded);
					}
				}
			}
			// Flushes the frames the encoder still buffers; without this the end of the recording
			// would be missing from the file.
			int flushed = encoder.encodeFinish(mp3Buffer);
			if (flushed > 0) {
				output.write(mp3Buffer, 0, flushed);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared here too, so after an error or a failed read a later start is not ignored.
			mIsRecording = false;
			encoder.close();
			if (audioRecord != null) {
				try {
					audioRecord.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				audioRecord.release();
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 音量 (分贝，约 0-90)
	 */
	private void sendVolume(byte[] pcm, int length) {
		if (mHandler == null) {
			return;
		}
		long sum = 0;
		int samples = length / 2;
		for (int i = 0; i < samples; i++) {
			// Rebuilds a little-endian signed sample: the low byte is masked to 0-255, the high
			// byte keeps its sign through the shift, and the short cast keeps the 16-bit range.
			int sample = (short) ((pcm[i * 2] & 0xff) | (pcm[i * 2 + 1] << 8));
			// One square is at most 32768², which fits an int, but the running sum needs a long to
			// avoid overflow.
			sum += sample * sample;
		}
		int volume = 0;
		if (samples > 0 && sum > 0) {
			// Decibels of the mean square; e.g. every sample at 100 gives 10 * log10(10000) = 40,
			// and full scale gives about 90.
			volume = (int) (10 * Math.log10((double) sum / samples));
		}
		Message message = Message.obtain(mHandler, MSG_VOLUME, volume, 0);
		mHandler.sendMessage(message);
	}

	/**
	 * 把 16 位单声道 PCM 文件编码成 mp3 文件
	 */
	public void encodeFile(String pcmPath, String mp3Path) {
		// Releases the encoder left over from an earlier call before building a fresh one at
		// mSampleRate.
		destroyEncoder();
		mEncoder = createEncoder(mSampleRate);
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(pcmPath);
			output = new FileOutputStream(mp3Path);
			byte[] pcmBuffer = new byte[mEncoder.getPCMBufferSize() & ~1];
			byte[] mp3Buffer = new byte[mEncoder.getMP3BufferSize()];
			int length;
			// fill returns a full buffer until the end of the file, so only the last chunk can be
			// short, and 0 ends the loop.
			while ((length = fill(input, pcmBuffer)) > 0) {
				int encoded = mEncoder.encodeBuffer(pcmBuffer, 0, length & ~1, mp3Buffer);
				if (encoded > 0) {
					output.write(mp3Buffer, 0, encoded);
				}
			}
			int flushed = mEncoder.encodeFinish(mp3Buffer);
			if (flushed > 0) {
				output.write(mp3Buffer, 0, flushed);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void destroyEncoder() {
		if (mEncoder != null) {
			mEncoder.close();
			mEncoder = null;
		}
	}

	/**
	 * Reads repeatedly because a single InputStream.read may return fewer bytes than asked; the
	 * result is short only at end of stream.
	 */
	private static int fill(InputStream input, byte[] buffer) throws IOException {
		int total = 0;
		int read;
		while (total < buffer.length && (read = input.read(buffer, total, buffer.length - total)) != -1) {
			total += read;
		}
		return total;
	}

	private static LameEncoder createEncoder(int sampleRate) {
		// Describes the input as mSampleRate Hz, 16-bit, one channel, signed, little-endian,
		// matching what record and sendVolume assume.
		javax.sound.sampled.AudioFormat pcmFormat = new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false);
		return new LameEncoder(pcmFormat, BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOW, false);
	}
}
