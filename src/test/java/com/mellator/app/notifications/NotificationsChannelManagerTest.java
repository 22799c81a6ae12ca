/*
 * Checks NotificationsChannelManager against the NotificationManager under Robolectric.
 * Constructing the manager yields a channel with id default and default importance, and
 * createChannel maps the words low, default and high to the matching importance, with any other
 * word giving high. A count of 2 after one createChannel call shows that the constructor adds only
 * the default channel.
 */
package com.mellator.app.notifications;

import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsChannelManagerTest
{
    private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    private int importanceOf(String channelId)
    {
        // getNotificationChannel returns null for an unknown id, so a channel that was not created
        // fails here with a NullPointerException rather than an importance mismatch.
        return notifications.getNotificationChannel(channelId).getImportance();
    }

    @Test
    public void managerCreatesTheDefaultChannelAndMore()
    {
        NotificationsChannelManager manager = new NotificationsChannelManager(RuntimeEnvironment.getApplication());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, importanceOf("default"));

        manager.createChannel("news", "News", "low");
        assertEquals("News", notifications.getNotificationChannel("news").getName());
        assertEquals(2, notifications.getNotificationChannels().size());
    }

    @Test
    public void importanceWordsSetTheImportanceAndAnyOtherWordGivesHigh()
    {
        NotificationsChannelManager manager = new NotificationsChannelManager(RuntimeEnvironment.getApplication());
        manager.createChannel("quiet", "Quiet", "low");
        manager.createChannel("normal", "Normal", "default");
        manager.createChannel("urgent", "Urgent", "high");
        // loud is none of the three known words, so it gets IMPORTANCE_HIGH, not
        // IMPORTANCE_DEFAULT.
        manager.createChannel("other", "Other", "loud");
        assertEquals(NotificationManager.IMPORTANCE_LOW, importanceOf("quiet"));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, importanceOf("normal"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, importanceOf("urgent"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, importanceOf("other"));
    }
}
