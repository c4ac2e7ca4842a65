/*
 * Holds the SDK's fixed names and hosts and builds the server request URLs and query strings, plus
 * the custom-scheme links handed to the companion app. Server URLs take their host from the
 * mutable server type at build time, so setServer must run before the first request to reach the
 * staging host. Query builders return only the encoded query part, without a leading question
 * mark, for the caller to send apart from the URL. It also carries the shared requestProcessed
 * guard and the optional activation callback URL that DSManager sets.
 */
package cards.digitalstar.digitalstarcards;

import android.net.Uri;
import android.text.TextUtils;

class DSConstants 
{
    public static final String DS_LOG_TAG = "DSPLUGIN";
    public static final String DS_CARDS_PACKAGE_NAME = "cards.digitalstar.digitalstarandroid";
    public static final String MARKET_URL = "market://details?id=";
    public static final String WEB_DS_URL = "http://web.partner.example/web/cluster/";
    public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";

    private static final String DS_CARDS_PARTNER_API_VERSION = "partnerapi";

    private static final String DS_CARDS_URL_SCHEME = "dscards";
    private static final String DS_CARDS_SERVER_SCHEME = "https";
    private static final String DS_CARDS_DEV_SERVER_AUTHORITY = "stage-api.partner.example";
    private static final String DS_CARDS_PROD_SERVER_AUTHORITY = "api.partner.example";


    private static final String STAT_EVENT_PARAMETER_EVENT = "event";
    private static final String STAT_EVENT_PARAMETER_OFFER_ID = "offerId";
    private static final String STAT_EVENT_PARAMETER_CLUSTER_ID = "clusterId";
    private static final String STAT_EVENT_PARAMETER_SERVICE_ID = "serviceId";
    private static final String STAT_EVENT_PARAMETER_ADVERTISING_ID = "advId";

    private static final String SET_CLIENT_INFO_PARAMETER_USER_SOLVENCY = "pc";

    private static final String GET_TOKEN_PARAMETER_KEY = "key";
    private static final String GET_TOKEN_PARAMETER_SERVICE_ID = "serviceId";
    private static final String GET_TOKEN_PARAMETER_ACCOUNT_ID = "accountId";
    private static final String GET_TOKEN_PARAMETER_FPR = "fpr";
    private static final String GET_TOKEN_PARAMETER_ACCOUNT_TYPE = "accountType";
    private static final String GET_TOKEN_PARAMETER_CALLBACK_URL = "callbackUrl";

    /**
     * Null until DSManager.setServer runs; DS_CARDS_SERVER_AUTHORITY treats null like any
     * non-Development value and picks the production host.
     */
    public static DSResponses.ServerType DS_CARDS_SERVER_TYPE;

    /**
     * Set by DSManager.setActivateOfferCallBackUrl; while empty, DS_CARDS_GET_TOKEN_QUERY leaves
     * out the callbackUrl parameter.
     */
    public static String DS_CARDS_ACTIVATE_OFFER_CALLBACK_URL = "";

    public static final String DS_CARDS_GET_TOKEN_URL()
    {
        return new Uri.Builder()
                .scheme(DS_CARDS_SERVER_SCHEME)
                .authority(DS_CARDS_SERVER_AUTHORITY())
                .appendPath(DS_CARDS_PARTNER_API_VERSION)
                .appendPath("getToken").build().toString();
    }


    /**
     * Parameters go in a fixed order: key, serviceId, accountId, fpr, accountType, then
     * callbackUrl only when set. accountType must be non-null since its string form is read. With
     * key k, service s, account a, fpr f and type string t the result is
     * key=k&serviceId=s&accountId=a&fpr=f&accountType=t.
     */
    public static final String DS_CARDS_GET_TOKEN_QUERY(String serviceSecretKey, String serviceID, String accountID, String fpr, DSResponses.AccountType accountType)
    {
        Uri.Builder builder = new Uri.Builder()
        .appendQueryParameter(GET_TOKEN_PARAMETER_KEY, serviceSecretKey)
                .appendQueryParameter(GET_TOKEN_PARAMETER_SERVICE_ID, serviceID)
                .appendQueryParameter(GET_TOKEN_PARAMETER_ACCOUNT_ID, accountID)
                .appendQueryParameter(GET_TOKEN_PARAMETER_FPR, fpr)
                .appendQueryParameter(GET_TOKEN_PARAMETER_ACCOUNT_TYPE, accountType.getStringType());

        if(!TextUtils.isEmpty(DS_CARDS_ACTIVATE_OFFER_CALLBACK_URL))
        {
            builder.appendQueryParameter(GET_TOKEN_PARAMETER_CALLBACK_URL, DS_CARDS_ACTIVATE_OFFER_CALLBACK_URL);
        }

        // appendQueryParameter percent-encodes each value, so getEncodedQuery returns values with
        // spaces or ampersands already escaped.
        return builder.build().getEncodedQuery();
    }

