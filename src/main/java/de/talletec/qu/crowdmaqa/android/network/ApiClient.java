package de.talletec.qu.crowdmaqa.android.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Base64;
import android.webkit.URLUtil;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.model.AnswerPackage;
import de.talletec.qu.crowdmaqa.android.model.BankAccount;
import de.talletec.qu.crowdmaqa.android.model.Job;
import de.talletec.qu.crowdmaqa.android.model.Name;
import de.talletec.qu.crowdmaqa.android.model.OAuthTokenResponse;
import de.talletec.qu.crowdmaqa.android.model.Password;
import de.talletec.qu.crowdmaqa.android.model.PaymentContact;
import de.talletec.qu.crowdmaqa.android.model.Profile;
import de.talletec.qu.crowdmaqa.android.model.TransferRequest;
import de.talletec.qu.crowdmaqa.android.model.util.Channel;
import de.talletec.qu.crowdmaqa.android.model.util.ReportCategory;
import de.talletec.qu.crowdmaqa.android.util.AppUtils;
import de.talletec.qu.crowdmaqa.android.util.TlsSocketFactory;
import de.talletec.qu.crowdmaqa.android.util.exceptions.ResponseException;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Static helpers for the REST and OAuth2 calls. Most methods collapse I/O failures into -1, false
 * or null instead of throwing, while some let IOException or ResponseException reach the caller.
 */
public final class ApiClient
{

	/**
	 * Submits an answer for a given question
	 * 
	 * @param answerPackage
	 *            the data to submit
	 * @param oauthToken
	 *            an authentication token
	 * @return the HTTP response code obtained for the question on the server, or -1 on failure
	 */
	public static int submitAnswer(final AnswerPackage answerPackage, final String oauthToken)
	{
		// Stays -1 when an IOException occurs before a status code is read.
		int response = -1;
		try
		{
			final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
			additionalHeaders.put("Authorization", "Bearer " + oauthToken);
			additionalHeaders.put("Device", GlobalState.deviceId);
			additionalHeaders.put("Content-Type", "application/json");
			additionalHeaders.put("Accept-Encoding", "");

			final String jsonString = GlobalState.gson.toJson(answerPackage);

			final HttpsURLConnection urlConnection = AppUtils.openConnection("https://api.tasks.example/v1/answers",
					ApiClient.HttpMethod.POST, additionalHeaders, jsonString);
			response = urlConnection.getResponseCode();
		} catch (IOException e)
		{
			// no op
		}

		return response;
	}

	/**
	 * Requests the deletion of the user. Email address and reason are required.
	 * 
	 * @return the HTTP status code of the response, or -1 on failure
	 */
	public static int deleteUser(final String token, final long swymerId, final String email, final String reason)
	{
		int statusCode = -1;
		try
		{
			final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
			additionalHeaders.put("Authorization", "Bearer " + token);
			additionalHeaders.put("Device", GlobalState.deviceId);
			additionalHeaders.put("Content-Type", "application/json");
			additionalHeaders.put("Accept-Encoding", "");

			String qualifiedReason;
			// A null or empty reason is sent as "NO_REASON", so the body always has a non-empty
			// reason.
			if (reason == null || reason.isEmpty())
				qualifiedReason = "NO_REASON";
			else
				qualifiedReason = reason;

			final String bodyText = "{\"email\":" + JSONObject.quote(email) + ",\"reason\":"
					+ JSONObject.quote(qualifiedReason) + "}";
			final HttpsURLConnection urlConnection = AppUtils.openConnection(
					"https://api.tasks.example/v1/users/" + swymerId + "/delete", ApiClient.HttpMethod.POST,
					additionalHeaders, bodyText);

			statusCode = urlConnection.getResponseCode();
		} catch (IOException e)
		{
			// no op
		}

		return statusCode;
	}

