/*
 * Stands in for xUtils 2.x com.lidroid.xutils.HttpUtils (xUtils is not served by any registry), written from
 * the app's calls: UFilePlugin.MyDownload extends it (no-argument constructor) and calls
 * download(url, target, callBack) to fetch a file into the app's download folder.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class HttpUtils {

    /** Starts a background GET of url into the file target (overwritten); see HttpHandler. */
    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
        HttpHandler<File> handler = new HttpHandler<File>(url, target, callBack);
        handler.start();
        return handler;
    }
}
