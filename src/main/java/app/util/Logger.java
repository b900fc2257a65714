/*
 * Sends each message both to logcat and to the Crashlytics log, the Crashlytics line formatted
 * like "D/Tag: message". Numbered levels dispatch through log to the matching helper.
 */
package app.util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Each call writes to logcat and also to the Crashlytics log, prefixed with the level letter
 * as in "D/Tag: message".
 */
public class Logger {
    public Logger() {
    }

    public static void d(String tag,String desc) {
    	Log.d(tag, desc);
    	FirebaseCrashlytics.getInstance().log("D/"+tag+": "+desc);
    }

    public static void e(String tag,String desc) {
    	Log.e(tag, desc);
    	FirebaseCrashlytics.getInstance().log("E/"+tag+": "+desc);
    }
    
    public static void i(String tag,String desc) {
    	Log.i(tag, desc);
    	FirebaseCrashlytics.getInstance().log("I/"+tag+": "+desc);
    }
    
    /**
     * Levels are 0 debug, 1 info, 2 error, 3 verbose and 4 warn; these are not android.util.Log's
     * priority constants. Any other value logs nothing.
     */
    public static void log(int level,String tag,String desc) {
    	switch(level){
    	case 0:
    		d(tag, desc);
    		break;
    	case 1:
    		i(tag, desc);
    		break;
    	case 2:
    		e(tag, desc);
    		break;
    	case 3:
    		v(tag, desc);
    		break;
    	case 4:
    		w(tag, desc);
    		break;
    	}
    }
    public static void v(String tag,String desc) {
    	Log.v(tag, desc);
    	FirebaseCrashlytics.getInstance().log("V/"+tag+": "+desc);
    }
    
    public static void w(String tag,String desc) {
    	Log.w(tag, desc);
    	FirebaseCrashlytics.getInstance().log("W/"+tag+": "+desc);
    }
}
