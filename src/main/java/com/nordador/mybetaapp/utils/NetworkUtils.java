/*
 * Blocking HTTP GET and POST helpers that return a 200 response body as a string and turn other
 * outcomes into exceptions, plus a connectivity test. Each request takes a number from a shared
 * atomic counter and logs under it. It then fails fast with NoNetworkException when
 * isAnyNetworkConnected finds no network, opens an HttpURLConnection, and applies
 * prepareConnection's shared headers and timeouts. Finally it reads code, headers and body, and
 * closes the stream and disconnects on every path. Android forbids network calls on the main
 * thread, so these belong on a background thread.
 */
package com.nordador.mybetaapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.nordador.mybetaapp.ApplicationState;
import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.server.service.impl.BetaServerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    private static final boolean SIMULATE_LOW_LATENCY = false;

    /**
     * Returns the body for a 200 response; a readable non-200 response becomes
     * BadHttpResponseCodeException carrying code and body, and IO failures are logged and rethrown
     * unchanged.
     */
    public static String get(String url)
            throws IOException, BadHttpResponseCodeException, NoNetworkException {
        String result;

        int requestNumber = REQUEST_COUNTER.incrementAndGet();

        log(requestNumber,"GET " + url);

        // Checked before any connection is opened, so an offline call throws NoNetworkException
        // without touching the URL.
        ensureNetwork();

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        try {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            // Must precede getRequestProperties and getResponseCode, since HttpURLConnection
            // rejects method and header changes once connected.
            prepareConnection(connection, false);

            // Read before the request is sent; HttpURLConnection throws IllegalStateException for
            // getRequestProperties after connecting.
            Map<String, List<String>> requestProperties = connection.getRequestProperties();
            for (Map.Entry<String, List<String>> entry : requestProperties.entrySet()){
                log(requestNumber,"GET: request header: " + entry.getKey() + " = " + entry.getValue());
            }

            // getResponseCode connects and sends the request, so every earlier step configures an
            // unconnected connection.
            int responseCode = connection.getResponseCode();
            log(requestNumber,"GET: response code = " + responseCode);

            Map<String, List<String>> headerFields = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()){
                log(requestNumber,"GET: response header: " + entry.getKey() + " = " + entry.getValue());
            }

            // For status codes of 400 and above HttpURLConnection throws an IOException here
            // rather than returning the body, so those responses reach the catch block below.
            inputStream = connection.getInputStream();
            String responseStr = IOUtils.getStringFromStream(inputStream, "UTF-8");
            log(requestNumber,"GET: response body = " + responseStr);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = responseStr;
            } else{
                throw new BadHttpResponseCodeException(responseCode, responseStr);
            }
        }
        catch (IOException e) {
            // Logged with the request number and rethrown so callers, for example through
            // NetworkTaskErrors.getErrorType, can classify the failure.
            logE(requestNumber,"GET: " + url + ", got error " + e);

            throw e;
        }
        finally {
            IOUtils.close(inputStream);
            // Connection stays null when URL parsing or opening failed, so there is nothing to
            // disconnect.
            if (connection != null){
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Caps the logged POST body: 1500 characters log as the first 1000 followed by ".. (+500
     * chars)"; the full data is still sent.
     */
    private static final int MAX_LEN_OF_POST_DATA_TO_LOG = 1000;

    public static String post(String url, String postData)
            throws IOException, BadHttpResponseCodeException, NoNetworkException {
        String result;

        int requestNumber = REQUEST_COUNTER.incrementAndGet();

        String postDataStr;
        // A null postData fails here with NullPointerException, after a request number was already
        // consumed.
        int postDataLen = postData.length();
        if (postDataLen > MAX_LEN_OF_POST_DATA_TO_LOG){
            postDataStr = postData.substring(0, MAX_LEN_OF_POST_DATA_TO_LOG) +
                    ".. (+" + (postDataLen - MAX_LEN_OF_POST_DATA_TO_LOG) + " chars)";
        } else{
            postDataStr = postData;
        }
        log(requestNumber,"POST: url = " + url + ", postData = " + postDataStr);

        ensureNetwork();

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        try {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            // Passing true sets POST, a JSON Content-Type and doOutput, which getOutputStream
            // requires.
            prepareConnection(connection, true);

            Map<String, List<String>> requestProperties = connection.getRequestProperties();
            for (Map.Entry<String, List<String>> entry : requestProperties.entrySet()){
                log(requestNumber,"POST: request header: " + entry.getKey() + " = " + entry.getValue());
            }

            OutputStream writer = null;
            try {
                writer = connection.getOutputStream();
                // Encoded as UTF-8 bytes; the finally block still releases the stream when write
                // or flush throws.
                writer.write(postData.getBytes(StandardCharsets.UTF_8));
                writer.flush();
                writer.close();
            } finally {
                IOUtils.close(writer);
            }

            int responseCode = connection.getResponseCode();
            log(requestNumber,"POST: response code = " + responseCode);

            Map<String, List<String>> headerFields = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()){
                log(requestNumber,"POST: response header: " + entry.getKey() + " = " + entry.getValue());
            }

            inputStream = connection.getInputStream();
            String responseStr = IOUtils.getStringFromStream(inputStream, "UTF-8");
            log(requestNumber,"POST: response body = " + responseStr);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = responseStr;
            } else {
                throw new BadHttpResponseCodeException(responseCode, responseStr);
            }
        }
        catch (IOException e) {
            logE(requestNumber,"POST: " + url + ", got error " + e);
            // Repeats the truncated payload so it appears next to the error in the log.
            log(requestNumber,"POST: " + url + ", postData = " + postDataStr);

            throw e;
        }
        finally {
            IOUtils.close(inputStream);
            if (connection != null){
                connection.disconnect();
            }
        }

        return result;
    }

    private static final String APPLICATION_JSON = "application/json";

    private static final String HEADER_ACCEPT = "Accept";
    private static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_USER_AGENT = "User-Agent";

    private static final String HTTP_GET = "GET";
    private static final String HTTP_POST = "POST";

    /**
     * Sets 15000 ms connect and read timeouts, a JSON Accept header, the locale from
     * BetaServerService, and app, OS, device and screen headers. For POST it also sets a JSON
     * Content-Type and enables output. It must run before the connection connects;
     * setRequestMethod can throw ProtocolException.
     */
    public static void prepareConnection(HttpURLConnection connection, boolean postMethod)
            throws ProtocolException {
        Context context = ApplicationState.getAppContext();
        connection.setReadTimeout(15 * 1000);
        connection.setConnectTimeout(15 * 1000);

        connection.setRequestProperty(HEADER_ACCEPT, APPLICATION_JSON);
        connection.setRequestProperty(HEADER_ACCEPT_LANGUAGE, BetaServerService.getInstance().getLocale());

        // The same value feeds the version header and the User-Agent, so both change together.
        String appVersion = "01.31.00";
        connection.setRequestProperty("X-App-Betaconnect", appVersion);
        connection.setRequestProperty(HEADER_USER_AGENT, "BetaConnect Android v. " + appVersion);
        connection.setRequestProperty("X-App-Hardware", Build.MODEL);
        connection.setRequestProperty("X-App-OS", "android");
        connection.setRequestProperty("X-App-OS_Version", Build.VERSION.RELEASE);
        connection.setRequestProperty("X-App-Bluetooth_version", BetaAppUtils.getBluetoothVersion(context));
        connection.setRequestProperty("X-App-Screen_size", BetaAppUtils.getScreenSizeCategory(context));
        connection.setRequestProperty("X-App-Screen_density", BetaAppUtils.getScreenDensityClassification(context));
        connection.setRequestProperty("X-App-Api_level", Integer.toString(Build.VERSION.SDK_INT));

        if (postMethod){
            connection.setRequestMethod(HTTP_POST);
            connection.setRequestProperty(HEADER_CONTENT_TYPE, APPLICATION_JSON);
            connection.setDoOutput(true);
        } else{
            connection.setRequestMethod(HTTP_GET);
        }
    }

    /**
     * Atomic so concurrent callers get distinct numbers; the first request logs as #1.
     */
    private static final AtomicInteger REQUEST_COUNTER = new AtomicInteger(0);

    /**
     * On Pie and later it returns true when any known network reports NET_CAPABILITY_INTERNET,
     * which means the network claims Internet access rather than that access was verified. On
     * older versions only the active network's connected state counts. No networks at all yields
     * false.
     */
    public static boolean isAnyNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) ApplicationState.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean ret;
        if (BetaAppUtils.isAtLeastPie()){
            boolean internetConnectivityAvailable = false;
            Network[] networks = connMgr.getAllNetworks();
            for (Network network : networks){
                NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(network);
                Logger.d(TAG, "isAnyNetworkConnected: assessing networkCapabilities " + networkCapabilities);
                // getNetworkCapabilities returns null for a network the system no longer knows, so
                // such entries are skipped.
                if (networkCapabilities != null){
                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)){
                        internetConnectivityAvailable = true;
                        break;
                    }
                }
            }
            Logger.d(TAG, "isAnyNetworkConnected: internetConnectivityAvailable = "
                    + internetConnectivityAvailable);
            ret = internetConnectivityAvailable;
        } else{
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            Logger.d(TAG, "isAnyNetworkConnected: activeNetworkInfo: " + activeNetwork);
            // A null active network means there is no default network and is treated as offline.
            ret = activeNetwork != null && activeNetwork.isConnected();
        }
        return ret;
    }

    public static void ensureNetwork() throws NoNetworkException {
        if (!isAnyNetworkConnected()){
            throw new NoNetworkException();
        }
    }

    /**
     * Sleeps for the given milliseconds and turns an interruption into an unchecked
     * CancellationException, so callers need not declare InterruptedException.
     */
    private static void delay(long delayMs) {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            Logger.d(TAG, "delay has been interrupted with " + e);
            throw new CancellationException(TAG +
                    ".delay() has been interrupted");
        }
    }

    /**
     * The request number prefix lets log lines of interleaved concurrent requests be told apart.
     */
    private static void log(int requestNumber, String message){
        Logger.d(TAG, "Request #" + requestNumber + " - " + message);
    }

    private static void logE(int request, String message) {
        Logger.e(TAG, "Request #" + request + " - " + message);
    }

}
