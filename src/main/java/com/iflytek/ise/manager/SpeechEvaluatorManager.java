package com.iflytek.ise.manager;

import android.content.Context;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.SpeechEvaluator;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class SpeechEvaluatorManager {

	public static String file;
	private static SpeechEvaluator mSpeechEvaluator;
	public static HashMap<Integer, String> errCodeDescMap = new HashMap<Integer, String>();

	static {
		errCodeDescMap.put(10118, "您还没有说话哦...");
		errCodeDescMap.put(10114, "无法访问测评服务器，请检查网络");
		errCodeDescMap.put(11401, "无语音或音量太小");
		errCodeDescMap.put(11402, "噪音大或有效语音过短");
		errCodeDescMap.put(11403, "非试卷数据");
		errCodeDescMap.put(11404, "试卷内容有误");
		errCodeDescMap.put(11405, "录音格式有误");
		errCodeDescMap.put(11406, "其他评测数据异常，包括错读、漏读、恶意录入、试卷内容等错误");
		errCodeDescMap.put(11407, "试卷格式有误");
		errCodeDescMap.put(11408, "存在未登录词，即引擎中没有该词语的信息");
		errCodeDescMap.put(20001, "找不到网络哦");
		errCodeDescMap.put(20002, "网络不给力啊,测评失败");
		errCodeDescMap.put(20003, "网络出问题了");
		errCodeDescMap.put(20004, "无有效的结果");
		errCodeDescMap.put(20005, "无匹配结果");
		errCodeDescMap.put(20006, "未检测到语音，请查看录音权限是否开启");
		errCodeDescMap.put(20007, "未检测到语音，请查看录音权限是否开启");
		errCodeDescMap.put(20008, "音频输入超时");
		errCodeDescMap.put(20009, "无效的文本输入");
		errCodeDescMap.put(20010, "文件读写失败");
		errCodeDescMap.put(20011, "音频播放失败");
		errCodeDescMap.put(20012, "无效的参数");
		errCodeDescMap.put(20013, "文本溢出");
		errCodeDescMap.put(20014, "无效数据");
		errCodeDescMap.put(20015, "用户未登陆");
		errCodeDescMap.put(20016, "无效授权");
		errCodeDescMap.put(20017, "被异常打断");
		errCodeDescMap.put(20019, "无效的编码");
		errCodeDescMap.put(20020, "内存不足");
		errCodeDescMap.put(20999, "未知错误");
		errCodeDescMap.put(21001, "没有安装语音组件");
		errCodeDescMap.put(21002, "引擎不支持");
		errCodeDescMap.put(21003, "初始化失败");
		errCodeDescMap.put(21004, "调用失败");
		errCodeDescMap.put(21005, "引擎繁忙");
		errCodeDescMap.put(22001, "本地引擎未初始化");
		errCodeDescMap.put(22002, "本地引擎无资源");
		errCodeDescMap.put(22003, "本地引擎内部错误");
		errCodeDescMap.put(22004, "本地唤醒引擎被异常打断");
		errCodeDescMap.put(22005, "版本过低");
	}

	private static void initSpeechEvaluator(Context mContext, String category) {
		// One evaluator is shared by all callers; its parameters are reapplied on every start so a
		// new category takes effect on a reused instance.
		if (mSpeechEvaluator == null) {
			mSpeechEvaluator = SpeechEvaluator.createEvaluator(mContext, null);
		}
		mSpeechEvaluator.setParameter("language", "en_us");					// Chinese:zh_cn English:en_us/en_uk
		mSpeechEvaluator.setParameter("text_encoding", "utf-8");
		mSpeechEvaluator.setParameter("category", category);				// read_syllable, read_word, read_sentence, read_chapter
		mSpeechEvaluator.setParameter("vad_bos", "5000");						// silence allowed before speech starts, in ms
		mSpeechEvaluator.setParameter("vad_eos","1800");						// silence allowed after speech ends, in ms
		mSpeechEvaluator.setParameter("speech_timeout", "-1");				// no limit on the speech length
		mSpeechEvaluator.setParameter("result_level", "complete");	    		// complete, plain
		// The default path is set only once; after that every evaluation writes to the same file,
		// overwriting the previous audio. A caller may set file beforehand to redirect it.
		if (!StringUtil.valid(file))
			file = new File(LEIApplication.appBaseDir, "test.pcm").getAbsolutePath();
		mSpeechEvaluator.setParameter("ise_audio_path", file);
	}

	/**
	 * create a evaluator and start evaluating.
	 * 
	 * @param mContext The evaluator belongs to this context. 
	 * @param category The evaluating type. 
	 * @param evaText The text to evaluate.
	 * @param mEvaluatorListener The callback when evaluating.
	 * @return SpeechEvaluator The evaluator.
	 */
	public static SpeechEvaluator createSpeechEvaluatorAndStart(Context mContext, String category, 
			String evaText, EvaluatorListener mEvaluatorListener) {
		
		// While an evaluation is running, this returns the running evaluator unchanged, so the new
		// category, text and listener are ignored; the buffer overload below has no such guard.
		if (mSpeechEvaluator != null && mSpeechEvaluator.isEvaluating()) {
			return mSpeechEvaluator;
		}
		initSpeechEvaluator(mContext, category);
		mSpeechEvaluator.startEvaluating(evaText, null, mEvaluatorListener);
		return mSpeechEvaluator;
	}
	
	/**
	 * create a evaluator and start evaluating.
	 * 
	 * @param mContext The evaluator belongs to this context.
	 * @param category The evaluating type. 
	 * @param evaText The text to evaluate.
	 * @param buffer The buffer of putting in.
	 * @param mEvaluatorListener The callback when evaluating.
	 * @return SpeechEvaluator The evaluator.
	 */
	public static SpeechEvaluator createSpeechEvaluatorAndStart(Context mContext, String category, 
			String evaText, byte[] buffer, EvaluatorListener mEvaluatorListener) {
		
		initSpeechEvaluator(mContext, category);
		// The argument order here (buffer, then text) differs from the text-first call in the
		// other overload.
		mSpeechEvaluator.startEvaluating(buffer, evaText, mEvaluatorListener);
		return mSpeechEvaluator;
	}
	
	/**
	 * read the audio file into a buffer and start evaluating it.
	 * 
	 * @param mContext The evaluator belongs to this context.
	 * @param category The evaluating type. 
	 * @param mEvaluatorListener The callback when evaluating.
	 * @param mp3File File which contain audio stream
	 * @param evaText The text to evaluate.
	 *
	 */
	public static void speechEvaluator(Context mContext, String category, 
			EvaluatorListener mEvaluatorListener, File mp3File, String evaText) {
		ByteArrayOutputStream baos = null;
		FileInputStream fis = null;
		try {
			baos = new ByteArrayOutputStream();
			fis = new FileInputStream(mp3File);
			byte[] buffer = new byte[256];
			int len = -1;
			while ((len = fis.read(buffer, 0, buffer.length)) != -1) {
				baos.write(buffer, 0, len);
			}
			// The whole file is held in memory before evaluating; a missing or unreadable file is
			// only printed, and the listener gets no callback.
			byte[] totalBuffer = baos.toByteArray();
			createSpeechEvaluatorAndStart(mContext, category, evaText, totalBuffer, mEvaluatorListener);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * stop the evaluator.
	 */
	public static void stopEvaluating() {
		if (mSpeechEvaluator != null && mSpeechEvaluator.isEvaluating()) {
			mSpeechEvaluator.stopEvaluating();
		}
		// The evaluator is dropped even if it was idle, so the next start creates a fresh one
		// through createEvaluator rather than reusing this instance.
		mSpeechEvaluator = null;
	}

	/**
	 * whether the evaluator is evaluating
	 * 
	 * @return is evaluating
	 */
	public static boolean isEvaluating() {
		return mSpeechEvaluator != null ? mSpeechEvaluator.isEvaluating():false;
	}

	/**
	 * format the words as a word list for evaluation, one word per line.
	 * 
	 * @param evaText word
	 * @return format word
	 */
	public static String getWord(String evaText) {
		// Each single space becomes a line break, so "cat dog" gives "[word]\ncat\ndog", while two
		// spaces in a row leave an empty line. A null text throws.
		return "[word]\n" + evaText.replaceAll(" ", "\n");
	}
	
	/**
	 * get  error description
	 * 
	 * @param errCode error code
	 * @return error description
	 * 
	 */
	public static String getErrDesc(int errCode) {
		// Returns null for any code not listed above, for example 20018.
		return errCodeDescMap.get(errCode);
	}
}
