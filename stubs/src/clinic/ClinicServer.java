package clinic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the clinic's server, which can't be had here: a small working replacement on the
 * JDK's HttpServer, on a free loopback port. It issues tokens to the users of its data file (the
 * system property clinic.data, stubs/clinic.json by default), refuses /api/ calls without one,
 * answers the appointment calls from that file, keeps what AddMessage and AddRate post in memory,
 * and serves the data's content/ folder and the uploads under /Content/name.
 */
public class ClinicServer {
    private static final String DENIED = "Authorization has been denied for this request.";
    private final HttpServer server;
    private final JSONObject data;
    private final File content;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** The ratings posted so far. */
    public final JSONArray rates = new JSONArray();

    public ClinicServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF_8));
        content = new File(dataFile.getAbsoluteFile().getParentFile(), "content");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ClinicServer start() throws IOException, JSONException {
        return new ClinicServer(new File(System.getProperty("clinic.data", "stubs/clinic.json")));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The appointment with that id, as the server holds it now, or null. */
    public JSONObject appointment(int id) throws JSONException {
        JSONArray all = data.getJSONArray("appointments");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        }
        return null;
    }

    public byte[] file(String name) throws IOException {
        File file = new File(content, name);
        return uploads.containsKey(name) ? uploads.get(name) : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            if (path.startsWith("/Content/")) {
                byte[] file = file(path.substring(9));
                if (file == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, URLConnection.guessContentTypeFromName(path), file);
                }
            } else if (path.equals("/token")) {
                token(ex, form(new String(body, UTF_8)));
            } else if (!tokens.contains(auth.replaceFirst("(?i)^bearer ", ""))) {
                send(ex, 401, new JSONObject().put("Message", DENIED));
            } else if (path.equals("/api/Appointments/GetAppointment")) {
                getAppointment(ex, appointment(Integer.parseInt(query.get("id"))));
            } else if (path.equals("/api/Appointments/GetMessages")) {
                getMessages(ex, appointment(Integer.parseInt(query.get("AppointmentId"))));
            } else if (path.equals("/api/Message/AddMessage")) {
                addMessage(ex, appointment(Integer.parseInt(query.get("AppointmentId"))),
                        multipart(ex.getRequestHeaders().getFirst("Content-Type"), body));
            } else if (path.equals("/api/Rates/AddRate")) {
                addRate(ex, new JSONObject(new String(body, UTF_8)));
            } else {
                send(ex, 404, new JSONObject().put("Message", "No such call."));
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException, JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if ("password".equals(form.get("grant_type")) && user.getString("email").equals(form.get("username"))
                    && user.getString("password").equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(ex, 200, new JSONObject().put("access_token", token).put("token_type", "bearer"));
                return;
            }
        }
        send(ex, 400, new JSONObject().put("error", "invalid_grant"));
    }

    private void getAppointment(HttpExchange ex, JSONObject appointment) throws IOException, JSONException {
        if (appointment == null) {
            send(ex, 404, new JSONObject().put("Message", "No such appointment."));
            return;
        }
        JSONArray attachments = new JSONArray();
        JSONArray given = appointment.getJSONArray("attachments");
        for (int i = 0; i < given.length(); i++) {
            attachments.put(new JSONObject().put("AttachementDate", given.getJSONObject(i).getString("date"))
                    .put("FileName", given.getJSONObject(i).getString("file")));
        }
        send(ex, 200, new JSONObject().put("IsFinished", appointment.getBoolean("finished"))
                .put("Problem", appointment.getString("problem"))
                .put("AppointmentDate", appointment.getString("date")).put("Attachements", attachments));
    }

    private void getMessages(HttpExchange ex, JSONObject appointment) throws IOException, JSONException {
        JSONArray messages = new JSONArray();
        JSONArray given = appointment.getJSONArray("messages");
        for (int i = 0; i < given.length(); i++) {
            JSONObject message = given.getJSONObject(i);
            messages.put(new JSONObject().put("IsReplay", message.getBoolean("reply"))
                    .put("IshasAttachement", message.has("file"))
                    .put("Message", message.optString("text"))
                    .put("FileName", message.has("file") ? url() + "/Content/" + message.getString("file") : JSONObject.NULL));
        }
        send(ex, 200, messages);
    }

    private synchronized void addMessage(HttpExchange ex, JSONObject appointment, Map<String, String[]> parts)
            throws IOException, JSONException {
        JSONObject message = new JSONObject().put("reply", false).put("text", parts.get("body")[1]);
        Object fileName = JSONObject.NULL;
        String[] attachment = parts.get("attachment");
        if (attachment != null) {
            String name = "upload-" + (uploads.size() + 1) + attachment[0].replaceAll("^[^.]*", "");
            uploads.put(name, attachment[1].getBytes(ISO_8859_1));
            message.put("file", name);
            fileName = url() + "/Content/" + name;
        }
        JSONArray messages = appointment.getJSONArray("messages");
        messages.put(message);
        send(ex, 200, new JSONObject().put("id", messages.length()).put("body", message.getString("text"))
                .put("fileName", fileName));
    }

    private synchronized void addRate(HttpExchange ex, JSONObject rate) throws IOException, JSONException {
        rates.put(rate);
        send(ex, 200, new JSONObject().put("Id", rates.length()).put("Title", rate.getString("title"))
                .put("Body", rate.getString("Body")).put("RateValue", rate.getDouble("RateValue")));
    }

    /** The parts of a multipart form by name: the file name (null for a field) and the content. */
    private static Map<String, String[]> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, String[]> parts = new HashMap<>();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), value = part.substring(split + 4, part.length() - 2);
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            parts.put(name.group(1), file.find() ? new String[]{file.group(1), value}
                    : new String[]{null, new String(value.getBytes(ISO_8859_1), UTF_8)});
        }
        return parts;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }
}
