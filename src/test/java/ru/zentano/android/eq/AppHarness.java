package ru.zentano.android.eq;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.DispatchServer;

/** Plays the device's part: starts the app from its manifest, taps, reads the screen. */
public abstract class AppHarness {

    static final String DRIVER = "dev-1001";

    private static final ProxySelector NET = ProxySelector.getDefault();

    HttpServer server;
    ActivityController<MainActivity> main;
    AppOrders app;

    /** Android's rule for an app that targets SDK 11 or later: no network on the main thread. */
    @Before
    public void guardMainThread() {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (Looper.getMainLooper().isCurrentThread()) {
                    throw new NetworkOnMainThreadException();
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void stopServer() {
        ProxySelector.setDefault(NET);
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
        settle();
        return main.get();
    }

    /** A request of another party (the dispatcher, another driver) to the replacement. */
    static void dispatch(String query) throws Exception {
        new URL(RuntimeEnvironment.getApplication().getString(R.string.http_resource) + query)
                .openConnection(Proxy.NO_PROXY).getInputStream().close();
    }

    /** menu_a2, as the driver taps it: the orders list that MainActivity starts. */
    ListActivity openOrders() {
        shadowOf(main.get()).clickMenuItem(MainActivity.MENU_ORDERS);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        settle();
        return list;
    }

    /** Lets the app's queued server requests finish, then runs what they posted to the main looper. */
    static void settle() {
        try {
            ((AppOrders) RuntimeEnvironment.getApplication()).requests.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    /** Taps a dialog's button and lets the requests it started finish. */
    static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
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
        settle();
    }
}
