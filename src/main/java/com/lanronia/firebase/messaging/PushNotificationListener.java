package com.lanronia.firebase.messaging;

import android.os.Bundle;

/**
 * Implemented by the host app and handed in through ProxyFirebaseMessagingService.setListener. It
 * hears the extras of messages that arrive while the app is in the foreground, and new tokens.
 */
public interface PushNotificationListener
{
    void onNotificationReceived(Bundle extras);

    void onNewTokenReceived(String token);
}
