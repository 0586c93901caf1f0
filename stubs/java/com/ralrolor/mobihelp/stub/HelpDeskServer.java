/*
 * A stand-in for the help-desk server that this library talks to, which can't be had. A small working
 * server on the JDK's com.sun.net.httpserver, listening on loopback; its state is in memory: registered
 * apps, users and their API keys, tickets and notes per device, solutions loaded from a JSON data file,
 * votes. It serves the endpoints the client calls and computes every answer from
 * its state and the request. Tests start it in-process; main() starts it for the example.
 */
package com.ralrolor.mobihelp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The help-desk server stand-in: start(), getBaseUrl(), stop(), and the agent's side of the state. */
public class HelpDeskServer {

  private static final Charset UTF8 = Charset.forName("UTF-8");
  /** Ticket status of a new ticket (open); 4 is resolved, 5 closed. */
  private static final int STATUS_OPEN = 2;
  private static final int STATUS_CLOSED = 5;
  /** Source recorded for notes the agent writes through agentReply. */
  private static final int AGENT_NOTE_SOURCE = 2;

  /** A file received in a form part. */
  public static class Upload {
    public long id;
    public final String param;
    public final String fileName;
    public final String contentType;
    public final byte[] bytes;

    Upload(String param, String fileName, String contentType, byte[] bytes) {
      this.param = param;
      this.fileName = fileName;
      this.contentType = contentType;
      this.bytes = bytes;
    }
  }

  /** One note of a ticket: the end user's (incoming) or the agent's. */
  public static class Note {
    public long id;
    public boolean isPrivate;
    public boolean incoming;
    public String body;
    public String createdAt;
    public int source;
    public final List<Upload> files = new ArrayList<Upload>();
  }

  /** One ticket; fields holds every form field of its creation under its literal key. */
  public static class Ticket {
    public long displayId;
    public long requesterId;
    public String externalId;
    public String subject;
    public String description;
    public int status;
    public String createdAt;
    public String updatedAt;
    public final Map<String, String> fields = new LinkedHashMap<String, String>();
    public final List<Upload> files = new ArrayList<Upload>();
    public final List<Note> notes = new ArrayList<Note>();
  }

  private static class User {
    long id;
    String name;
    String email;
    String externalId;
    String apiKey;
  }

  private final HttpServer http;
  /** Serves the attachments over https once serveAttachmentsOverHttps is called; null before. */
  private HttpsServer https;
  private final Set<String> apps = new HashSet<String>();
  private final List<User> users = new ArrayList<User>();
  private final Map<Long, Ticket> tickets = new LinkedHashMap<Long, Ticket>();
  private final Map<Long, Upload> uploads = new HashMap<Long, Upload>();
  private final Map<Long, int[]> votes = new HashMap<Long, int[]>();
  private final Map<String, Object> config = new LinkedHashMap<String, Object>();
  private final Set<Long> articleIds = new HashSet<Long>();
  private JSONArray solutions = new JSONArray();
  private Instant solutionsChanged = Instant.now().truncatedTo(ChronoUnit.SECONDS);
  private int errorCode;
  private long lastTicketId;
  private long lastNoteId;
  private long lastUserId;
  private long lastUploadId;

