/*
 * Stands in for iFlytek MSC's com.iflytek.cloud.SpeechEvaluator (cloud speech scoring, not served
 * here), written from the app's calls in com.iflytek.ise.manager.SpeechEvaluatorManager:
 * createEvaluator, setParameter (language, category, vad_bos, vad_eos, speech_timeout,
 * ise_audio_path, ...), startEvaluating (text or audio buffer), isEvaluating, stopEvaluating.
 *
 * Like the SDK, startEvaluating(text, ...) records the speaker itself (16 kHz 16-bit mono PCM from
 * the device's microphone through AudioRecord) into the file named by ise_audio_path, which the app
 * encodes to MP3 afterwards; recording ends on stopEvaluating, after vad_eos ms of silence
 * following speech, after vad_bos ms without any speech, or after speech_timeout ms.
 * The recording is then scored locally: total_score (0-5) is 5 x the share of non-silent samples in
 * the audio file, given to onResult as ISE-shaped XML. No speech gives onError(11401); no
 * recorder gives onError(20006). All listener calls arrive on the main thread.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class SpeechEvaluator {

    private static final int SAMPLE_RATE = 16000;
    /** |sample| at or above this counts as sound (about -30 dBFS). */
    private static final int SILENCE = 1024;

    private final HashMap<String, String> mParams = new HashMap<String, String>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile boolean mEvaluating;
    private volatile boolean mStopRequested;

    private SpeechEvaluator() {
    }

    /** Null until SpeechUtility.createUtility has been called, as with the SDK. */
    public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
        if (SpeechUtility.utility() == null) {
            return null;
        }
        final SpeechEvaluator evaluator = new SpeechEvaluator();
        if (listener != null) {
            listener.onInit(0);
        }
        return evaluator;
    }

    public boolean setParameter(String key, String value) {
        synchronized (mParams) {
            if (value == null) {
                mParams.remove(key);
            } else {
                mParams.put(key, value);
            }
        }
        return true;
    }

    public boolean isEvaluating() {
        return mEvaluating;
    }

    /** Ends the recording; the result follows once it is scored. */
    public void stopEvaluating() {
        mStopRequested = true;
    }

    /** Records from the microphone into ise_audio_path and scores it against the text. */
    public void startEvaluating(final String text, String params, final EvaluatorListener listener) {
        final HashMap<String, String> session = session(params);
        begin();
        new Thread("SpeechEvaluator") {
            @Override
            public void run() {
                record(session, text, listener);
            }
        }.start();
    }

    /** Scores the given 16-bit PCM audio against the text; the audio is kept at ise_audio_path too. */
    public void startEvaluating(final byte[] audio, final String text, final EvaluatorListener listener) {
        final HashMap<String, String> session = session(null);
        begin();
        new Thread("SpeechEvaluator") {
            @Override
            public void run() {
                finish(session, text, audio, listener);
            }
        }.start();
    }

    private void begin() {
        mStopRequested = false;
        mEvaluating = true;
    }

    /** The evaluator's parameters plus those of this call ("key=value,key=value"). */
    private HashMap<String, String> session(String params) {
        HashMap<String, String> session;
        synchronized (mParams) {
            session = new HashMap<String, String>(mParams);
        }
        if (params != null) {
            for (String pair : params.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    session.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return session;
    }

    private void record(HashMap<String, String> session, String text, final EvaluatorListener listener) {
        AudioRecord recorder;
        try {
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 6400));
        } catch (RuntimeException e) {
            recorder = null;
        }
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            if (recorder != null) {
                recorder.release();
            }
            error(listener, SpeechError.NO_RECORDER, "未检测到语音，请查看录音权限是否开启");
            return;
        }

        long vadBos = number(session, "vad_bos", 5000);
        long vadEos = number(session, "vad_eos", 1800);
        long timeout = number(session, "speech_timeout", -1);
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        try {
            recorder.startRecording();
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBeginOfSpeech();
                }
            });
            byte[] buffer = new byte[SAMPLE_RATE / 10 * 2];    // 100 ms
            long samples = 0;
            long lastSound = -1;
            long begin = System.nanoTime();
            while (!mStopRequested) {
                int n = recorder.read(buffer, 0, buffer.length);
                if (n < 0) {
                    break;
                }
                if (n == 0) {
                    continue;
                }
                audio.write(buffer, 0, n);
                samples += n / 2;
                // keep to real time where read() does not block (an emulated recorder)
                long ahead = samples * 1000 / SAMPLE_RATE - (System.nanoTime() - begin) / 1000000;
                if (ahead > 0) {
                    try {
                        Thread.sleep(ahead);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                final int peak = peak(buffer, n);
                final byte[] data = Arrays.copyOf(buffer, n);
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVolumeChanged(peak * 30 / 32768, data);
                    }
                });
                if (peak >= SILENCE) {
                    lastSound = samples;
                }
                long ms = samples * 1000 / SAMPLE_RATE;
                if (lastSound < 0 ? ms >= vadBos : (samples - lastSound) * 1000 / SAMPLE_RATE >= vadEos) {
                    break;
                }
                if (timeout > 0 && ms >= timeout) {
                    break;
                }
            }
            recorder.stop();
        } finally {
            recorder.release();
        }
        mMain.post(new Runnable() {
            @Override
            public void run() {
                listener.onEndOfSpeech();
            }
        });
        finish(session, text, audio.toByteArray(), listener);
    }

    /** Keeps the audio in the file named by ise_audio_path (the app encodes it to MP3), then scores it. */
    private void finish(HashMap<String, String> session, String text, byte[] audio,
            EvaluatorListener listener) {
        String path = session.get("ise_audio_path");
        if (path != null) {
            try {
                write(path, audio);
            } catch (IOException e) {
                error(listener, SpeechError.FILE_ERROR, "文件读写失败");
                return;
            }
        }
        evaluate(session, text, audio, listener);
    }

    /** Scores the audio and answers with the ISE result XML, or 11401 when nothing was said. */
    private void evaluate(HashMap<String, String> session, String text, byte[] audio,
            EvaluatorListener listener) {
        int samples = audio == null ? 0 : audio.length / 2;
        int sound = 0;
        for (int i = 0; i < samples; i++) {
            int s = (short) ((audio[2 * i] & 0xff) | (audio[2 * i + 1] << 8));
            if (Math.abs(s) >= SILENCE) {
                sound++;
            }
        }
        if (sound == 0) {
            error(listener, SpeechError.NO_SPEECH, "无语音或音量太小");
            return;
        }
        float score = 5f * sound / samples;
        result(listener, xml(session, text, score, samples / (SAMPLE_RATE / 100)));
    }

    /** xml_result > category > rec_paper > read_chapter > sentence, positions in 10 ms frames. */
    private static String xml(HashMap<String, String> session, String text, float score, int frames) {
        String category = session.containsKey("category") ? session.get("category") : "read_sentence";
        String language = session.get("language");
        String lan = language != null && language.startsWith("zh") ? "cn" : "en";
        StringBuilder content = new StringBuilder();
        int words = 0;
        for (String line : (text == null ? "" : text).split("\n")) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("[")) {
                continue;    // "[word]" / "[content]" headers of the ISE text format
            }
            if (content.length() > 0) {
                content.append(' ');
            }
            content.append(line);
            words += line.split("\\s+").length;
        }
        String c = escape(content.toString());
        String total = String.format(Locale.US, "%.6f", score);
        String pos = "beg_pos=\"0\" end_pos=\"" + frames + "\"";
        return "<?xml version=\"1.0\" ?>\n<xml_result>\n"
                + "  <" + category + " lan=\"" + lan + "\" type=\"study\" version=\"7,0,0,1024\">\n"
                + "    <rec_paper>\n"
                + "      <read_chapter " + pos + " content=\"" + c + "\" except_info=\"0\""
                + " is_rejected=\"false\" total_score=\"" + total + "\" word_count=\"" + words + "\">\n"
                + "        <sentence " + pos + " content=\"" + c + "\" index=\"0\" total_score=\"" + total
                + "\" word_count=\"" + words + "\"/>\n"
                + "      </read_chapter>\n"
                + "    </rec_paper>\n"
                + "  </" + category + ">\n"
                + "</xml_result>";
    }

    private void result(final EvaluatorListener listener, final String xml) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                mEvaluating = false;
                listener.onResult(new EvaluatorResult(xml), true);
            }
        });
    }

    private void error(final EvaluatorListener listener, final int code, final String description) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                mEvaluating = false;
                listener.onError(new SpeechError(code, description));
            }
        });
    }

    private static int peak(byte[] pcm, int length) {
        int peak = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return peak;
    }

    private static long number(HashMap<String, String> session, String key, long fallback) {
        try {
            return Long.parseLong(session.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void write(String path, byte[] audio) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(audio);
        } finally {
            out.close();
        }
    }
}
