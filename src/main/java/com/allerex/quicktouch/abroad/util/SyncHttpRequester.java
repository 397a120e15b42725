package com.allerex.quicktouch.abroad.util;

import com.calbevex.simpletools.common.log.ErrorLogger;
import com.http.client.core.HttpRequester;

import java.io.IOException;

/**
 * A requester whose get() returns only once the answer is in: responseBody then holds the body of
 * a 2xx answer, or null. Its own responseHandler logs a request that failed.
 */
public class SyncHttpRequester extends HttpRequester {
	private static final String TAG = SyncHttpRequester.class.getSimpleName();

	public SyncHttpRequester() {
		responseHandler = new ResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String body) {
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {
				ErrorLogger.log(TAG, error != null ? error : new IOException("HTTP " + statusCode));
			}
		};
	}
}
