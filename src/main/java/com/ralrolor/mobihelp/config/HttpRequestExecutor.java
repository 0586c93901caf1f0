/*
 * Sends one ApiRequest and hands back the raw response stream. execute builds the address from
 * ApiClient.INSTANCE's host and the request's path. It copies the request's headers, adds the
 * credential headers the request asks for, and, for any method but GET, writes the params as a
 * form or multipart body. The connection field is shared by execute, the write helpers and close,
 * so the helpers run only inside execute, and close disconnects whatever the last execute opened.
 */
package com.ralrolor.mobihelp.config;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Sends one ApiRequest to ApiClient's host over HttpURLConnection. App credentials go as
 * X-App-Id / X-App-Secret headers, the user's API key as Basic auth (key, "X"). POST and PUT
 * params go as form fields: urlencoded, or multipart when the request has files.
 */
public class HttpRequestExecutor {

  private final ApiRequest request;
  private final HttpMethod method;
  private HttpURLConnection connection;

  public HttpRequestExecutor(ApiRequest request, HttpMethod method) {
    this.request = request;
    this.method = method;
  }

  /**
   * Returns the body; for a status of 400 or more, the error body.
   */
  public InputStream execute() throws IOException {
    ApiClient client = ApiClient.INSTANCE;
    // The request's url is a path relative to the client's host, joined to it with a single slash.
    URL url = new URL(client.getHost() + "/" + request.getUrl());
    connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod(method.name());
    // addRequestProperty keeps repeated names. The credential headers below use
    // setRequestProperty, so they replace any header of the same name added here.
    for (RequestParam header : request.getHeaders()) {
      connection.addRequestProperty(header.getName(), header.getValue());
    }
    // A request can carry both kinds of credentials, and each adds its own headers.
    if (request.hasAppAuth()) {
      connection.setRequestProperty("X-App-Id", client.getAppId());
      connection.setRequestProperty("X-App-Secret", client.getAppSecret());
    }
    if (request.hasUserAuth()) {
      // Basic credentials are the API key, a colon and X. For example, key abc is sent as the
      // Base64 of "abc:X", without line breaks.
      byte[] credentials = (client.getApiKey() + ":X").getBytes(Charsets.DEFAULT_CHARSET);
      connection.setRequestProperty("Authorization",
          "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));
    }
    // setDoOutput must be called before getOutputStream, which both writers call.
    if (method != HttpMethod.GET) {
      connection.setDoOutput(true);
      if (request.hasFiles()) {
        writeMultipart();
      } else {
        writeForm();
      }
    }
    // getResponseCode sends the request and waits for the status. For a status of 400 or more,
    // getInputStream would throw, so the error stream is returned; it can be null when the error
    // has no body.
    if (connection.getResponseCode() >= 400) {
      return connection.getErrorStream();
    }
    return connection.getInputStream();
  }

  private void writeForm() throws IOException {
    StringBuilder body = new StringBuilder();
    for (RequestParam param : request.getQueryParams()) {
      if (body.length() > 0) {
        body.append("&");
      }
      // Names and values are URL-encoded, so a value "a b&c" is sent as a+b%26c.
      body.append(URLEncoder.encode(param.getName(), "UTF-8")).append("=")
          .append(URLEncoder.encode(valueOf(param), "UTF-8"));
    }
    // Set before write opens the output stream, because headers cannot change once the connection
    // is open.
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    write(body.toString().getBytes(Charsets.DEFAULT_CHARSET));
  }

  private void writeMultipart() throws IOException {
    // The UUID's dashes are removed, leaving 32 hex characters after the prefix. This makes a
    // clash with the body text unlikely.
    String boundary = "----mobihelp" + UUID.randomUUID().toString().replace("-", "");
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    OutputStream out = connection.getOutputStream();
    try {
      // Text fields come first, each as its own part, and then the files.
      for (RequestParam param : request.getQueryParams()) {
        writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
            + param.getName() + "\"\r\n\r\n" + valueOf(param) + "\r\n");
      }
      for (RequestFile part : request.getFiles()) {
        File file = part.getFile();
        if (file == null) {
          continue;
        }
        // The type is guessed from the file name's extension. An unknown extension falls back to
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
            + part.getName() + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
            + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
        InputStream in = new FileInputStream(file);
        try {
          // The file is copied in 8 KB chunks, so it is never held whole in memory.
          byte[] buffer = new byte[8192];
          int read;
          while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
          }
        } finally {
          // Each file's stream is closed even if the copy fails part way.
          in.close();
        }
        // A CRLF ends the file's bytes before the next boundary line.
        writeText(out, "\r\n");
      }
      // The boundary with two trailing dashes ends the multipart body.
      writeText(out, "--" + boundary + "--\r\n");
    } finally {
      out.close();
    }
  }

  private static void writeText(OutputStream out, String text) throws IOException {
    out.write(text.getBytes(Charsets.DEFAULT_CHARSET));
  }

  private void write(byte[] body) throws IOException {
    OutputStream out = connection.getOutputStream();
    try {
      out.write(body);
    } finally {
      out.close();
    }
  }

  // A null value is sent as an empty one.
  private static String valueOf(RequestParam param) {
    return param.getValue() == null ? "" : param.getValue();
  }

  public void close() {
    // Calling close before execute does nothing.
    if (connection != null) {
      connection.disconnect();
    }
  }
}
