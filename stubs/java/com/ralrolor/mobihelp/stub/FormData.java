/*
 * Part of a stand-in for the help-desk server that this library talks to, which can't be had (state in
 * memory, see HelpDeskServer). This reads the form bodies the client posts: x-www-form-urlencoded or
 * multipart/form-data, keys taken literally (no nested parsing), file parts kept as uploads.
 */
package com.ralrolor.mobihelp.stub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The fields and file parts of one posted form. */
final class FormData {

  private static final Charset UTF8 = Charset.forName("UTF-8");
  private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

  /** Plain fields by their literal key; a repeated key keeps its last value. */
  final Map<String, String> fields = new LinkedHashMap<String, String>();
  /** File parts in the order sent. */
  final List<HelpDeskServer.Upload> files = new ArrayList<HelpDeskServer.Upload>();

  /** Parses a body by its Content-Type; anything not multipart is read as urlencoded. */
  static FormData parse(String contentType, byte[] body) {
    FormData form = new FormData();
    String boundary = contentType == null ? null : param(contentType, "boundary");
    if (contentType != null && contentType.toLowerCase().startsWith("multipart/") && boundary != null) {
      form.readMultipart(body, boundary);
    } else {
      pairs(new String(body, UTF8), true, form.fields);
    }
    return form;
  }

  /** Splits key=value pairs joined by '&' into the map; '+' is a space only in form bodies. */
  static void pairs(String raw, boolean plusIsSpace, Map<String, String> into) {
    for (String pair : raw.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      into.put(decode(eq < 0 ? pair : pair.substring(0, eq), plusIsSpace),
          eq < 0 ? "" : decode(pair.substring(eq + 1), plusIsSpace));
    }
  }

  private void readMultipart(byte[] body, String boundary) {
    byte[] delimiter = ("--" + boundary).getBytes(LATIN1);
    byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(LATIN1);
    int pos = indexOf(body, delimiter, 0);
    while (pos >= 0) {
      int start = pos + delimiter.length;
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
      int headEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN1), start);
      int end = headEnd < 0 ? -1 : indexOf(body, nextDelimiter, headEnd + 4);
      if (end < 0) break;
      String disposition = null;
      String type = null;
      for (String line : new String(body, start, headEnd - start, UTF8).split("\r\n")) {
        int colon = line.indexOf(':');
        if (colon < 0) continue;
        String name = line.substring(0, colon).trim();
        if (name.equalsIgnoreCase("Content-Disposition")) disposition = line.substring(colon + 1);
        if (name.equalsIgnoreCase("Content-Type")) type = line.substring(colon + 1).trim();
      }
      byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
      String name = disposition == null ? null : param(disposition, "name");
      String fileName = disposition == null ? null : param(disposition, "filename");
      if (name != null && fileName != null) {
        files.add(new HelpDeskServer.Upload(name, fileName, type, content));
      } else if (name != null) {
        fields.put(name, new String(content, UTF8));
      }
      pos = end + 2;
    }
  }

  /** A header parameter such as name="x" or boundary=y, or null. */
  static String param(String header, String key) {
    Matcher m = Pattern.compile("(?:^|;)\\s*" + Pattern.quote(key) + "=(?:\"([^\"]*)\"|([^;\\s]*))",
        Pattern.CASE_INSENSITIVE).matcher(header);
    if (!m.find()) return null;
    return m.group(1) != null ? m.group(1) : m.group(2);
  }

  /** Percent-decodes leniently; with plusIsSpace false a '+' stays a '+', as in a query string. */
  static String decode(String s, boolean plusIsSpace) {
    try {
      return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
    } catch (IllegalArgumentException e) {
      return s;
    } catch (UnsupportedEncodingException e) {
      return s;
    }
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) continue outer;
      }
      return i;
    }
    return -1;
  }
}
