/*
 * Keeps the session token, its expiry time and the user and service identity in one lazily created
 * instance reached through static methods. initToken parses the token JSON and turns its TTL in
 * seconds into an absolute expiry time. checkToken and checkTokenAsync reuse the cached token
 * while it is unexpired and no user info has changed. Otherwise they require a service ID and
 * secret key and fetch a new token through DSNetworkService. The ifNeedToUpdate methods raise the
 * changed flag when the account ID, account type or solvency differs, which forces the next check
 * to refetch.
 */
package cards.digitalstar.digitalstarcards;

import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

class DSToken {

    private static final String JSON_TOKEN = "token";
    private static final String JSON_CLIENT_ID = "clientId";
    private static final String JSON_TTL = "ttl";

    private String m_token;
    private String m_clientID;
    /**
     * Absolute expiry in epoch milliseconds, not a duration. It stays 0 until a token is parsed,
     * so isValidToken fails before that.
     */
    private long m_ttl_ms;
    private String m_deviceID;
    private String m_accountID;
    private DSResponses.AccountType m_accountType = DSResponses.AccountType.AdvertisingID;
    private DSResponses.UserSolvencyType m_userSolvency =  DSResponses.UserSolvencyType.NoPay;
    private String m_serviceID;
    private String m_serviceSecretKey;
    private String m_clusterID;
    /**
     * Volatile so that a flag write made on one thread is seen by checks running on another.
     */
    private volatile boolean m_isChangedUserInfo = false;

    private static DSToken m_instance = null;

    private DSToken(){
        m_userSolvency =  DSResponses.UserSolvencyType.NoPay;
        m_accountType = DSResponses.AccountType.AdvertisingID;
    }

    public static synchronized DSToken getInstance(){
        if(m_instance == null){
            m_instance = new DSToken();
        }
        return m_instance;
    }

