/*
 * Checks the statistic events that appStart and userSeeDSOffers send, with the advertising ID
 * either served by a test binder or unobtainable.
 */
package cards.digitalstar.digitalstarcards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;

import cards.digitalstar.digitalstarcards.DSResponses.AppStartResponse;

public class StatisticsTest extends PartnerApiTest {

    private AppStartResponse appStart() throws InterruptedException {
        return answer(answers -> cards.appStart(answers::add));
    }

    @Test
    public void appStartSendsTheAdvertisingId() throws Exception {
        serveAdvertisingId("ad-id-7");
        cards.init(app, SERVICE, KEY, CLUSTER);
        assertEquals(AppStartResponse.FinishedSuccessfully, appStart());
        // advId is the value that the serveAdvertisingId binder returned through
        // AdvertisingIdClient.
        request("POST /partnerapi/statEvent", "event=PARTNER_APP_START", "serviceId=demo-service", "advId=ad-id-7", "fpr=device-42");
    }

    @Test
    public void appStartChecksInitAndNetworkAndGoesOnWithoutAdvertisingId() throws Exception {
        assertEquals(AppStartResponse.InvalidInit, appStart());

        // Binding fails, so no advertising ID can be read; appStart must still succeed, logging
        // advId empty and directly followed by fpr.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        cards.init(app, SERVICE, KEY, CLUSTER);
        assertEquals(AppStartResponse.FinishedSuccessfully, appStart());
        request("event=PARTNER_APP_START", "advId=, fpr=device-42");

        // With no active network, appStart is expected to answer InternetConnectionError.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(AppStartResponse.InternetConnectionError, appStart());
    }

    @Test
    public void userSeeDSOffersSendsItsStatistic() throws Exception {
        cards.init(app, SERVICE, KEY, CLUSTER);
        // There is no callback here, so the test waits only on the server log.
        cards.userSeeDSOffers();
        request("POST /partnerapi/statEvent", "event=USER_SEE_DS_OFFERS", "clusterId=cluster-1", "serviceId=demo-service", "fpr=device-42");
    }
}
