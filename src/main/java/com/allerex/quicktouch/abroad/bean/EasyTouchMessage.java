/*
 * Carries one captured notification between components as a Parcelable: its text, source package,
 * the PendingIntent to fire, post time, an optional picture, and the tag and id that identify it.
 * The Parcel constructor must read the fields in exactly the order writeToParcel writes them, or
 * every later field reads garbage.
 */
package com.allerex.quicktouch.abroad.bean;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A captured notification. It travels as the "easytouchMessage" extra of the capture and cancel
 * broadcasts; packageName with notificationId (and tag) tell which notification it is.
 */
public class EasyTouchMessage implements Parcelable {
    public String text;
    public String packageName;
    public PendingIntent pendingIntent;
    public long when;
    public Bitmap icon;
    public String tag;
    public int notificationId;

    public EasyTouchMessage() {
    }

    protected EasyTouchMessage(Parcel in) {
        text = in.readString();
        packageName = in.readString();
        // A null written by writeParcelable reads back as null, so a message with no PendingIntent
        // or no icon still round-trips.
        pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
        when = in.readLong();
        icon = in.readParcelable(Bitmap.class.getClassLoader());
        tag = in.readString();
        notificationId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(packageName);
        dest.writeParcelable(pendingIntent, flags);
        dest.writeLong(when);
        dest.writeParcelable(icon, flags);
        dest.writeString(tag);
        dest.writeInt(notificationId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract so the message can be read back out of a broadcast
     * Intent's extras.
     */
    public static final Creator<EasyTouchMessage> CREATOR = new Creator<EasyTouchMessage>() {
        @Override
        public EasyTouchMessage createFromParcel(Parcel in) {
            return new EasyTouchMessage(in);
        }

        @Override
        public EasyTouchMessage[] newArray(int size) {
            return new EasyTouchMessage[size];
        }
    };
}
