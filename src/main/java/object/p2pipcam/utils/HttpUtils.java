/*
 * Sends JSON POST requests and GET requests over HttpURLConnection and returns the response body
 * as a string. Both methods share one result convention: the body text on HTTP 200, "-1" on any
 * other status, and "err: " plus the message on IOException. The connection is disconnected in
 * every case. The short overloads use a 3000 ms connect and read timeout.
 */
package object.p2pipcam.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    public static String submitPostData(String requestUrl,String token, String json,String charset){
        return submitPostData(requestUrl, token, json, charset, 3000);
    }

    /**
     * The JSON is encoded in the given charset; an unsupported charset leaves the body empty, and
     * the request is still sent with Content-Length 0. The "super-token" header is added only for
     * a non-null token.
     */
    public static String submitPostData(String requestUrl,String token, String json,String charset,int connTimeout) {
        LuLog.i("httpUtils", "request url: " + requestUrl + " <---->json is " + json);
        String result = "";
        byte[] data = new byte[0];
        try {
            data = json.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        HttpURLConnection conn = null;
        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(connTimeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Length",
                    String.valueOf(data.length));
            if (token != null) {
                conn.setRequestProperty("super-token", token);
            }
            OutputStream os = conn.getOutputStream();
            try {
                os.write(data);
            } finally {
                os.close();
            }
            // Called after the output stream is closed, so the full body has been written before
            // the status is read.
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                InputStream in = conn.getInputStream();
                try {
                    result = dealResponseResult(in);
                } finally {
                    closeQuietly(in);
                }
            }else{
                result = "-1";
            }

        } catch (IOException e) {

            e.printStackTrace();
            result="err: "+e.getMessage();

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Copies the stream in 1024-byte chunks until end of stream. A read error returns what was
     * read so far. Decoding uses the platform default charset, not the request's charset.
     */
    public static String dealResponseResult(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            int rsz;
            while ((rsz = inputStream.read(buf)) != -1) {
                out.write(buf, 0, rsz);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String resultData = new String(out.toByteArray());
        LuLog.d("HttpUtils", resultData);
        return resultData;
    }

    /**
     * Close failures are ignored, so they cannot replace a result already read.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String getData(String requestUrl,String token, String json,String charset){
        return getData(requestUrl, token, json, charset, 3000);
    }

    /**
     * The json argument is only logged, not sent. The "super-token" header is set without a null
     * check, and failures are not printed, only returned.
     */
    public static String getData(String requestUrl,String token, String json,String charset,int connTimeout) {
        LuLog.i("httpUtils", "get request url: " + requestUrl + " <---->json is " + json);
        String result = "";

        HttpURLConnection conn = null;
        try {

            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(connTimeout);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("super-token", token);
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                InputStream in = conn.getInputStream();
                try {
                    result = dealResponseResult(in);
                } finally {
                    closeQuietly(in);
                }
            }else{
                result = "-1";
            }

        } catch (IOException e) {
            result="err: "+e.getMessage();

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

}
