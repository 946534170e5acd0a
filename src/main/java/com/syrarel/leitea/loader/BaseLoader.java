/*
 * Runs HTTP requests for subclasses and reports the outcome through abstract callbacks. Each
 * execute method first calls cancel(), checks connectivity, builds a Handler on the calling
 * thread's Looper, and runs the blocking request on a worker. The worker reads the body, stores it
 * with setResponse, asks handleResponse whether it succeeded, then posts success or fail followed
 * by destroy. A worker posts only while mHttpHandler still holds the handler it was built with, so
 * cancel() or a newer execute call silences an earlier request. File downloads also stream bytes
 * to a local file and post length and progress messages.
 */
package com.syrarel.leitea.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.manager.ThreadManager;
import com.syrarel.leitea.util.LogUtil;
import com.syrarel.leitea.util.WebURLConstans;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public abstract class BaseLoader {

	/**
	 * Message codes posted from the worker to mHttpHandler. Only the file-download handler reacts
	 * to CONTENT_LENGTH and PROCESS; the other handlers act on SUCCEED, FAIL and DESTROY only.
	 */
	private static final int HTTP_HANDLER_MESSAGE_SUCCEED = 1;
	private static final int HTTP_HANDLER_MESSAGE_FAIL = 2;
	private static final int HTTP_HANDLER_MESSAGE_DESTROY = 3;
	private static final int HTTP_HANDLER_MESSAGE_PROCESS = 4;
	private static final int HTTP_HANDLER_MESSAGE_CONTENT_LENGTH = 0;

	/**
	 * Values written to err_msg by executeHttpFile when a download fails.
	 */
	protected static final String ERROR_CODE_NO_SPACE = "0";
	protected static final String ERROR_CODE_REQUEST_RECORESE = "1";
	protected static final String ERROR_CODE_EXTRACT = "2";
	protected static final String ERROR_CODE_NETWORK_STOP = "3";

	protected static String SERVICE_HOST = WebURLConstans.BACKEND_SERVICE_HOST;

	/**
	 * 1000 * 60 * 1 = 60000 ms. createHttpClient uses it as both socket and connect timeout, and
	 * executeHttpFile uses it as the connect timeout.
	 */
	protected static int HTTP_TIME_OUT = (int) (1000 * 60 * 1);

	protected String mUrl;
	protected int mRequestType;
	protected Context mContext;
	protected Thread mHttpThread;
	protected Handler mHttpHandler;
	/**
	 * When this map is non-null and non-empty, executeHttpPost sends its entries as a form-encoded
	 * body instead of postBody.
	 */
	protected HashMap<String, String> pMap;

	private String mToken;
	private String mResponse;
	private String timestamp;
	private int mTimeout;
	/**
	 * Set only by executeHttpFile, to ERROR_CODE_NETWORK_STOP, ERROR_CODE_NO_SPACE or
	 * ERROR_CODE_REQUEST_RECORESE depending on where the download failed.
	 */
	public String err_msg;

	private StoreCourse mStoreCourse;

	/**
	 * Local target path for executeFile. It is assigned before the request starts and cleared when
	 * the download handler receives DESTROY.
	 */
	private String mFile;

	/**
	 * The context is used for the connectivity check and for the toast shown when a download
	 * fails.
	 */
	public BaseLoader(Context context) {
		this.mContext = context;
		this.mTimeout = HTTP_TIME_OUT;
	}

	/**
	 * http客户端管理器对象
	 */
	private HttpClient createHttpClient() {
		// Each request builds its own client, and every exit path of the executeHttp methods shuts
		// it down through destroyHttpClient. The client is registered for plain http on port 80
		// and https on port 443.
		HttpParams params = new BasicHttpParams();
		int tempTimeout = HTTP_TIME_OUT;
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(params, tempTimeout);
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, tempTimeout);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// 创建一个线程安全的客户端链接管理
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);
		// 使用一个线程安全的客户端链接管理创建一个http客户端
		HttpClient httpClient = new DefaultHttpClient(cm, params);
		return httpClient;
	}

	/**
	 * Accepts null. Shutting down the connection manager releases the connections this client
	 * opened.
	 */
	private void destroyHttpClient(HttpClient httpClient) {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Runs on the handler's thread once the worker has reported that handleResponse returned true.
	 */
	public abstract void handleSucceed();

	/**
	 * 处理结果
	 * 
	 * @return boolean true处理成功,handleSucceed()方法将被调用 false处理失败, handleFail()方法将被调用
	 */
	public abstract boolean handleResponse(String responseStr);

	/**
	 * Runs in several cases: when the request threw, when the status was not 200, when
	 * handleResponse returned false, or 200 ms after an execute call found no network.
	 */
	public abstract void handleFail();

	/**
	 * Default no-op. Only the executeFile handler calls it, with the server's Content-Length, or
	 * with the store course size when that is positive.
	 */
	public void handleContentLength(long length) {

	}

	/**
	 * Receives the cumulative number of bytes written so far, not the size of the latest chunk.
	 */
	public void handleProcess(long process) {

	}

	/**
	 * Follows handleSucceed or handleFail after a finished asynchronous request. mResponse is
	 * nulled right after it, so getResponse must be read no later than this callback.
	 */
	public abstract void handleDestroy();

	/**
	 * cancel() calls this, and every execute method except executePostOnThread calls cancel()
	 * first. Subclasses therefore see it at the start of each new request, not only on explicit
	 * cancellation.
	 */
	public abstract void handleCancel();

	/**
	 * executeHttpFile reads getSize() from this object without a null check, so it must be set
	 * before executeFile.
	 */
	public StoreCourse getStoreCourse() {
		return mStoreCourse;
	}

	public void setStoreCourse(StoreCourse storeCourse) {
		this.mStoreCourse = storeCourse;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * When non-null, executeHttpGet sends it as a "timestamp" header; the other methods ignore it.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getToken() {
		return mToken;
	}

	/**
	 * executeHttpGet and executeHttpPost overwrite this with the account manager's user token
	 * before sending. PUT and DELETE send whatever value is stored here.
	 */
	public void setToken(String token) {
		this.mToken = token;
	}

	protected String getResponse() {
		return mResponse;
	}

	/**
	 * The request methods call this with the body before handleResponse runs. For POST the body is
	 * URL-decoded first.
	 */
	public void setResponse(String response) {
		this.mResponse = response;
	}

	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}

	public int getTimeout() {
		return mTimeout;
	}

	/**
	 * Asynchronous GET of mUrl, with the result delivered through the handle callbacks on the
	 * calling thread's Looper.
	 */
	public void executeGet() {
		cancel();

		if (isNetworkAvailable()) {
			final BaseLoader loader = this;
			// A Handler built without an explicit Looper binds to the current thread's Looper.
			// That thread must therefore have one, and all callbacks run on it.
			mHttpHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						loader.handleSucceed();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						loader.handleFail();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						loader.handleDestroy();

						// Clears the body once the subclass has had its callbacks, so it does not
						// outlive the request.
						mResponse = null;
					}
				}
			};

			// The worker keeps this reference to compare identity later. mHttpHandler itself may
			// be nulled or replaced meanwhile.
			final Handler httpHandler = mHttpHandler;
			mHttpThread = new Thread() {
				@Override
				public void run() {
					boolean isSuccess = false;
					try {
						// Exceptions from the request or from handleResponse are printed and
						// counted as failure.
						isSuccess = loader.executeHttpGet(mUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// If cancel() or a newer execute call changed mHttpHandler, this worker posts
					// nothing, so the outdated request never triggers callbacks.
					if (mHttpHandler == httpHandler) {
						if (isSuccess) {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						} else {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}

						try {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			
			// The Thread object is handed to ThreadManager's pool as a task rather than started.
			// cancel() passes this same object to the pool's cancel.
			ThreadManager.getInstance().createCpuPool().execute(mHttpThread);
		} else {
			// Offline path: no request is sent. Its what value of 0 is ignored; the handler simply
			// runs fail, then destroy.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					handleFail();
					handleDestroy();
					mResponse = null;
				}
			};
			// Delaying by 200 ms makes the failure callbacks run after executeGet has returned,
			// never inside it.
			handler.sendEmptyMessageDelayed(0, 200);
		}

	}

	/**
	 * Same flow as executeGet, but sends postBody through executeHttpPost.
	 */
	public void executePost(final String postBody) {
		cancel();

		if (isNetworkAvailable()) {
			final BaseLoader loader = this;
			mHttpHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						loader.handleSucceed();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						loader.handleFail();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						loader.handleDestroy();

						mResponse = null;
					}
				}
			};

			final Handler httpHandler = mHttpHandler;
			mHttpThread = new Thread() {
				@Override
				public void run() {
					boolean isSuccess = false;
					try {
						// postBody is used only when pMap is null or empty.
						isSuccess = loader.executeHttpPost(mUrl, postBody);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (mHttpHandler == httpHandler) {
						if (isSuccess) {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						} else {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}

						try {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			
			ThreadManager.getInstance().createCpuPool().execute(mHttpThread);
		} else {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					handleFail();
					handleDestroy();
					mResponse = null;
				}
			};
			handler.sendEmptyMessageDelayed(0, 200);
		}
	}

	/**
	 * Same flow as executeGet, using executeHttpPut, but the worker is started directly with
	 * start() instead of going to the pool.
	 */
	public void executePut() {
		cancel();

		if (isNetworkAvailable()) {
			final BaseLoader loader = this;
			mHttpHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						loader.handleSucceed();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						loader.handleFail();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						loader.handleDestroy();

						mResponse = null;
					}
				}
			};

			final Handler httpHandler = mHttpHandler;
			mHttpThread = new Thread() {
				@Override
				public void run() {
					boolean isSuccess = false;
					try {
						isSuccess = loader.executeHttpPut(mUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (mHttpHandler == httpHandler) {
						if (isSuccess) {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						} else {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}

						try {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			mHttpThread.start();
		} else {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					handleFail();
					handleDestroy();
					mResponse = null;
				}
			};
			handler.sendEmptyMessageDelayed(0, 200);
		}
	}

	/**
	 * Same flow as executeGet, using executeHttpDelete, and the worker is started directly with
	 * start().
	 */
	public void executeDelete() {
		cancel();

		if (isNetworkAvailable()) {
			final BaseLoader loader = this;
			mHttpHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						loader.handleSucceed();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						loader.handleFail();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						loader.handleDestroy();

						mResponse = null;
					}
				}
			};

			final Handler httpHandler = mHttpHandler;
			mHttpThread = new Thread() {
				@Override
				public void run() {
					boolean isSuccess = false;
					try {
						isSuccess = loader.executeHttpDelete(mUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (mHttpHandler == httpHandler) {
						if (isSuccess) {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						} else {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}

						try {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			mHttpThread.start();
		} else {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					handleFail();
					handleDestroy();
					mResponse = null;
				}
			};
			handler.sendEmptyMessageDelayed(0, 200);
		}
	}

	/**
	 * Downloads mUrl into the local path given as file, reporting total length and progress before
	 * the final success or fail callbacks.
	 */
	public void executeFile(String file) {
		cancel();

		mFile = file;
		LogUtil.debug(mFile);
		if (isNetworkAvailable()) {
			final BaseLoader loader = this;
			mHttpHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					// Sent once, before the body is read. obj is a Long holding the expected total
					// size.
					if (msg.what == HTTP_HANDLER_MESSAGE_CONTENT_LENGTH) {
						Long length = (Long) msg.obj;
						loader.handleContentLength(length);
					} else if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						loader.handleSucceed();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_PROCESS) {
						// obj is a Long holding the cumulative number of bytes downloaded.
						Long process = (Long) msg.obj;
						loader.handleProcess(process);
					} else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						loader.handleFail();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						loader.handleDestroy();

						mResponse = null;
						mFile = null;
					}
				}
			};

			final Handler httpHandler = mHttpHandler;
			mHttpThread = new Thread() {
				@Override
				public void run() {
					boolean isSuccess = false;
					try {
						// executeHttpFile reads mFile and mHttpHandler directly, so both must stay
						// set while it runs.
						isSuccess = loader.executeHttpFile(mUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (mHttpHandler == httpHandler) {
						if (isSuccess) {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						} else {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}

						try {
							httpHandler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			mHttpThread.start();
		} else {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					handleFail();
					handleDestroy();
					mResponse = null;
				}
			};
			handler.sendEmptyMessageDelayed(0, 200);
		}
	}

	/**
	 * Asks the pool to cancel the tracked worker and ignores any exception from that. It then
	 * nulls the handler, so a running worker skips its final messages and a download stops after
	 * its current chunk. handleCancel runs last.
	 */
	public void cancel() {
		try {
			if (mHttpThread != null) {
				ThreadManager.getInstance().createCpuPool().cancel(mHttpThread);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mHttpThread = null;
		mHttpHandler = null;
		handleCancel();
	}

	/**
	 * Sends a POST and returns the result of handleResponse. It returns false on an exception, a
	 * non-200 status or a read error, in each case after shutting down the client.
	 */
	private boolean executeHttpPost(String url, String postBody) {

		LogUtil.err(String.format("HttpPost=%s %s", url, postBody));

		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = createHttpClient();
		try {
			HttpPost httpMethod = new HttpPost(url);
			httpMethod.addHeader("Content-Type",
					"application/json;charset=UTF-8");
			httpMethod.addHeader("Accept", "application/json;charset=UTF-8");
			httpMethod.addHeader("User-Agent", "ANDROID");
			httpMethod.addHeader("role", "8");
			httpMethod.addHeader("encode", "1");
			// This lookup is not wrapped in its own try, so any exception here ends in the outer
			// catch and the method returns false.
			mToken = ManagerFactory.managerFactory().accountManager().getUser()
					.getToken();
			if (mToken != null) {
				httpMethod.addHeader("Authorization",
						String.format("oauth2 %s", mToken));
			}
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			if (pMap != null) {
				// Example: pMap {a=1, b=x y} becomes the body a=1&b=x+y. The pair order follows
				// HashMap iteration, which is unspecified.
				for (Iterator iterator = pMap.keySet().iterator(); iterator
						.hasNext();) {
					String key = (String) iterator.next();
					ps.add(new BasicNameValuePair(key, pMap.get(key)));
				}
			}

			if (ps.size() > 0) {
				UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(ps,
						"UTF-8");
				httpMethod.setEntity(urlEntity);
			} else {
				StringEntity strEntity = new StringEntity(postBody, "UTF-8");
				httpMethod.setEntity(strEntity);
			}

			HttpResponse response = httpClient.execute(httpMethod);
			StatusLine statusLine = response.getStatusLine();
			LogUtil.debug(String.format("StatusCode=%d", statusLine
					.getStatusCode()));
			// Only status 200 counts. Any other code, including other 2xx codes, returns false
			// without reading the body.
			if (HttpStatus.SC_OK == statusLine.getStatusCode()) {
				in = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent(), HTTP.UTF_8));
				// The buffer holds 20480 chars. flip() exposes just the chars from the last read,
				// so toString() appends only those.
				CharBuffer bos = CharBuffer.allocate(1024 * 20);
				try {
					while (in.read(bos) != -1) {
						bos.flip();
						sb.append(bos.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();

					destroyHttpClient(httpClient);
					return false;
				}
			} else {
				destroyHttpClient(httpClient);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();

			// in is non-null here only if the status was 200 and an exception was thrown after the
			// reader was created.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			destroyHttpClient(httpClient);
			return false;
		}

		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();

				destroyHttpClient(httpClient);
				return false;
			}
		}

		String response = sb.toString();
		try {
			// Only POST decodes its body. Example: a%20b+c becomes "a b c". If decoding throws on
			// a malformed escape such as a trailing "%", the raw body is kept.
			response = URLDecoder.decode(response, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		setResponse(response);
		LogUtil.debug(String.format("%s", response));
		destroyHttpClient(httpClient);
		// Runs on the worker thread, so handleResponse executes off the handler thread. Its return
		// value becomes the success flag.
		return handleResponse(response);
	}

	/**
	 * Sends a PUT with no body, using the stored mToken. Reading, failure handling and result
	 * follow executeHttpPost, except that the body is not URL-decoded.
	 */
	private boolean executeHttpPut(String url) {
		LogUtil.debug(String.format("HttpPut=%s", url));

		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = createHttpClient();
		try {
			HttpPut httpMethod = new HttpPut(url);
			httpMethod.addHeader("Content-Type",
					"application/json;charset=UTF-8");
			httpMethod.addHeader("Accept", "application/json;charset=UTF-8");
			httpMethod.addHeader("User-Agent", "ANDROID");
			httpMethod.addHeader("role", "8");

			if (mToken != null) {
				httpMethod.addHeader("Authorization",
						String.format("oauth2 %s", mToken));
			}

			HttpResponse response = httpClient.execute(httpMethod);
			StatusLine statusLine = response.getStatusLine();
			LogUtil.debug(String.format("StatusCode=%d", statusLine
					.getStatusCode()));
			if (HttpStatus.SC_OK == statusLine.getStatusCode()) {
				in = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent(), HTTP.UTF_8));
				CharBuffer bos = CharBuffer.allocate(1024 * 20);
				try {
					while (in.read(bos) != -1) {
						bos.flip();
						sb.append(bos.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();

					destroyHttpClient(httpClient);
					return false;
				}
			} else {
				destroyHttpClient(httpClient);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();

			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			destroyHttpClient(httpClient);
			return false;
		}

		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();

				destroyHttpClient(httpClient);
				return false;
			}
		}

		String response = sb.toString();
		setResponse(response);
		LogUtil.debug(String.format("%s", response));

		destroyHttpClient(httpClient);
		return handleResponse(response);
	}

	/**
	 * Sends a GET with a form-urlencoded content type and an optional timestamp header. The raw
	 * body goes to setResponse and handleResponse.
	 */
	private boolean executeHttpGet(String url) throws Exception {
		LogUtil.err(String.format("HttpGet=%s", mUrl));

		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = createHttpClient();

		try {
			HttpGet httpMethod = new HttpGet();
			httpMethod.addHeader("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			httpMethod.addHeader("User-Agent", "ANDROID");
			httpMethod.addHeader("role", "8");
			// If the account lookup throws, the failure is ignored and the previous mToken value
			// is kept.
			try {
				mToken = ManagerFactory.managerFactory().accountManager()
						.getUser().getToken();
			} catch (Exception e) {

			}

			if (mToken != null) {
				httpMethod.addHeader("Authorization",
						String.format("oauth2 %s", mToken));
			}

			if (timestamp != null) {
				httpMethod.addHeader("timestamp", timestamp);
			}

			// new URI throws on illegal characters, such as an unencoded space. The outer catch
			// then returns false.
			httpMethod.setURI(new URI(url));
			HttpResponse response = httpClient.execute(httpMethod);
			StatusLine statusLine = response.getStatusLine();
			LogUtil.debug(String.format("StatusCode=%d", statusLine
					.getStatusCode()));
			if (HttpStatus.SC_OK == statusLine.getStatusCode()) {
				in = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent(), HTTP.UTF_8));
				CharBuffer bos = CharBuffer.allocate(1024 * 20);
				try {
					while (in.read(bos) != -1) {
						bos.flip();
						sb.append(bos.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();

					destroyHttpClient(httpClient);
					return false;
				}
			} else {
				destroyHttpClient(httpClient);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();

			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			destroyHttpClient(httpClient);
			return false;
		}

		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		}

		String response = sb.toString();
		setResponse(response);
		LogUtil.debug(String.format("%s", response));

		destroyHttpClient(httpClient);
		return handleResponse(response);
	}

	/**
	 * Sends a DELETE to the given URL with the stored mToken and JSON headers. Its response
	 * handling matches executeHttpGet.
	 */
	private boolean executeHttpDelete(String url) throws Exception {
		LogUtil.debug(String.format("HttpDelete=%s", mUrl));

		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = createHttpClient();

		try {
			HttpDelete httpMethod = new HttpDelete();
			httpMethod.addHeader("Content-Type",
					"application/json;charset=UTF-8");
			httpMethod.addHeader("Accept", "application/json;charset=UTF-8");
			httpMethod.addHeader("User-Agent", "ANDROID");
			httpMethod.addHeader("role", "8");

			if (mToken != null) {
				httpMethod.addHeader("Authorization",
						String.format("oauth2 %s", mToken));
			}

			httpMethod.setURI(new URI(url));
			HttpResponse response = httpClient.execute(httpMethod);
			StatusLine statusLine = response.getStatusLine();
			LogUtil.debug(String.format("StatusCode=%d", statusLine
					.getStatusCode()));
			if (HttpStatus.SC_OK == statusLine.getStatusCode()) {
				in = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent(), HTTP.UTF_8));
				CharBuffer bos = CharBuffer.allocate(1024 * 20);
				try {
					while (in.read(bos) != -1) {
						bos.flip();
						sb.append(bos.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();

					destroyHttpClient(httpClient);
					return false;
				}
			} else {
				destroyHttpClient(httpClient);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();

			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			destroyHttpClient(httpClient);
			return false;
		}

		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();

				destroyHttpClient(httpClient);
				return false;
			}
		}

		String response = sb.toString();
		setResponse(response);
		LogUtil.debug(String.format("%s", response));

		destroyHttpClient(httpClient);
		return handleResponse(response);
	}

	/**
	 * Returns true only when an active network exists and reports connected or connecting. It
	 * returns false if the connectivity service or the active network info is null.
	 */
	public boolean isNetworkAvailable() {
		boolean netReachable = false;
		ConnectivityManager mgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mgr != null) {
			NetworkInfo info = mgr.getActiveNetworkInfo();
			if (info != null) {
				netReachable = true & info.isConnectedOrConnecting();
			}
		}
		return netReachable;
	}

	/**
	 * Downloads the URL into mFile, posting length and progress to mHttpHandler. It returns true
	 * only when the whole stream was written, and sets err_msg on the main failure paths.
	 */
	private boolean executeHttpFile(String url) throws Exception {
		LogUtil.debug(String.format("HttpFile=%s", mUrl));

		long downloadedLength = 0;

		File file = new File(mFile);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();

				return false;
			}
		} else {
			// An existing file is deleted and recreated empty. Every download therefore starts
			// from zero bytes, which matches the seek to downloadedLength of 0 below.
			file.delete();
			file.createNewFile();
		}

		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		InputStream in = null;
		try {
			URL httpURl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) httpURl
					.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(HTTP_TIME_OUT);
			connection
					.setRequestProperty("User-Agent",
							" Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");
			connection.setRequestProperty("Accept-Encoding", "identity");
			raf.seek(downloadedLength);

			// getContentLength returns -1 when the server gives no length. A positive store course
			// size replaces it, narrowed to int.
			int totalLength = connection.getContentLength();
			Message message = Message.obtain();
			message.what = HTTP_HANDLER_MESSAGE_CONTENT_LENGTH;
			if (mStoreCourse.getSize() > 0) {
				totalLength = (int) mStoreCourse.getSize();
			}
			message.obj = (long) totalLength;
			// If cancel() has already nulled mHttpHandler, this call throws. The outer catch then
			// reports the failure with ERROR_CODE_REQUEST_RECORESE.
			mHttpHandler.sendMessage(message);

			in = connection.getInputStream();

			int byteSize = 0;
			byte[] data = new byte[1024];

			try {
				// Reads up to 1024 bytes at a time. Example: for a 2500-byte body read in full
				// chunks, progress messages carry 1024, 2048, then 2500.
				while ((byteSize = in.read(data)) != -1) {
					downloadedLength = downloadedLength + byteSize;
					raf.write(data, 0, byteSize);

					// the loader was cancelled while downloading
					if (mHttpHandler == null) {
						// The plain Exception thrown next is not an IOException. The outer catch
						// handles it, setting ERROR_CODE_REQUEST_RECORESE, and shows no toast
						// because its message is null.
						raf.close();

						throw new Exception();
					}

					message = Message.obtain();
					message.what = HTTP_HANDLER_MESSAGE_PROCESS;
					message.obj = downloadedLength;
					mHttpHandler.sendMessage(message);
				}
			} catch (IOException e) {
				// A stream cut short with the message "unexpected end of stream" maps to
				// ERROR_CODE_NETWORK_STOP. Every other read or write IOException maps to
				// ERROR_CODE_NO_SPACE.
				if ((e instanceof IOException)
						&& e.getMessage().trim()
								.equals("unexpected end of stream")) {

					err_msg = ERROR_CODE_NETWORK_STOP;
				} else {
					err_msg = ERROR_CODE_NO_SPACE;
				}

				e.printStackTrace();
				raf.close();
				in.close();

				return false;
			}
		} catch (Exception e) {
			// Covers failures outside the read loop, such as a bad URL, a failed connect,
			// getInputStream or the cancelled-handler case. Any non-null message is shown as a
			// long toast posted to the main Looper.
			err_msg = ERROR_CODE_REQUEST_RECORESE;
			if(null != e.getMessage()){
				final String errorMessage = e.getMessage();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
					}
				});
			}
			e.printStackTrace();
			raf.close();

			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			return false;
		}

		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				raf.close();

				return false;
			}
		}

		raf.close();
		return true;
	}

	/**
	 * Http,get请求的服务器数据，耗时操作，请调用在 非UI线程中
	 */
	public boolean executeGetOnThread() {
		// Runs the GET synchronously on the caller's thread and returns handleResponse's result.
		// The cancel() call first fires handleCancel and clears mHttpHandler. No succeed, fail or
		// destroy callbacks run, and mResponse is not cleared.
		cancel();

		boolean isSuccess = false;
		if (isNetworkAvailable()) {
			try {
				isSuccess = executeHttpGet(mUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * Http,post请求的服务器数据，耗时操作，请调用在 非UI线程中
	 */
	public boolean executePostOnThread(final String postBody) {
		// Unlike executeGetOnThread, this does not call cancel(), so handleCancel is not fired. It
		// returns false without a request when offline.
		boolean isSuccess = false;
		if (isNetworkAvailable()) {
			isSuccess = executeHttpPost(mUrl, postBody);
		}
		return isSuccess;
	}
}
