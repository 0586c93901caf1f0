/*
 * Describes one HTTP call: a URL, ordered lists of query parameters, headers and files to upload,
 * and a set of auth kinds. Each add method appends, so a repeated name is kept as a separate
 * entry. The getters hand back the live lists, not copies, so callers can change them in place.
 */
package com.ralrolor.mobihelp.config;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ApiRequest {

	private String url;

	private List<RequestParam> queryParams = new ArrayList<RequestParam>();
	
	private List<RequestParam> headers = new ArrayList<RequestParam>();
	
	private List<RequestFile> files = new ArrayList<RequestFile>();
	
	/**
	 * Starts empty; addAppAuth and addUserAuth fill it, and hasAppAuth and hasUserAuth test it.
	 */
	private EnumSet<AuthType> authTypes = EnumSet.noneOf(AuthType.class);
	
	public ApiRequest(String url) {
		setUrl(url);
	}
	
	public boolean hasAppAuth() {
		return authTypes.contains(AuthType.APP_AUTH);
	}
	
	public boolean hasUserAuth() {
		return authTypes.contains(AuthType.USER_AUTH);
	}
	
	public void addUserAuth() {
		// EnumSet.add already ignores a kind that is present, so this check only skips a no-op.
		if (!authTypes.contains(AuthType.USER_AUTH)) {
			authTypes.add(AuthType.USER_AUTH);
		}
	}
	
	public void addAppAuth() {
		if (!authTypes.contains(AuthType.APP_AUTH)) {
			authTypes.add(AuthType.APP_AUTH);
		}
	}
	
	/**
	 * The version is stored as an X-API-Version header, not as a field, so calling this twice adds
	 * two such headers.
	 */
	public void setApiVersion(String version) {
		addHeader("X-API-Version", version);
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<RequestParam> getQueryParams() {
		return queryParams;
	}

	public void addQueryParam(final String name, final String value) {
		getQueryParams().add(new RequestParam(name, value));
	}

	public List<RequestParam> getHeaders() {
		return headers;
	}

	public void addHeader(final String name, final String value) {
		getHeaders().add(new RequestParam(name, value));
	}

	public List<RequestFile> getFiles() {
		return files;
	}

	public void addFile(final String fileParamName, final File fileToUpload) {
		getFiles().add(new RequestFile(fileParamName,fileToUpload));
	}
	
	public boolean hasFiles() {
		return getFiles().size() > 0;
	}
}
