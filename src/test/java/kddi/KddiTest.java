package kddi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kddi.push.util.Const;
import ru.prinoto.stickman.Host;
import ru.prinoto.stickman.widgets.KddiPushDialog;

/** The KDDI build's launch dialogs and licence, and the stats and rating servers they talk to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KddiTest {

    /** Stands in for this machine's servers: the HTTP clients reach it as their proxy, so it sees the whole address. */
    private static volatile HttpServer sServer;
    private static final List<String> sRequests = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void routeToTheLocalServer() {
        // the clients take the proxy selector when they are made, so it is set once and stays
        final ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                HttpServer s = sServer;
                return s == null ? system.select(uri) : Collections.singletonList(new Proxy(Proxy.Type.HTTP, s.getAddress()));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @Before
    public void startServer() throws IOException {
        sRequests.clear();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            byte[] body = (uri.endsWith(".json") ? "{\"i\":0,\"f\":2,\"r\":7,\"url\":\"https://pass.auone.jp/app/detail?app_id=1\"}" : "ok").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            sRequests.add(uri);
        });
        server.start();
        sServer = server;
    }

    @After
    public void stopServer() {
        sServer.stop(0);
        sServer = null;
    }

    private static String awaitRequest(String part) throws Exception {
        Host.idleUntil(5000, () -> String.valueOf(sRequests).contains(part));
        synchronized (sRequests) {
            return sRequests.stream().filter(r -> r.contains(part)).findFirst().orElse(null);
        }
    }

    @Test
    public void theLicenceIsRefusedAndTheRefusalCounted() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] failed = {Integer.MIN_VALUE};
        KddiLicenseFragment licence = new KddiLicenseFragment();
        licence.mCallback = new KddiLicenseFragment.OnLicenseChecked() {
            public void onSuccess() { failed[0] = 1; }
            public void onFail(int ret, String err) { failed[0] = ret; }
        };
        host.getFragmentManager().beginTransaction().add(licence, "licence").commitNow();
        ShadowLooper.idleMainLooper();

        assertEquals(0, failed[0]);
        assertFalse(licence.checkCache(host));
        String drm = awaitRequest("act=drm");
        assertTrue(drm, drm.startsWith("http://localhost:8080/sc/rt/au/drawcartoons2/common/?uid="));
        assertTrue(drm, drm.contains("&auth=0"));
    }

    @Test
    public void theRaterDownloadsItsConfigAndAsksOnTheSecondLaunch() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(SNAppRater.onLaunch(host));
        assertEquals("http://localhost:8080/smartphone/review/drawcartoons2_review_k.json", awaitRequest(".json"));
        Host.idleUntil(5000, () -> host.getSharedPreferences("sourcenext.apprater", 0).contains("sourcenext.apprater.config"));

        assertNull(SNAppRater.onLaunch(host));
        DialogFragment rater = SNAppRater.onLaunch(host);
        assertNotNull(rater);
        rater.show(host.getFragmentManager(), "rater");
        ShadowLooper.idleMainLooper();
        TextView msg = rater.getDialog().findViewById(R.id.sn_apprater_msg);
        assertTrue(msg.getText().toString().contains(host.getString(R.string.app_name)));

        rater.getDialog().findViewById(R.id.sn_apprater_left).performClick();
        Intent store = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals("https://pass.auone.jp/app/detail?app_id=1", store.getDataString());
        assertTrue(awaitRequest("act=ratebtn").contains("&btn=b1&cb=0"));
        assertNull(SNAppRater.onLaunch(host));
    }

    @Test
    public void thePushOptInIsKeptInThePreferences() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(KddiPushDialog.shouldShowDialogOnLaunch());
        KddiPushDialog onLaunch = new KddiPushDialog();
        onLaunch.show(host.getFragmentManager(), "push");
        ShadowLooper.idleMainLooper();
        assertFalse(onLaunch.getDialog().findViewById(R.id.kddi_notif_off).isShown());
        onLaunch.getDialog().findViewById(R.id.kddi_notif_never_again).performClick();
        assertFalse(KddiPushDialog.shouldShowDialogOnLaunch());
        assertFalse(KddiPushDialog.isNotificationsOn());

        final Boolean[] toggled = {null};
        KddiPushDialog inSettings = new KddiPushDialog();
        inSettings.mOnAppLaunchMode = false;
        inSettings.mCallback = yes -> toggled[0] = yes;
        inSettings.show(host.getFragmentManager(), "push");
        ShadowLooper.idleMainLooper();
        inSettings.getDialog().findViewById(R.id.kddi_notif_on).performClick();
        assertEquals(Boolean.TRUE, toggled[0]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host).getBoolean(Const.KEY_PREF_IS_RECEIVE_NOTIFICATION, false));
    }
}
