/*
 * Application subclass that publishes itself through a static instance when created and registers
 * CrashHandler with the application context. It also tracks one current Activity and can kill its
 * own process.
 */
package com.by122006.jeweltd;

import android.app.Activity;
import android.app.Application;

public class MyApplication extends Application {

    Activity currentActivity;




    @Override
    public void onCreate() {
        super.onCreate();
        // Set before CrashHandler is registered, so getInstance is non-null when the crash handler
        // later calls exitProcess.
        instance = this;

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext()); //注册crashHandler
    }

    public void  releaseActivity(Activity a){
        // Clears the field only if the released activity is the one tracked, so a late release
        // from an older activity keeps a newer one.
        if(a==currentActivity)currentActivity=null;
    }


    public void setCurrentActivity(Activity a){
        currentActivity=a;
    }


    public void exitProcess(){
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //用静态变量保存MyApplication 提供外部调用
    static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }
}
