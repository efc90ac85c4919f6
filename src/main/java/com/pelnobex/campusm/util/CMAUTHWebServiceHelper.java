/*
 * Sends XML requests for a service behind single sign-on and reports each outcome to a
 * TTWebServiceListener. The public call methods look up the service details from the app and build
 * a dom4j request document (calendarViews, directorySearch or retrieveCalendar) holding the
 * username decoded from the stored JWT. They then hand the details and document to performRequest;
 * callCMAUTHAEK passes no document, so a GET to its url is made instead. performRequest checks the
 * token, adds cookies, the token header and Basic auth, reads the XML reply and routes a Fault, an
 * error, an information message or a success to the listener. statusCode keeps the last code given
 * to a calendar retrieval and is read back through statusCodeFromCalendar.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.webkit.CookieManager;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.jwt.JWT;
import com.pelnobex.campusm.util.timetable.services.TTWebServiceListener;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

// This class is for the helping SSO services.
public class CMAUTHWebServiceHelper {
	
	/**
	 * Application object that supplies stored tokens, service details and the default Basic
	 * credentials.
	 */
	private cmApp app = null;
	
	/**
	 * Receives every outcome of a request: an SSO redirect URL, an error pair, or the parsed
	 * result map.
	 */
	private TTWebServiceListener listener = null;
	
	/**
	 * Stays -1 until a retrieve-calendar method stores its code; the request itself never reads
	 * it.
	 */
	private int statusCode = -1;
	
	/**
	 * Init method
	 */
	public CMAUTHWebServiceHelper(TTWebServiceListener listener, Context context) {
		
		// The cast throws ClassCastException if the application object is not a cmApp.
		app = (cmApp)context.getApplicationContext();

		this.listener = listener;

	}
	
	/**
	 * Makes blocking network calls on the caller's thread. The map must hold "userid"; a POST
	 * reads its target from "serviceURL", a GET from "aekUrl". A non-null document selects POST
	 * and is sent as UTF-8 XML.
	 */
	private void performRequest(final HashMap map, final Document document)
	{
		final String TAG = "callCMAUTHWebServiceName";
		String methodTag = Dbg.getMethodTag("CMAUTHWebServiceHelper", TAG);
		
		// Check to see if you have a jwt for this user
		if (app.getCMAUTHToken((String) map.get("userid")) == null) {
			// we dont have one so redirect to SSO
			
			String redirectSSOUrl = cmApp.getWebHost(app) + SetupCredentialsCMAUTHViewController.kcmAuthSSOPath + app.getCMAUTHProfileGroupFromServiceAccessId((String) map.get("userid")) + "?redirect=" + SetupCredentialsCMAUTHViewController.kcmAuthCallback;
		
			// With no token for this user, no network call is made; the listener gets the SSO URL
			// (web host, SSO path, profile group, callback) instead.
			listener.receiveRedirectURL(redirectSSOUrl);
		
			return;
		}

		// check to make sure the token hasn't expired
		if (app.isCMAUTHTokenAboutToExpire(app.getCMAUTHToken((String) map.get("userid")))) {

			// "tokenExpired" is the key the listener receives when the stored token is near
			// expiry.
			listener.handleError("tokenExpired", "the token expired");
			return;
		}

		// There is a token so perform requesting

		String url = "";

		// Without "serviceURL" the POST target stays the empty string.
		if (map.containsKey("serviceURL")) {

			url = (String) map.get("serviceURL");
		}

		HttpURLConnection c = null;
		
		if (document != null) {
			// we have a document, so its a post request
			
			c = HttpClientGenerator.getHttpURLConnection(url, "POST");

			CookieManager cookieManager = CookieManager.getInstance();
			Dbg.d("SSO", "Set Cookie:===>"+(cookieManager.getCookie(url) != null));
			// The Cookie header is added only when the WebView cookie store has cookies for this
			// url.
			if (cookieManager.getCookie(url) != null) {
				c.addRequestProperty("Cookie", cookieManager.getCookie(url));
			}
			
			
		} else {
			
			// The GET branch replaces url with "aekUrl", whatever "serviceURL" held.
			url = (String) map.get("aekUrl");
			
			c = HttpClientGenerator.getHttpURLConnection(url, "GET");

			CookieManager cookieManager = CookieManager.getInstance();
			Dbg.d("SSO", "Set Cookie:===>"+(cookieManager.getCookie(url) != null));
			if (cookieManager.getCookie(url) != null) {
				c.addRequestProperty("Cookie", cookieManager.getCookie(url));
			}
		}
		
		// add the token to the header
		if (app.getCMAUTHToken((String) map.get("userid")) != null) {
			// The header value is the "token" entry of the map stored for this user.
			c.addRequestProperty("X-CM-Authorization", (String)app.getCMAUTHToken((String) map.get("userid")).get("token"));
		}
		
		// Deal with Basic Auth
		String userPass = app.defaults.getProperty("authBasicUser")+ ":" + app.defaults.getProperty("authBasicPass"); // credentials
		// Default credentials come from the app defaults; per-service ones replace them only when
		// authUser and authPass are both present and non-null. Example: authUser "a" and authPass
		// "b" give "a:b", sent as "Basic YTpi".
		if (map.containsKey("authUser") && (map.get("authUser") != null) && map.containsKey("authPass") && (map.get("authPass") != null)){

			userPass = (String) map.get("authUser")+ ":" + (String)map.get("authPass"); // credentials

		}
		String basicAuth = "Basic " + Base64.encodeBytes(userPass.getBytes());
		
		c.addRequestProperty("Authorization", basicAuth);
		
		
		
		// open stream and write data (a GET, with no document, has no body)
		try {
			
			// A failed write is only printed, so the code still goes on to read a response.
			if (document != null) {
				OutputStream out = c.getOutputStream();
				out.write(document.asXML().getBytes(Charset.forName("UTF-8")));
			}

		}
		catch (IOException e) {
			e.printStackTrace();
		} 

		try {

			// If the server sent an error body, it is read first and parsed just like a normal
			// reply; otherwise the normal stream is opened through the helper.
			InputStream in = c.getErrorStream();

			if (in == null) {
				
				in = HttpClientGenerator.openConnectionCheckRedirects(c);

			}


			String inAsString = NetworkHelper.convertStreamToString(in);
			
			

			CookieManager cookieManager = CookieManager.getInstance();
			// Writes out any cookies the response set, so later requests can send them.
			cookieManager.flush();
			
			SAXReader xmlReader = new SAXReader();
			xmlReader.setMergeAdjacentText(true);
			// never resolve external entities from the response
			xmlReader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					// Each external entity is replaced by an empty reader, so it resolves to no
					// content.
					return new InputSource(new StringReader(""));
				}
			});
			// The text is encoded again as UTF-8 bytes so the parser reads the same characters.
			Document doc = xmlReader.read(new ByteArrayInputStream(inAsString.getBytes(Charset.forName("UTF-8"))));

			HashMap<String, Object> result = ServiceConnect.parsedom4jXMLDoc(doc);



			// A Fault ends the request. The listener gets detail.returnStatus.desc when that path
			// exists, otherwise the generic unknown-error text.
			if (result.get("Fault") != null) {

				// test for nulls

				HashMap detailsMap = (HashMap) result.get("Fault");

				HashMap detailsTwoMap = (HashMap) detailsMap.get("detail");

				if ((detailsTwoMap != null) && (detailsTwoMap.get("returnStatus") != null)) {

					
					detailsMap = (HashMap) detailsTwoMap.get("returnStatus");

					listener.handleError((String) detailsMap.get("desc"), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));

				} else {

					listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_unknownError)), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));

				}

				return;

			}

			// Check for other errors

			if (result.get("returnStatus") != null) {

				HashMap msgMap = (HashMap) result.get("returnStatus");

				// If "type" or "desc" is missing, the call throws NullPointerException, and the
				// catch below reports the generic error.
				if (((String) msgMap.get("type")).equals("E")) {

					// These two messages send the user back through SSO instead of showing an
					// error.
					if (((String) msgMap.get("desc")).equals("Not authorised") || ((String) msgMap.get("desc")).equals("password is empty")) {

						
						String redirectSSOUrl = cmApp.getWebHost(app) + SetupCredentialsCMAUTHViewController.kcmAuthSSOPath + app.getCMAUTHProfileGroupFromServiceAccessId((String) map.get("userid")) + "?redirect=" + SetupCredentialsCMAUTHViewController.kcmAuthCallback;
						
						listener.receiveRedirectURL(redirectSSOUrl);	

					} else {

							// other error
							listener.handleError(DataHelper.getDatabaseString((String) msgMap.get("desc")), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));

					}



				} else if (((String) msgMap.get("type")).equals("I")) {

					// pass the information message on as an error
					
					listener.handleError(DataHelper.getDatabaseString((String) msgMap.get("desc")), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));

				} else if (((String) msgMap.get("type")).equals("S")) {

					// success
					
					listener.finishedParsingData(result);


				}


			} else {

				// No message so its a success
				
				listener.finishedParsingData(result);

			}



		} catch (Exception e) {
			// Any failure while reading or parsing is logged with the url and reported to the
			// listener as the generic error text.
			e.printStackTrace();
			Dbg.e(methodTag,"An error has occurred for url: "+url, e);
			listener.handleError(DataHelper.getDatabaseString(app, R.string.lp_Error), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
		}


	}
	
	/**
	 * Runs the request on a new thread. A serviceId with no details is reported to the listener as
	 * an error.
	 */
	public void callCMAUTHAEK(final String url, final String serviceId) {
		
		// perform request on new thread
		new Thread(new Runnable() {
			// The detail lookup and the request both run on this new thread, so the caller is not
			// blocked.
			public void run() {
				
				HashMap map = app.getDetailsForServiceId(serviceId);
				
				// An unknown serviceId ends the call with the generic error and makes no request.
				if (map == null) {
					listener.handleError(DataHelper.getDatabaseString(app, R.string.lp_Error), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
					return;
				}
				// "aekUrl" is the key the GET branch of performRequest reads.
				map.put("aekUrl", url);
				
				// A null document makes performRequest issue a GET.
				performRequest(map, null);
				
			}
			
		}).start();		
		
		
	}
	
	/**
	 * Runs performRequest on the caller's thread, so the network call blocks that thread. A null
	 * details map throws at the token lookup.
	 */
	public void callCMAUTHGetCalendar(final String serviceId) {
		
		final HashMap details = app.getDetailsForService(serviceId);
				
		
		// get the username
		String name = "";
		// With no token, name stays empty; performRequest then returns the SSO redirect without
		// sending anything.
		if (app.getCMAUTHToken((String) details.get("userid")) != null) {

			// there is a users token, which this is based on - decode it and extract the username

			HashMap<String, Object> usersToken = app.getCMAUTHToken((String) details.get("userid"));
			JWT jwt = new JWT((String)usersToken.get("token"));
			name = jwt.getClaim("username").asString();	

		}
		
		Document cmAuthXMLDoc = DocumentHelper.createDocument();
		Namespace cmAuthNamespace = new Namespace("", "http://campusm.gw.com/campusm");
		QName requestQName = new QName("calendarViews", cmAuthNamespace);
		Element requestElement = cmAuthXMLDoc.addElement(requestQName);
		
		NetworkHelper.createdom4jElementWithContent(requestElement, "username", name);
		// The password element always carries this fixed text; the user's token goes in the
		// X-CM-Authorization header.
		NetworkHelper.createdom4jElementWithContent(requestElement, "password", "dummy");
		
		performRequest(details, cmAuthXMLDoc);

		
		
	}
	
	/**
	 * The token is read and decoded on the caller's thread; only building and sending the request
	 * happens on a new thread.
	 */
	public void callCMAUTHGetDirectoryList(final String searchPerson, final String serviceId) {
		
		final HashMap details = app.getDetailsForService(serviceId);
		
		
		// get the username
		String name = "";
		if (app.getCMAUTHToken((String) details.get("userid")) != null) {

			// there is a users token, which this is based on - decode it and extract the username

			HashMap<String, Object> usersToken = app.getCMAUTHToken((String) details.get("userid"));
			JWT jwt = new JWT((String)usersToken.get("token"));
			name = jwt.getClaim("username").asString();	

		}
		
		// The anonymous Runnable below can only capture an effectively final local, so the
		// username is copied into one.
		final String username = name;
		
		// perform request on new thread
		new Thread(new Runnable() {
			public void run() {
				
				Document cmAuthXMLDoc = DocumentHelper.createDocument();
				
				Namespace cmAuthNamespace = new Namespace("", "http://campusm.gw.com/campusm");
				
				Element directoryElement = cmAuthXMLDoc.addElement(new QName("directorySearch", cmAuthNamespace));
				
				NetworkHelper.createdom4jElementWithContent(directoryElement, "username", username);
				NetworkHelper.createdom4jElementWithContent(directoryElement, "password", "dummy");
				// The server is asked for at most 50 entries.
				NetworkHelper.createdom4jElementWithContent(directoryElement, "maxList", "50");
				NetworkHelper.createdom4jElementWithContent(directoryElement, "searchPerson", searchPerson);
				
				
				performRequest(details, cmAuthXMLDoc);
				
			}
			
		}).start();		
		

		
		
	}
	
	public void callCMAUTHRetrieveCalendar(final String serviceId, final String calType, final String start, final String end, final int code) {
		
		// statusCode is a shared field, so if calls overlap, the last one to set it wins.
		statusCode = code;
		
		
		final HashMap details = app.getDetailsForService(serviceId);

		
		// get the username
		String name = "";
		if (app.getCMAUTHToken((String) details.get("userid")) != null) {

			// there is a users token, which this is based on - decode it and extract the username

			HashMap<String, Object> usersToken = app.getCMAUTHToken((String) details.get("userid"));
			JWT jwt = new JWT((String)usersToken.get("token"));
			name = jwt.getClaim("username").asString();	

		}
		
		Document cmAuthXMLDoc = DocumentHelper.createDocument();
		Namespace cmAuthNamespace = new Namespace("", "http://campusm.gw.com/campusm");
		QName requestQName = new QName("retrieveCalendar", cmAuthNamespace);
		Element requestElement = cmAuthXMLDoc.addElement(requestQName);
		
		NetworkHelper.createdom4jElementWithContent(requestElement, "username", name);
		NetworkHelper.createdom4jElementWithContent(requestElement, "password", "dummy");
		NetworkHelper.createdom4jElementWithContent(requestElement, "calType", calType);
		NetworkHelper.createdom4jElementWithContent(requestElement, "start", start);
		NetworkHelper.createdom4jElementWithContent(requestElement, "end", end);

		performRequest(details, cmAuthXMLDoc);
		
	}
	/**
	 * Runs on the caller's thread, whatever its name says. calType is set to the serviceId, and
	 * both dates are turned into text by toServiceString.
	 */
	public void callCMAUTHRetrieveCalendarOnThread(final String serviceId, final Calendar start, final Calendar end, final int code) {
		
		statusCode = code;
		
		
		final HashMap details = app.getDetailsForService(serviceId);


		// get the username
		String name = "";
		if (app.getCMAUTHToken((String) details.get("userid")) != null) {

			// there is a users token, which this is based on - decode it and extract the username

			HashMap<String, Object> usersToken = app.getCMAUTHToken((String) details.get("userid"));
			JWT jwt = new JWT((String)usersToken.get("token"));
			name = jwt.getClaim("username").asString();	

		}
		
		Document cmAuthXMLDoc = DocumentHelper.createDocument();
		Namespace cmAuthNamespace = new Namespace("", "http://campusm.gw.com/campusm");
		QName requestQName = new QName("retrieveCalendar", cmAuthNamespace);
		Element requestElement = cmAuthXMLDoc.addElement(requestQName);
		
		NetworkHelper.createdom4jElementWithContent(requestElement, "username", name);
		NetworkHelper.createdom4jElementWithContent(requestElement, "password", "dummy");
		NetworkHelper.createdom4jElementWithContent(requestElement, "calType", serviceId);
		NetworkHelper.createdom4jElementWithContent(requestElement, "start", TTCalendarUtilKt.toServiceString(start));
		NetworkHelper.createdom4jElementWithContent(requestElement, "end", TTCalendarUtilKt.toServiceString(end));

		performRequest(details, cmAuthXMLDoc);
		
	}
	
	
	/**
	 * Returns the code from the most recent calendar retrieval, or -1 if none has run.
	 */
	public int statusCodeFromCalendar() {
		return statusCode;
	}
}
