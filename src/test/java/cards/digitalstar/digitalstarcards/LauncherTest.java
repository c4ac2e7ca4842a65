/*
 * Tests how openOffer, openCluster, openDSCards and checkDSCardsInstalled choose between the
 * companion card app and a web page. With the companion registered in Robolectric's package
 * manager, the library is expected to start a deep link or launcher intent and send USER_GOTO_DS.
 * Without it, the library is expected to send USER_GOTO_WEB and open a page built from service,
 * cluster, device ID and locale. The helpers turn each callback into a return value.
 */
package cards.digitalstar.digitalstarcards;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;

import cards.digitalstar.digitalstarcards.DSResponses.CheckDSCardsInstalledResponse;
import cards.digitalstar.digitalstarcards.DSResponses.GetClusterDataResponse;
import cards.digitalstar.digitalstarcards.DSResponses.OpenClusterResponse;
import cards.digitalstar.digitalstarcards.DSResponses.OpenOfferResponse;

public class LauncherTest extends PartnerApiTest {

    private OpenOfferResponse openOffer(String offerID) throws InterruptedException {
        return answer(answers -> cards.openOffer(offerID, answers::add));
    }

    private OpenClusterResponse openCluster() throws InterruptedException {
        return answer(answers -> cards.openCluster(answers::add));
    }

    private OpenClusterResponse openDSCards() throws InterruptedException {
        return answer(answers -> cards.openDSCards(answers::add));
    }

    @Test
    public void openOfferActivatesTheOfferInTheCompanionApp() throws Exception {
        installCompanion();
        cards.init(app, SERVICE, KEY, CLUSTER);
        assertEquals(GetClusterDataResponse.FinishedSuccessfully, getClusterData());

        assertEquals(OpenOfferResponse.FinishedSuccessfully, openOffer("offer-1"));
        Intent started = startedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The expected link uses the client ID the library holds, read after the data fetch above,
        // since the server issues a random one with every token.
        assertEquals("dscards://activateOffer?offerID=offer-1&clientAppID=" + DSToken.getClientID(), started.getDataString());
        request("POST /partnerapi/statEvent", "event=USER_GOTO_DS", "offerId=offer-1", "serviceId=demo-service");
    }

    @Test
    public void openOfferOpensTheWebPageWithoutTheCompanionApp() throws Exception {
        cards.init(app, SERVICE, KEY, CLUSTER);
        // An empty offer ID is refused; startedActivity() returns intents in start order, so a
        // page opened here would break the check below.
        assertEquals(OpenOfferResponse.InvalidOfferID, openOffer(""));

        assertEquals(OpenOfferResponse.FinishedSuccessfully, openOffer("offer-1"));
        request("POST /partnerapi/statEvent", "event=USER_GOTO_WEB", "offerId=offer-1");
        // Query order is fixed: base link, offerId, locale, platform; the locale is the device's,
        // as setLocale was not called.
        assertEquals(WEB_LINK + "&offerId=offer-1&locale=en&platform=android", startedActivity().getDataString());
    }

    @Test
    public void openClusterOpensTheClusterInTheCompanionApp() throws Exception {
        installCompanion();
        cards.init(app, SERVICE, KEY, CLUSTER);
        assertEquals(GetClusterDataResponse.FinishedSuccessfully, getClusterData());

        assertEquals(OpenClusterResponse.FinishedSuccessfully, openCluster());
        assertEquals("dscards://openCluster?clusterID=cluster-1&clientAppID=" + DSToken.getClientID(), startedActivity().getDataString());
        request("POST /partnerapi/statEvent", "event=USER_GOTO_DS", "clusterId=cluster-1");
    }

    @Test
    public void openClusterOpensTheWebPageWithoutTheCompanionApp() throws Exception {
        // init rejects the empty cluster ID (SettingsTest expects InvalidClusterId), and
        // openCluster then answers InvalidClusterID, not InvalidInit.
        cards.init(app, SERVICE, KEY, "");
        assertEquals(OpenClusterResponse.InvalidClusterID, openCluster());

        cards.init(app, SERVICE, KEY, CLUSTER);
        assertEquals(OpenClusterResponse.FinishedSuccessfully, openCluster());
        request("POST /partnerapi/statEvent", "event=USER_GOTO_WEB", "clusterId=cluster-1");
        assertEquals(WEB_LINK + "&locale=en&platform=android", startedActivity().getDataString());

        // Even when the statistic cannot be sent, the answer is success and the page still opens.
        unreachable();
        assertEquals(OpenClusterResponse.FinishedSuccessfully, openCluster());
        assertEquals(WEB_LINK + "&locale=en&platform=android", startedActivity().getDataString());
    }

    @Test
    public void openDSCardsLaunchesTheCompanionApp() throws Exception {
        ComponentName launcher = installCompanion();
        cards.init(app, SERVICE, KEY, CLUSTER);
        assertEquals(OpenClusterResponse.FinishedSuccessfully, openDSCards());
        // Compares the component rather than the data: the started intent targets the launcher
        // activity that installCompanion registered.
        assertEquals(launcher, startedActivity().getComponent());
        request("POST /partnerapi/statEvent", "event=USER_GOTO_DS", "clusterId=cluster-1");
    }

    @Test
    public void openDSCardsOpensTheWebPageWithoutTheCompanionApp() throws Exception {
        // Before init the call is refused and nothing starts, so the next startedActivity() sees
        // only the page opened after init.
        assertEquals(OpenClusterResponse.InvalidInit, openDSCards());

        cards.init(app, SERVICE, KEY, CLUSTER);
        assertEquals(OpenClusterResponse.FinishedSuccessfully, openDSCards());
        assertEquals(WEB_LINK + "&locale=en&platform=android", startedActivity().getDataString());
    }

    @Test
    public void checkDSCardsInstalledLooksTheCompanionAppUp() throws Exception {
        cards.init(app, SERVICE, KEY, CLUSTER);
        // Before installCompanion the package manager knows no activity of the companion package.
        assertEquals(CheckDSCardsInstalledResponse.Uninstalled, answer(answers -> cards.checkDSCardsInstalled(answers::add)));

        installCompanion();
        assertEquals(CheckDSCardsInstalledResponse.Installed, answer(answers -> cards.checkDSCardsInstalled(answers::add)));
    }
}
