/*
 * Checks getClusterData against the local partner API server: a first call fetches a token and
 * then the cluster's JSON, each bad setting or network state gives its own response, and a call
 * made while another runs is refused. Requests are confirmed from the server's log.
 */
package cards.digitalstar.digitalstarcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import cards.digitalstar.digitalstarcards.DSResponses.GetClusterDataResponse;

public class ClusterDataTest extends PartnerApiTest {

    @Test
    public void getClusterDataFetchesATokenThenTheData() throws Exception {
        cards.init(app, SERVICE, KEY, CLUSTER);
        GetClusterDataResponse response = answer(answers -> cards.getClusterData(true, answers::add));
        assertEquals(GetClusterDataResponse.FinishedSuccessfully, response);
        assertEquals(clusterData(CLUSTER), response.getJson().trim());
        // The logged form parameters show that the token request carries the key, service, device
        // ID and account type.
        request("POST /partnerapi/getToken", "key=demo-secret", "serviceId=demo-service", "fpr=device-42", "accountType=advId");
        // The trailing space pins the Token header to exactly this token, since the log line goes
        // on with a space and Locale.
        request("GET /partnerapi/getClusterData/clusterId/cluster-1/firstStart/1", "Token=" + DSToken.getToken() + " ");
    }

    @Test
    public void getClusterDataReportsEachFailure() throws Exception {
        cards.init(app, SERVICE, "wrong-secret", CLUSTER);
        assertEquals(GetClusterDataResponse.InvalidInit, getClusterData());
        request("POST /partnerapi/getToken", "key=wrong-secret");

        cards.init(app, SERVICE, KEY, "cluster-empty");
        assertEquals(GetClusterDataResponse.EmptyClusterData, getClusterData());

        cards.init(app, SERVICE, KEY, "cluster-9");
        GetClusterDataResponse response = getClusterData();
        assertEquals(GetClusterDataResponse.InternetConnectionError, response);
        // The server's 400 body for an unknown cluster is expected to reach the caller through
        // getError().
        assertTrue(response.getError(), response.getError().contains("unknown cluster cluster-9"));

        final BlockingQueue<GetClusterDataResponse> answers = new LinkedBlockingQueue<>();
        cards.init(app, SERVICE, KEY, CLUSTER);
        // The inner call starts while the outer one is still in its callback, so it is refused,
        // and the test expects that refusal to be queued before the outer answer.
        cards.getClusterData(first -> {
            cards.getClusterData(answers::add);
            answers.add(first);
        });
        assertEquals(GetClusterDataResponse.MethodHasAlreadyBeenCalled, await(answers));
        assertEquals(GetClusterDataResponse.FinishedSuccessfully, await(answers));

        unreachable();
        assertEquals(GetClusterDataResponse.InternetConnectionError, getClusterData());
        reachable();
        assertEquals(GetClusterDataResponse.FinishedSuccessfully, getClusterData());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(GetClusterDataResponse.InternetConnectionError, getClusterData());
    }

    @Test
    public void getClusterDataAnswersAgainAfterACallThatEndedEarly() throws Exception {
        // A call refused before init must not leave the call marked as running, or the call after
        // init would be refused too.
        assertEquals(GetClusterDataResponse.InvalidInit, getClusterData());
        cards.init(app, SERVICE, KEY, CLUSTER);
        GetClusterDataResponse response = getClusterData();
        assertEquals(GetClusterDataResponse.FinishedSuccessfully, response);
        assertEquals(clusterData(CLUSTER), response.getJson().trim());
    }
}
