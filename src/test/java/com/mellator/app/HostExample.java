/*
 * Walks the host app's calls in order under Robolectric and prints what comes back. It creates a
 * notification channel, sets the push listener and starts AppsFlyer tracking. Then it drives the
 * manifest's messaging service with one push, first in the background and then in the foreground,
 * and hands it a token. Last, it sends an install referrer broadcast and prints the file the
 * receiver writes. The listener is set before any delivery so that the foreground push and the
 * token can reach it.
 */
package com.mellator.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.google.firebase.messaging.RemoteMessage;
import com.lanronia.firebase.messaging.ProxyFirebaseMessagingService;
import com.lanronia.firebase.messaging.PushNotificationListener;
import com.mellator.app.appsflyer.AppsFlyer;
import com.mellator.app.notifications.NotificationsChannelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.Map;

/**
 * The start: does the host app's part under Robolectric and prints what comes back. Not a test;
 * run it with mvn test -Dtest=HostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // Creates news before the push below names it as its channel; the printout lists it with
        // the default channel that the manager's constructor also creates.
        new NotificationsChannelManager(app).createChannel("news", "News", "high");
        for (NotificationChannel channel : notifications.getNotificationChannels())
            System.out.println("channel: " + channel.getId() + " importance " + channel.getImportance());

        // Set before any delivery, so the foreground push and onNewToken below print through it;
        // the background push is posted instead and is not heard here.
        ProxyFirebaseMessagingService.setListener(new PushNotificationListener()
        {
            @Override
            public void onNotificationReceived(Bundle extras)
            {
                System.out.println("listener heard a push: " + extras.getString("notification.title"));
            }

            @Override
            public void onNewTokenReceived(String token)
            {
                System.out.println("listener heard a token: " + token);
            }
        });

        // The conversion callbacks are empty; only the registration, the user id, start, one event
        // and the UID readout are run.
        AppsFlyer.initialize("example-dev-key", new AppsFlyerConversionListener()
        {
            public void onInstallConversionDataLoaded(Map<String, String> data) {}
            public void onInstallConversionFailure(String error) {}
            public void onAppOpenAttribution(Map<String, String> data) {}
            public void onAttributionFailure(String error) {}
        }, app);
        AppsFlyer.setCustomerUserId("user-1");
        AppsFlyer.startTracking(app);
        AppsFlyer.trackEvent(app, "login");
        System.out.println("AppsFlyer UID: " + AppsFlyer.getAppsFlyerUID(app));

        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The service class comes from the manifest entry for the messaging event, as in the
        // service tests, so the subclass the app declares is the one exercised.
        String serviceName = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        ProxyFirebaseMessagingService service = Robolectric.buildService(Class.forName(serviceName).asSubclass(ProxyFirebaseMessagingService.class)).create().get();
        RemoteMessage push = new RemoteMessage.Builder("sender").addData("notification", "1").addData("notification.title", "Hello")
                .addData("notification.text", "A push for you").addData("notification.channel", "news")
                .addData("notification.smallicon", "ic_notification").build();

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // IMPORTANCE_CACHED for the app's own process makes the service treat the first delivery
        // as background, so it posts a notification on the news channel.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        service.onMessageReceived(push);
        // Reads back the notification the background delivery posted, so its title, text and
        // channel can be printed.
        Notification posted = shadowOf(notifications).getNotification(0);
        System.out.println("posted in the background: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / "
                + posted.extras.getString(Notification.EXTRA_TEXT) + " on channel " + posted.getChannelId());

        // Raises the importance on the same process object registered above, so the second
        // delivery of the same push is handled as foreground and, per the service tests, goes to
        // the listener instead of posting.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        service.onMessageReceived(push);
        service.onNewToken("example-token");

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
        // Idling the main looper lets the broadcast reach its receivers before the file is read;
        // the receiver tests do the same before each read.
        shadowOf(Looper.getMainLooper()).idle();
        try (FileInputStream in = app.openFileInput("psc"))
        {
            System.out.println("psc: " + new String(in.readAllBytes()));
        }
    }
}
