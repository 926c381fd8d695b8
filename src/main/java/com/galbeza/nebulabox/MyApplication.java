package com.galbeza.nebulabox;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /** The folder for saves (sav_<user>_<game>.zip) and downloaded states, created on first use. */
    public static File getUserDataDir() {
        File dir = new File(context.getFilesDir(), "userdata");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
