/*
 * Holds an Android Context, passed in at construction, for use by its class-user lookup method.
 */
package com.syrarel.leitea.classuser.manager;

import android.content.Context;

public class ClassUserManager {

    private Context mContext;

    public ClassUserManager(Context context) {
        mContext = context;
    }

    public void getClassUsers(){

    }


}
