/*
 * Sends the plugin's HTTP requests to the cards server and turns their outcomes into
 * GetClusterDataResponse values that are passed to a Callback. Every request goes through _getJSON
 * (GET) or _postJSON (POST). These attach locale, token, SDK version, screen resolution and
 * platform headers, then return the body, or return null after recording the failure in one of two
 * static error strings. The blocking wrappers run that work on a one-off executor and wait for it,
 * while the async wrappers run it in an AsyncTask and call back from its background thread. init
 * must run first, because the headers read the stored Context and Locale.
 */
package cards.digitalstar.digitalstarcards;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

class DSNetworkService {
	/**
	 * Applied to both the connect and the read phases, so a stalled server ends in the exception
	 * path, which records a connection error.
	 */
	private static final int SERVER_CONNECT_TIMEOUT_MS = 15 * 1000;
	private static final int SERVER_READ_TIMEOUT_MS = 15 * 1000;
	private static final String METHOD_GET = "GET";
	private static final String METHOD_POST = "POST";
	private static final String PROPERTY_COUNTRY = "Country";
	private static final String PROPERTY_LOCALE = "Locale";
	private static final String PROPERTY_TOKEN = "Token";
	private static final String PROPERTY_ADV_ID = "AdId";
	private static final String PROPERTY_RESOLUTION = "Resolution";
	private static final String VERSION_SDK = "sdk-version";
	private static final String RESULT_SUCCESS = "success";
	private static final String PLATFORM = "Platform";
	
	private Context m_context;
	private Locale m_locale;
	/**
	 * Shared by every request, whichever thread runs it. setConnectionError and setServerError
	 * each blank the other, so at most one is non-empty, and it reflects the last failure recorded
	 * by any request.
	 */
	private static String m_lastConnectionError, m_lastServerError;
	
	private static DSNetworkService m_instance;
	/**
	 * Lazily creates the single instance; synchronized so that two threads cannot build two of
	 * them.
	 */
	public static synchronized DSNetworkService getInstance(){
		if(m_instance == null){
			m_instance = new DSNetworkService();
		}
		return m_instance;
	}
	
	/**
	 * Runs once, from getInstance, and starts both error strings empty so the TextUtils.isEmpty
	 * checks fall through to the connection error.
	 */
	private DSNetworkService() {
		m_lastConnectionError = "";
		m_lastServerError = "";
	}
	
	public interface Callback {
		void onCompleted(DSResponses.GetClusterDataResponse response);
	}
	
	/**
	 * Must be called before any request, because isOnline, getResolution and setDSRequestProperty
	 * read m_context and m_locale, which stay null until then. The locale starts as the device
	 * default and can be replaced with setLocale.
	 */
	public static void init(Context context) {
		getInstance().m_context = context;
		getInstance().m_locale = Locale.getDefault();
	}
	
	public static boolean isOnline() {
		boolean result = false;
	    try {
	    	// Any exception here, such as a null context before init, is logged and leaves result
	    	// false.
	    	ConnectivityManager cm = (ConnectivityManager) getInstance().m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        result = netInfo != null && netInfo.isConnectedOrConnecting();
	    }
	    catch (Exception ex) {
	    	Log.e("DSPLUGIN", ex.getLocalizedMessage());
	    }
	    return result;
	}
	
	/**
	 * Blocks the calling thread until the POST finishes or fails, then lets DSToken.initToken
	 * judge the raw result, which may be a body, an empty string or null. The callback runs on the
	 * caller's thread.
	 */
	public static void getToken(final DSNetworkService.Callback callback) {
		String url = DSConstants.DS_CARDS_GET_TOKEN_URL();
		String query = DSConstants.DS_CARDS_GET_TOKEN_QUERY(DSToken.getServiceSecretKey(),
				DSToken.getServiceID(),
				DSToken.getAccountID(),
				DSToken.getDeviceID(),
				DSToken.getAccountType());
		String json = postJSON(url, query);
		boolean init = DSToken.initToken(json);
		if(init) {
			callback.onCompleted(DSResponses.GetClusterDataResponse.FinishedSuccessfully);
		}
		else {
			callback.onCompleted(DSResponses.GetClusterDataResponse.InvalidInit);
		}
	}
	
