/*
 * Sends one click report for a promotion dialog off the main thread, passing the dialog's context,
 * the report URL from DownloadUtils and the given tag. Any exception is sent to StatsAgent,
 * printed and logged under PromotionDialog's log tag instead of escaping run.
 */
package com.allerex.quicktouch.abroad.ui;

import com.analytics.agent.StatsAgent;
import com.allerex.quicktouch.abroad.download.DownloadUtils;
import com.calbevex.simpletools.common.log.ErrorLogger;

final class ClickReportThread extends Thread {
    final PromotionDialog dialog;
    final String tag;

    ClickReportThread(PromotionDialog dialog, String tag) {
        super();
        this.dialog = dialog;
        this.tag = tag;
    }

    @Override
    public final void run() {
        try {
            DownloadUtils.getInstance();
            DownloadUtils.reportClick(dialog.context, DownloadUtils.getReportUrl(), this.tag);
        } catch (final Exception e) {
            StatsAgent.reportError(this.dialog.context, e);
            e.printStackTrace();
            ErrorLogger.log(PromotionDialog.logTag, e);
        }
    }
}
