/*
 * Builds and runs HTTP requests through one Apache DefaultHttpClient created in the constructor.
 * That client has a thread-safe pooled connection manager, plain HTTP on port 80 and HTTPS on 443
 * through a custom TLS socket factory, and 30 s connect and 45 s read timeouts. Callers build a
 * request with createHttpPost or createHttpGet, which encode parameters as UTF-8 and set the
 * user-agent from the app context. They then pass it to doHttpRequest for the body text or
 * doHttpRequestAndGetResponseStatusCode for the status alone. Both go through executeHttpRequest,
 * which prunes expired pooled connections and aborts the request on failure.
 */
package com.landeto.app.http;

import com.landeto.app.Zaldatia;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import resource.whitelabel.vender.AppVenderResource;

public class PhoenixHttpApi implements IHttpApi {

	private static final String USER_AGENT_HEADER = "user-agent";
	public static final String THIS_FILE = "PhoenixHttpApi";
	/**
	 * Milliseconds: 30000 to establish a connection, 45000 of read inactivity on an open socket.
	 */
	public static final int CONNECTION_TIME_OUT = 30 * 1000;
	public static final int SOCKET_TIME_OUT = 45 * 1000;
	/**
	 * Reassigned every time a request is built, so it holds the most recently fetched value rather
	 * than this default.
	 */
	private String userAgent = "android";
	private static final String CONTENT_TYPE_HEADER = "Content-Type";

	/**
	 * Created once per instance and reused for every request, so connections are pooled across
	 * calls.
	 */
	private final DefaultHttpClient httpClient;

	public PhoenixHttpApi() {
		httpClient = getNewHttpClient();
	}

	@Override
    public HttpPost createHttpPost(String url, List<NameValuePair> rewuestParams) {
		HttpPost httpPost = new HttpPost(url);
		// Zaldatia.context must already be set, because the user agent is read from it on every
		// call.
		userAgent = ZaldatiaUtil.getUserAgent(Zaldatia.context);
		httpPost.addHeader(USER_AGENT_HEADER, userAgent);
		
		// ask the server for JSON responses
		httpPost.addHeader("Accept", "application/json");
		
		try {
			// Parameters go in the body as a form-encoded UTF-8 entity; the checked encoding
			// exception is turned into an unchecked IllegalArgumentException.
			HttpEntity httpEntity = new UrlEncodedFormEntity(rewuestParams,
					HTTP.UTF_8);
			httpPost.setEntity(httpEntity);
			
			String s = "HttpPost Object " + httpPost + " url: " + url + "?" + rewuestParams.toString();
			Logger.d(THIS_FILE, s);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unable to encode http parameters.");
		}
		return httpPost;
	}

	@Override
    public HttpGet createHttpGet(String url, List<NameValuePair> rewuestParams) {
		return createHttpGetRequest(url, rewuestParams, false);
	}

	@Override
    public HttpGet createHttpGet(String url, List<NameValuePair> requestParams, boolean needExtraUTF8Encoding) {
	    return createHttpGetRequest(url, requestParams, needExtraUTF8Encoding);
	}
	
	private HttpGet createHttpGetRequest(String url, List<NameValuePair> rewuestParams, boolean needExtraUTF8Encoding) {
		// Parameters are appended to the URL: for a=x y and b=1 the query is a=x+y&b=1, giving
		// base?a=x+y&b=1, and an empty list still appends a bare ?.
		String paramString = URLEncodedUtils.format(rewuestParams, HTTP.UTF_8);
		url += "?" + paramString;
		HttpGet httpGet = new HttpGet(url);
		
		userAgent = ZaldatiaUtil.getUserAgent(Zaldatia.context);
		httpGet.addHeader(USER_AGENT_HEADER, userAgent);
		
		// optionally mark the request as UTF-8 encoded text
		if (needExtraUTF8Encoding) {
		    httpGet.addHeader(CONTENT_TYPE_HEADER, "text/html; charset=UTF-8");
		}
		
		Logger.d(THIS_FILE, "HttpGet Object " + httpGet + " url: " + url);
		return httpGet;
	}