	/**
	 * Like getToken, it answers InvalidInit for an error, an empty body or a body that initToken
	 * refuses. The outer callback runs on the AsyncTask background thread.
	 */
	public static void getTokenAsync(final DSNetworkService.Callback callback) {
		String url = DSConstants.DS_CARDS_GET_TOKEN_URL();
		String query = DSConstants.DS_CARDS_GET_TOKEN_QUERY(DSToken.getServiceSecretKey(),
				DSToken.getServiceID(),
				DSToken.getAccountID(),
				DSToken.getDeviceID(),
				DSToken.getAccountType());

		Log.d("DSPLUGIN", "getToken request");
		Log.d("DSPLUGIN", "Token:" + DSToken.getInstance().toString());

		postJSONAsync(url, query, new DSNetworkService.Callback() {
			@Override
			public void onCompleted(DSResponses.GetClusterDataResponse response) {
				if(response == DSResponses.GetClusterDataResponse.FinishedSuccessfully) {
					// response is the shared FinishedSuccessfully constant, whose json
					// postJSONAsync set just before calling this callback.
					boolean init = DSToken.initToken(response.getJson());
					if(init) {
						callback.onCompleted(DSResponses.GetClusterDataResponse.FinishedSuccessfully);
					}
					else {
						callback.onCompleted(DSResponses.GetClusterDataResponse.InvalidInit);
					}
				}
				else {
					callback.onCompleted(DSResponses.GetClusterDataResponse.InvalidInit);
				}
			}
		});
	}
	
	public static void sendStatistics(String event, String clusterID, String offerID, final DSNetworkService.Callback callback) {
		String url = DSConstants.DS_CARDS_STAT_EVENT_URL();
		String query = DSConstants.DS_CARDS_STAT_EVENT_QUERY(event,
				clusterID,
				offerID,
				DSToken.getServiceID());
		// Passing true appends advId and, when a device ID exists, fpr to the query. A transport
		// success still needs the body's success flag, so processSuccessResponse may turn it into
		// InternetConnectionError.
		postJSONAsync(url, query, true, new DSNetworkService.Callback() {
			@Override
			public void onCompleted(DSResponses.GetClusterDataResponse response) {
				if(response == DSResponses.GetClusterDataResponse.FinishedSuccessfully) {
					callback.onCompleted(processSuccessResponse(response.getJson()));
				}
				else {
					callback.onCompleted(response);
				}
			}
		});
	}
	
	/**
	 * Same flow as sendStatistics, but it takes the caller's serviceID and uses the EX query form.
	 */
	public static void sendStatisticsEx(String event, String serviceID, final DSNetworkService.Callback callback) {
		String url = DSConstants.DS_CARDS_STAT_EVENT_URL();
		String query = DSConstants.DS_CARDS_STAT_EVENT_QUERY_EX(event,
				serviceID);
		
		postJSONAsync(url, query, true, new DSNetworkService.Callback() {
			@Override
			public void onCompleted(DSResponses.GetClusterDataResponse response) {
				if(response == DSResponses.GetClusterDataResponse.FinishedSuccessfully) {
					callback.onCompleted(processSuccessResponse(response.getJson()));
				}
				else {
					callback.onCompleted(response);
				}
			}
		});
	}
	
	public static void sendClientInfo(final DSNetworkService.Callback callback) {
		String url = DSConstants.DS_CARDS_SET_CLIENT_INFO_URL();
		String query = DSConstants.DS_CARDS_SET_CLIENT_INFO_QUERY(DSToken.getUserSolvency());
		// Posted without advId; as in sendStatistics, the body's success flag decides the final
		// result.
		postJSONAsync(url, query, new DSNetworkService.Callback() {
			@Override
			public void onCompleted(DSResponses.GetClusterDataResponse response) {
				if(response == DSResponses.GetClusterDataResponse.FinishedSuccessfully) {
					callback.onCompleted(processSuccessResponse(response.getJson()));
				}
				else {
					callback.onCompleted(response);
				}
			}
		});
	}
	
