/*
 * Checked exception that keeps its message in a public field and returns that field from
 * getMessage. The three-argument constructor stores only the message.
 */
package com.welvavex.mobile;

public class WelvavexException extends Exception {

	public String message ;

	public WelvavexException() { }
	
	 @Override
	 public String getMessage() {
	        return message;
	    }
	 
	    public WelvavexException( String message) {
	        this(message,null,null);
	    }
	    public WelvavexException(String message,final String name,final Exception e) {
	        this.message = message;
	    }
	 
}
