/*
 * Unity's player activity with instance methods that pass itself as the Context to AndroidUtils
 * and return the WiFi MAC, telephony device id and line number, so Unity scripts can call them on
 * the activity.
 */
package com.example.u3d;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("unitysdk", "default main activity created...");
	}
	
	public String getMacAddress(){
		return AndroidUtils.getMacAddress(this);
	}
	
	public String getDeviceId_2(){
		return AndroidUtils.getDeviceId(this);
	}
	
	public String getPhoneNumber(){
		return AndroidUtils.getPhoneNumber(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
