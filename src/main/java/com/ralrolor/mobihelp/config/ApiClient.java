/*
 * Holds the connection settings that every caller shares and runs requests through an
 * HttpRequestExecutor. The executor is built from the request and an HttpMethod, executed once and
 * closed in a finally block. executeGet first folds the request's query parameters into its URL,
 * while execute sends the request as it is. Failures are logged under the tag MOBIHELP instead of
 * being thrown: executeGet then returns null, and execute returns an empty ApiResponse.
 */
package com.ralrolor.mobihelp.config;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Enum singleton: host, app id, secret, user API key and API version are shared by every caller.
 */
public enum ApiClient {
	
	INSTANCE;
	
	private String host, appId, apiVersion, appSecret, apiKey;	
	
	public void setHost(final String domain) {
		this.host = domain;
	}
	
	public void setApiVersion(final String apiVersion) {
		this.apiVersion = apiVersion;
	}
	
	public void setAppId(final String appId) {
		this.appId = appId;
	}
	
	public void setAppSecret(final String appSecret) {
		this.appSecret = appSecret;
	}
	
	public void setApiKey(final String apiKey) {
		this.apiKey = apiKey;
	}
	
	public ApiResponse executeGet(ApiRequest request) {
		ApiResponse apiResponse = null;
		StringBuilder urlBuilder = new StringBuilder(request.getUrl());
		HttpRequestExecutor executor = new HttpRequestExecutor(request, HttpMethod.GET);
		
		// With no query parameters, the URL and the request are left untouched.
		if (request.getQueryParams().size() > 0) {
			
			// An existing '?' means the URL already carries a query, so the new pairs are joined
			// on with '&'.
			if (urlBuilder.indexOf("?") == -1) {
				urlBuilder.append("?");
				
			} else {
				urlBuilder.append("&");				
			}
			
			// Each pair is appended percent-encoded (UTF-8, a space as %20) and ends in '&'. For
			// example, "a/b" with x=1 and y="a b" becomes "a/b?x=1&y=a%20b&".
			for (final RequestParam param : request.getQueryParams()) {
				urlBuilder.append(Uri.encode(param.getName())).append("=").append(Uri.encode(param.getValue())).append("&");
			}	
			// The built URL is written back onto the request, so a second executeGet with the same
			// request starts from it and appends the pairs again.
			request.setUrl(urlBuilder.toString());
		}
		
		try {
			apiResponse = new ApiResponse(executor.execute());
		} catch (Exception e) {
			Log.e("MOBIHELP", "Exception occured", e);
		} finally {
			if(executor != null) {
				executor.close();
			}
		}		
		return apiResponse;
	}
	
	/**
	 * Sends the request unchanged with the given method; query parameters are not added to the URL
	 * here.
	 */
	public ApiResponse execute(ApiRequest request, HttpMethod method) {
		ApiResponse apiResponse = null;
		HttpRequestExecutor executor = new HttpRequestExecutor(request, method);
		try {
			apiResponse = new ApiResponse(executor.execute());
		} catch (IOException e1) {
			Log.e("MOBIHELP", "Exception occured", e1);
		} catch (Exception e) {
			Log.e("MOBIHELP", "Exception occured", e);
		} finally {
			if(executor != null) {
				executor.close();
			}
			// A failed call still yields a non-null response, so callers of execute need no null
			// check, unlike callers of executeGet.
			if(apiResponse == null){
				apiResponse = new ApiResponse();
			}
		}
		return apiResponse;
	}

	public String getApiVersion() {
		return apiVersion;
	}
	
	public String getHost() {
		return this.host;
	}
	
	public String getAppId() {		
		return appId;
	}
	
	public String getAppSecret(){
		return appSecret;
	}
	
	public String getApiKey() {
		return apiKey;
	}
}
