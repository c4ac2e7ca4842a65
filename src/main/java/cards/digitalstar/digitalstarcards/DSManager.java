/*
 * Implements the DSCards API as a lazily created singleton that validates setup, drives the token
 * check and cluster data fetch, and sends users to the companion app or a web page. init stores
 * the context and credentials in DSToken and hands the context to DSLauncher and DSNetworkService;
 * later calls read that shared static state, and verifyParams gates several of them. Results reach
 * the caller's callback either at once or only after a statistics or network callback, depending
 * on the method and branch. getClusterData allows one request at a time through
 * DSConstants.requestProcessed.
 */
package cards.digitalstar.digitalstarcards;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cards.digitalstar.tools.AdvertisingIdClient;

class DSManager implements DSCards
{
    private static DSManager m_instance = null;
    /**
     * Static so openDSCards can test it and appStart can pass it to the advertising ID lookup;
     * null until an init call receives a non-null context.
     */
    private static Context context;
    private static String TAG = DSConstants.DS_LOG_TAG;

    /**
     * Touches each helper singleton so they exist before any API call; the helpers receive the
     * context later, in init.
     */
    private DSManager()
    {
        DSToken.getInstance();
        DSNetworkService.getInstance();
        DSStatistics.getInstance();
        DSLauncher.getInstance();
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized DSCards getDSCards()
    {
        if(m_instance == null)
        {
            m_instance = new DSManager();
        }
        return m_instance;
    }

    /**
     * Checks run in a fixed order, context, service ID, secret key, cluster ID, and only the first
     * failure is returned. Setup stays partial on failure: with a valid context but an empty key
     * the context is already in DSLauncher and DSNetworkService, and with only the cluster ID
     * missing the service ID, device ID and key are stored in DSToken yet InvalidClusterId comes
     * back.
     */
    @Override
    public DSResponses.InitResponse init(Context context, String serviceID, String serviceSecretKey, String clusterID)
    {
        DSResponses.InitResponse response = DSResponses.InitResponse.FinishedSuccessfully;

        if(context != null)
        {
            DSManager.context = context;
            DSLauncher.init(context);
            DSNetworkService.init(context);
            if(!TextUtils.isEmpty(serviceID))
            {
                if(!TextUtils.isEmpty(serviceSecretKey))
                {
                    DSToken.setServiceID(serviceID);
                    // The device ID is computed by DSUtils from the context on every init, not
                    // passed in.
                    DSToken.setDeviceID(DSUtils.generateDeviceID(context));
                    DSToken.setServiceSecretKey(serviceSecretKey);

                    // Same null-or-empty test as TextUtils.isEmpty, written out by hand.
                    if(clusterID != null && !clusterID.isEmpty())
                        DSToken.setClusterID(clusterID);
                    else
                        response = DSResponses.InitResponse.InvalidClusterId;
                }
                else
                    response = DSResponses.InitResponse.InvalidApiKey;
            }
            else
                response = DSResponses.InitResponse.InvalidServiceID;
        }
        else
            response = DSResponses.InitResponse.InvalidContext;
        return response;
    }

    /**
     * Same checks and side effects as the returning init; the callback runs synchronously on the
     * calling thread before this returns and must be non-null.
     */
    @Override
    public void init(Context context, String serviceID, String serviceSecretKey, String clusterID, InitCallback callback)
    {
        DSResponses.InitResponse response = DSResponses.InitResponse.FinishedSuccessfully;

        if(context != null)
        {
            DSManager.context = context;
            DSLauncher.init(context);
            DSNetworkService.init(context);
            if(!TextUtils.isEmpty(serviceID))
            {
                if(!TextUtils.isEmpty(serviceSecretKey))
                {
                    DSToken.setServiceID(serviceID);
                    DSToken.setDeviceID(DSUtils.generateDeviceID(context));
                    DSToken.setServiceSecretKey(serviceSecretKey);

                    if(clusterID != null && !clusterID.isEmpty())
                        DSToken.setClusterID(clusterID);
                    else
                    {
                        response = DSResponses.InitResponse.InvalidClusterId;
                    }
                }
                else
                {
                    response = DSResponses.InitResponse.InvalidApiKey;
                }
            }
            else
            {
                response = DSResponses.InitResponse.InvalidServiceID;
            }
        }
        else
        {
            response = DSResponses.InitResponse.InvalidContext;
        }

        callback.onCompleted(response);
    }

    @Override
    public void appStart(final AppStartCallback callback)
    {
        Log.d(TAG, "App Start executing");
        // The advertising ID lookup completes asynchronously; everything below, including the
        // caller's callback, runs in its completion.
        AdvertisingIdClient.getAdvertisingIdInfoAsync(context,new AdvertisingIdClient.GetAdvertisingIdInfoCallback(){
            @Override
            public void onCompleted(AdvertisingIdClient.AdInfo result)
            {
                // A missing ID leaves any earlier account ID in place, and verifyParams can still
                // pass on the device ID alone.
                if(result != null && result.getId() != null)
                {
                    DSToken.setAccountID(result.getId());
                }

                if(verifyParams())
                {
                    if(DSNetworkService.isOnline())
                    {
                        // The statistics result is ignored: once the app-start event finishes, the
                        // caller always gets FinishedSuccessfully.
                        DSStatistics.sendPartnerAppStart(DSToken.getServiceID(), new DSStatistics.Callback() {
                            @Override
                            public void onCompleted(DSResponses.GetClusterDataResponse response) {

                                callback.onCompleted(DSResponses.AppStartResponse.FinishedSuccessfully);
                                Log.d(TAG, "App start Finished");

                            }
                        });
                    }
                    else
                        callback.onCompleted(DSResponses.AppStartResponse.InternetConnectionError);
                }
                else
                    callback.onCompleted(DSResponses.AppStartResponse.InvalidInit);
            }
        });
    }

    @Override
    public void getClusterData(final GetClusterDataCallback callBack) {
        getClusterData(false, callBack);
    }

    @Override
    public void getClusterData(final boolean isFirstStart, final GetClusterDataCallback callback)
    {
        // A call made while one is running answers at once, without touching the token or network.
        if (DSConstants.requestProcessed) {
            callback.onCompleted(DSResponses.GetClusterDataResponse.MethodHasAlreadyBeenCalled);
            return;
        }
        // Set before validation, so a second call answers MethodHasAlreadyBeenCalled until this
        // one has answered; every answer below clears it.
        DSConstants.requestProcessed = true;

        Log.d("Executing", "Start");

        if(verifyParams())
        {
            if(DSNetworkService.isOnline())
            {
                // A token must check out first; only on FinishedSuccessfully is the cluster data
                // fetched, otherwise the token check's result goes straight to the caller.
                DSToken.checkToken(new DSToken.Callback() {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response) {
                        if (response == DSResponses.GetClusterDataResponse.FinishedSuccessfully) {
                            DSNetworkService.getClusterData(DSToken.getClusterID(), isFirstStart, new DSNetworkService.Callback() {
                                    @Override
                                    public void onCompleted(DSResponses.GetClusterDataResponse response) {
                                        // The flag is cleared after the callback returns, so
                                        // calling getClusterData again from inside the callback
                                        // gets MethodHasAlreadyBeenCalled.
                                        callback.onCompleted(response);
                                        DSConstants.requestProcessed = false;
                                        Log.d("Executing", "End");
                                    }
                                });
                        } else {
                            callback.onCompleted(response);
                            DSConstants.requestProcessed = false;
                            Log.d("Executing", "End");
                        }
                    }
                });
            }
            else {
                callback.onCompleted(DSResponses.GetClusterDataResponse.InternetConnectionError);
                DSConstants.requestProcessed = false;
                Log.d("Executing", "End");
            }
        }
        else{
            callback.onCompleted(DSResponses.GetClusterDataResponse.InvalidInit);
            DSConstants.requestProcessed = false;
            Log.d("Executing", "End");
        }
    }

