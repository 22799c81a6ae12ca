/*
 * Static pass-throughs to the AppsFlyerLib singleton, grouped into registration, deep linking,
 * in-app events, device id and uninstall tracking. Each method fetches AppsFlyerLib.getInstance()
 * and forwards its arguments unchanged. The class holds no state of its own, so every caller works
 * against the one shared SDK instance.
 */
package com.mellator.app.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;

public class AppsFlyer
{

    /*------------------------------------------------------------
     *                       SDK Registration
     *-------------------------------------------------------------*/

    public static void initialize( String _appsFlyerDevKey, AppsFlyerConversionListener _conversionDataListener , Context _context )
    {
        // Initialize the AppsFlyer SDK
        AppsFlyerLib.getInstance().init(_appsFlyerDevKey, _conversionDataListener, _context);
    }

    /**
     * Starts tracking for the given application.
     */
    public static void startTracking( Application _application )
    {
        // Goes to the same singleton that initialize set up with the dev key and conversion
        // listener.
        AppsFlyerLib.getInstance().startTracking( _application );
    }

    /*-------------------------------------------------------------
     *                       Deep Linking
     *-------------------------------------------------------------*/
    public static void sendDeepLinkData( Activity _activity )
    {
        // Hands the current activity to the SDK for its deep-link handling.
        AppsFlyerLib.getInstance().sendDeepLinkData( _activity );
    }

    /*-------------------------------------------------------------
     *                       SDK In-App Events
     *-------------------------------------------------------------*/

    public static void stopTracking( boolean _stop, Context _context )
    {
        // The boolean and context pass straight through; this wrapper gives the flag no meaning of
        // its own.
        AppsFlyerLib.getInstance().stopTracking( _stop, _context );
    }

    /**
     * Use this overload when the event carries values; the map goes to the SDK as given.
     */
    public static void trackEvent( Context _context, String _eventName, final HashMap<String, Object> _eventValues )
    {
        AppsFlyerLib.getInstance().trackEvent( _context, _eventName, _eventValues );
    }

    public static void trackEvent( Context _context, String _eventName)
    {
        // Same as the three-argument form with a null value map, for events that carry no values.
        AppsFlyerLib.getInstance().trackEvent( _context, _eventName, null);
    }

    /*-------------------------------------------------------------
     *            Obtaining the AppsFlyer Device ID Programmatically
     *-------------------------------------------------------------*/

    public static String getAppsFlyerUID( Context _context )
    {
        // Returns whatever id the SDK reports for this context; nothing is cached here.
        return AppsFlyerLib.getInstance().getAppsFlyerUID( _context );
    }

    public static void unregisterConversionListener()
    {
        // Counterpart to the conversion listener passed in initialize.
        AppsFlyerLib.getInstance().unregisterConversionListener();
    }

    /*-------------------------------------------------------------
     *                       Uninstall
     *-------------------------------------------------------------*/

    public static void setAndroidIdData( String _androidIdData)
    {
        // The string is forwarded as-is to the SDK.
        AppsFlyerLib.getInstance().setAndroidIdData( _androidIdData );
    }


    public static void enableUninstallTracking( String _senderId)
    {
        // Takes a sender id and passes it unchanged.
        AppsFlyerLib.getInstance().enableUninstallTracking( _senderId );
    }

    /**
     * Pairs a context with a token and forwards both to the SDK.
     */
    public static void updateServerUninstallToken( Context _context, String _token)
    {
        AppsFlyerLib.getInstance().updateServerUninstallToken( _context, _token );
    }

    /**--------------------------------------------------------------------
     *  Set the app user id to keep your organic users aligned across platforms.
     *-------------------------------------------------------------------*/

    public static void setCustomerUserId( String _customerUserId)
    {
        // Forwards the id; clearing or validating it is left entirely to the SDK.
        AppsFlyerLib.getInstance().setCustomerUserId( _customerUserId );
    }

}
