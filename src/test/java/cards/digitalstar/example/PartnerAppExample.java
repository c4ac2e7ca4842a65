/*
 * Drives the library as a partner app would, in call order: init, appStart, getClusterData and
 * openOffer, then waits for the page the library opens. All asynchronous answers share one queue,
 * which works only because each answer is taken before the next call.
 */
package cards.digitalstar.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cards.digitalstar.digitalstarcards.DSCards;
import cards.digitalstar.digitalstarcards.DSFactory;
import cards.digitalstar.digitalstarcards.DSResponses;

/**
 * Example: the library in use by a partner app, on a device that Robolectric plays, against the
 * partner API stand-in, printing each answer. The default test run leaves it out; run it with
 *   bash stubs/with-partner-api.sh mvn -B -q test -Dtest=PartnerAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerAppExample {

    @Test
    public void partnerApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        // This device has no Google Play services, so appStart goes on with the device ID.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        DSCards cards = DSFactory.getDSCards();

        // This init overload answers directly; the later calls answer through the queue.
        System.out.println("init: " + cards.init(app, "demo-service", "demo-secret", "cluster-1"));

        cards.appStart(answers::add);
        // poll gives null after 20 seconds, so a missing answer prints as null rather than
        // failing.
        System.out.println("appStart: " + answers.poll(20, TimeUnit.SECONDS));

        cards.getClusterData(true, answers::add);
        // The cast relies on the queue being empty before this call, so its next item is this
        // call's answer.
        DSResponses.GetClusterDataResponse data = (DSResponses.GetClusterDataResponse) answers.poll(20, TimeUnit.SECONDS);
        System.out.println("getClusterData: " + data + " " + data.getJson());

        cards.openOffer("offer-1", answers::add);
        System.out.println("openOffer: " + answers.poll(20, TimeUnit.SECONDS));
        // Without the companion app the offer's web page opens once its statistic is sent.
        Intent started;
        // Unlike PartnerApiTest.startedActivity, this loop has no deadline and keeps waiting until
        // an activity starts.
        while ((started = shadowOf(app).getNextStartedActivity()) == null)
            Thread.sleep(100);
        System.out.println("opened: " + started.getDataString());
    }
}
