/*
 * Checked exception whose message carries a short login failure code such as banned or
 * already_taken.
 */
package com.prirera.visichat;

public final class LoginException extends Exception {

	private String message;
	
	public LoginException(String msg) {
		super(msg);
		
		message = msg;
	}
	
	@Override
	public final String getMessage() {		
		return message;
	}
}
