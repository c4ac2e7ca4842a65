/*
 * Sends analytics events over DSNetworkService, with one static method per event. Each method tags
 * the request with a fixed event-type string, logs the response and hands it to the caller's
 * callback. The offer-based and cluster-based variants share one event type and differ only in
 * which identifier is filled; the other is passed as an empty string. Partner app start goes
 * through sendStatisticsEx with a service ID instead. All methods are static, so the lazily
 * created instance carries no state.
 */
package cards.digitalstar.digitalstarcards;

import android.util.Log;

class DSStatistics {

    private static DSStatistics m_instance = null;

    private DSStatistics(){
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, although no static
     * sender ever uses it.
     */
    public static synchronized DSStatistics getInstance(){
        if(m_instance == null){
            m_instance = new DSStatistics();
        }
        return m_instance;
    }

    private static final String USER_SEE_DS_OFFERS = "USER_SEE_DS_OFFERS";
    private static final String USER_GOTO_WEB = "USER_GOTO_WEB";
    private static final String USER_GOTO_DS = "USER_GOTO_DS";
    private static final String PARTNER_APP_START = "PARTNER_APP_START";

    /**
     * Sends the event with this cluster and an empty offer ID. The caller's callback is invoked
     * unconditionally from the network callback, so it must not be null.
     */
    public static void sendUserSeeDSOffers(String clusterID, final Callback callback){
        String eventType = USER_SEE_DS_OFFERS;
        String offerID = "";
        DSNetworkService.sendStatistics(eventType, clusterID, offerID, new DSNetworkService.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {
                Log.d("DSPLUGIN", "sendUserSeeDSOffers: " + response.toString() + " " + response.getError());
                callback.onCompleted(response);
            }
        });
    }

    /**
     * Uses the same event type as sendUserGoToWebWithClusterID; only the filled identifier
     * differs, here offerID with an empty clusterID.
     */
    public static void sendUserGoToWebWithOfferID(String offerID, final Callback callback){
        String eventType = USER_GOTO_WEB;
        String clusterID = "";
        DSNetworkService.sendStatistics(eventType, clusterID, offerID, new DSNetworkService.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {
                Log.d("DSPLUGIN", "sendUserGoToWebWithOfferID: " + response.toString() + " " + response.getError());
                callback.onCompleted(response);
            }
        });
    }

    public static void sendUserGoToWebWithClusterID(String clusterID, final Callback callback){
        String eventType = USER_GOTO_WEB;
        String offerID = "";
        DSNetworkService.sendStatistics(eventType, clusterID, offerID, new DSNetworkService.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {
                Log.d("DSPLUGIN", "sendUserGoToWebWithClusterID:" + response.toString() + " " + response.getError());
                callback.onCompleted(response);
            }
        });
    }

    /**
     * Same pattern for the USER_GOTO_DS event: offerID is filled and clusterID is empty, the
     * reverse of the next method.
     */
    public static void sendUserGoToDSWithOfferID(String offerID, final Callback callback){
        String eventType = USER_GOTO_DS;
        String clusterID = "";
        DSNetworkService.sendStatistics(eventType, clusterID, offerID, new DSNetworkService.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {
                Log.d("DSPLUGIN", "sendUserGoToDSWithOfferID: " + response.toString() + " " + response.getError());
                callback.onCompleted(response);
            }
        });
    }

    public static void sendUserGoToDSWithClusterID(String clusterID, final Callback callback){
        String eventType = USER_GOTO_DS;
        String offerID = "";
        DSNetworkService.sendStatistics(eventType, clusterID, offerID, new DSNetworkService.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {
                Log.d("DSPLUGIN", "sendUserGoToDSWithClusterID: " + response.toString() + " " + response.getError());
                callback.onCompleted(response);
            }
        });
    }

    /**
     * Passes the service ID through sendStatisticsEx instead of cluster or offer IDs, but the
     * response still goes through the same log-then-forward path.
     */
    public static void sendPartnerAppStart(String serviceID, final Callback callback){
        String eventType = PARTNER_APP_START;
        DSNetworkService.sendStatisticsEx(eventType, serviceID, new DSNetworkService.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {
                Log.d("DSPLUGIN", "sendPartnerAppStart: " + response.toString() + " " + response.getError());
                callback.onCompleted(response);
            }
        });
    }

    /**
     * Result hook shared by every sender; it receives the network response unchanged after it has
     * been logged.
     */
    public interface Callback{
        void onCompleted(DSResponses.GetClusterDataResponse response);
    }

}
