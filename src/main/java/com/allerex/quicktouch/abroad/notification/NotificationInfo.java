/*
 * Pairs a Context with a Notification; only the context is set when built, so notification stays
 * null until assigned.
 */
package com.allerex.quicktouch.abroad.notification;

import android.app.Notification;
import android.content.Context;

/**
 * 处理通知显示的实体类
 */
public final class NotificationInfo {

    public Context context;
    public Notification notification;

    public NotificationInfo(Context mContext) {
        this.context = mContext;
    }
}
