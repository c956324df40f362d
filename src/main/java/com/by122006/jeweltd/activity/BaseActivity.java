/*
 * Base activity: onCreate registers the activity with the application as current,
 * onSaveInstanceState saves nothing, and onDestroy releases that registration.
 */
package com.by122006.jeweltd.activity;

import android.app.Activity;
import android.os.Bundle;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.MyApplication;

public class BaseActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        ((MyApplication)getApplicationContext()).setCurrentActivity(this);
	};

	//不保存实例状态
	@Override
	protected void onSaveInstanceState(Bundle outState){
	}
	//释放对本活动的引用
	@Override
    public void onDestroy(){
        super.onDestroy();
        ((MyApplication)getApplicationContext()).releaseActivity(this);
        // Cleared only if it is still this activity, so an activity that set it later keeps it.
        if(ApiClient.activity==this)
        ApiClient.activity =null;
    }
}
