/*
 * Logs to Android debug output, under a caller-supplied tag, the milliseconds elapsed since
 * construction or since the previous log call.
 */
package jp.zalroto.kawamura.imemsheet.util;

import android.util.Log;

public  class TimeLogger{
	long lastTime;
	public TimeLogger() {
		lastTime = System.currentTimeMillis();
	}
	
	public void log(String tag){
		long now = System.currentTimeMillis();
		Log.d("TimeLogger", tag+":"+String.valueOf(now-lastTime)+"msec");
		lastTime = now;
	}
}