    public static final String DS_CARDS_STAT_EVENT_URL()
    {
        return new Uri.Builder()
                .scheme(DS_CARDS_SERVER_SCHEME)
                .authority(DS_CARDS_SERVER_AUTHORITY())
                .appendPath(DS_CARDS_PARTNER_API_VERSION)
                .appendPath("statEvent").build().toString();
    }

    /**
     * Only event is mandatory; each ID is skipped when null or empty. For event e, clusterID c, an
     * empty offerID and serviceID s the result is event=e&clusterId=c&serviceId=s.
     */
    public static final String DS_CARDS_STAT_EVENT_QUERY(String event, String clusterID, String offerID, String serviceID)
    {
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter(STAT_EVENT_PARAMETER_EVENT, event);

        if(!TextUtils.isEmpty(clusterID))
            builder.appendQueryParameter(STAT_EVENT_PARAMETER_CLUSTER_ID, clusterID);
        if(!TextUtils.isEmpty(offerID))
            builder.appendQueryParameter(STAT_EVENT_PARAMETER_OFFER_ID, offerID);
        if(!TextUtils.isEmpty(serviceID))
            builder.appendQueryParameter(STAT_EVENT_PARAMETER_SERVICE_ID, serviceID);
        return builder.build().getEncodedQuery();
    }

    /**
     * Same as DS_CARDS_STAT_EVENT_QUERY but carries only the event and, when non-empty, the
     * service ID.
     */
    public static final String DS_CARDS_STAT_EVENT_QUERY_EX(String event, String serviceID)
    {
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter(STAT_EVENT_PARAMETER_EVENT, event);
        if(!TextUtils.isEmpty(serviceID))
            builder.appendQueryParameter(STAT_EVENT_PARAMETER_SERVICE_ID, serviceID);
        return builder.build().getEncodedQuery();
    }

    public static final String DS_CARDS_SET_CLIENT_INFO_URL()
    {
        return new Uri.Builder()
                .scheme(DS_CARDS_SERVER_SCHEME)
                .authority(DS_CARDS_SERVER_AUTHORITY())
                .appendPath(DS_CARDS_PARTNER_API_VERSION)
                .appendPath("setClientInfo").build().toString();
    }

    /**
     * Sends the solvency enum as its number under the key pc; a type whose numeric value is 2
     * yields pc=2.
     */
    public static final String DS_CARDS_SET_CLIENT_INFO_QUERY(DSResponses.UserSolvencyType userSolvency)
    {
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter(SET_CLIENT_INFO_PARAMETER_USER_SOLVENCY, "" + userSolvency.getNumericType());
        return builder.build().getEncodedQuery();
    }


    /**
     * The cluster ID becomes the last path segment, after a literal clusterId segment, and
     * appendPath encodes it, so a slash inside the ID cannot add segments.
     */
    public static final String DS_CARDS_GET_CLUSTER_DATA_URL(String clusterID)
    {
        return new Uri.Builder()
        .scheme(DS_CARDS_SERVER_SCHEME)
        .authority(DS_CARDS_SERVER_AUTHORITY())
        .appendPath(DS_CARDS_PARTNER_API_VERSION)
        .appendPath("getClusterData")
        .appendPath("clusterId")
        .appendPath(clusterID).build().toString();
    }


    public static final String DS_CARDS_ACTIVATE_OFFER_URL(String offerID, String clientAppID)
    {
        return new Uri.Builder()
                .scheme(DS_CARDS_URL_SCHEME)
                .authority("activateOffer")
                .appendQueryParameter("offerID", offerID)
                .appendQueryParameter("clientAppID", clientAppID).build().toString();
    }

    /**
     * Same shape as the activation link, with openCluster as authority and the cluster ID in place
     * of the offer ID.
     */
    public static final String DS_CARDS_OPEN_CLUSTER_URL(String clusterID, String clientAppID)
    {
        return new Uri.Builder()
                .scheme(DS_CARDS_URL_SCHEME)
                .authority("openCluster")
                .appendQueryParameter("clusterID", clusterID)
                .appendQueryParameter("clientAppID", clientAppID).build().toString();
    }

    /**
     * Guard shared with DSManager.getClusterData, which sets it while a request runs and clears it
     * on every answer; volatile makes a write from a callback thread visible to the next caller.
     */
    public static volatile boolean requestProcessed = false;

    /**
     * Only an explicit Development type selects the staging host; Production, any other value and
     * the unset null all give the production host.
     */
    public static final String DS_CARDS_SERVER_AUTHORITY()
    {
        return DS_CARDS_SERVER_TYPE == DSResponses.ServerType.Development ? DS_CARDS_DEV_SERVER_AUTHORITY : DS_CARDS_PROD_SERVER_AUTHORITY;
    }
}
