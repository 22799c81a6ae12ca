/*
 * Sends INSTALL_REFERRER broadcasts to the app and reads the file psc from app-private storage,
 * where the receiver writes the referrer extra. broadcast idles the main looper after sending, so
 * the receivers have run before any check, and saved reads the file back as UTF-8.
 */
package com.mellator.app.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CampaignReceiverTest
{
    private final Application context = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent)
    {
        // setAction replaces any action on the intent, so callers pass plain intents that carry
        // only extras.
        context.sendBroadcast(intent.setAction("com.android.vending.INSTALL_REFERRER"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String saved() throws Exception
    {
        try (FileInputStream in = context.openFileInput("psc"))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void referrerIsSavedOverTheLastOne() throws Exception
    {
        broadcast(new Intent().putExtra("referrer", "utm_source=first"));
        // Each referrer replaces the file's contents instead of being appended, so the second read
        // is utm_source=ad alone.
        assertEquals("utm_source=first", saved());
        broadcast(new Intent().putExtra("referrer", "utm_source=ad"));
        assertEquals("utm_source=ad", saved());
        // The measurement receiver logs what it was handed.
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> log.msg.equals("Install referrer extras are: utm_source=ad")));
    }

    @Test
    public void missingReferrerEndsQuietly() throws Exception
    {
        // A broadcast without a referrer extra writes no file and does not clear one already
        // written: the campaign-only broadcast leaves utm_source=first in place.
        broadcast(new Intent());
        assertFalse(new File(context.getFilesDir(), "psc").exists());
        broadcast(new Intent().putExtra("referrer", "utm_source=first"));
        broadcast(new Intent().putExtra("campaign", "spring"));
        assertEquals("utm_source=first", saved());
    }
}