  private HelpDeskServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    http.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        respond(exchange);
      }
    });
  }

  /** Starts a server on a free loopback port. */
  public static HelpDeskServer start() throws IOException {
    return start(0);
  }

  /** Starts a server on the given loopback port (0: a free one). */
  public static HelpDeskServer start(int port) throws IOException {
    HelpDeskServer server = new HelpDeskServer(port);
    server.http.start();
    return server;
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
    if (https != null) https.stop(0);
  }

  /**
   * Serves the stored attachments (only them) over https on another free loopback port, with the
   * key of a PKCS12 store (e.g. stubs/data/stub-https.p12, password "changeit", SAN IP:127.0.0.1);
   * attachment_url then points there, as the client downloads attachments over https only.
   */
  public synchronized void serveAttachmentsOverHttps(InputStream keyStore, char[] password) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(keyStore, password);
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/attachments/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        respond(exchange);
      }
    });
    https.start();
  }

  /** Replaces the solutions with those of a data file: {"categories": [{"category": {...}}, ...]}. */
  public synchronized void loadSolutions(InputStream json) throws IOException, JSONException {
    JSONArray categories = new JSONObject(new String(readAll(json), UTF8)).getJSONArray("categories");
    articleIds.clear();
    for (int c = 0; c < categories.length(); c++) {
      JSONArray folders = categories.getJSONObject(c).getJSONObject("category").getJSONArray("public_folders");
      for (int f = 0; f < folders.length(); f++) {
        JSONArray articles = folders.getJSONObject(f).getJSONArray("published_articles");
        for (int a = 0; a < articles.length(); a++) articleIds.add(articles.getJSONObject(a).getLong("id"));
      }
    }
    solutions = categories;
    solutionsChanged = Instant.now().truncatedTo(ChronoUnit.SECONDS);
  }

  /** Adds a public note from the agent (incoming false) to a ticket. */
  public synchronized Note agentReply(long ticketId, String body) {
    Ticket ticket = ticket(ticketId);
    Note note = new Note();
    note.id = ++lastNoteId;
    note.incoming = false;
    note.body = body;
    note.createdAt = now();
    note.source = AGENT_NOTE_SOURCE;
    ticket.notes.add(note);
    ticket.updatedAt = changed(ticket);
    return note;
  }

  /**
   * Adds a public note of the end user (incoming) that reached the help desk another way, e.g. by
   * email, with one file.
   */
  public synchronized Note requesterNote(long ticketId, String body, String fileName, String contentType,
      byte[] bytes) {
    Note note = agentReply(ticketId, body);
    note.incoming = true;
    note.files.addAll(store(Collections.singletonList(new Upload("attachment", fileName, contentType,
        bytes))));
    return note;
  }

  /** Sets a ticket's status as the agent would, e.g. 4 resolved, 5 closed. */
  public synchronized void setTicketStatus(long ticketId, int status) {
    Ticket ticket = ticket(ticketId);
    ticket.status = status;
    ticket.updatedAt = changed(ticket);
  }

  /** 0 for none; 20, 30 or 50 make every API call answer {"success": false, "status_code": code}. */
  public synchronized void setErrorCode(int code) {
    errorCode = code;
  }

  /** Sets a key of the config sent at device registration; null removes it. */
  public synchronized void setConfig(String key, Object value) {
    if (value == null) config.remove(key);
    else config.put(key, value);
  }

  public synchronized List<Ticket> getTickets() {
    return new ArrayList<Ticket>(tickets.values());
  }

  /** The ticket with this display id, or null. */
  public synchronized Ticket findTicket(long ticketId) {
    return tickets.get(ticketId);
  }

  /** {thumbs up, thumbs down} counted for an article. */
  public synchronized int[] getVotes(long articleId) {
    int[] count = votes.get(articleId);
    return count == null ? new int[2] : count.clone();
  }

  private Ticket ticket(long ticketId) {
    Ticket ticket = tickets.get(ticketId);
    if (ticket == null) throw new IllegalArgumentException("No ticket " + ticketId);
    return ticket;
  }

  /** An answer: HTTP status, content type, body. */
  private static class Reply {
    final int code;
    final String type;
    final byte[] body;

    Reply(int code, String type, byte[] body) {
      this.code = code;
      this.type = type;
      this.body = body;
    }

    static Reply json(int code, Object json) {
      return new Reply(code, "application/json; charset=utf-8", json.toString().getBytes(UTF8));
    }
  }

  private void respond(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      byte[] body = readAll(exchange.getRequestBody());
      synchronized (this) {
        reply = route(exchange, body);
      }
    } catch (Exception e) {
      reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF8));
    }
    exchange.getResponseHeaders().set("Content-Type", reply.type);
    exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(reply.body);
    out.close();
  }

  private Reply route(HttpExchange exchange, byte[] body) throws JSONException {
    URI uri = exchange.getRequestURI();
    String path = uri.getRawPath() == null ? "" : uri.getRawPath();
    // A host ending in '/' gives "//support/...", which the request URI reads as an authority.
    if (uri.getRawAuthority() != null && uri.getScheme() == null) path = uri.getRawAuthority() + "/" + path;
    String[] seg = path.replaceAll("/+", "/").replaceAll("^/|/$", "").split("/");
    String method = exchange.getRequestMethod();
    Map<String, String> query = query(uri.getRawQuery());
    String route = method + " " + (seg.length > 2 ? seg[0] + "/" + seg[1] + "/" + seg[2] : path);

    if (method.equals("GET") && seg.length == 3 && seg[0].equals("attachments")) {
      Upload upload = uploads.get(parseId(seg[1]));
      if (upload == null) return notFound("attachment");
      String type = upload.contentType == null ? "application/octet-stream" : upload.contentType;
      return new Reply(200, type, upload.bytes);
    }
    if (errorCode != 0) return failure(errorCode);

    String appPair = exchange.getRequestHeaders().getFirst("X-App-Id") + "\n"
        + exchange.getRequestHeaders().getFirst("X-App-Secret");
    if (route.equals("POST mobihelp/devices/register") && seg.length == 3) {
      if (exchange.getRequestHeaders().getFirst("X-App-Id") == null
          || exchange.getRequestHeaders().getFirst("X-App-Secret") == null) {
        return failure(50);
      }
      apps.add(appPair);
      return Reply.json(200, new JSONObject().put("success", true).put("config", new JSONObject(config)));
    }
    if (route.equals("POST mobihelp/users/register") && seg.length == 3) {
      if (!apps.contains(appPair)) return failure(50);
      return registerUser(FormData.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body));
    }
    if (route.startsWith("PUT mobihelp/articles/") && seg.length == 4
        && (seg[3].equals("thumbs_up") || seg[3].equals("thumbs_down"))) {
      if (!apps.contains(appPair)) return failure(50);
      long articleId = parseId(seg[2]);
      if (!articleIds.contains(articleId)) return notFound("article");
      if (!votes.containsKey(articleId)) votes.put(articleId, new int[2]);
      votes.get(articleId)[seg[3].equals("thumbs_up") ? 0 : 1]++;
      return Reply.json(200, new JSONObject().put("success", true));
    }
    if (route.equals("GET mobihelp/solutions/articles") && seg.length == 3) {
      if (!apps.contains(appPair)) return failure(50);
      Instant since = parseTime(query.get("updated_since"));
      if (since != null && !since.isBefore(solutionsChanged)) {
        return Reply.json(200, new JSONObject().put("no_update", true));
      }
      return Reply.json(200, solutions);
    }
    if (!route.equals(method + " support/mobihelp/tickets")) return notFound("endpoint");

    User user = userOf(exchange.getRequestHeaders().getFirst("Authorization"));
    if (user == null) return failure(50);
    if (method.equals("POST") && seg.length == 3) {
      return createTicket(user, FormData.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body));
    }
    if (method.equals("GET") && seg.length == 3) {
      JSONArray list = new JSONArray();
      for (Ticket t : tickets.values()) {
        if (t.requesterId == user.id && t.externalId.equals(query.get("device_uuid"))) {
          list.put(new JSONObject().put("helpdesk_ticket", ticketJson(t)));
        }
      }
      return Reply.json(200, list);
    }
    Ticket ticket = seg.length > 3 ? tickets.get(parseId(seg[3])) : null;
    if (ticket == null || ticket.requesterId != user.id) return notFound("ticket");
    if (method.equals("GET") && seg.length == 4) {
      return Reply.json(200, new JSONObject().put("helpdesk_ticket", ticketJson(ticket)));
    }
    if (method.equals("POST") && seg.length == 5 && seg[4].equals("notes")) {
      return postNote(ticket, FormData.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body));
    }
    if (method.equals("POST") && seg.length == 5 && seg[4].equals("close")) {
      ticket.status = STATUS_CLOSED;
      ticket.updatedAt = changed(ticket);
      return Reply.json(200, new JSONObject().put("success", true));
    }
    return notFound("endpoint");
  }

  /** The same external_id or email gets its same key. */
  private Reply registerUser(FormData form) throws JSONException {
    String name = orEmpty(form.fields.get("user[name]"));
    String email = orEmpty(form.fields.get("user[email]"));
    String externalId = orEmpty(form.fields.get("user[external_id]"));
    User user = null;
    for (User u : users) {
      if ((!externalId.isEmpty() && externalId.equals(u.externalId)) || (!email.isEmpty() && email.equals(u.email))) {
        user = u;
        break;
      }
    }
    if (user == null) {
      user = new User();
      user.id = ++lastUserId;
      user.apiKey = UUID.randomUUID().toString().replace("-", "");
      users.add(user);
    }
    user.name = name;
    user.email = email;
    user.externalId = externalId;
    return Reply.json(200, new JSONObject().put("status_code", 0)
        .put("user", new JSONObject().put("api_key", user.apiKey)));
  }

  /** Fields are read under their literal keys; every file part is stored with the ticket. */
  private Reply createTicket(User user, FormData form) throws JSONException {
    Ticket ticket = new Ticket();
    ticket.displayId = ++lastTicketId;
    ticket.requesterId = user.id;
    ticket.externalId = orEmpty(form.fields.get("helpdesk_ticket[external_id]"));
    ticket.subject = orEmpty(form.fields.get("helpdesk_ticket[subject]"));
    ticket.description = orEmpty(form.fields.get("helpdesk_ticket[ticket_body_attributes[description]]"));
    ticket.status = STATUS_OPEN;
    ticket.createdAt = now();
    ticket.updatedAt = ticket.createdAt;
    ticket.fields.putAll(form.fields);
    ticket.files.addAll(store(form.files));
    tickets.put(ticket.displayId, ticket);
    return Reply.json(200, new JSONObject().put("success", true)
        .put("ticket", new JSONObject().put("helpdesk_ticket", ticketJson(ticket))));
  }

  /** The note is the end user's unless the form says otherwise. */
  private Reply postNote(Ticket ticket, FormData form) throws JSONException {
    Note note = new Note();
    note.id = ++lastNoteId;
    note.isPrivate = "true".equals(form.fields.get("helpdesk_note[private]"));
    note.incoming = !"false".equals(form.fields.get("helpdesk_note[incoming]"));
    note.body = orEmpty(form.fields.get("helpdesk_note[note_body_attributes][body]"));
    note.createdAt = now();
    note.source = (int) parseId(form.fields.get("helpdesk_note[source]"));
    note.files.addAll(store(form.files));
    ticket.notes.add(note);
    ticket.updatedAt = changed(ticket);
    return Reply.json(200, new JSONObject().put("success", true)
        .put("item", new JSONObject().put("note", noteJson(note))));
  }

  private List<Upload> store(List<Upload> files) {
    for (Upload upload : files) {
      upload.id = ++lastUploadId;
      uploads.put(upload.id, upload);
    }
    return files;
  }

  private JSONObject ticketJson(Ticket t) throws JSONException {
    JSONArray notes = new JSONArray();
    for (Note note : t.notes) notes.put(new JSONObject().put("note", noteJson(note)));
    return new JSONObject().put("display_id", t.displayId).put("status", t.status)
        .put("subject", t.subject).put("description", t.description)
        .put("created_at", t.createdAt).put("updated_at", t.updatedAt)
        .put("requester_id", t.requesterId).put("notes", notes);
  }

  private JSONObject noteJson(Note n) throws JSONException {
    JSONArray attachments = new JSONArray();
    for (Upload u : n.files) {
      attachments.put(new JSONObject().put("id", u.id).put("content_file_name", u.fileName)
          .put("attachment_url", (https == null ? getBaseUrl()
              : "https://127.0.0.1:" + https.getAddress().getPort()) + "/attachments/" + u.id + "/" + encode(u.fileName)));
    }
    return new JSONObject().put("id", n.id).put("private", n.isPrivate).put("incoming", n.incoming)
        .put("body", n.body).put("created_at", n.createdAt).put("source", n.source)
        .put("attachments", attachments);
  }

  /** The user whose key is in "Basic base64(apiKey:X)", or null. */
  private User userOf(String authorization) {
    if (authorization == null || !authorization.startsWith("Basic ")) return null;
    String pair;
    try {
      pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), UTF8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    String key = pair.indexOf(':') < 0 ? pair : pair.substring(0, pair.indexOf(':'));
    for (User u : users) {
      if (u.apiKey.equals(key)) return u;
    }
    return null;
  }

  private static Reply failure(int statusCode) throws JSONException {
    return Reply.json(200, new JSONObject().put("success", false).put("status_code", statusCode));
  }

  private static Reply notFound(String what) throws JSONException {
    return Reply.json(404, new JSONObject().put("success", false)
        .put("errors", new JSONObject().put("message", "No such " + what)));
  }

  /** The client percent-encodes query values, a space as %20, so a '+' left as is stays a '+'. */
  private static Map<String, String> query(String raw) {
    Map<String, String> query = new HashMap<String, String>();
    if (raw != null) FormData.pairs(raw, false, query);
    return query;
  }

  /** RFC 3339 with Z or an offset, where the '+' of an offset may have become a space; else null. */
  private static Instant parseTime(String value) {
    if (value == null) return null;
    try {
      return OffsetDateTime.parse(value.trim().replace(' ', '+')).toInstant();
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  private static long parseId(String value) {
    try {
      return Long.parseLong(value == null ? "" : value.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static String now() {
    return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
  }

  /** A changed ticket's updated_at: later than the one before, even within one second. */
  private static String changed(Ticket ticket) {
    Instant previous = Instant.parse(ticket.updatedAt);
    Instant now = Instant.parse(now());
    return (now.isAfter(previous) ? now : previous.plusSeconds(1)).toString();
  }

  private static String encode(String fileName) {
    try {
      return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String orEmpty(String value) {
    return value == null ? "" : value;
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    return out.toByteArray();
  }

  /** Starts the server: [port] [solutions.json], default a free port and stubs/data/solutions.json. */
  public static void main(String[] args) throws Exception {
    int port = 0;
    String data = "stubs/data/solutions.json";
    for (String arg : args) {
      if (arg.matches("\\d+")) port = Integer.parseInt(arg);
      else data = arg;
    }
    HelpDeskServer server = start(port);
    InputStream in = new FileInputStream(data);
    try {
      server.loadSolutions(in);
    } finally {
      in.close();
    }
    System.out.println(server.getBaseUrl());
    Thread.currentThread().join();
  }
}
