/*
 * Registers notification channels on Android 8.0 and later, mapping an importance word to the
 * NotificationManager constant; on older versions createChannel does nothing. Constructing an
 * instance always registers the "default" channel, the id the messaging service falls back to.
 */
package com.mellator.app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Objects;

public class NotificationsChannelManager
{
    private static final String DEFAULT_CHANNEL_ID = "default";

    private final Context context;

    public NotificationsChannelManager( Context context )
    {
        // A null context fails here, before any channel is created.
        this.context = Objects.requireNonNull( context, "context" );
        // default notifications channel always present
        createChannel(
                DEFAULT_CHANNEL_ID,
                "Default",
                "default"
        );
    }

    public void createChannel(
            final String channelId,
            final String channelName,
            final String importance
    )
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // Unrecognised words fall back to high, so "urgent" gives IMPORTANCE_HIGH; a null
            // importance throws NullPointerException from the string switch.
            int importanceIntern = NotificationManager.IMPORTANCE_HIGH;
            switch ( importance )
            {
                case "low":
                    importanceIntern = NotificationManager.IMPORTANCE_LOW;
                    break;
                case "default":
                    importanceIntern = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case "high":
                    importanceIntern = NotificationManager.IMPORTANCE_HIGH;
                    break;
            }
            final NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    channelName,
                    importanceIntern
            );
            // A missing NotificationManager throws here instead of failing later.
            final NotificationManager notificationManager = Objects.requireNonNull( this.context.getSystemService( NotificationManager.class ) );
            notificationManager.createNotificationChannel( notificationChannel );
        }
    }
}
