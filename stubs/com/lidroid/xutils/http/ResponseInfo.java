/*
 * Stands in for xUtils 2.x com.lidroid.xutils.http.ResponseInfo (xUtils is not served by any registry),
 * written from the app's calls: handed to RequestCallBack.onSuccess (UFilePlugin); for a download its result
 * is the downloaded file.
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
