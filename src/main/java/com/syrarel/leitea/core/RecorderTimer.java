/*
 * Counts seconds on a Timer and, after 300 ticks, calls a named method on a target object by
 * reflection. start schedules a tick every second after a one-second delay. At 300 ticks the timer
 * cancels itself and posts an empty message to a Handler built in the constructor. The Handler
 * calls the method with the stored parameter, or with none. setRun(false) stops the count at the
 * next tick and also suppresses the call if the message is already queued.
 */
package com.syrarel.leitea.core;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Invokes the given method reflectively once 300 seconds have passed, if still running.
 */
public class RecorderTimer extends Timer {
    private boolean isRunning;
    private int mRecordTime;
    private Object mInstance;
    private String mMethod;
    private Class<?> mParameterTypes;
    private Object parameter;

    private Handler mHandler;

    /**
     * A null parameterTypes selects the no-argument overload of the method. The no-argument
     * Handler binds to the constructing thread's Looper, so the invocation runs on that thread.
     */
    public RecorderTimer(Object obj, String method, Class<?> parameterTypes, Object para) {
        mInstance = obj;
        mMethod = method;
        mParameterTypes = parameterTypes;
        parameter = para;
        mHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                // isRunning is checked again here because setRun(false) may happen between posting
                // the message and its dispatch.
                if (isRunning) {
                    try {

                        if (mParameterTypes != null) {
                            mInstance.getClass().getMethod(mMethod, mParameterTypes).invoke(mInstance, parameter);
                        } else {
                            mInstance.getClass().getMethod(mMethod).invoke(mInstance);
                        }

                    } catch (Exception e) {
                        // Reflection failures, such as a missing method or an exception thrown
                        // inside it, are only printed.
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public void start() {
        isRunning = true;
        schedule(new TimerTask() {

            @Override
            public void run() {
                if (!isRunning) {
                    RecorderTimer.this.cancel();
                    return;
                }
                mRecordTime++;
                // 300 one-second ticks is roughly five minutes. Cancelling here means the message
                // is posted at most once per start.
                if (mRecordTime >= 300) {
                    RecorderTimer.this.cancel();
                    mHandler.sendEmptyMessage(0);
                }
            }
        }, 1000, 1000);
    }

    public void setRun(boolean run) {
        isRunning = run;
    }

}
