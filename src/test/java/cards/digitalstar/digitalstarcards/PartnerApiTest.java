/*
 * Base for the library's Robolectric tests. freshProcess runs before each test and resets the
 * library's singletons and DSConstants statics by reflection, so no state carries over between
 * tests in one JVM. It then sets a device ID and marks the end of the server's log. Tests call the
 * library, turn its callback into a return value with answer or await, and check what reached the
 * server with request(), which reads only log lines written after the mark.
 */
package cards.digitalstar.digitalstarcards;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Parcel;
import android.provider.Settings;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Base of the tests: each starts on a library as fresh as in a new process, on a device that
 * Robolectric plays, against the partner API stand-in that stubs/with-partner-api.sh runs, whose
 * request lines go to target/partner-api.log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PartnerApiTest {
    static final String SERVICE = "demo-service";
    static final String KEY = "demo-secret";
    static final String CLUSTER = "cluster-1";
    static final String ANDROID_ID = "device-42";
    static final String WEB_LINK = "http://web.partner.example/web/cluster/cluster-1?fpr=device-42&serviceId=demo-service";
    private static final File LOG = new File("target/partner-api.log");
    private static final long WAIT_S = 20;

    Application app;
    DSCards cards;
    private long logMark;

    @Before
    public void freshProcess() throws Exception {
        // Each of these classes keeps its instance in a static m_instance field; if one is
        // renamed, getDeclaredField throws and every test fails in setup.
        for (Class<?> singleton : new Class<?>[] {DSManager.class, DSToken.class, DSNetworkService.class, DSLauncher.class, DSStatistics.class}) {
            setStatic(singleton, "m_instance", null);
        }
        setStatic(DSManager.class, "context", null);
        DSConstants.DS_CARDS_SERVER_TYPE = null;
        DSConstants.DS_CARDS_ACTIVATE_OFFER_CALLBACK_URL = "";
        DSConstants.requestProcessed = false;

        app = RuntimeEnvironment.getApplication();
        // The library reads this as the device ID, sent as fpr, so it must be in place before
        // init.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        cards = DSFactory.getDSCards();
        // Marking last keeps requests from earlier tests from matching request().
        markLog();
    }

    /** Requests fail to connect, as when the network drops: they go to a proxy port where nothing listens. */
    static void unreachable() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
    }

    /**
     * Also runs after every test, so a test that called unreachable() can't leave the next one
     * offline; clearing the host alone turns the proxy off.
     */
    @After
    public void reachable() {
        System.clearProperty("https.proxyHost");
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The next answer that a callback puts in the queue, from whatever thread. */
    static <T> T await(BlockingQueue<T> answers) throws InterruptedException {
        // Waits up to WAIT_S, 20 seconds; null means the callback never fired in time, and that
        // becomes a failure instead of a hang.
        T answer = answers.poll(WAIT_S, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    /** The answer of a call whose callback adds it to the given queue. */
    static <T> T answer(Consumer<BlockingQueue<T>> call) throws InterruptedException {
        BlockingQueue<T> answers = new LinkedBlockingQueue<>();
        // The queue takes the answer whether the call replies on the calling thread or on another.
        call.accept(answers);
        return await(answers);
    }

    DSResponses.GetClusterDataResponse getClusterData() throws InterruptedException {
        return answer(answers -> cards.getClusterData(answers::add));
    }

    /** Only requests that arrive from now on count for request(). */
    void markLog() {
        logMark = LOG.length();
    }

    /** The stand-in's line of the first request since the mark that holds every fragment. */
    String request(String... fragments) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_S * 1000;
        String log;
        do {
            byte[] bytes = Files.readAllBytes(LOG.toPath());
            // Decodes only the bytes after the mark; the int casts hold while the log stays under
            // 2^31 bytes.
            log = new String(bytes, (int) logMark, bytes.length - (int) logMark, StandardCharsets.UTF_8);
            for (String line : log.split("\n")) {
                // A line matches when it contains every fragment, in any order; a fragment
                // spanning two parameters also relies on their logged order.
                if (Arrays.stream(fragments).allMatch(line::contains))
                    return line;
            }
            // The server logs a request only when it handles it, which can be after the library's
            // callback, so the file is reread every 100 ms until the deadline.
            Thread.sleep(100);
        } while (System.currentTimeMillis() < deadline);
        fail("no request with " + Arrays.toString(fragments) + " in:\n" + log);
        return null;
    }

    /** The next activity the library starts, waiting for one started from another thread. */
    Intent startedActivity() throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_S * 1000;
        Intent started;
        // getNextStartedActivity removes what it returns, so each started activity is seen once,
        // in start order.
        while ((started = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertNotNull("no activity started", started);
        return started;
    }

    static String clusterData(String clusterID) throws Exception {
        Properties data = new Properties();
        try (FileReader reader = new FileReader("stubs/partner-api.properties", StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        // The expected JSON comes from the file the server loads, under the key cluster.<id>; it
        // is null for an unknown cluster.
        return data.getProperty("cluster." + clusterID);
    }

    /** The companion card app installed, with a launch activity. */
    ComponentName installCompanion() {
        ComponentName launcher = new ComponentName(DSConstants.DS_CARDS_PACKAGE_NAME, DSConstants.DS_CARDS_PACKAGE_NAME + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets the package manager resolve a launch intent for the
        // companion package.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    /** Google Play services' advertising-ID service, answering the given ID over its binder. */
    void serveAdvertisingId(final String id) {
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Throws unless the caller wrote the interface token that AdvertisingIdClient
                // writes first.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                // Only code 1, the code AdvertisingIdClient sends, gets the ID; any other code
                // reads back null.
                reply.writeString(code == 1 ? id : null);
                return true;
            }
        };
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        // Makes bindService call onServiceConnected at once, so the thread waiting on the latch is
        // released without the main looper running.
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
    }
}
