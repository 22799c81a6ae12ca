/*
 * Checks ProxyFirebaseMessagingService under Robolectric by building the service that the manifest
 * registers for the messaging event and feeding it RemoteMessages whose data map carries
 * notification.* keys. The helpers fake a background process, build data-only pushes and read what
 * the shadowed NotificationManager has posted. Each test then asserts on the posted Notification,
 * on the activity its content intent starts, or on what the listener heard. The listener is set
 * through a static call on the service class, so clearListener resets it after every test.
 */
package com.lanronia.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.lanronia.firemonkey.FMXNativeActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProxyFirebaseMessagingServiceTest
{
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Collects, in arrival order, the Bundle of each foreground push and the String of each new
     * token, so one list shows both how many callbacks came and in what order.
     */
    private final List<Object> heard = new ArrayList<>();

    private final PushNotificationListener listener = new PushNotificationListener()
    {
        @Override
        public void onNotificationReceived(Bundle extras)
        {
            heard.add(extras);
        }

        @Override
        public void onNewTokenReceived(String token)
        {
            heard.add(token);
        }
    };

    /**
     * Without this reset, a listener set in one test would still be registered on the service
     * class and would hear the pushes and tokens of the next test.
     */
    @After
    public void clearListener()
    {
        ProxyFirebaseMessagingService.setListener(null);
    }

    /** The service that the manifest registers for push messages, created as Android creates it. */
    private ProxyFirebaseMessagingService service() throws Exception
    {
        // Resolves the class from the manifest instead of naming it, so the tests run whichever
        // subclass answers this action; get(0) throws if no service answers it, and asSubclass
        // throws if the class is not a ProxyFirebaseMessagingService.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        String name = context.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        return Robolectric.buildService(Class.forName(name).asSubclass(ProxyFirebaseMessagingService.class)).create().get();
    }

    private void inBackground()
    {
        // Marks the app's own process as IMPORTANCE_CACHED; the tests expect pushes then to be
        // posted as notifications, while without this call they go to the listener.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Reads the arguments as key, value, key, value; an odd count makes keysAndValues[i + 1] throw
     * ArrayIndexOutOfBoundsException, and every pair goes into the data map.
     */
    private static RemoteMessage push(String... keysAndValues)
    {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender");
        for (int i = 0; i < keysAndValues.length; i += 2)
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        return builder.build();
    }

    private static RemoteMessage notificationPush(String... more)
    {
        // Puts the three entries a posted notification needs first: notification set to 1, a text
        // and a title. Pairs in more are added after them, so a repeated key such as
        // notification.title replaces Title, which the replacement test relies on.
        List<String> data = new ArrayList<>(List.of("notification", "1", "notification.text", "Text", "notification.title", "Title"));
        Collections.addAll(data, more);
        return push(data.toArray(new String[0]));
    }

    private ShadowNotificationManager notifications()
    {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void backgroundPushPostsNotificationThatOpensTheActivity() throws Exception
    {
        inBackground();
        // The color -65536 is 0xFFFF0000, which is Color.RED, and priority 1 is expected to give
        // PRIORITY_HIGH; campaign is a plain data key that should reach the opened activity.
        service().onMessageReceived(notificationPush("notification.channel", "news", "notification.smallicon", "ic_notification",
                "notification.priority", "1", "notification.color", "-65536", "campaign", "spring"));

        Notification posted = notifications().getNotification(0);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("news", posted.getChannelId());
        assertNotEquals(0, posted.icon);
        // The expected id comes from the same drawable lookup in the app's package, so the name
        // given in notification.smallicon must match a drawable resource.
        assertEquals(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()), posted.icon);
        assertEquals(Notification.PRIORITY_HIGH, posted.priority);
        assertEquals(Color.RED, posted.color);
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Firing the content intent stands for a tap: it must start FMXNativeActivity with
        // ACTION_NOTIFICATION, carry every data pair as a String extra, and add
        // notification.presented set to 1, which the push itself did not carry.
        posted.contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(FMXNativeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ProxyFirebaseMessagingService.ACTION_NOTIFICATION, opened.getAction());
        assertEquals("spring", opened.getStringExtra("campaign"));
        assertEquals("Title", opened.getStringExtra("notification.title"));
        assertEquals("1", opened.getStringExtra("notification.presented"));
    }

    @Test
    public void postsOnlyWithNotificationOneTextAndTitle() throws Exception
    {
        inBackground();
        ProxyFirebaseMessagingService service = service();
        // Each push breaks one rule: no notification key, notification set to 0, no text, no
        // title; since none may post, the flag and both texts are all required.
        service.onMessageReceived(push("notification.text", "Text", "notification.title", "Title"));
        service.onMessageReceived(push("notification", "0", "notification.text", "Text", "notification.title", "Title"));
        service.onMessageReceived(push("notification", "1", "notification.title", "Title"));
        service.onMessageReceived(push("notification", "1", "notification.text", "Text"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void channelFallsBackToDefaultAndANewNotificationReplacesTheLast() throws Exception
    {
        inBackground();
        ProxyFirebaseMessagingService service = service();
        // The first push has no notification.channel, so it falls back to the channel named
        // default; the size of 1 after the second push shows that it replaced the first instead of
        // being added beside it.
        service.onMessageReceived(notificationPush());
        service.onMessageReceived(notificationPush("notification.title", "Second"));

        assertEquals(1, notifications().size());
        Notification posted = notifications().getNotification(0);
        assertEquals("default", posted.getChannelId());
        assertEquals("Second", posted.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushWithoutAKnownSmallIconOrWithNonDecimalNumbersStillPosts() throws Exception
    {
        inBackground();
        ProxyFirebaseMessagingService service = service();
        service.onMessageReceived(notificationPush());
        // Without notification.smallicon the application icon from ApplicationInfo is used; the
        // next check rules out both values being 0, which would let this check pass without
        // meaning anything.
        assertEquals(context.getApplicationInfo().icon, notifications().getNotification(0).icon);
        assertNotEquals(0, notifications().getNotification(0).icon);

        // None of these values parses: the icon name matches no drawable, and high and #FF0000 are
        // not decimal numbers. The push must still post, with the application icon and
        // COLOR_DEFAULT.
        service.onMessageReceived(notificationPush("notification.smallicon", "no_such_icon", "notification.priority", "high",
                "notification.color", "#FF0000", "notification.title", "Second"));
        Notification posted = notifications().getNotification(0);
        assertEquals("Second", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(context.getApplicationInfo().icon, posted.icon);
        assertEquals(Notification.COLOR_DEFAULT, posted.color);
    }

    /**
     * NATIVE graphics mode gives real Bitmap pixel data, which the center and corner pixel checks
     * below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void largeIconIsDownloadedAndCroppedToACircle() throws Exception
    {
        Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Serves a 100x100 opaque red PNG from a local HttpServer; port 0 takes any free port, so
        // the URL is built from the port the server actually got.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody())
            {
                body.write(png.toByteArray());
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try
        {
            inBackground();
            service().onMessageReceived(notificationPush("notification.largeicon", base + "/icon.png"));
            Bitmap icon = ((BitmapDrawable) notifications().getNotification(0).getLargeIcon().loadDrawable(context)).getBitmap();
            // A circle crop keeps the center opaque red and leaves the corners outside the circle
            // transparent, so alpha 0 at two opposite corners shows that the crop was made.
            assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
            assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
            assertEquals(0, Color.alpha(icon.getPixel(icon.getWidth() - 1, icon.getHeight() - 1)));

            // No context is registered for /missing.png, so the server answers 404; the
            // notification must still post, with the new title and no large icon.
            service().onMessageReceived(notificationPush("notification.largeicon", base + "/missing.png", "notification.title", "No icon"));
            Notification posted = notifications().getNotification(0);
            assertEquals("No icon", posted.extras.getString(Notification.EXTRA_TITLE));
            assertNull(posted.getLargeIcon());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void foregroundPushGoesOnlyToTheListenerAndIsDroppedWithoutOne() throws Exception
    {
        // No inBackground call, so the process counts as foreground: the first push is dropped
        // because no listener is set yet, and only the second reaches the listener.
        ProxyFirebaseMessagingService service = service();
        service.onMessageReceived(notificationPush("campaign", "dropped"));
        ProxyFirebaseMessagingService.setListener(listener);
        service.onMessageReceived(notificationPush("campaign", "spring"));

        assertEquals(0, notifications().size());
        assertEquals(1, heard.size());
        Bundle extras = (Bundle) heard.get(0);
        assertEquals("spring", extras.getString("campaign"));
        assertEquals("Title", extras.getString("notification.title"));
    }

    @Test
    public void newTokenGoesToTheListenerUntilItIsCleared() throws Exception
    {
        ProxyFirebaseMessagingService service = service();
        ProxyFirebaseMessagingService.setListener(listener);
        // After setListener(null), token-2 reaches no one, so heard holds token-1 alone.
        service.onNewToken("token-1");
        ProxyFirebaseMessagingService.setListener(null);
        service.onNewToken("token-2");
        assertEquals(List.of("token-1"), heard);
    }
}
