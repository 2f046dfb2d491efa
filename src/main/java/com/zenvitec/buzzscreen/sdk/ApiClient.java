package com.zenvitec.buzzscreen.sdk;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * One HTTP client for the SDK. The API base URL is the system property buzzscreen.api.url.
 */
class ApiClient {
	static final String DEFAULT_BASE_URL = "http://localhost:8080/";

	/**
	 * One client shared by every request of the SDK.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	static void post(String path, RequestParams params, ResponseHandlerInterface responseHandler) {
		// The property is read on each call. The path is appended as is, so the base URL has to
		// end with a slash.
		client.post(System.getProperty("buzzscreen.api.url", DEFAULT_BASE_URL) + path, params, responseHandler);
	}

	/**
	 * Takes a full URL. The base URL is not applied.
	 */
	static void getAbsUrl(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		client.get(url, params, responseHandler);
	}
}
