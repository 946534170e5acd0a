/*
 * Stands in for xUtils 2.x com.lidroid.xutils.http.callback.RequestCallBack (xUtils is not served by any
 * registry), written from the app's calls: what UFilePlugin gives HttpUtils.download. All three are called on
 * the main thread: onLoading while the body comes in (at the start, about once a second, and at the end;
 * total is -1 when the server sends no length), then onSuccess or onFailure. A cancelled download calls none.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
