/*
 * Stands in for xUtils 2.x com.lidroid.xutils.exception.DbException (xUtils is not served by any registry),
 * written from the app's calls: the checked exception every DbUtils call throws (caught all over the DAOs,
 * UserManager.Callback.onDbException).
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {
    private static final long serialVersionUID = 1L;

    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(Throwable throwable) {
        super(throwable);
    }
}