	/**
	 * Sends a report to the REST Server
	 * 
	 * @param text
	 *            report text
	 * @param oauthToken
	 *            the authentication token
	 * @param category
	 *            the report category
	 * @param context
	 *            the activity context
	 * @param taskId
	 *            the task id
	 * @param rating
	 *            the rating
	 * @return the status code of the HTTP request
	 */
	public static int sendReport(final String text, final String oauthToken, final ReportCategory category,
			final Context context, final long taskId, final float rating)
	{
		int response = -1;
		try
		{
			final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
			additionalHeaders.put("Authorization", "Bearer " + oauthToken);
			additionalHeaders.put("Device", GlobalState.deviceId);
			additionalHeaders.put("Content-Type", "application/json");
			additionalHeaders.put("Accept-Encoding", "");

			// Uses the app's own package, so NameNotFoundException falls back to -1.
			final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			final String version = pInfo.versionName + pInfo.versionCode;

			// taskId is sent as a JSON string while rating and calendarTime are numbers;
			// calendarTime is milliseconds since the epoch.
			final String bodyText = "{\"message\":" + JSONObject.quote(text) + ",\"versionName\":\"" + pInfo.versionName
					+ "\",\"versionCode\":" + pInfo.versionCode + ",\"deviceName\":\"" + Build.MODEL
					+ "\",\"category\":\"" + category.name() + "\",\"source\":\"ANDROID_APP_MANUAL\",\"sdkVersion\":"
					+ Build.VERSION.SDK_INT + ",\"taskId\":\"" + taskId + "\",\"rating\":" + rating
					+ ",\"calendarTime\":" + System.currentTimeMillis() + "}";

			final HttpsURLConnection urlConnection = AppUtils.openConnection("https://api.tasks.example/v1/reports",
					ApiClient.HttpMethod.POST, additionalHeaders, bodyText);
			response = urlConnection.getResponseCode();

		} catch (PackageManager.NameNotFoundException e)
		{
			// no op
		}

		catch (IOException e)
		{
			// no op
		}

		return response;
	}

	public static int submitRatings(final String oauthToken, final Map<String, Float> ratings, final long jobId)
	{
		int response = -1;
		try
		{

			final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
			additionalHeaders.put("Authorization", "Bearer " + oauthToken);
			additionalHeaders.put("Device", GlobalState.deviceId);
			additionalHeaders.put("Content-Type", "application/json");

			final StringBuilder sb = new StringBuilder();
			sb.append("{\"ratings\":{");
			// Counts down per entry to place the separators; for three entries length goes 3, 2,
			// 1, giving commas after the first two only. An empty map produces {"ratings":{}}.
			int length = ratings.size();

			for (final Map.Entry<String, Float> entry : ratings.entrySet())
			{
				// Values use Float.toString, e.g. 4.5f is written as 4.5.
				sb.append(("\"" + entry.getKey() + "\":" + entry.getValue()));
				// separator after every entry but the last
				if (length > 1)
				{
					sb.append(",");
				}
				length--;
			}
			sb.append("}}");
			final String bodyText = sb.toString();
			final HttpsURLConnection urlConnection = AppUtils.openConnection(
					"https://api.tasks.example/v1/jobs/" + jobId + "/ratings", ApiClient.HttpMethod.POST,
					additionalHeaders, bodyText);
			response = urlConnection.getResponseCode();
		} catch (IOException e)
		{
			// no op
		}
		return response;
	}

	/**
	 * Requests a new OAuth2 bearer token from the authorization provider
	 * 
	 * @param clientId
	 *            OAuth2 client identifier
	 * @param clientSecret
	 *            OAuth2 client secret
	 * @param tokenRequestBody
	 *            The content to be posted to the token endpoint as application/x-www-form-urlencoded
	 * @return OAuth Token Information (for a 400 or 401 answer: its error body, with no access token)
	 * @throws ResponseException
	 *             in case of 503 error
	 */
	public static OAuthTokenResponse requestToken(final String clientId, final String clientSecret,
			final String tokenRequestBody) throws ResponseException
	{
		OAuthTokenResponse response = null;
		try
		{
			final String credentials = new String(clientId + ":" + clientSecret);
			// NO_WRAP keeps Base64 from inserting line breaks, which would split the header value.
			final String authorizationString = "Basic "
					+ new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));

			final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
			additionalHeaders.put("Authorization", authorizationString);
			additionalHeaders.put("Device", GlobalState.deviceId);
			additionalHeaders.put("Content-Type", "application/x-www-form-urlencoded");
			additionalHeaders.put("Accept-Encoding", "");

