/*
 * Fetches a device's install rewards over HTTP and turns the XML reply into FlurryReward objects.
 * The constructor builds one HTTP client with 5-second connect and read timeouts and one
 * namespace-aware SAX reader, and every call reuses both. getRewards checks connectivity, then
 * builds the query URI from getServer plus four parameters. getResourcesFromResponse and
 * convertStreamToString download the body as a single string, and a fresh RewardParser parses it.
 * Because getRewards swaps the shared reader's content handler, calls must not overlap.
 */
package com.telvinix.flurry;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Connector {
	private final static String TAG = "FlurryRewardAPI";

	public final String ServerName="api.flurry.com";
	public final String ServerPath="/rewards/Installs";
	/**
	 * Default endpoint, returned by getServer when the manifest gives no FLURRY_REWARDS_SERVER
	 * meta-data.
	 */
	public final String Server="https://api.flurry.com/rewards/Installs";

	/**
	 * Query parameter names appended in getRewards; phoneIdPrefix is always sent with the fixed
	 * value below.
	 */
	public final String param_apiAccessCode="apiAccessCode";
	public final String param_apiKey="apiKey";
	public final String param_UDID="UDID";
	public final String param_phoneIdPrefix="phoneIdPrefix";
	public final String param_phoneIdPrefix_value="AND";
	
	/**
	 * Milliseconds, as HttpConnectionParams expects, so 5000 means five seconds to connect and
	 * five seconds of read inactivity.
	 */
	public final int TIMEOUT_CONNECTION=5000;
	public final int TIMEOUT_SOCKET=5000;
	
    private Context mContext = null;    
    
	private DefaultHttpClient mHttpClient;
	private XMLReader mXMLReader;
	
	public Connector(Context context)
	{
		mContext = context;
		mHttpClient = new DefaultHttpClient();
		HttpParams params = mHttpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
		// Turns off the Expect: 100-continue handshake, so the client does not wait for an interim
		// reply before sending.
		mHttpClient.getParams().setParameter("http.protocol.expect-continue", false);
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the reader fill localName, which RewardParser compares;
			// without it localName may be empty.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			mXMLReader = sp.getXMLReader();
			// the response comes from the network, so external entities are not resolved
			mXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			mXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
		}catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	public void closeConnection()
	{
		Log.d(TAG, "shutdown connection");
		// The null checks let this run even if the client or its manager is missing.
		if(mHttpClient!=null&&mHttpClient.getConnectionManager()!=null)
			mHttpClient.getConnectionManager().shutdown();
	}
	
    /**
     * True only for an active network in state CONNECTED; a network that is still connecting
     * counts as down.
     */
    public boolean CheckNetworkStatus(){
    	
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;        
        
    }
    
	/**
	 * Turns a down network into a bare Exception so getRewards stops before building any request;
	 * when it returns, the value is always true.
	 */
	private boolean isNetworkAvailable() throws Exception {
		   final boolean networkUp = CheckNetworkStatus();
		   if(!networkUp){
			   throw new Exception();
		   }
		   return true;
	}
	/**
	 * Sends a GET asking for XML and returns the whole body as one string; any failure, including
	 * timeouts and a missing entity, is logged and rethrown wrapped in a plain Exception.
	 */
	private String getResourcesFromResponse(Uri Url) throws Exception 
	{		
		Log.d(TAG, "Request to server - "+Url);
		HttpGet get = new HttpGet(Url.toString());
		get.setHeader("Accept","application/xml");
		String Response=null;
		HttpResponse httpResponse;
		try{
			httpResponse = mHttpClient.execute(get);			
			Log.d(TAG, "Request to server - "+Url+ " ended");		
			InputStream content = httpResponse.getEntity().getContent();
			Response=convertStreamToString(content);
		}
		catch(Exception e){
			Log.e(TAG, "Exeption during request execution", e);
			throw new Exception(e);
		}

		return Response;
	}

	/**
	 * Joins lines with no separator, so line breaks vanish: "<a>" then "<b/>" becomes "<a><b/>". A
	 * null stream gives "" and a log entry.
	 */
	private String convertStreamToString(InputStream is) throws IOException
	{
		String result="";
		if(is!=null)
		{
			StringBuilder sb = new StringBuilder();

			String line;
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, HTTP.UTF_8));

				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} finally {
				// Closing in finally releases the stream even when decoding or reading throws.
				is.close();
			}
			result = sb.toString();
		}
		else
		{
			Log.d(TAG, "Empty response");
		}		
		return result;
	}	
	
	/**
	 * The manifest's meta-data FLURRY_REWARDS_SERVER, else Server.
	 */
	private String getServer() throws PackageManager.NameNotFoundException
	{
		// NameNotFoundException propagates to the caller of getRewards.
		return mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("FLURRY_REWARDS_SERVER", Server);
	}

	/**
	 * Example: with server S and arguments A, K, U the request is
	 * S?apiAccessCode=A&apiKey=K&UDID=U&phoneIdPrefix=AND; network, HTTP and parse errors all
	 * reach the caller as exceptions.
	 */
	public List<FlurryReward> getRewards(String apiAccessCode, String apiKey, String UUID) throws Exception
	{	
		List <FlurryReward> RewardContainer=null;
		isNetworkAvailable();
		Uri.Builder uri = Uri.parse(getServer()).buildUpon();
		uri.appendQueryParameter(param_apiAccessCode, apiAccessCode);
		uri.appendQueryParameter(param_apiKey, apiKey);
		uri.appendQueryParameter(param_UDID, UUID);
		uri.appendQueryParameter(param_phoneIdPrefix, param_phoneIdPrefix_value);		
		String Result = getResourcesFromResponse(uri.build());
		// A new parser per call means no reward state carries over between requests.
		RewardParser mRewardParser = new RewardParser();
		mXMLReader.setContentHandler(mRewardParser);
		mXMLReader.parse(new InputSource(new StringReader(Result)));		
		RewardContainer = mRewardParser.getRewardContainer();
		return RewardContainer;
	}
}