	/**
	 * Synchronous. The body is mapped as follows: non-empty gives FinishedSuccessfully with the
	 * JSON; "" gives EmptyClusterData; null gives InternetConnectionError with the stored server
	 * error, or else the connection error. Every answer clears requestProcessed.
	 */
	public static void getClusterData(String clusterID, boolean isFirstStart, DSNetworkService.Callback callback) {
		// Set before the request and cleared only after the callback returns, so code inside the
		// callback still sees it as true.
		DSConstants.requestProcessed = true;
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(DSConstants.DS_CARDS_GET_CLUSTER_DATA_URL(clusterID));
		if(isFirstStart) {
			// For example, a first start for cluster 42 requests the cluster URL for 42 followed
			// by /firstStart/1.
			urlBuilder.append("/firstStart/1");
		}

		Log.d("Enter in", String.valueOf(DSConstants.requestProcessed));
		// Blocks until _getJSON ends. If the future is interrupted or fails, json stays as an
		// empty string and lands in the EmptyClusterData branch.
		String json = getJSON(urlBuilder.toString());
		if(!TextUtils.isEmpty(json)) {
			callback.onCompleted(DSResponses.GetClusterDataResponse.FinishedSuccessfully.setJson(json));
			// The cluster ID is stored only after a non-empty body, whereas getClusterDataAsync
			// stores it before sending.
			DSToken.setClusterID(clusterID);
			DSConstants.requestProcessed = false;
		}
		else if(json == null) {
			// _getJSON returns null for every failure. The server error is preferred when set, and
			// only one of the two strings can be non-empty.
			if(!TextUtils.isEmpty(m_lastServerError)) {
				callback.onCompleted(DSResponses.GetClusterDataResponse.InternetConnectionError.setError(m_lastServerError));
				DSConstants.requestProcessed = false;
			}
			else {
				callback.onCompleted(DSResponses.GetClusterDataResponse.InternetConnectionError.setError(m_lastConnectionError));
				DSConstants.requestProcessed = false;
			}
		}
		else {
			callback.onCompleted(DSResponses.GetClusterDataResponse.EmptyClusterData);
			DSConstants.requestProcessed = false;
		}
	}
	
	public static void getClusterDataAsync(String clusterID, boolean isFirstStart, DSNetworkService.Callback callback) {	
		Log.d("DSPLUGIN","getClusterData exec | Async mode");
		// Stored before the request, whatever its outcome.
		DSToken.setClusterID(clusterID);
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(DSConstants.DS_CARDS_GET_CLUSTER_DATA_URL(clusterID));
		if(isFirstStart) {
			urlBuilder.append("/firstStart/1");
		}

		// The callback runs on the AsyncTask background thread, not on the UI thread.
		getJSONAsync(urlBuilder.toString(), callback);
	}
	
	public static void setLocale(String language, String country) {
		// Later requests send this locale's country and language as headers.
		getInstance().m_locale = new Locale(language, country);
	}
	
	public Locale getLocale() {
		return m_locale;
	}
	
