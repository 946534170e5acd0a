/*
 * Abstract base that stores a Context and requires subclasses to implement onDestroy.
 */
package com.syrarel.leitea.manager;

import android.content.Context;

public abstract class BaseManager {

    public Context mContext;

    public BaseManager(Context context) {
        mContext = context;
    }

    public abstract void onDestroy();

}
