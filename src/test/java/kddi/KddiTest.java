/*
 * Robolectric tests of the home screen under a licence-gated build type. A refused licence shows a
 * quitting dialog and is reported over HTTP, and a first launch asks for push opt-in while a
 * rating prompt downloads its settings and appears on a later launch. HTTP requests from the app
 * go through a default ProxySelector that, while a test's HttpServer runs, names that server as
 * the proxy. The server answers every request and records its URI, and the tests wait on those
 * records. routeToTheLocalServer runs once per class; startServer and stopServer run around each
 * test.
 */
package kddi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.BuildType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.prinoto.stickman.HomeTest;
import ru.prinoto.stickman.Host;
import ru.prinoto.stickman.NewLandingActivity3;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.widgets.KddiPushDialog;

/** The KDDI build's licence gate and launch dialogs on the home screen, and the stats and rating servers they talk to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KddiTest {

    /** Stands in for this machine's servers: the HTTP clients reach it as their proxy, so it sees the whole address. */
    private static volatile HttpServer sServer;
    /**
     * Appended from the server's handler threads and read by the test thread; the synchronized
     * list locks each add and toString, while streaming over it needs the explicit lock held in
     * awaitRequest.
     */
    private static final List<String> sRequests = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void routeToTheLocalServer() {
        // the clients take the proxy selector when they are made, so it is set once and stays
        final ProxySelector system = ProxySelector.getDefault();
        // The system selector is captured first, so between tests, when sServer is null, requests
        // go where they went before.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                HttpServer s = sServer;
                // sServer is read on each call, so a selector installed once serves each test's
                // new server.
                return s == null ? system.select(uri) : Collections.singletonList(new Proxy(Proxy.Type.HTTP, s.getAddress()));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @Before
    public void startServer() throws IOException {
        sRequests.clear();
        // Port 0 lets the system pick a free port, which the selector reads back through
        // getAddress; a backlog of 0 means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            // Any path ending in .json gets the same JSON body, whose url field is the address the
            // rating dialog later opens; every other request gets "ok".
            byte[] body = (uri.endsWith(".json") ? "{\"i\":0,\"f\":2,\"r\":7,\"url\":\"https://pass.auone.jp/app/detail?app_id=1\"}" : "ok").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // The URI is recorded only after the response is written and the exchange closed, so
            // once a URI shows up the client has had its full answer.
            sRequests.add(uri);
        });
        server.start();
        sServer = server;
    }

    @After
    public void stopServer() {
        sServer.stop(0);
        // Cleared so that the selector falls back to the system proxies until the next test starts
        // a server.
        sServer = null;
    }

    private static String awaitRequest(String part) throws Exception {
        // Host.idleUntil is given 5000 and a condition over the list's text; afterwards the first
        // URI containing part is returned, or null if none was recorded.
        Host.idleUntil(5000, () -> String.valueOf(sRequests).contains(part));
        synchronized (sRequests) {
            return sRequests.stream().filter(r -> r.contains(part)).findFirst().orElse(null);
        }
    }

    /** The KDDI build started from the launcher. */
    private static NewLandingActivity3 launch() throws Exception {
        // The build type is set before launching, so the home screen starts with that type's
        // dialogs.
        BuildType.init("kddi");
        NewLandingActivity3 home = HomeTest.launch();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static android.app.Dialog dialogOf(Activity host, String tag) {
        // Null when no fragment has that tag; the tests use this to show that a dialog was not
        // offered.
        DialogFragment f = (DialogFragment) host.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    @Test
    public void theLicenceIsRefusedTheRefusalCountedAndQuitLeavesTheApp() throws Exception {
        Host.awaitContent();
        new File(StickmanApp.FIRST_LAUNCH_FILE).delete(); // a fresh install: no tutorial behind the gate
        BuildType.init("kddi");
        NewLandingActivity3 home = Robolectric.buildActivity(NewLandingActivity3.class).setup().get();
        ShadowLooper.idleMainLooper();
        // No other screen was started: the gate stops at the home activity.
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
        KddiLicenseFragment licence = (KddiLicenseFragment) home.getFragmentManager().findFragmentByTag("licence");
        assertFalse(licence.checkCache(home));
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(home.getString(R.string.dont_allow), Shadows.shadowOf(refused).getMessage().toString());
        // The refusal is reported as a request whose query carries act=drm and auth=0.
        String drm = awaitRequest("act=drm");
        assertTrue(drm, drm.startsWith("http://localhost:8080/sc/rt/au/drawcartoons2/common/?uid="));
        assertTrue(drm, drm.contains("&auth=0"));

        // The positive button quits: the home activity must be finishing.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
    }

    @Test
    public void thePushOptInIsAskedOnceAndTheRaterDownloadsItsConfigAndAsksOnALaterLaunch() throws Exception {
        NewLandingActivity3 first = launch();
        android.app.Dialog push = dialogOf(first, "push");
        // The opt-in dialog's off control is hidden on this first launch.
        assertFalse(push.findViewById(R.id.kddi_notif_off).isShown());
        push.findViewById(R.id.kddi_notif_on).performClick();
        assertTrue(KddiPushDialog.isNotificationsOn());
        assertEquals("http://localhost:8080/smartphone/review/drawcartoons2_review_k.json", awaitRequest(".json"));
        // Waits until the rating prompt has stored its downloaded settings in shared preferences
        // before the next launch.
        Host.idleUntil(5000, () -> first.getSharedPreferences("sourcenext.apprater", 0).contains("sourcenext.apprater.config"));
        NewLandingActivity3 second = launch();
        // The second launch shows neither dialog; the third, below, shows the rating prompt.
        assertNull(dialogOf(second, "push"));
        assertNull(dialogOf(second, "rater"));

        NewLandingActivity3 home = launch();
        android.app.Dialog rater = dialogOf(home, "rater");
        TextView msg = rater.findViewById(R.id.sn_apprater_msg);
        assertTrue(msg.getText().toString().contains(home.getString(R.string.app_name)));
        // The left button opens the store address from the downloaded JSON and reports btn=b1 with
        // cb=0.
        rater.findViewById(R.id.sn_apprater_left).performClick();
        Intent store = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("https://pass.auone.jp/app/detail?app_id=1", store.getDataString());
        assertTrue(awaitRequest("act=ratebtn").contains("&btn=b1&cb=0"));
        // A fourth launch after that answer shows no rating prompt.
        assertNull(dialogOf(launch(), "rater"));
    }
}