	/**
	 * Reads the body's success field: an integer 1 or a boolean true gives FinishedSuccessfully.
	 * For example, {"success":1} succeeds, while {"success":0} or {"success":"1"} gives
	 * InternetConnectionError with the whole body as its error. A missing field or an unparseable
	 * body throws, and the method returns InternetConnectionError with its error left unchanged.
	 */
	private static DSResponses.GetClusterDataResponse processSuccessResponse(String json) {
		DSResponses.GetClusterDataResponse result = DSResponses.GetClusterDataResponse.InternetConnectionError;
		try {
			boolean success = false;
			JSONObject obj = new JSONObject(json);
			Object success_obj = obj.get(RESULT_SUCCESS);
			if(success_obj instanceof Integer) {
				int success_i = (Integer)success_obj;
				success = (success_i == 1);
			}
			else if(success_obj instanceof Boolean) {
				success = (Boolean)success_obj;
			}
			if(success) {
				result = DSResponses.GetClusterDataResponse.FinishedSuccessfully;
			}
			else {
				// setError mutates the shared InternetConnectionError constant, so the body stays
				// attached to it until the next setError.
				result.setError(json);
			}
		}
		catch(Exception ex) {
			Log.e("DSPLUGIN", "Could not parse malformed JSON: \"" + json + "\" Error: " + ex.getLocalizedMessage());
		}
		return result;
	}
	
	private static String getJSON(final String url) {
	    String json = "";

	    // Running _getJSON on a separate thread keeps the network call off the caller's thread,
	    // but future.get() still blocks the caller until the call ends.
	    ExecutorService executor = Executors.newSingleThreadExecutor();
	    Callable<String> callable = new Callable<String>() {
	        @Override
	        public String call() {
	            return _getJSON(url);
	        }
	    };
	    Future<String> future = executor.submit(callable);

	    try {
	        json = future.get();

	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    } catch (ExecutionException e) {
	        e.printStackTrace();
	    }
	    // Shut down after each call so the executor's single thread can finish.
	    executor.shutdown();
	    try {
	        // Parsed only to log a malformed body. The string returned is the same either way, so
	        // callers can also receive non-JSON text.
	        if(!TextUtils.isEmpty(json)) {
	            JSONObject obj = new JSONObject(json);
	        }
	    }
	    catch(Throwable t) {
	        Log.e("DSPLUGIN", "Could not parse malformed JSON: \"" + json + "\" Error: " + t.getLocalizedMessage());
	    }
	    return json;
	}
	
	private static void getJSONAsync(final String url, final DSNetworkService.Callback callBack) {
		  // The task receives url and then callback as params and casts them back in that order.
		  class backgroundTask extends AsyncTask<Object, Void, Void> {
			    @Override protected Void doInBackground(Object... params) {
			    String _json = "";
			    DSNetworkService.Callback _callback = null;
			    try {
			        String _url = (String)params[0];
			        _callback = (DSNetworkService.Callback)params[1];
			        _json = _getJSON(_url);
			        if(!TextUtils.isEmpty(_json)) {
			            JSONObject obj = new JSONObject(_json);
			        }
			    }
			    catch(Throwable t) {
			        Log.e("DSPLUGIN", "Could not parse malformed JSON: \"" + _json + "\" Error: " + t.getLocalizedMessage());
			    }
			    // Uses the same three-way mapping as getClusterData, but leaves requestProcessed
			    // and the cluster ID untouched.
			    if (!TextUtils.isEmpty(_json)) {
			        _callback.onCompleted(DSResponses.GetClusterDataResponse.FinishedSuccessfully.setJson(_json));
			    } else if (_json == null) {
			        if (!TextUtils.isEmpty(m_lastServerError)) {
			            _callback.onCompleted(DSResponses.GetClusterDataResponse.InternetConnectionError.setError(m_lastServerError));
			        } else {
			            _callback.onCompleted(DSResponses.GetClusterDataResponse.InternetConnectionError.setError(m_lastConnectionError));
			        }
			    } else{
			        _callback.onCompleted(DSResponses.GetClusterDataResponse.EmptyClusterData);
			    }
			    return null;
			    }
			  }
			backgroundTask task = new backgroundTask();
			task.execute(url, callBack);
	}
	
