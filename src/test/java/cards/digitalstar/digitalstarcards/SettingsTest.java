/*
 * Tests the settings side of DSCards: both init overloads storing their values in DSToken, the
 * order of init's checks, and how setLocale, setServer and setActivateOfferCallBackUrl show in the
 * requests the server logs. It also pins the codes that the DSResponses enums map back through
 * fromValue.
 */
package cards.digitalstar.digitalstarcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

import cards.digitalstar.digitalstarcards.DSResponses.GetClusterDataResponse;
import cards.digitalstar.digitalstarcards.DSResponses.InitResponse;

public class SettingsTest extends PartnerApiTest {

    private InitResponse initWithCallback(Context context, String serviceID, String key, String clusterID) throws InterruptedException {
        return answer(answers -> cards.init(context, serviceID, key, clusterID, answers::add));
    }

    @Test
    public void initStoresTheSettingsThroughBothOverloads() throws Exception {
        assertEquals(InitResponse.FinishedSuccessfully, cards.init(app, SERVICE, KEY, "cluster-empty"));
        assertEquals("cluster-empty", DSToken.getClusterID());

        // A second init through the callback overload replaces the cluster ID that the first one
        // stored.
        assertEquals(InitResponse.FinishedSuccessfully, initWithCallback(app, SERVICE, KEY, CLUSTER));
        assertEquals(SERVICE, DSToken.getServiceID());
        assertEquals(KEY, DSToken.getServiceSecretKey());
        assertEquals(ANDROID_ID, DSToken.getDeviceID());
        assertEquals(CLUSTER, DSToken.getClusterID());
    }

    @Test
    public void initAnswersTheFirstFailingCheck() throws Exception {
        // Each row makes one more argument valid, so the expected answer is the first check still
        // failing, in the order context, service ID, key, cluster ID. Both overloads must agree on
        // every row.
        Object[][] cases = {
                {null, SERVICE, KEY, CLUSTER, InitResponse.InvalidContext},
                {app, "", "", "", InitResponse.InvalidServiceID},
                {app, SERVICE, "", "", InitResponse.InvalidApiKey},
                {app, SERVICE, KEY, "", InitResponse.InvalidClusterId},
        };
        for (Object[] c : cases) {
            Context context = (Context) c[0];
            assertEquals(c[4], cards.init(context, (String) c[1], (String) c[2], (String) c[3]));
            assertEquals(c[4], initWithCallback(context, (String) c[1], (String) c[2], (String) c[3]));
        }
    }

    @Test
    public void setLocaleSetsTheHeadersAndTheWebLinksLocale() throws Exception {
        cards.init(app, SERVICE, KEY, CLUSTER);
        cards.setLocale("de", "AT");

        assertEquals(GetClusterDataResponse.FinishedSuccessfully, getClusterData());
        // Locale and country travel as separate headers, printed next to each other in the log
        // line.
        request("GET /partnerapi/getClusterData/clusterId/cluster-1", "Locale=de Country=AT");

        assertEquals(DSResponses.OpenClusterResponse.FinishedSuccessfully, answer(answers -> cards.openCluster(answers::add)));
        // The web link's locale parameter holds only the language, not the country.
        assertEquals("de", startedActivity().getData().getQueryParameter("locale"));
    }

    @Test
    public void setServerPicksTheStagingHostForDevelopmentOnly() throws Exception {
        cards.init(app, SERVICE, KEY, CLUSTER);
        cards.setServer(DSResponses.ServerType.Development);
        assertEquals(GetClusterDataResponse.FinishedSuccessfully, getClusterData());
        // A log line starts with the request's Host header, so the prefix shows which host the
        // library used; the trailing space makes the host match exactly.
        assertTrue(request("POST /partnerapi/getToken").startsWith("stage-api.partner.example "));
        assertTrue(request("GET /partnerapi/getClusterData").startsWith("stage-api.partner.example "));

        // Re-marking is needed because the staging request would otherwise be the first match for
        // the next request() call.
        markLog();
        cards.setServer(DSResponses.ServerType.Production);
        assertEquals(GetClusterDataResponse.FinishedSuccessfully, getClusterData());
        assertTrue(request("GET /partnerapi/getClusterData").startsWith("api.partner.example "));
    }

    @Test
    public void setActivateOfferCallBackUrlGoesWithTheNextToken() throws Exception {
        String url = "https://partner.example/offer-activated?user=7";
        cards.init(app, SERVICE, KEY, CLUSTER);
        cards.setActivateOfferCallBackUrl(url);
        assertEquals(GetClusterDataResponse.FinishedSuccessfully, getClusterData());
        // The server logs the parameters as a map that ends in a brace, so the URL followed by }
        // shows it arrives whole, decoded, and as the last parameter.
        request("POST /partnerapi/getToken", "serviceId=demo-service", "callbackUrl=" + url + "}");
    }

    @Test
    public void fromValueTurnsCodesBackIntoValues() {
        assertEquals(DSResponses.ServerType.Development, DSResponses.ServerType.fromValue(1));
        // A code with no constant gives null rather than throwing.
        assertNull(DSResponses.ServerType.fromValue(2));
        assertEquals(GetClusterDataResponse.MethodHasAlreadyBeenCalled, GetClusterDataResponse.fromValue(4));
        assertEquals(DSResponses.OpenOfferResponse.FinishedSuccessfully, DSResponses.OpenOfferResponse.fromValue(9));
        assertEquals(DSResponses.OpenClusterResponse.InvalidInit, DSResponses.OpenClusterResponse.fromValue(3));
        assertEquals(DSResponses.AccountType.AdvertisingID, DSResponses.AccountType.fromValue("advId"));
        // AccountType maps back from both its string code and its number.
        assertEquals(DSResponses.AccountType.AdvertisingID, DSResponses.AccountType.fromValue(3));
        assertNull(DSResponses.AccountType.fromValue("adv"));
    }
}