    /**
     * Reads the token, TTL and client ID in that order. A missing or mistyped key is caught and
     * false is returned, but fields set before the failing key keep their new values: JSON with
     * token and ttl but no clientId stores the token and expiry, then returns false.
     */
    public static boolean initToken(String json) {
        boolean result = false;
        try{
            JSONObject obj = new JSONObject(json);
            getInstance().m_token = obj.getString(JSON_TOKEN);
            setTTL(obj.getInt(JSON_TTL));
            getInstance().m_clientID = obj.getString(JSON_CLIENT_ID);
            result = true;
        }
        catch (Throwable t){
            Log.e("DSPLUGIN", "Could not parse malformed JSON. Error: " + t.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Reports success at once when the cached token is usable. With a stale token or changed user
     * info it first requires a service ID and secret key, reporting InvalidInit without any
     * network call if either is missing; otherwise it fetches through getToken and forwards that
     * result.
     */
    public static void checkToken(final Callback callback){
        if(isValidToken() && !isChangedUserInfo()){
            callback.onCompleted(DSResponses.GetClusterDataResponse.FinishedSuccessfully);
        }else {
            DSResponses.GetClusterDataResponse check_result = isValidInit();
            if(check_result == DSResponses.GetClusterDataResponse.FinishedSuccessfully){
                // Cleared before the fetch, so a change made while it runs is kept, and set again
                // if the fetch fails, so the next check asks for a token for the new user info.
                final boolean changedUserInfo = isChangedUserInfo();
                DSToken.getInstance().m_isChangedUserInfo = false;
                DSNetworkService.getToken(new DSNetworkService.Callback() {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response) {
                        if(changedUserInfo && response != DSResponses.GetClusterDataResponse.FinishedSuccessfully)
                            DSToken.getInstance().m_isChangedUserInfo = true;
                        callback.onCompleted(response);
                    }
                });
            }else {
                callback.onCompleted(check_result);
            }
        }
    }

    /**
     * Follows the same decision path as checkToken, but fetches through getTokenAsync and logs the
     * token state and the outcome.
     */
    public static void checkTokenAsync(final Callback callback){
        if(isValidToken() && !isChangedUserInfo()){
            callback.onCompleted(DSResponses.GetClusterDataResponse.FinishedSuccessfully);
        }else {
            Log.d("DSPLUGIN", "IsValid token:" + isValidToken());
            Log.d("DSPLUGIN", "isChangeUserInfo:" + isChangedUserInfo());
            DSResponses.GetClusterDataResponse check_result = isValidInit();
            if(check_result == DSResponses.GetClusterDataResponse.FinishedSuccessfully){
                final boolean changedUserInfo = isChangedUserInfo();
                DSToken.getInstance().m_isChangedUserInfo = false;
                DSNetworkService.getTokenAsync(new DSNetworkService.Callback() {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response) {
                        if(changedUserInfo && response != DSResponses.GetClusterDataResponse.FinishedSuccessfully)
                            DSToken.getInstance().m_isChangedUserInfo = true;
                        callback.onCompleted(response);
                        Log.d("DSPLUGIN", "Token updated");
                    }
                });
            }else {
                callback.onCompleted(check_result);
                Log.d("DSPLUGIN", check_result.name());
            }
        }
    }

    // is valid token and ttl period
    public static boolean isValidToken(){
        boolean result = true;
        if(TextUtils.isEmpty(getInstance().m_token)){
            result = false;
        }else if(!isAliveToken()){
            result = false;
        }
        return result;
    }

    public static boolean isValidServiceID(){
        return !TextUtils.isEmpty(getServiceID());
    }

    public static boolean isValidServiceSecretKey(){
        return !TextUtils.isEmpty(getServiceSecretKey());
    }

    /**
     * Rejects null, an empty string and any ID containing the substring "null" anywhere, e.g.
     * "null" or "anull1".
     */
    public static boolean isValidAccountID(){
        if(getAccountID() == null || getAccountID().isEmpty() || getAccountID().contains("null"))
            return false;
        else return true;
    }

    public static boolean isValidDeviceID(){
        return !TextUtils.isEmpty(getDeviceID());
    }

    public static boolean isValidAccountType(DSResponses.AccountType accountType){
        return accountType != null;
    }

    public static boolean isValidClusterID(){
        return !TextUtils.isEmpty(getClusterID());
    }

    public static boolean isValidOfferID(String offerID){
        return !TextUtils.isEmpty(offerID);
    }

    public static boolean isValidUserSolvencyInfo(DSResponses.UserSolvencyType userSolvency){
        return userSolvency != null;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so passing null when nothing is stored changes
     * nothing. Any real difference stores the new ID and marks user info as changed.
     */
    public static void ifNeedToUpdateAccountID(String accountID){
        if(!TextUtils.equals(accountID, getInstance().m_accountID)){
            getInstance().m_isChangedUserInfo = true;
            getInstance().m_accountID = accountID;
        }
    }

    /**
     * Compares enum identity; a null that differs from the stored type is stored as is.
     */
    public static void ifNeedToUpdateAccountType(DSResponses.AccountType accountType){
        if(accountType != getInstance().m_accountType){
            getInstance().m_isChangedUserInfo = true;
            getInstance().m_accountType = accountType;
        }
    }

    public static void ifNeedToUpdateUserSolvencyInfo(DSResponses.UserSolvencyType userSolvency){
        if(userSolvency != getInstance().m_userSolvency){
            getInstance().m_isChangedUserInfo = true;
            getInstance().m_userSolvency =  userSolvency;
        }
    }

    public static DSResponses.AccountType getAccountType(){
        return getInstance().m_accountType;
    }

    public static DSResponses.UserSolvencyType getUserSolvency(){
        return getInstance().m_userSolvency;
    }

    /**
     * Returns "" rather than null when the instance was never created, the ID is unset, or the ID
     * contains "null", matching isValidAccountID.
     */
    public static String getAccountID() {
        if(m_instance == null || m_instance.m_accountID == null || m_instance.m_accountID.contains("null"))
            return "";
        else return getInstance().m_accountID;
    }

    /**
     * Stores the ID directly without raising the changed flag, unlike ifNeedToUpdateAccountID.
     */
    public static void setAccountID(String accountID) {
        getInstance().m_accountID = accountID;
    }


    public static String getClientID() {
        return getInstance().m_clientID;
    }

    public static String getClusterID() {
        return getInstance().m_clusterID;
    }

    public static void setClusterID(String cluster_id){
        getInstance().m_clusterID = cluster_id;
    }

    public static String getServiceID() {
        return getInstance().m_serviceID;
    }

    public static void setServiceID(String service_id){ getInstance().m_serviceID = service_id; }

    public static String getDeviceID() {
        return getInstance().m_deviceID;
    }

    public static void setDeviceID(String deviceID) {
        getInstance().m_deviceID = deviceID;
    }

    public static String getServiceSecretKey(){
        return getInstance().m_serviceSecretKey;
    }

    public static void setServiceSecretKey(String service_secret_key){
        getInstance().m_serviceSecretKey = service_secret_key;
    }


    public static String getToken() {
        return getInstance().m_token;
    }

    /**
     * Only the service ID and secret key are required before a token fetch; device and account IDs
     * are not checked here.
     */
    private static DSResponses.GetClusterDataResponse isValidInit(){
        DSResponses.GetClusterDataResponse result = DSResponses.GetClusterDataResponse.FinishedSuccessfully;
        if(!isValidServiceID() || !isValidServiceSecretKey()){
            result = DSResponses.GetClusterDataResponse.InvalidInit;
        }
        return result;
    }

    /**
     * Adds the seconds to the current time: a ttl of 3600 read at 1,000,000 ms gives an expiry of
     * 4,600,000 ms. A zero or negative TTL yields a token that is already dead.
     */
    private static void setTTL(int secs){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, secs);
        getInstance().m_ttl_ms = cal.getTimeInMillis();
    }

    private static boolean isAliveToken(){
        long cur_time_ms = Calendar.getInstance().getTimeInMillis();
        return getInstance().m_ttl_ms > cur_time_ms;
    }

    private static boolean isChangedUserInfo(){
        return getInstance().m_isChangedUserInfo;
    }

    public interface Callback{
        void onCompleted(DSResponses.GetClusterDataResponse response);
    }
}
