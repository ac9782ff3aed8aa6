package com.lanviza.library.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the outcome of one HttpClient request: onSuccess or onFailure, then onFinish. They run
 * on the Looper of the thread that created the callback, or on the worker thread when it has none.
 */
public class HttpCallback {

    private final Looper looper = Looper.myLooper();

    public void onSuccess(String body) {
    }

    public void onFailure(Throwable error, String body) {
    }

    public void onFinish() {
    }

    void deliver(final Throwable error, final String body) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                try {
                    if (error == null) {
                        onSuccess(body);
                    } else {
                        onFailure(error, body);
                    }
                } finally {
                    onFinish();
                }
            }
        };
        if (looper == null) {
            delivery.run();
        } else {
            new Handler(looper).post(delivery);
        }
    }
}
