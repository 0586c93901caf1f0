/*
 * Lists server-side failure kinds, each carrying a fixed English message that getMessage returns.
 */
package com.ralrolor.mobihelp.config;

public enum ServerErrorCode {
	
	ACCOUNT_SUSPENDED("The helpdesk account has been suspended"),
	
	APP_DELETED("The mobihelp app has been deleted"),
	
	INVALID_APP_CREDENTIALS("Invalid App Credentials. Please check the configuration");
	
	
	
	private String message;
	
	private ServerErrorCode(String message) {
		this.message = message;
	}
	
	public String getMessage() {
		return message;
	}

}
