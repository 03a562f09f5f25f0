/*
 * Sends one HTTP request and returns the response body as text, or the string "error" when no
 * usable body is read. sendRequest sets up a HttpURLConnection with 15-second connect and read
 * timeouts, an optional user agent and optional headers given as a JSON object string. It sends a
 * POST with a form body built by buildQuery when the map is non-empty, and a GET otherwise. For
 * status 200, 301 or 302 the body is read by readStream; any other status keeps the "error"
 * default. The connection is disconnected in the finally block whenever it was opened.
 */
package com.welbevik.lite.launch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {

    public String sendRequest(String getUrl,Map<String, String> postHash, String headers,String userAgent){
        // Stays "error" unless a 200, 301 or 302 body is read, and is reset to it by any
        // exception, so callers test for this exact string.
        String response = "error";
        HttpURLConnection httpUrlConnection = null;

        try {
            URL url = new URL(getUrl);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setInstanceFollowRedirects(true);
            httpUrlConnection.setConnectTimeout(15000);
            httpUrlConnection.setReadTimeout(15000);
            
            if(userAgent != null && !userAgent.equals("")){
            	httpUrlConnection.setRequestProperty("User-Agent", userAgent);
            }
            
            // headers must be a JSON object text such as {"Referer":"x"}, and each name becomes a
            // request property. Range and User-Agent are skipped in any letter case, so the
            // userAgent argument cannot be overridden here. If the JSON is malformed, the
            // exception is printed and the request goes on with whatever properties were already
            // set.
            if(headers != null && !headers.equals("")){
                try{
                    JSONObject headersObject = new JSONObject(headers);
                    for (int i = 0; i < headersObject.length(); i++){
                        if(!headersObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !headersObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")){
                        	httpUrlConnection.setRequestProperty(headersObject.names().getString(i), headersObject.get(headersObject.names().getString(i)).toString());
                        }
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
            else{
            	
            	// Cache-Control: no-cache is sent only when no header string is given.
            	httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
            	
            }
            
            // The method must be set and the body written before getResponseCode below, because
            // that call sends the request and reads the reply.
            if(postHash !=null && !postHash.isEmpty()) {
            	 
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);
     
                OutputStream os = httpUrlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
     
                String postData = buildQuery(postHash);
     
                writer.write(postData);
     
                writer.flush();
                writer.close();
                os.close();
            }
            else {
                httpUrlConnection.setRequestMethod("GET");
            }

            int statusCode = httpUrlConnection.getResponseCode();


            // 301 and 302 are handled like 200 and their body is read; every other code returns
            // "error" without reading anything.
            if(statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {

                InputStream inputStream = httpUrlConnection.getInputStream();

                response = readStream(inputStream);

                try {
                    // close the stream
                    inputStream.close();
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception | OutOfMemoryError e) {
            // Any failure, including an OutOfMemoryError while reading a large body, yields
            // "error".
            e.printStackTrace();
            response = "error";
        } finally {
            if (httpUrlConnection != null) httpUrlConnection.disconnect();
        }

        /*
            Return the response.
         */

        return response;
    }

    /*
        It returns a query string. Name-value pairs will be formatted accordingly.
     */

    private String buildQuery(Map<String, String> postHash) throws UnsupportedEncodingException {
        // Joins the pairs as a form-encoded query in the map's iteration order, for example
        // {"a":"1 2","b":"x&y"} gives "a=1+2&b=x%26y".
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> pair : postHash.entrySet()) {
            // The flag puts "&" between pairs only, never before the first one.
            if (first) first = false;
            else result.append("&");

            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /*
        Return a string which is produced by reading the inputStream that we got while trying to access
        the URL.
     */

    private String readStream(InputStream inputStream)
    {
        // Reads line by line through a 512-char buffer, appends "\n" after each line, then trims,
        // so "a\r\nb\r\n" becomes "a\nb".
        StringBuilder response = new StringBuilder();

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 512);

            String line;

            try {
                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                    response.append("\n");
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                // A body cut off while it is read is no answer.
                return "error";
            } finally {

                try {
                    // close the reader
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return response.toString().trim();
    }
}