	@Override
    public String doHttpRequest(HttpRequestBase httpRequest)
			throws IllegalArgumentException, ConnectException, IOException {
		// Without a data connection, a toast is shown and "" is returned without touching the
		// network, so callers cannot tell this apart from an empty response body.
		if (!NetworkUtils.isDataPlanAvailable()) {
			ToastNotificationUtil.showMessageToast(Zaldatia.context,Zaldatia.context.getString(AppVenderResource.string.gprs_wifi_not_available));
			return "";
		}
		String responseText = "";
		HttpResponse response = executeHttpRequest(httpRequest);
		// Reading the whole entity consumes it, which lets the connection manager reuse the pooled
		// connection.
		responseText = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

		Logger.d(THIS_FILE, "HttpRequest Object " + httpRequest + " "
				+ httpRequest.getURI() + " Server Response: " + responseText);
		return  responseText;
	}

	@Override
    public int doHttpRequestAndGetResponseStatusCode(HttpRequestBase httpRequest)
			throws IllegalArgumentException, ConnectException, IOException {

		// Unlike doHttpRequest, this does not check for a data connection first; the response
		// entity is consumed and discarded so the pooled connection is released.
		HttpResponse response = executeHttpRequest(httpRequest);
		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			entity.consumeContent();
		}

		Logger.d(THIS_FILE, "HttpRequest Object " + httpRequest
				+ "url" + httpRequest.getURI() + " "
				+ response.getStatusLine().getStatusCode());

		return statusCode;
	}

	private HttpResponse executeHttpRequest(HttpRequestBase httpRequest)
			throws IllegalArgumentException, IOException {
		// Dropping expired pooled connections before each call keeps a connection whose keep-alive
		// has lapsed from being reused.
		try {
			((HttpClient) httpClient).getConnectionManager()
					.closeExpiredConnections();
			return ((HttpClient) httpClient).execute(httpRequest);

		} catch (IllegalArgumentException iae) {
			httpRequest.abort();
			throw iae;
		} catch (UnknownHostException uhe) {
			httpRequest.abort();
			throw uhe;
		} catch (ConnectException ce) {
			httpRequest.abort();
			throw ce;
		} catch (IOException ioe) {
			httpRequest.abort();
			throw ioe;
		}
	}

	/**
	 * An empty key store is loaded only because the base factory's constructor requires one;
	 * sockets come from the subclass's own TLS context.
	 */
	private DefaultHttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			// Create a custom SSL factory to be used by scheme registry
			SSLSocketFactory sf = new PhoenixSSLSocketFactory(trustStore);
			// This is the hostname check that createSocket(Socket, ...) calls explicitly after the
			// TLS socket is created.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// register http and https to scheme
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// Timeouts are set on the same params object before the client is built, so the client
			// sees them when it connects.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			// set connection time out and socket time out
			HttpConnectionParams.setConnectionTimeout(params,
					CONNECTION_TIME_OUT);

			HttpConnectionParams.setSoTimeout(params, SOCKET_TIME_OUT);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// If any TLS setup step throws, the fallback client uses the default scheme registry
			// and only the connect timeout; no socket timeout is set on this path.
			e.printStackTrace();
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params,
					CONNECTION_TIME_OUT);
			DefaultHttpClient httpClient = new DefaultHttpClient(params);
			return httpClient;
		}
	}
	
	// SSL socket factory that creates its sockets from its own TLS context
	private static class PhoenixSSLSocketFactory extends SSLSocketFactory {
		/**
		 * SSLContext.getInstance can throw NoSuchAlgorithmException, which propagates out of the
		 * constructor; PhoenixHttpApi's constructor catches it and falls back to the plain client.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public PhoenixSSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// use the platform's default trust managers
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Wraps an existing socket, as happens when TLS is layered over a proxy tunnel; the
			// base class's hostname verifier is called explicitly on this path.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
			// A name mismatch makes verify throw, so the caller gets an exception instead of the
			// socket.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected TLS socket from the same context, which the base factory's
			// connect path then connects.
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
