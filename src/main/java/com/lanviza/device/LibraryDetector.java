/*
 * Detects which third-party libraries are bundled with the app by trying to load a known class
 * from each one. The constructor does all the work once: it maps fully qualified class names to
 * short labels, attempts Class.forName on every name, and records the label of each class that
 * loads. getDetectedLibraries then exposes the collected labels.
 */
package com.lanviza.device;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LibraryDetector {

    /**
     * Holds labels, not class names; being a set, it keeps one copy of a label even when several
     * of its marker classes load.
     */
    private final Set<String> detectedLibraries = new HashSet<String>();

    public LibraryDetector() {
        // Several class names share a label, for example both support-library classes map to
        // supportv4, so either one being present is enough to report it.
        Map<String, String> map = new HashMap<String, String>(32);

        map.put("com.flurry.android.FlurryAgent", "flurry");
        map.put("com.flurry.android.FlurryAds", "flurry-ads");
        map.put("com.facebook.LoginActivity", "facebook");
        map.put("com.facebook.android.FbDialog", "facebook");
        map.put("com.crittercism.app.Crittercism", "crittercism");
        map.put("net.hockeyapp.android.UpdateActivity", "hockeyapp");
        map.put("roboguice.activity.RoboActivity", "roboguice");
        map.put("com.unity3d.player.UnityPlayerProxyActivity", "unity");
        map.put("com.adobe.air.AndroidActivityWrapper", "adobe-air");
        map.put("com.ansca.corona.CoronaActivity", "corona");
        map.put("org.cocos2dx.lib.Cocos2dxActivity", "cocos2dx");
        map.put("com.ironsource.mobilcore.MobileCore", "mobilecore");
        map.put("com.applovin.sdk.AppLovinSdk", "applovin");
        map.put("org.fmod.FMODAudioDevice", "fmod");
        map.put("com.appbrain.AppBrain", "appbrain");
        map.put("com.appbrain.AppBrainActivity", "appbrain");
        map.put("org.andengine.ui.activity.BaseActivity", "andengine");
        map.put("com.mongodb.Mongo", "mongodb");
        map.put("com.tapjoy.TapjoyConnect", "tapjoy");
        map.put("com.urbanairship.UAirship", "urbanairship");
        map.put("com.zong.android.engine.ui.ZongUI", "zong");
        map.put("com.admob.android.ads.AdView", "admob");
        map.put("com.chartboost.sdk.Chartboost", "chartboost");
        map.put("android.support.v4.app.Fragment", "supportv4");
        map.put("android.support.v4.view.PagerAdapter", "supportv4");
        map.put("com.uservoice.uservoicesdk.UserVoice", "uservoice");
        map.put("com.crashlytics.android.Crashlytics", "crashlytics");
        map.put("com.mixpanel.android.mpmetrics.MixpanelAPI", "mixpanel");
        map.put("com.gryphonet.appright.AppRight", "appright");
        map.put("com.droidwatcher.nativehandler.NativeDebuggerService", "droidwatcher");
        map.put("org.acra.ACRA", "acra");
        map.put("com.actionbarsherlock.app.SherlockListActivity", "actionbar-sherlock");
        map.put("com.mobileapptracker.MobileAppTracker", "mobile-app-tracker");
        map.put("org.videolan.libvlc.LibVLC", "libvlc");
        map.put("org.msgpack.MessagePack", "msgpack");
        map.put("com.testflightapp.lib.TestFlight", "testflight");
        map.put("butterknife.ButterKnife", "butterknife");
        map.put("retrofit.RequestBuilder", "retrofit");
        map.put("uk.co.senab.photoview.PhotoView", "photoview");
        map.put("com.newrelic.agent.android.NewRelic", "new-relic");
        map.put("com.google.android.apps.analytics.GoogleAnalyticsTracker", "google-analytics");
        map.put("com.google.android.apps.analytics.AnalyticsReceiver", "google-analytics");
        map.put("Lcom/google/android/gms/maps/GoogleMap;", "google-maps");
        map.put("com.appsee.Appsee", "appsee");
        map.put("com.crashlytics.android.Crashlytics", "crashlytics");
        map.put("io.fabric.sdk.android.Fabric", "fabric");
        map.put("io.intercom.android.sdk.Intercom", "intercom");
        map.put("com.adobe.fre.FREExtension", "adobe-air");
        map.put("org.appcelerator.kroll.KrollModule", "titanium");
        map.put("com.localytics.android.Localytics", "localytics");
        map.put("com.google.firebase.FirebaseApp", "firebase");
        map.put("org.apache.cordova.CordovaPlugin", "cordova");
        map.put("com.lanviza.LanviZa", "lanviza-sdk");
        map.put("com.tns.ManualInstrumentation", "nativescript");
        map.put("io.ionic.keyboard.IonicKeyboard", "ionic");
        map.put("com.facebook.react.ReactActivity", "react-native");
        map.put("mono.MonoRuntimeProvider", "xamarin");
        map.put("io.flutter.view.FlutterView", "flutter");
        map.put("com.amazon.lumberyard.LumberyardActivity", "lumberyard");
        map.put("com.lanviza.flutter.LanvizaFlutterPlugin", "lanviza-flutter-plugin");
        map.put("com.lanviza.modules.crash.NativeCrashHandler", "lanviza-android-ndk");

        // Map iteration order is unspecified, which does not matter because each lookup is
        // independent and results go into a set.
        for (Map.Entry<String,String> item : map.entrySet()) {
            try {
                // Class.forName with one argument also initializes the class, so static
                // initializers of each found class run here on the constructing thread; a missing
                // class, or one whose loading or initialization fails, throws and is swallowed,
                // leaving its label out.
                Class.forName(item.getKey());
                detectedLibraries.add(item.getValue());
            } catch (Throwable ignored) {

            }
        }
    }

    /**
     * Returns the internal set itself rather than a copy, so changes a caller makes are seen by
     * later callers; its contents reflect only classes present when this object was constructed.
     */
    public Set<String> getDetectedLibraries() {
        return detectedLibraries;
    }
}
