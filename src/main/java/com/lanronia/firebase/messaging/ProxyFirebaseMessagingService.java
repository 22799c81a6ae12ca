/*
 * Receives Firebase Cloud Messaging callbacks and routes each message either to one static
 * listener or to the system notification tray. onMessageReceived first blocks on a background
 * foreground check. While the app is in front, the message's intent extras go to the listener;
 * otherwise createNotification builds a notification from the data map that opens
 * FMXNativeActivity with those entries as extras. New registration tokens go to the same listener.
 * The listener and the DEBUG logging switch are static, so every instance shares them, and they
 * are set from outside through setListener.
 */
package com.lanronia.firebase.messaging;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanronia.firemonkey.FMXNativeActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class ProxyFirebaseMessagingService
        extends FirebaseMessagingService
{
    /**
     * Action put on the intent that a tapped notification delivers to FMXNativeActivity.
     */
    public static final  String                 ACTION_NOTIFICATION = "ACTION_NOTIFICATION";
    public static       boolean                 DEBUG               = false;
    @Nullable
    private static      PushNotificationListener listener;
    /**
     * Source of PendingIntent request codes; distinct codes keep one notification's PendingIntent
     * from being matched and overwritten by a later one under FLAG_UPDATE_CURRENT.
     */
    private final static AtomicInteger          uniqueIdCounter;

    static
    {
        uniqueIdCounter = new AtomicInteger(currentTimeMillis());
    }

    private static int currentTimeMillis()
    {
        // The remainder lies between 0 and Integer.MAX_VALUE - 1, so the cast to int keeps it
        // unchanged and non-negative.
        return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
    }

    private static int getUniqueID()
    {
        return uniqueIdCounter.incrementAndGet();
    }

    /**
     * Replaces the single shared listener; passing null stops delivery of foreground messages and
     * new tokens.
     */
    public static void setListener(@Nullable PushNotificationListener l)
    {
        if (DEBUG) Log.d("FIREBASE", "setListener for service");
        listener = l;
    }

    @SuppressLint("StaticFieldLeak")
    private class ForegroundCheckTask
            extends AsyncTask<Context, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Context... params)
        {
            return isAppOnForeground(params[0].getApplicationContext());
        }

        /**
         * Finds the running process whose name equals this package and returns true only when its
         * importance is IMPORTANCE_FOREGROUND; a null process list or no matching process gives
         * false.
         */
        private Boolean isAppOnForeground(Context context)
        {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null)
            {
                return false;
            }
            final String packageName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
            {
                if (appProcess.processName.equals(packageName))
                {
                    return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
            return false;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        if (DEBUG) Log.d("FIREBASE", "onMessageReceived");
        Intent intent = message.toIntent();

        boolean     isInForeground;
        try
        {
            // get() blocks until doInBackground returns; an interrupt or a failure inside the task
            // counts as background, so a notification is built instead.
            isInForeground = new ForegroundCheckTask().execute(this).get();
        }
        catch (InterruptedException | ExecutionException e)
        {
            isInForeground = false;
            e.printStackTrace();
        }
        if (DEBUG) Log.d("FIREBASE", "app is foreground = " + isInForeground);

        // Read once, so setListener(null) on another thread can't clear it between check and call.
        final PushNotificationListener current = listener;
        boolean hasListener = current != null;

        if (DEBUG) Log.d("FIREBASE", "hasListener = " + hasListener);

        // Only a background app gets a notification, and only a foreground app calls the listener;
        // in the foreground with no listener set, the message is dropped.
        if (!isInForeground)
        {
            //create notification
            if (DEBUG) Log.d("FIREBASE", "createNotification");
            createNotification(this, message);
        }
        else
        {
            if (hasListener)
            {
                Bundle extras;
                // The intent may carry no extras; an empty Bundle then keeps the listener from
                // receiving null.
                if (intent.getExtras() == null)
                {
                    extras = new Bundle();
                }
                else
                {
                    extras = intent.getExtras();
                }
                if (DEBUG) Log.d("FIREBASE", "extras are " + extras.toString());
                current.onNotificationReceived(extras);
            }
        }
        if (DEBUG)
        {
            Log.d("FIREBASE", "data=" + message.getData() + ", notification" + message.getNotification() + ", extras=" + intent.getExtras());
        }
    }

    private void createNotification(Context context, RemoteMessage message)
    {
        final Map<String, String> data               = message.getData();
        // Every data entry is copied as a String extra, so the activity sees the same keys as the
        // message payload.
        final Intent              notificationIntent = new Intent(context, FMXNativeActivity.class);
        for (final Map.Entry<String, String> item : data.entrySet())
        {
            notificationIntent.putExtra(item.getKey(), item.getValue());
        }
        notificationIntent.setAction(ACTION_NOTIFICATION);
        // This extra marks the activity launch as coming from a posted notification.
        notificationIntent.putExtra("notification.presented", "1");
        // NEW_TASK is needed to start an activity from a service context, which has no task of its
        // own.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Creates the PendingIntent
        final PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, getUniqueID(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        // Only a data payload whose "notification" value is "1" is shown; any other message builds
        // the intent but posts nothing.
        if (data.containsKey("notification") && data.get("notification").equals("1"))
        {
            String channelId = "default";
            if (data.containsKey("notification.channel"))
            {
                channelId = data.get("notification.channel");
            }

            NotificationCompat.Builder nBuild = new NotificationCompat.Builder(this, channelId);
            // Text and title are both required: without either one the method returns and nothing
            // is posted.
            if (data.containsKey("notification.text"))
                nBuild = nBuild.setContentText(data.get("notification.text"));
            else
                return;
            if (data.containsKey("notification.title"))
                nBuild = nBuild.setContentTitle(data.get("notification.title"));
            else
                return;
            try
            {
                // A missing "notification.largeicon" key makes the URL constructor throw. That is
                // logged below and leaves the notification without a large icon, as does any
                // download or decode failure.
                URL                 url   = new URL(data.get("notification.largeicon"));
                HttpURLConnection http =
                        (HttpURLConnection)url.openConnection();
                // The connect phase and the read phase may each take up to 8 seconds before the
                // download gives up.
                http.setConnectTimeout(8000);
                http.setReadTimeout(8000);
                InputStream input = http.getInputStream();
                Bitmap      bm    = BitmapFactory.decodeStream(input);
                input.close();
                http.disconnect();
                if (bm != null)
                    nBuild = nBuild.setLargeIcon(getCroppedBitmap(bm));
            }
            catch (Throwable e)
            {
                Log.e("FIREBASE", "onMessageReceived - Largeicon Exception", e);
            }
            // The small icon is looked up by drawable resource name in the app package;
            // getIdentifier yields 0 when the name is not found. With no name or an unknown one
            // the app's icon is used, as a notification can't be posted without a small icon.
            int smallIcon = 0;
            if (data.containsKey("notification.smallicon"))
                smallIcon =
                        context.getApplicationContext().getResources().getIdentifier(
                                data.get("notification.smallicon"),
                                "drawable",
                                context.getApplicationContext().getPackageName());
            nBuild = nBuild.setSmallIcon(smallIcon != 0 ? smallIcon : context.getApplicationInfo().icon);

            // Priority and color must be decimal integers. For example, color "-65536" is
            // 0xFFFF0000, opaque red. Another value is logged and left out.
            try
            {
                if (data.containsKey("notification.priority"))
                    nBuild = nBuild.setPriority(Integer.parseInt(data.get("notification.priority")));
            }
            catch (NumberFormatException e)
            {
                Log.e("FIREBASE", "onMessageReceived - Priority Exception", e);
            }
            try
            {
                if (data.containsKey("notification.color"))
                    nBuild = nBuild.setColor(Integer.parseInt(data.get("notification.color")));
            }
            catch (NumberFormatException e)
            {
                Log.e("FIREBASE", "onMessageReceived - Color Exception", e);
            }

            // DEFAULT_ALL turns on the default sound, vibration and lights; auto-cancel removes
            // the notification once it is tapped, which fires the one-shot PendingIntent.
            nBuild.setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setContentIntent(notificationPendingIntent);

            NotificationManager mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Every notification uses id 0, so a new one replaces the one still shown rather than
            // stacking.
            mgr.notify(0, nBuild.build());
        }

    }

    @Override
    public void onNewToken(String token)
    {
        if (DEBUG) Log.d("FIREBASE", "onNewToken token: " + token);
        // With no listener set, the token is only logged and not kept for later.
        final PushNotificationListener current = listener;
        if (current != null)
        {
            current.onNewTokenReceived(token);
            if (DEBUG) Log.d("FIREBASE", "onNewToken listener is not null");
        }
        if (DEBUG) Log.d("FIREBASE", "New token is received: token=" + token);
    }

    // Masks the bitmap to a circle
    private Bitmap getCroppedBitmap(Bitmap bitmap)
    {
        // The output has the source's size in ARGB_8888, so it has an alpha channel for the
        // transparent corners.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas  canvas       = new Canvas(output);
        Paint   paint        = new Paint();
        Rect    rect         = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        int     color        = 0xff424242;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The circle is centred with a radius of half the width; for a 100x60 bitmap the centre is
        // (50, 30) and the radius 50, so the mask is that circle cut off by the 60-pixel height.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        // SRC_IN keeps source pixels only where the circle was drawn, so the grey fill only
        // supplies the mask's alpha and never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
