/*
 * Checks the AppsFlyer wrapper by calling its static methods and reading what the SDK stores:
 * values in AppsFlyerProperties and in the SharedPreferences file appsflyer-data. Calls that the
 * SDK finishes on its own threads are checked through await, which polls while idling the main
 * looper. The deep link test opens FMXNativeActivity with a VIEW intent and checks which links
 * reach the conversion listener.
 */
package com.mellator.app.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.lanronia.firemonkey.FMXNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The SDK keeps what the wrappers hand it in its properties and the SharedPreferences "appsflyer-data". */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest
{
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Only onAppOpenAttribution records anything: the link value of each attribution, in the order
     * it arrives.
     */
    private final List<String> links = new ArrayList<>();

    private final AppsFlyerConversionListener conversions = new AppsFlyerConversionListener()
    {
        @Override
        public void onInstallConversionDataLoaded(Map<String, String> data) {}

        @Override
        public void onInstallConversionFailure(String error) {}

        @Override
        public void onAppOpenAttribution(Map<String, String> data)
        {
            links.add(data.get("link"));
        }

        @Override
        public void onAttributionFailure(String error) {}
    };

    private SharedPreferences data()
    {
        return context.getSharedPreferences("appsflyer-data", 0);
    }

    private static String saved(String key)
    {
        return AppsFlyerProperties.getInstance().getString(key);
    }

    /** The SDK works on its own threads: waits up to 10 s for what it is to do. */
    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // 200 rounds of 50 ms make the 10 s limit; each round idles the main looper first, so work
        // the SDK posts back to it can run. The assert after the loop fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private void openLink(String link)
    {
        // sendDeepLinkData is called after create but before start and resume, so the wrapper gets
        // the activity while its VIEW intent carries the link.
        ActivityController<FMXNativeActivity> activity = Robolectric.buildActivity(FMXNativeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        AppsFlyer.sendDeepLinkData(activity.get());
        activity.start().resume();
    }

    @Test
    public void registrationCarriesTheDevKeyAndTheUserId() throws Exception
    {
        AppsFlyer.initialize("dev-key", conversions, context);
        AppsFlyer.setCustomerUserId("user-7");
        AppsFlyer.startTracking(context);
        // AppsFlyerKey and AppUserId are the property keys under which the values handed to
        // initialize and setCustomerUserId are checked.
        assertEquals("dev-key", saved("AppsFlyerKey"));
        assertEquals("user-7", saved("AppUserId"));
    }

    @Test
    public void eventsAreTrackedWithAndWithoutValues() throws Exception
    {
        AppsFlyer.initialize("dev-key", conversions, context);
        AppsFlyer.startTracking(context);
        HashMap<String, Object> values = new HashMap<>();
        values.put("af_revenue", 3);
        AppsFlyer.trackEvent(context, "purchase", values);
        // prev_event_name and prev_event_value hold the last tracked event; the values map is
        // stored as JSON, so af_revenue 3 reads back as {"af_revenue":3}.
        await(() -> "purchase".equals(data().getString("prev_event_name", null)));
        assertEquals("{\"af_revenue\":3}", data().getString("prev_event_value", null));

        // The overload without values is expected to store an empty JSON object, {}.
        AppsFlyer.trackEvent(context, "login");
        await(() -> "login".equals(data().getString("prev_event_name", null)));
        assertEquals("{}", data().getString("prev_event_value", null));
    }

    @Test
    public void trackingIsSuspendedAndResumed()
    {
        // stopTracking(true) suspends and stopTracking(false) resumes, read back through
        // isTrackingStopped on the SDK instance.
        AppsFlyer.stopTracking(true, context);
        assertTrue(AppsFlyerLib.getInstance().isTrackingStopped());
        AppsFlyer.stopTracking(false, context);
        assertFalse(AppsFlyerLib.getInstance().isTrackingStopped());
    }

    @Test
    public void deviceIdStaysTheSame()
    {
        String uid = AppsFlyer.getAppsFlyerUID(context);
        // Two calls must return the same non-empty string.
        assertFalse(uid.isEmpty());
        assertEquals(uid, AppsFlyer.getAppsFlyerUID(context));
    }

    @Test
    public void deepLinksReachTheListenerUntilItIsUnregistered() throws Exception
    {
        AppsFlyer.initialize("dev-key", conversions, context);
        openLink("mellator://promo?code=7");
        await(() -> links.contains("mellator://promo?code=7"));

        // After unregistering, the second link must not be recorded; absence cannot be awaited, so
        // the test idles the looper, waits a fixed 500 ms and then checks that links still holds
        // only the first link.
        AppsFlyer.unregisterConversionListener();
        openLink("mellator://promo?code=8");
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        assertEquals(List.of("mellator://promo?code=7"), links);
    }

    @Test
    public void uninstallMeasurementKeepsSenderTokenAndAndroidId() throws Exception
    {
        AppsFlyer.enableUninstallTracking("sender-42");
        AppsFlyer.updateServerUninstallToken(context, "token-9");
        AppsFlyer.setAndroidIdData("android-5");
        assertEquals("sender-42", saved("gcmProjectNumber"));
        // The stored token is only checked to end with ,token-9; what comes before the comma is
        // not checked.
        assertTrue(saved("afUninstallToken").endsWith(",token-9"));
        // The SDK sends the id with the next event that it tracks.
        AppsFlyer.initialize("dev-key", conversions, context);
        AppsFlyer.trackEvent(context, "login");
        // Waits until androidIdCached in appsflyer-data holds the id handed to setAndroidIdData.
        await(() -> "android-5".equals(data().getString("androidIdCached", null)));
    }
}
