/*
 * Declares the public SDK surface. Setup goes through init and the server, locale and callback-URL
 * settings; after that come cluster data fetching, offer and cluster opening, and statistics
 * calls. Each call reports one result enum through its own single-method callback, and DSManager
 * implements it, relying on the state that a successful init stores.
 */
package cards.digitalstar.digitalstarcards;

import android.content.Context;

public interface DSCards
{
	/**
	 * Returns the validation result directly; the overload below reports the same result through a
	 * callback instead.
	 */
	DSResponses.InitResponse init(Context context, String serviceID, String serviceSecretKey, String clusterID);
	void init(Context context, String serviceID, String serviceSecretKey, String clusterID, InitCallback callback);
	void appStart(AppStartCallback callback);
	void getClusterData(GetClusterDataCallback callback);
	/**
	 * The single-argument overload passes false for isFirstStart.
	 */
	void getClusterData(boolean isFirstStart, GetClusterDataCallback callback);
	void openOffer(String offerID, OpenOfferCallback callback);
	void openCluster(OpenClusterCallback callback);
	void checkDSCardsInstalled(CheckDSCardsInstalledCallback callback);
	void userSeeDSOffers();
	void setLocale(String language, String country);
	void setServer(DSResponses.ServerType serverType);
	void setActivateOfferCallBackUrl(String callBackUrl);
	void openDSCards(OpenClusterCallback callback);
	
	interface InitCallback 
	{
	    void onCompleted(DSResponses.InitResponse response);
	}
	
	interface AppStartCallback 
	{
	    void onCompleted(DSResponses.AppStartResponse response);
	}
	
	interface GetClusterDataCallback 
	{
	    void onCompleted(DSResponses.GetClusterDataResponse response);
	}
	
	interface OpenOfferCallback 
	{
	    void onCompleted(DSResponses.OpenOfferResponse response);
	}
	
	interface OpenClusterCallback
	{
	    void onCompleted(DSResponses.OpenClusterResponse response);
	}
	
	interface CheckDSCardsInstalledCallback
	{
	    void onCompleted(DSResponses.CheckDSCardsInstalledResponse response);
	}
}