	/**
	 * Returns the body only for status 200 or 201. A 400 stores its error body as the server
	 * error; any other status or any exception stores a connection error. All of those paths
	 * return null, and an opened connection is disconnected in finally.
	 */
	private static String _getJSON(final String url){
		HttpURLConnection c = null;
		String result = null;
		try {
			URL u = new URL(url);
			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod(METHOD_GET);
			setDSRequestProperty(c);
			c.setUseCaches(false);
			c.setAllowUserInteraction(false);
			c.setConnectTimeout(SERVER_CONNECT_TIMEOUT_MS);
			c.setReadTimeout(SERVER_READ_TIMEOUT_MS);
			c.setDoInput(true);
			c.connect();
			int status = c.getResponseCode();
			
			switch (status) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					result = readInputStream(c.getInputStream());
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST:
					String server_error = readInputStream(c.getErrorStream());
					setServerError(server_error);
					break;
				default:
					setConnectionError("HttpURLConnection status: " + status);
					break;
			}
		} catch (Exception ex) {
			setConnectionError(ex.getLocalizedMessage());
		}
		finally {
			if (c != null) {
				try {
					c.disconnect();
				} catch (Exception ex) {
					setConnectionError(ex.getLocalizedMessage());
				}
			}
		}
		return result;
	}
	
	private static String postJSON(final String url, final String query){
	    String json = "";

	    ExecutorService executor = Executors.newSingleThreadExecutor();
	    Callable<String> callable = new Callable<String>() {
	        @Override
	        public String call() {
	            return _postJSON(url, query);
	        }
	    };
	    Future<String> future = executor.submit(callable);

	    try {
	        json = future.get();

	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    } catch (ExecutionException e) {
	        e.printStackTrace();
	    }
	    executor.shutdown();
	    try {
	        if(!TextUtils.isEmpty(json)) {
	            JSONObject obj = new JSONObject(json);
	        }
	    }
	    catch(Throwable t) {
	        Log.e("DSPLUGIN", "Could not parse malformed JSON: \"" + json + "\" Error: " + t.getLocalizedMessage());
	    }
	    return json;
	}
	
	private static void postJSONAsync(final String url, final String query, final DSNetworkService.Callback callBack){
		postJSONAsync(url, query, false, callBack);
	}
	
	private static void postJSONAsync(final String url, final String query, final boolean includeAdvId, final DSNetworkService.Callback callBack) {
		class backgroundTask extends AsyncTask<Object, Void, Void> {
			@Override
			protected Void doInBackground(Object... params) {
				String _json = "";
				boolean _includeAdvId = false;
				DSNetworkService.Callback _callback = null;
				try {
					String _url = (String)params[0];
					String _query = (String)params[1];
					_includeAdvId = (Boolean)params[2];
					_callback = (DSNetworkService.Callback)params[3];
					_json = _postJSON(_url, _query, _includeAdvId);
					if(!TextUtils.isEmpty(_json)) {
						JSONObject obj = new JSONObject(_json);
					}
				}
				catch(Throwable t) {
					Log.e("DSPLUGIN", "Could not parse malformed JSON: \"" + _json + "\" Error: " + t.getLocalizedMessage());
				}
				if (!TextUtils.isEmpty(_json)) {
					_callback.onCompleted(DSResponses.GetClusterDataResponse.FinishedSuccessfully.setJson(_json));
				} else if (_json == null) {
					if (!TextUtils.isEmpty(m_lastServerError)) {
						_callback.onCompleted(DSResponses.GetClusterDataResponse.InternetConnectionError.setError(m_lastServerError));
					} else {
						_callback.onCompleted(DSResponses.GetClusterDataResponse.InternetConnectionError.setError(m_lastConnectionError));
					}
				} else{
					_callback.onCompleted(DSResponses.GetClusterDataResponse.EmptyClusterData);
				}
				return null;
			}
		}
		backgroundTask task = new backgroundTask();
		task.execute(url, query, includeAdvId, callBack);
	}
	
	private static String _postJSON(final String url, final String query){
		return _postJSON(url, query, false);
	}
	
	/**
	 * The query is rebuilt before the body is written. For example, with includeAdvId, e=open with
	 * account A and device D becomes e=open&advId=A&fpr=D; with a null device ID, the fpr part is
	 * left off.
	 */
	private static String _postJSON(final String url, String query, final boolean includeAdvId){
		HttpURLConnection c = null;
		String result = null;
		try {
			URL u = new URL(url);
			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod(METHOD_POST);
			if(includeAdvId) {
				StringBuilder sb = new StringBuilder(query);
				sb.append("&advId=");
				sb.append(DSToken.getAccountID());
				if(DSToken.getDeviceID() != null) {
					sb.append("&fpr=");
					sb.append(DSToken.getDeviceID());
				}
				query = sb.toString();
			}
			setDSRequestProperty(c);
			c.setConnectTimeout(SERVER_CONNECT_TIMEOUT_MS);
			c.setReadTimeout(SERVER_READ_TIMEOUT_MS);
			c.setDoInput(true);
			c.setDoOutput(true);
			// writeBytes keeps only the low eight bits of each char, so the query must already be
			// ASCII, such as URL-encoded text.
			DataOutputStream wr = new DataOutputStream(c.getOutputStream());
			wr.writeBytes(query);
			wr.flush();
			wr.close();
			c.connect();
			int status = c.getResponseCode();
			
			// Handles status codes the same way as _getJSON.
			switch (status) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					result = readInputStream(c.getInputStream());
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST:
					String server_error = readInputStream(c.getErrorStream());
					setServerError(server_error);
					break;
				default:
					setConnectionError("HttpURLConnection status: " + status);
					break;
			}
		} catch (Exception ex) {
			setConnectionError(ex.getLocalizedMessage());
		}
		finally {
			if (c != null) {
				try {
					c.disconnect();
				} catch (Exception ex) {
					setConnectionError(ex.getLocalizedMessage());
				}
			}
		}
		return result;
	}
	
	/**
	 * Appends a newline after every line, so a body of abc comes back as abc plus a newline, while
	 * an empty body comes back as an empty string, which callers map to EmptyClusterData. A null
	 * stream or a read failure records a connection error and returns null.
	 */
	private static String readInputStream(InputStream inputStream) {
		String result = null;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder sb = new StringBuilder();
			String line;
			
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
			br.close();
			result = sb.toString();
		} catch (Exception ex) {
			setConnectionError(ex.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Blanking the other string keeps the rule that at most one error is set.
	 */
	private static void setConnectionError(String connectionError) {
		m_lastServerError = "";
		m_lastConnectionError = connectionError;
		Log.e("DSPLUGIN", connectionError);
	}
	
	private static void setServerError(String serverError) {
		m_lastConnectionError = "";
		m_lastServerError = serverError;
		Log.e("DSPLUGIN", serverError);
	}
	
	/**
	 * The Token header is added only when DSToken reports a valid token, so requests made before a
	 * token exists carry no Token header.
	 */
	private static void setDSRequestProperty(HttpURLConnection c) {
		c.setRequestProperty(PROPERTY_COUNTRY, getInstance().m_locale.getCountry());
		c.setRequestProperty(PROPERTY_LOCALE, getInstance().m_locale.getLanguage());
		if(DSToken.isValidToken()) {
			c.setRequestProperty(PROPERTY_TOKEN, DSToken.getToken());
		}
		c.setRequestProperty(VERSION_SDK, DSUtils.getVersionCode());
		c.setRequestProperty(PROPERTY_RESOLUTION, getResolution());
		c.setRequestProperty(PLATFORM, "android");
	}

	/**
	 * Formats the default display's pixel width and height as width:height, for example 1080:1920.
	 * It needs the Context stored by init.
	 */
	private static String getResolution() {

		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getInstance().m_context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		StringBuilder sb = new StringBuilder();
		sb.append(displayMetrics.widthPixels);
		sb.append(":");
		sb.append(displayMetrics.heightPixels);

		return sb.toString();
	}
}
