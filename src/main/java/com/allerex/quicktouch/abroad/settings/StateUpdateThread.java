package com.allerex.quicktouch.abroad.settings;

import android.content.Context;

import com.allerex.quicktouch.abroad.download.DownloadUtils;
import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * Tells the server, off the main thread, that the push message now in the state has arrived.
 */
public class StateUpdateThread extends Thread {
	/** The event reported for a message that has arrived (a tap on it reports "click"). */
	public static final String EVENT_RECEIVED = "receive";

	private final Context context;
	private final String msgId;

	public StateUpdateThread(PushNotificationState state, Context context) {
		this.context = context.getApplicationContext();
		// taken now: the state is reused by the next message
		this.msgId = state.msgId;
	}

	@Override
	public void run() {
		try {
			DownloadUtils.init();
			DownloadUtils.reportMessage(context, msgId, EVENT_RECEIVED);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log(PushNotificationState.TAG, e);
		}
	}
}
