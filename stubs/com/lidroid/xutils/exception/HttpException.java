/*
 * Stands in for xUtils 2.x com.lidroid.xutils.exception.HttpException (xUtils is not served by any registry),
 * written from the app's calls: handed to RequestCallBack.onFailure; getExceptionCode() is the HTTP status
 * of a failed download (UFilePlugin checks 404), 0 when the failure was not an HTTP answer (I/O error).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    private int exceptionCode;

    public HttpException(int exceptionCode, String detailMessage) {
        super(detailMessage);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
