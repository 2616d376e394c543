/*
 * Fetches a JSON update descriptor over HTTP on an AsyncTask background thread and announces it
 * with a broadcast to registered receivers. doInBackground builds a client with timeouts, retries
 * and an optional mobile proxy, then reads the body as UTF-8 and parses it. A broadcast carries
 * the version, a description in the current language and the link. Any failure is logged and ends
 * the run without a broadcast.
 */
package com.ixleren.cuttherope;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateChecker extends AsyncTask<Void, Void, Void> {
    public static final String EXTRA_OUT_URI = "uri";
    public static final String EXTRA_OUT_VERSION = "version";

    public static final String ACTION_UPDATE_INFO_RETRIEVED = "com.ixleren.cuttherope.UPDATE_INFO_RETRIEVED";
    public static final String EXTRA_OUT_DESCRIPTION = "desc";

    /**
     * The context is held only until the task finishes, then cleared in onPostExecute.
     */
    private Context mContext;

    public UpdateChecker(Context ctx) {
        mContext = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The name marks this worker thread in thread dumps while the request runs.
        Thread.currentThread().setName("Update Checker");
        DefaultHttpClient client = createHttpClient();
        // The fixed URL is passed through Utilities.appendUserInfo before the request is built.
        HttpGet request = new HttpGet(Utilities.appendUserInfo(mContext, "http://updates.example/game/android_update.json"));
        
        try {
			HttpResponse response = client.execute(request);
            // A status other than 200 ends the task quietly, without a broadcast or a log entry.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	String jsonBody = getBodyAsString(response.getEntity());
				// If the body read failed, it is the empty string, which JSONObject rejects; the
				// outer catch then ends the task.
				JSONObject json = new JSONObject(new JSONTokener(jsonBody));
				// getString throws when a key is missing, so a descriptor without version, link,
				// or both desc keys sends nothing.
				final String version = json.getString("version");
				if (!TextUtils.isEmpty(version)) {
					Intent intent = new Intent(ACTION_UPDATE_INFO_RETRIEVED);
                	// Only receivers registered at runtime, such as the activity's, get this
                	// broadcast.
                	intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                	intent.putExtra(EXTRA_OUT_VERSION, version);

                	String lan = Locale.getDefault().getLanguage();
                	if (TextUtils.isEmpty(lan)) {
                		// An empty locale language falls back to English.
                		lan = "en";
                	}
                	
                	// prefer a description in the current language
                	String descKey = "desc_" + lan;
                	String desc;
                	if (json.has(descKey)) {
                		desc = json.getString(descKey);
                	} else {
                		desc = json.getString("desc");
                	}              	
                	// Empty values are left out of the intent, so the receiver sees them as
                	// missing and shows no dialog.
                	if (!TextUtils.isEmpty(desc)) {
                		intent.putExtra(EXTRA_OUT_DESCRIPTION, desc);
                	}
                    String uri = json.getString("link");
                    if (!TextUtils.isEmpty(uri)) {
                        intent.putExtra(EXTRA_OUT_URI, uri);
                    }
                    mContext.sendBroadcast(intent);
				}
            }
        } catch (Exception e) {
            // Only exceptions that have a message get logged.
            if (e.getLocalizedMessage() != null) {
                Log.e(DevConfig.LOG_TAG, e.getLocalizedMessage());
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        mContext = null;
    }

    private DefaultHttpClient createHttpClient()  {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        // Only plain HTTP on port 80 is registered, which matches the http URL used above.
        schemeRegistry.register(new Scheme("http", sf, 80));

        // 30 * 1000 = 30,000 ms, applied both to connecting and to waiting for socket data.
        final int HTTP_TIMEOUT = 30 * 1000;
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
        
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(ccm, params);
        int tries = 3;
        // The handler retries up to three times; false means a request that was already fully sent
        // is not retried.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(tries, false));
        
        // use the mobile network proxy when not on wifi
        if (!NetworkWatcher.isWifiConnected() && NetworkWatcher.hasProxy()) {
            HttpHost proxy = NetworkWatcher.getProxy();
            if (proxy != null) {
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }
        return client;
    }
    
    private String getBodyAsString(HttpEntity e) {
    	// An empty string is returned if reading fails partway.
    	String result = "";
    	try {
           ByteArrayOutputStream out = new ByteArrayOutputStream();
           byte[] buf = new byte[2048];
           InputStream is = e.getContent();
           int read = 0;
           // The loop starts with read = 0, so the first write adds nothing. Each later pass
           // writes the bytes from the previous read until read returns -1.
           while (read != -1) {
         	  out.write(buf, 0, read);
         	  read = is.read(buf);
           }
           // The bytes are decoded with Utilities.getUTF8String.
           result = Utilities.getUTF8String(out.toByteArray());
    	} catch (Exception ex) {
    	}
    	
        return result;
    }   
}
