/*
 * Sends blocking HTTP GET or form POST requests with fixed headers and the current user's token.
 * It returns the UTF-8 body only for a 200 response, and null for any other status or any
 * exception.
 */
package com.syrarel.leitea.util;

import com.syrarel.leitea.manager.ManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步的 HTTP 请求（请在非 UI 线程调用），失败时返回 null
 */
public class URLConnectionUtil {

    /**
     * Applied to both connect and read, so each phase can wait up to 60 seconds.
     */
    private static final int TIME_OUT = 60 * 1000;

    public static String doGet(String url) {
        return request(url, "GET", null);
    }

    /**
     * @param formParams 表单格式的请求体，如 "a=1&b=2"
     */
    public static String doPost(String url, String formParams) {
        return request(url, "POST", formParams);
    }

    private static String request(String url, String method, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);
            connection.setRequestProperty("User-Agent", "ANDROID");
            connection.setRequestProperty("role", "8");
            // If there is no user or token, or reading them throws, the Authorization header is
            // simply omitted.
            String token = currentToken();
            if (token != null) {
                connection.setRequestProperty("Authorization", String.format("oauth2 %s", token));
            }
            // Only POST passes a body, since GET sends null. Output and the form content type are
            // therefore set only for POST.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200, including other 2xx codes, returns null without reading
            // the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            in.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String currentToken() {
        try {
            return ManagerFactory.managerFactory().accountManager().getUser().getToken();
        } catch (Exception e) {
            return null;
        }
    }
}