			final HttpsURLConnection urlConnection = AppUtils.openConnection("https://oauth2.tasks.example/token",
					ApiClient.HttpMethod.POST, additionalHeaders, tokenRequestBody);
			final int responseCode = urlConnection.getResponseCode();

			// an error status has its body (the OAuth2 error) on the error stream only
			String errorText = null;
			if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				final InputStream errorStream = urlConnection.getErrorStream();
				errorText = errorStream == null ? "" : readStream(errorStream);
			}

			// Statuses outside 200, 304, 400 and 401 leave the response null; a 503 falls here
			// first and is then turned into a ResponseException below, so callers see the
			// exception rather than a null result.
			if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED
					&& responseCode != HttpURLConnection.HTTP_BAD_REQUEST && responseCode != HttpURLConnection.HTTP_UNAUTHORIZED)
				response = null;

			else
			{
				// For 400 and 401 the error body is parsed as an OAuthTokenResponse, so a non-null
				// result does not by itself mean a token was issued. An absent error stream yields
				// an empty string.
				final String dataPacket = errorText != null ? errorText : readStream(urlConnection.getInputStream());
				response = GlobalState.gson.fromJson(dataPacket, OAuthTokenResponse.class);
			}

			if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE)
				throw new ResponseException(responseCode);

		} catch (IOException e)
		{
			// no op
		}

		return response;
	}

	/**
	 * Registers a new user.
	 * 
	 * @param name
	 *            the name
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * @param channel
	 *            the registering channel (WEBSITE, etc.)
	 * @return A {@link Profile} if successful, or null otherwise
	 * @throws ApiException
	 *             in case of a 4xx, 5xx or other unexpected response
	 */
	public static Profile registerUser(final String name, final String username, final String password,
			final Channel channel) throws ApiException
	{
		Profile profile = null;

		try
		{
			final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
			// No Authorization header is sent, since the user does not exist yet.
			additionalHeaders.put("Content-Type", "application/json");
			additionalHeaders.put("Accept-Encoding", "");

			String bodyText;
			// The channel field is left out of the body entirely when no channel is given.
			if (channel == null)
				bodyText = "{\"name\":" + JSONObject.quote(name) + ",\"email\":" + JSONObject.quote(username)
						+ ",\"password\":" + JSONObject.quote(password) + "}";
			else
				bodyText = "{\"name\":" + JSONObject.quote(name) + ",\"email\":" + JSONObject.quote(username)
						+ ",\"password\":" + JSONObject.quote(password) + ",\"channel\":\"" + channel.name() + "\"}";

			final HttpsURLConnection urlConnection = AppUtils.openConnection("https://api.tasks.example/v1/swymers",
					HttpMethod.POST, additionalHeaders, bodyText);

			final int responseCode = urlConnection.getResponseCode();
			// Only 200 and 304 yield a profile; 4xx gives ApiException(1), 5xx gives
			// ApiException(2), and every other code, including 201 and 3xx other than 304, gives
			// ApiException(3).
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				final String serialized = readStream(urlConnection.getInputStream());
				profile = GlobalState.gson.fromJson(serialized, Profile.class);
			}
			else
				switch (responseCode / 100)
				{
				case 4:
					throw new ApiException(1);

				case 5:
					throw new ApiException(2);

				default:
					throw new ApiException(3);
				}
		} catch (IOException e)
		{
			// no op
		}

		return profile;
	}

	/**
	 * Fetches a POJO from the cloud (with location header)
	 * 
	 * @param apiUrl
	 *            the address to connect to
	 * @param httpMethod
	 *            request http method (GET/POST)
	 * @param oauthToken
	 *            an authentication token
	 * @param valueType
	 *            JSON object will be unmarshalled to this type
	 * @param location
	 *            the location
	 * @return a POJO or null if the action was not successful
	 * @throws ResponseException
	 *             in case of a response code other than 200, 202, 204 or 304
	 */
	public static <T> T fetchJsonWithLocation(final String apiUrl, final HttpMethod httpMethod,
			final String oauthToken, final Class<T> valueType, final Location location)
			throws ResponseException
	{
		T resultObject = null;

		if (apiUrl != null)
			try
			{
				final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
				if (oauthToken != null)
					additionalHeaders.put("Authorization", "Bearer " + oauthToken);
				additionalHeaders.put("Device", GlobalState.deviceId);
				additionalHeaders.put("Accept-Encoding", "");
				// The location must not be null; the header has the form "latitude:longitude",
				// e.g. "52.52:13.405".
				final String locationString = location.getLatitude() + ":" + location.getLongitude();
				additionalHeaders.put("X-Location", locationString);

				final HttpsURLConnection urlConnection = AppUtils.openConnection(apiUrl, httpMethod, additionalHeaders,
						null);

				// A null connection means the URL failed validation, and the result stays null.
				if (urlConnection != null)
				{
					final int responseCode = urlConnection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
					{
						final String serialized = readStream(urlConnection.getInputStream());
						resultObject = GlobalState.gson.fromJson(serialized, valueType);
					}
					// 202 or 204
					else if (responseCode != HttpURLConnection.HTTP_ACCEPTED
							&& responseCode != HttpURLConnection.HTTP_NO_CONTENT)
						throw new ResponseException(responseCode);
				}
			} catch (IOException e)
			{
				// no op
			}
		return resultObject;
	}

	/**
	 * Fetches a POJO from the cloud (with caching)
	 * 
	 * @param apiUrl
	 *            the address to connect to
	 * @param httpMethod
	 *            request http method (GET/POST)
	 * @param oauthToken
	 *            an authentication token
	 * @param valueType
	 *            JSON object will be unmarshalled to this type
	 * @param useCaches
	 *            if false, caches will be ignored for the http requests
	 * @return a POJO or null if the action was not successful
	 * @throws ResponseException
	 *             in case of a response code other than 200, 202, 204 or 304
	 */
	public static <T> T fetchJsonCaching(final String apiUrl, final HttpMethod httpMethod, final String oauthToken,
			final Class<T> valueType, final boolean useCaches) throws ResponseException
	{
		T resultObject = null;

		if (apiUrl != null)
			try
			{
				final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
				if (oauthToken != null)
					additionalHeaders.put("Authorization", "Bearer " + oauthToken);
				additionalHeaders.put("Device", GlobalState.deviceId);
				additionalHeaders.put("Accept-Encoding", "");

				// Uses the local openConnection so that useCaches reaches the request.
				final HttpsURLConnection urlConnection = openConnection(apiUrl, httpMethod, additionalHeaders, null,
						useCaches);

				if (urlConnection != null)
				{
					final int responseCode = urlConnection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
					{
						final String serialized = readStream(urlConnection.getInputStream());
						// With a null valueType the body is still read and closed but discarded,
						// and null is returned.
						if (valueType != null)
							resultObject = GlobalState.gson.fromJson(serialized, valueType);
					}
					// 202 or 204
					else if (responseCode != HttpURLConnection.HTTP_ACCEPTED
							&& responseCode != HttpURLConnection.HTTP_NO_CONTENT)
						throw new ResponseException(responseCode);
				}
			} catch (IOException e)
			{
				// no op
			}
		return resultObject;
	}

	/**
	 * This function reads the contents of the input stream into a string
	 * 
	 * @param in
	 *            the input stream
	 * @return the serialized string
	 */
	private static String readStream(final InputStream in)
	{
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		final StringBuilder total = new StringBuilder();
		try
		{
			String line;
			// readLine strips line terminators and each line is re-terminated with "\n", so
			// non-empty output always ends with a newline. A read error returns whatever text was
			// collected so far.
			while ((line = reader.readLine()) != null)
				total.append(line + "\n");

		} catch (IOException e)
		{
			// no op
		}

		finally
		{
			try
			{
				// Both the stream and its reader are closed here, so the caller must not use the
				// stream afterwards.
				in.close();
				reader.close();
			} catch (IOException e)
			{
			}

		}

		return total.toString();
	}

	/**
	 * Obtains list of available jobs from the server
	 * 
	 * @param apiUrl
	 *            the address to fetch from
	 * @return list of available jobs (questions)
	 * @throws ResponseException
	 *             in case of 503 or 410 error
	 */
	public static List<Job> fetchJobs(final String apiUrl) throws ResponseException, IOException
	{
		List<Job> jobList = null;
		if (apiUrl != null)
			{
				// No extra headers are sent, and IOException propagates to the caller.
				final HttpsURLConnection urlConnection = AppUtils.openConnection(apiUrl, HttpMethod.GET, null, null);

				final int responseCode = urlConnection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED)
					jobList = null;

				else
				{
					// read the json
					final String jsonString = readStream(urlConnection.getInputStream());

					final Type type = new TypeToken<List<Job>>()
					{
					}.getType();

					// process the json
					jobList = GlobalState.gson.fromJson(jsonString, type);
				}
				// 503 and 410 throw after jobList has already been set to null; other non-200/304
				// codes just return null.
				if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE || responseCode == HttpURLConnection.HTTP_GONE)
					throw new ResponseException(responseCode);
			}
		return jobList;
	}

	/**
	 * Obtains a list of objects from the server (with location header)
	 * 
	 * @param apiUrl
	 *            the address to connect to
	 * @param httpMethod
	 *            request http method (GET/POST)
	 * @param oauthToken
	 *            an authentication token
	 * @param location
	 *            the location
	 * @param classType
	 *            the class type of the response array objects
	 * @return list of the returned objects, or null if the action was not successful
	 */
	public static <T> List<T> fetchJsonListWithLocation(final String apiUrl, final HttpMethod httpMethod,
			final String oauthToken, final Location location, final Class<T[]> classType) throws IOException
	{
		List<T> resultObjects = null;

		if (apiUrl != null)
			{
				final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
				additionalHeaders.put("Authorization", "Bearer " + oauthToken);
				additionalHeaders.put("Device", GlobalState.deviceId);
				additionalHeaders.put("Accept-Encoding", "");
				final String locationString = location.getLatitude() + ":" + location.getLongitude();
				additionalHeaders.put("X-Location", locationString);

				final HttpsURLConnection urlConnection = AppUtils.openConnection(apiUrl, httpMethod, additionalHeaders,
						null);

				final int responseCode = urlConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					final String serialized = readStream(urlConnection.getInputStream());
					final T[] array = GlobalState.gson.fromJson(serialized, classType);
					// Arrays.asList returns a fixed-size list backed by the array, so add and
					// remove are not supported.
					resultObjects = Arrays.asList(array);
					return resultObjects;
				}
			}
		// Any status other than 200 or 304 returns null without an exception, and IOException
		// propagates.
		return null;
	}

	/**
	 * Creates and prepares an http connection
	 * 
	 * @param urlString
	 *            the desired url
	 * @param httpMethod
	 *            GET/POST/PUT etc.
	 * @param additionalHeaders
	 *            header attributes
	 * @param bodyText
	 *            text body. can be null
	 * @param useCaches
	 *            if false, caches will be ignored for the http request
	 * @return an http connection. null if the url is invalid or malformed
	 * @throws IOException
	 *             if the connection cannot be opened or the body cannot be written
	 */
	public static HttpsURLConnection openConnection(final String urlString, final HttpMethod httpMethod,
			final HashMap<String, String> additionalHeaders, final String bodyText, final boolean useCaches)
			throws IOException
	{

		HttpsURLConnection urlConnection = null;
		// prepare the connection
		if (URLUtil.isValidUrl(urlString))
			try
			{
				final URL url = new URL(urlString);

				urlConnection = (HttpsURLConnection) url.openConnection();

				// The api and oauth2 hosts get a factory built from createTlsSocketFactory plus
				// ApiHostnameVerifier; every other host wraps the platform default factory and
				// keeps the default hostname check.
				if (urlString.startsWith("https://api.tasks.example"))
				{
					final TlsSocketFactory socketFactory = new TlsSocketFactory(createTlsSocketFactory());
					urlConnection.setSSLSocketFactory(socketFactory);
					urlConnection.setHostnameVerifier(new ApiHostnameVerifier());
				}
				else if (urlString.startsWith("https://oauth2.tasks.example"))
				{
					final TlsSocketFactory socketFactory = new TlsSocketFactory(createTlsSocketFactory());
					urlConnection.setSSLSocketFactory(socketFactory);
					urlConnection.setHostnameVerifier(new ApiHostnameVerifier());
				}
				else
				{
					final SSLSocketFactory socketFactory = new TlsSocketFactory(
							HttpsURLConnection.getDefaultSSLSocketFactory());
					urlConnection.setSSLSocketFactory(socketFactory);
				}

				// Read timeout is 100000 ms (100 s), connect timeout is 15000 ms (15 s).
				urlConnection.setReadTimeout(100000);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setRequestProperty("Accept", "*/*");
				// Caching stays enabled on the connection; a false useCaches only adds a no-cache
				// request header instead of disabling the cache.
				urlConnection.setUseCaches(true);
				if (!useCaches) // ignore caches
					urlConnection.addRequestProperty("Cache-Control", "no-cache");

				// Request properties must be set before the output stream is opened or connect()
				// is called, so headers and method come before the body write below.
				urlConnection.setRequestMethod(httpMethod.name());

				if (httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT)
				{
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
				}

				// headers
				if (additionalHeaders != null)
				{
					// These keys are applied after "Accept", so an Accept entry in the map
					// replaces the default.
					final Set<String> set = additionalHeaders.keySet();
					for (final String key : set)
						urlConnection.setRequestProperty(key, additionalHeaders.get(key));
				}

				// body
				if (bodyText != null)
				{
					// Opening the output stream connects and sends the request; without a body,
					// connect() is called instead, so either way the request has gone out when
					// this method returns.
					final DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
					out.write(bodyText.getBytes("UTF-8"));
					out.flush();
					out.close();
				}
				else
				{
					urlConnection.connect();
				}

			} catch (MalformedURLException e)
			{
				// Only a malformed URL maps to null here; other IOExceptions propagate to the
				// caller.
				return null;
			}

		return urlConnection;
	}

	public static SSLSocketFactory createTlsSocketFactory()
	{
		SSLContext sslContext = null;
		try
		{
			// Returning from the finally block swallows any exception from this try, and null is
			// returned only when no TLS context could be obtained.
			sslContext = SSLContext.getInstance("TLS");
			// platform default key and trust managers
			sslContext.init(null, null, null);
		} catch (NoSuchAlgorithmException e)
		{
			// continue
		} catch (KeyManagementException e)
		{
			// continue
		}
		finally
		{
			// any error is swallowed; a factory is returned whenever a context exists
			return (sslContext != null ? sslContext.getSocketFactory() : null);
		}
	}

	/**
	 * Updates the users bank account information
	 * 
	 * @param bankAccount
	 *            {@link BankAccount}
	 * @param oauthToken
	 *            an authentication token
	 * @return true on success otherwise false
	 */
	public static boolean updateBankAccount(final BankAccount bankAccount, final String oauthToken)
	{
		boolean success = false;

		// Without a logged-in user no request is made and false is returned.
		if (GlobalState.user != null)
			try
			{
				final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
				additionalHeaders.put("Authorization", "Bearer " + oauthToken);
				additionalHeaders.put("Device", GlobalState.deviceId);
				additionalHeaders.put("Content-Type", "application/json");
				additionalHeaders.put("Accept-Encoding", "");

				final String bodyText = "{\"bankAccount\": {\"name\":" + JSONObject.quote(bankAccount.getName())
						+ ",\"iban\":" + JSONObject.quote(bankAccount.getIban()) + ",\"bic\":"
						+ JSONObject.quote(bankAccount.getBic()) + "}}";

				final HttpsURLConnection urlConnection = AppUtils.openConnection("https://api.tasks.example/v1/users/me",
						HttpMethod.PUT, additionalHeaders, bodyText);

				final int responseCode = urlConnection.getResponseCode();
				// Any 2xx counts as success, e.g. 204 / 100 == 2.
				if (responseCode / 100 == 2)
					success = true;

			} catch (IOException e)
			{
				// no op
			}

		return success;
	}

	/**
	 * Updates the user's password
	 * 
	 * @param password
	 *            the old and new passwords
	 * @param oauthToken
	 *            an authentication token
	 * @return true on success otherwise false
	 */
	public static boolean changePassword(final Password password, final String oauthToken)
	{
		// Unlike the other user updates, this runs without checking GlobalState.user.
		try
		{
			final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
			additionalHeaders.put("Authorization", "Bearer " + oauthToken);
			additionalHeaders.put("Device", GlobalState.deviceId);
			additionalHeaders.put("Content-Type", "application/json");
			additionalHeaders.put("Accept-Encoding", "");

			final HttpsURLConnection urlConnection = AppUtils.openConnection("https://api.tasks.example/v1/users/me",
					HttpMethod.PUT, additionalHeaders, GlobalState.gson.toJson(password));

			return urlConnection.getResponseCode() / 100 == 2;
		} catch (IOException e)
		{
			// no op
		}

		return false;
	}

	/**
	 * Updates the users contact information,
	 * 
	 * @param paymentContact
	 *            {@link PaymentContact}
	 * @param oauthToken
	 *            an authentication token
	 * @return true on success otherwise false
	 */
	public static boolean updatePaymentContact(final PaymentContact paymentContact, final String oauthToken)
	{
		boolean success = false;

		if (GlobalState.user != null)
			try
			{
				final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
				additionalHeaders.put("Authorization", "Bearer " + oauthToken);
				additionalHeaders.put("Device", GlobalState.deviceId);
				additionalHeaders.put("Content-Type", "application/json");
				additionalHeaders.put("Accept-Encoding", "");

				final HttpsURLConnection urlConnection = AppUtils.openConnection(
						"https://api.tasks.example/v1/users/" + GlobalState.user.getId() + "/contact",
						ApiClient.HttpMethod.POST, additionalHeaders, GlobalState.gson.toJson(paymentContact));

				if (urlConnection.getResponseCode() / 100 == 2)
					success = true;

			} catch (IOException e)
			{
			}

		return success;
	}

	/**
	 * Sends a transfer request to the server
	 * 
	 * @param request
	 *            transfer request
	 * @param oauthToken
	 *            an authentication token
	 * @return true on success otherwise false
	 */
	public static boolean sendTransfer(final TransferRequest request, final String oauthToken)
	{
		boolean success = false;

		if (GlobalState.user != null)
			try
			{
				final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
				additionalHeaders.put("Authorization", "Bearer " + oauthToken);
				additionalHeaders.put("Device", GlobalState.deviceId);
				additionalHeaders.put("Content-Type", "application/json");
				additionalHeaders.put("Accept-Encoding", "");

				final HttpsURLConnection urlConnection = AppUtils.openConnection(
						"https://api.tasks.example/v1/transactions", ApiClient.HttpMethod.POST, additionalHeaders,
						GlobalState.gson.toJson(request));

				if (urlConnection.getResponseCode() / 100 == 2)
					success = true;

			} catch (IOException e)
			{
			}

		return success;
	}

	/**
	 * Updates the users name
	 * 
	 * @param name
	 *            the new name
	 * @param oauthToken
	 *            an authentication token
	 * 
	 * @return true on success otherwise false
	 */
	public static boolean updateName(final String name, final String oauthToken)
	{

		boolean success = false;

		if (GlobalState.user != null)
		{
			final Name jsonName = new Name();
			jsonName.setName(name);

			try
			{
				final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
				additionalHeaders.put("Authorization", "Bearer " + oauthToken);
				additionalHeaders.put("Device", GlobalState.deviceId);
				additionalHeaders.put("Content-Type", "application/json");
				additionalHeaders.put("Accept-Encoding", "");

				final HttpsURLConnection urlConnection = AppUtils.openConnection("https://api.tasks.example/v1/users/me",
						HttpMethod.PUT, additionalHeaders, GlobalState.gson.toJson(jsonName));

				if (urlConnection.getResponseCode() / 100 == 2)
					success = true;

			} catch (IOException e)
			{
				// nop
			}
		}

		return success;
	}

	/**
	 * Sends a password reset verification email to the user
	 * 
	 * @param email
	 *            the email address
	 * @return the http response code of the url connection, or -1 on failure
	 * @throws ApiException
	 *             in case of a 500 error or general exception
	 */
	public static int requestPasswordReset(final String email) throws ApiException
	{
		int responseCode = -1;
		try
		{
			final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
			additionalHeaders.put("Content-Type", "application/x-www-form-urlencoded");
			additionalHeaders.put("Accept-Encoding", "");

			// A null email is concatenated as the text "null", so the body becomes "email=null".
			final String bodyText = "email=" + (email == null ? null : URLEncoder.encode(email, "UTF-8"));

			final HttpsURLConnection urlConnection = AppUtils.openConnection(
					"https://api.tasks.example/v1/users/pwreset", HttpMethod.POST, additionalHeaders, bodyText);

			responseCode = urlConnection.getResponseCode();

			// 2xx and 4xx return their status code to the caller; 5xx throws ApiException(2); 1xx
			// and 3xx throw ApiException(3).
			switch (responseCode / 100)
			{
			case 2:
				break;

			case 4:
				break;

			case 5:
				throw new ApiException(2);

			default:
				throw new ApiException(3);
			}
		} catch (IOException e)
		{
			// A connection or write failure reports -1 instead of throwing.
			responseCode = -1;
		}

		return responseCode;
	}

	/**
	 * Obtains a list of objects from the server using the specified bearer token
	 * 
	 * @param apiUrl
	 *            the address to connect to
	 * @param httpMethod
	 *            GET/POST
	 * @param oauthToken
	 *            bearer token
	 * @param valueType
	 *            the class type
	 * @return list of the returned objects, or null if the action was not successful
	 */
	public static <T> List<T> fetchJsonList(final String apiUrl, final HttpMethod httpMethod, final String oauthToken,
			final Class<T[]> valueType) throws IOException
	{
		List<T> resultObjects = null;

		if (apiUrl != null)
			try
			{
				final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
				additionalHeaders.put("Authorization", "Bearer " + oauthToken);
				additionalHeaders.put("Device", GlobalState.deviceId);
				additionalHeaders.put("Accept-Encoding", "");

				final HttpsURLConnection urlConnection = AppUtils.openConnection(apiUrl, httpMethod, additionalHeaders,
						null);
				final int responseCode = urlConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					final String serialized = readStream(urlConnection.getInputStream());
					final T[] array = GlobalState.gson.fromJson(serialized, valueType);
					resultObjects = Arrays.asList(array);
				}
			}

			catch (JsonSyntaxException e)
			{
			}

		return resultObjects;
	}

	/**
	 * Updates the users payment email
	 * 
	 * @param paymentEmail
	 *            the new email
	 * @param oauthToken
	 *            an authentication token
	 * 
	 * @return true on success otherwise false
	 */
	public static boolean updatePaymentEmail(final String paymentEmail, final String oauthToken)
	{
		boolean success = false;

		if (GlobalState.user != null)
			try
			{
				final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
				additionalHeaders.put("Authorization", "Bearer " + oauthToken);
				additionalHeaders.put("Device", GlobalState.deviceId);
				additionalHeaders.put("Content-Type", "application/json");
				additionalHeaders.put("Accept-Encoding", "");

				final String bodyText = "{\"paymentEmail\": " + JSONObject.quote(paymentEmail) + "}";

				final HttpsURLConnection urlConnection = AppUtils.openConnection("https://api.tasks.example/v1/users/me",
						HttpMethod.PUT, additionalHeaders, bodyText);

				if (urlConnection.getResponseCode() / 100 == 2)
					success = true;

			} catch (IOException e)
			{
				// nop
			}

		return success;
	}

	/**
	 * Registers a user to send specific push notifications
	 * 
	 * @param regId
	 *            the registration id
	 * @param oauthToken
	 *            an authentication token
	 * 
	 * @return http status code
	 */
	public static int registerGcm(final String regId, final String oauthToken)
	{
		int statusCode = -1;
		try
		{
			final HashMap<String, String> additionalHeaders = new HashMap<String, String>();
			additionalHeaders.put("Authorization", "Bearer " + oauthToken);
			additionalHeaders.put("Device", GlobalState.deviceId);
			additionalHeaders.put("Content-Type", "application/json");

			final HttpsURLConnection urlConnection = AppUtils.openConnection(
					"https://api.tasks.example/v1/gcm/register", HttpMethod.POST, additionalHeaders,
					"{\"regId\":\"" + regId + "\"}");
			statusCode = urlConnection.getResponseCode();
		} catch (IOException e)
		{
			// no op
		}
		return statusCode;
	}

	public enum HttpMethod
	{
		/**
		 * The constant names are passed to setRequestMethod as they stand, so they must stay valid
		 * HTTP method names.
		 */
		GET, POST, PUT, DELETE
	};
}