    /**
     * For a valid offer with the companion app installed, logs the event without waiting and opens
     * the activation link at once; otherwise the web page opens only when the statistics call
     * completes. In both branches the caller hears FinishedSuccessfully right away, before any
     * page is shown.
     */
    @Override
    public void openOffer(final String offerID, final OpenOfferCallback callback)
    {
        if(DSToken.isValidOfferID(offerID))
        {
            if(DSLauncher.isDSCardsInstalled(DSConstants.DS_CARDS_PACKAGE_NAME))
            {
                DSStatistics.sendUserGoToDSWithOfferID(offerID, new DSStatistics.Callback() {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response) {

                    }
                });
                // The activation link carries the offer ID and the client ID held by DSToken.
                DSLauncher.openURL(DSConstants.DS_CARDS_ACTIVATE_OFFER_URL(offerID, DSToken.getClientID()));
                callback.onCompleted(DSResponses.OpenOfferResponse.FinishedSuccessfully);
            }
            else
            {
                DSStatistics.sendUserGoToWebWithOfferID(offerID, new DSStatistics.Callback() {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response) {
                        DSLauncher.openURL(generateLink(offerID));
                    }
                });
                callback.onCompleted(DSResponses.OpenOfferResponse.FinishedSuccessfully);
            }
        }
        else
            callback.onCompleted(DSResponses.OpenOfferResponse.InvalidOfferID);
    }

    /**
     * Unlike openOffer, the web branch here reports success only after the statistics call
     * completes, so callback timing differs between the two branches.
     */
    @Override
    public void openCluster(final OpenClusterCallback callback)
    {
        if(DSToken.isValidClusterID())
        {
            if(DSLauncher.isDSCardsInstalled(DSConstants.DS_CARDS_PACKAGE_NAME))
            {
                DSStatistics.sendUserGoToDSWithClusterID(DSToken.getClusterID(), new DSStatistics.Callback() {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response) {

                    }
                });
                DSLauncher.openURL(DSConstants.DS_CARDS_OPEN_CLUSTER_URL(DSToken.getClusterID(), DSToken.getClientID()));
                callback.onCompleted(DSResponses.OpenClusterResponse.FinishedSuccessfully);
            }
            else
            {
                DSStatistics.sendUserGoToWebWithClusterID(DSToken.getClusterID(), new DSStatistics.Callback() {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response) {
                        // Passing null leaves the offerId parameter out of the web link.
                        DSLauncher.openURL(generateLink(null));
                        callback.onCompleted(DSResponses.OpenClusterResponse.FinishedSuccessfully);
                    }
                });
            }
        }
        else
            callback.onCompleted(DSResponses.OpenClusterResponse.InvalidClusterID);
    }

    /**
     * Depends on DSLauncher.init having run, since the lookup uses its stored context.
     */
    @Override
    public void checkDSCardsInstalled(CheckDSCardsInstalledCallback callback)
    {
        if(DSLauncher.isDSCardsInstalled(DSConstants.DS_CARDS_PACKAGE_NAME))
            callback.onCompleted(DSResponses.CheckDSCardsInstalledResponse.Installed);
        else
            callback.onCompleted(DSResponses.CheckDSCardsInstalledResponse.Uninstalled);
    }

    @Override
    public void userSeeDSOffers()
    {
        // Fire-and-forget event for the stored cluster ID; the empty callback discards the result.
        DSStatistics.sendUserSeeDSOffers(DSToken.getClusterID(), new DSStatistics.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {

            }
        });
    }

    @Override
    public void setLocale(String language, String country)
    {
        // The stored locale's language later becomes the locale parameter of web links built by
        // generateLink.
        DSNetworkService.setLocale(language, country);
    }

    @Override
    public void setServer(DSResponses.ServerType serverType)
    {
        // Affects every server URL built after this call, since DSConstants picks the host each
        // time a URL is built.
        DSConstants.DS_CARDS_SERVER_TYPE = serverType;
    }

    @Override
    public void setActivateOfferCallBackUrl(String callBackUrl)
    {
        // Stored globally in DSConstants; an empty string keeps callbackUrl out of later token
        // queries.
        DSConstants.DS_CARDS_ACTIVATE_OFFER_CALLBACK_URL = Uri.parse(callBackUrl).toString();
    }

    /**
     * Opens the companion app's launcher entry rather than a deep link. Only the context is
     * checked up front: the installed branch needs no credentials, while the web branch requires
     * verifyParams. When installed, the app launches before the statistics call answers, and
     * success is reported only once that callback fires.
     */
    @Override
    public void openDSCards(final OpenClusterCallback callback)
    {
        if(context == null)
        {
            callback.onCompleted(DSResponses.OpenClusterResponse.InvalidInit);
        }
        else if(DSLauncher.isDSCardsInstalled(DSConstants.DS_CARDS_PACKAGE_NAME))
        {
            DSStatistics.sendUserGoToDSWithClusterID(DSToken.getClusterID(), new DSStatistics.Callback() {
                @Override
                public void onCompleted(DSResponses.GetClusterDataResponse response) {

                    callback.onCompleted(DSResponses.OpenClusterResponse.FinishedSuccessfully);

                }
            });
            DSLauncher.openPackage(DSConstants.DS_CARDS_PACKAGE_NAME);
        }
        else
        {
            if(verifyParams())
            {
                DSLauncher.openURL(generateLink(null));
                callback.onCompleted(DSResponses.OpenClusterResponse.FinishedSuccessfully);
            }
            else
            {
                callback.onCompleted(DSResponses.OpenClusterResponse.InvalidInit);
            }
        }

    }

    /**
     * Uses WEB_DS_URL as a raw encoded path, so the output is that URL, then the cluster ID
     * appended unencoded, then the query. Account and device IDs are added only when non-empty;
     * service ID, locale language and platform always. Example: cluster c1, account a, empty
     * device ID, service s, no offer and language en give WEB_DS_URL followed by
     * c1?advId=a&serviceId=s&locale=en&platform=android.
     */
    private String generateLink(String offerId)
    {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(DSConstants.WEB_DS_URL);
        builder.appendEncodedPath(DSToken.getClusterID());
        if(DSToken.getAccountID()!=null && !DSToken.getAccountID().isEmpty())
            builder.appendQueryParameter("advId", DSToken.getAccountID());
        if(DSToken.getDeviceID()!=null && !DSToken.getDeviceID().isEmpty())
            builder.appendQueryParameter("fpr", DSToken.getDeviceID());
        builder.appendQueryParameter("serviceId", DSToken.getServiceID());
        if(offerId!=null && !offerId.isEmpty())
            builder.appendQueryParameter("offerId", offerId);
        builder.appendQueryParameter("locale", DSNetworkService.getInstance().getLocale().getLanguage());
        builder.appendQueryParameter("platform","android");
        return builder.toString();
    }

    /**
     * Needs an account ID or a device ID, plus the secret key, service ID and cluster ID, each as
     * judged by DSToken's own validity checks.
     */
    private boolean verifyParams()
    {
        return (DSToken.isValidAccountID() || DSToken.isValidDeviceID()) &&
                DSToken.isValidServiceSecretKey() &&
                DSToken.isValidServiceID() &&
                DSToken.isValidClusterID();
    }
}
