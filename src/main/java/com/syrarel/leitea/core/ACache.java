/*
 * Stores Serializable objects on disk, one file per key; each file holds an expiry time in
 * milliseconds (0 means none) followed by the object. get(File) shares one instance per absolute
 * directory path through a synchronized map, so get(Context), getCache and getCourseRecordsCache
 * each return the same object for the same folder. getCourseRecordsCache keeps its data in a
 * per-user folder under files storage rather than the cache directory. put writes entries,
 * getAsObject reads them and drops expired ones, and remove deletes them; all three synchronize on
 * the instance.
 */
package com.syrarel.leitea.core;

import android.content.Context;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.manager.ManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * 对象缓存：每个键一个文件，内容是保存期限（毫秒时间戳，0 表示不过期）加上序列化的对象
 */
public class ACache {

	private static final String CACHE_DIR_NAME = "ACache";
	private static final String RECORDS_DIR_FORMAT = "ACache_records_%s";

	/**
	 * Keyed by absolute directory path and locked on itself inside get(File), so two threads
	 * asking for the same folder get one shared instance.
	 */
	private static final HashMap<String, ACache> mInstanceMap = new HashMap<String, ACache>();

	private final File mCacheDir;

	private ACache(File cacheDir) {
		mCacheDir = cacheDir;
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
	}

	public static ACache get(Context ctx) {
		return get(new File(ctx.getCacheDir(), CACHE_DIR_NAME));
	}

	/**
	 * 应用级缓存（不需要传入 Context）
	 */
	public static ACache getCache() {
		return get(LEIApplication.getInstance());
	}

	/**
	 * 当前登录用户的学习记录缓存
	 */
	public static ACache getCourseRecordsCache() {
		// The user ID is read on every call, so the folder tracks whoever is logged in at that
		// moment; for example, user ID 42 maps to files/ACache_records_42.
		String userID = ManagerFactory.managerFactory().accountManager().getUser().getUserID();
		return get(new File(LEIApplication.getInstance().getFilesDir(),
				String.format(RECORDS_DIR_FORMAT, userID)));
	}

	private static ACache get(File cacheDir) {
		synchronized (mInstanceMap) {
			String key = cacheDir.getAbsolutePath();
			ACache cache = mInstanceMap.get(key);
			if (cache == null) {
				cache = new ACache(cacheDir);
				mInstanceMap.put(key, cache);
			}
			return cache;
		}
	}

	private File newFile(String key) {
		// The file name is the decimal form of key.hashCode(); for example, a key whose hash is -5
		// is stored in a file named "-5".
		return new File(mCacheDir, String.valueOf(key.hashCode()));
	}

	public void put(String key, Serializable value) {
		put(key, value, 0);
	}

	/**
	 * @param saveTime 保存的秒数
	 */
	public synchronized void put(String key, Serializable value, int saveTime) {
		// Recreates the folder in case it was removed after construction, such as when the system
		// clears the cache directory.
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		// saveTime is in seconds: 60 at time T gives a deadline of T + 60000 ms. A value of 0 or
		// less stores 0, which getAsObject treats as never expiring.
		long deadline = saveTime > 0 ? System.currentTimeMillis() + saveTime * 1000L : 0;
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(newFile(key)));
			oos.writeLong(deadline);
			oos.writeObject(value);
		} catch (Exception e) {
			e.printStackTrace();
			// Deletes a partly written file so that a later read finds no entry rather than a
			// broken one.
			newFile(key).delete();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public synchronized Object getAsObject(String key) {
		File file = newFile(key);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(file));
			long deadline = ois.readLong();
			// An expired entry is deleted when it is read. The stream is closed and set to null
			// first, so the finally block does not close it a second time.
			if (deadline != 0 && System.currentTimeMillis() > deadline) {
				ois.close();
				ois = null;
				file.delete();
				return null;
			}
			return ois.readObject();
		} catch (Exception e) {
			// Any read failure, such as a corrupt file or a stored class that no longer
			// deserializes, is returned as a miss (null).
			e.printStackTrace();
			return null;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public synchronized boolean remove(String key) {
		return newFile(key).delete();
	}
}
