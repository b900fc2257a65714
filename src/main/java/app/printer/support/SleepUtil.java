/*
 * Sleeps the current thread; an interrupt ends early, prints, and isn't rethrown.
 */
package app.printer.support;

public class SleepUtil {
	  public static void sleep(int millis) {
	        try {
	            Thread.sleep(millis);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	    }
}
