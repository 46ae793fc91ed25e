package ru.zentano.android.eq;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.DispatchServer;

/** Plays the device's part: starts the app from its manifest, taps, reads the screen. */
public abstract class AppHarness {

    static final String DRIVER = "dev-1001";

    HttpServer server;
    ActivityController<MainActivity> main;
    AppOrders app;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The port that http_resource names. */
    static int port() throws Exception {
        return new URL(RuntimeEnvironment.getApplication().getString(R.string.http_resource)).getPort();
    }

    void startReplacement() throws Exception {
        server = DispatchServer.start(port(), "stubs/dispatch-data.txt");
    }

    MainActivity launch(String deviceId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceId);
        sms().clearLastSentTextMessageParams(); // SmsManager outlives a test
        main = Robolectric.buildActivity(MainActivity.class).setup();
        app = (AppOrders) main.get().getApplication();
        return main.get();
    }

    /** A request of another party (the dispatcher, another driver) to the replacement. */
    static void dispatch(String query) throws Exception {
        new URL(RuntimeEnvironment.getApplication().getString(R.string.http_resource) + query).openStream().close();
    }

    /** menu_a2, as the driver taps it: the orders list that MainActivity starts. */
    ListActivity openOrders() {
        shadowOf(main.get()).clickMenuItem(MainActivity.MENU_A2);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        return Robolectric.buildActivity(ListActivity.class, intent).setup().get();
    }

    String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    /** Taps a dialog's button and lets the main looper run what it posted. */
    static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /** A GPS fix, some seconds after the last one. */
    void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
