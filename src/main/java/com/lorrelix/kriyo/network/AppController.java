/*
 * Stores the running Application in a static field during onCreate, so getInstance returns it from
 * anywhere afterwards; setToast shows a short toast.
 */
package com.lorrelix.kriyo.network;

import android.app.Application;
import android.widget.Toast;

public class AppController extends Application {
    private static AppController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppController getInstance() {
        return instance;
    }

    public void setToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
