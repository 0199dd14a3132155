/*
 * Live API replacement: a small working stand-in for the live lesson server, which can't be had
 * here. It listens on this machine's loopback only, serves each path of the SDK's LiveAPIService
 * and computes every answer from the requests and its own state. Sign-in is a plain stand-in: any
 * partner user that sends a client id, a learner id and an hmac gets a token. Lessons come from
 * stubs/live-api/lessons.json, and the images they name from stubs/live-api/images.
 * The teacher's side is the plain calls startLesson, showExerciseState, nextExercise and
 * recordAssessment.
 *
 * Run alone (port 8765, as the sandbox_base_url setting names):
 *   mvn -q test-compile exec:java -Dexec.mainClass=livelessonapi.LiveApiServer -Dexec.classpathScope=test
 */
package livelessonapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveApiServer {

    public static final int DEFAULT_PORT = 8765;
    public static final long DEFAULT_SESSION_LENGTH = 30 * 60_000L;
    private static final long SLOT_LENGTH = 15 * 60_000L;
    private static final int AVAILABLE_SLOTS = 4;
    private static final List<Integer> SCORES = Arrays.asList(25, 50, 75, 100);

    /** A session request as the SDK's SessionRequest reads it; transient fields stay on the server. */
    public static class Session {
        String _id;
        String sessionType;
        String meetingId;
        Learner learner;
        String status = "Accepted";
        Long sessionStartAt;
        Long requestMadeAt;
        Long sessionReadyAt;
        Long canceledAt;
        Long sessionEndAt;
        Long learnerJoinedAt;
        Integer callQuality;
        Boolean teacherWasUnderstandable;
        Integer teacherHelpfulness;
        transient String lessonId;
        transient String meetingKey;
        transient String meetingSecret;
        transient boolean hasLessonStarted;
        transient int exerciseIndex;
        transient String exerciseState;
        transient final List<JsonObject> assessments = new ArrayList<>();

        public String status() { return status; }
        public Long learnerJoinedAt() { return learnerJoinedAt; }
        public Integer callQuality() { return callQuality; }
        public Boolean teacherWasUnderstandable() { return teacherWasUnderstandable; }
        public Integer teacherHelpfulness() { return teacherHelpfulness; }
        public String meetingKey() { return meetingKey; }
        public String meetingSecret() { return meetingSecret; }
    }

    static class Learner {
        String name;
        String photoUrl;
    }

    /** An answer other than 200, with the message the SDK reads from the error body. */
    static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final Path dataDir;
    private final long sessionLength;
    private final Map<String, JsonObject> lessons = new HashMap<>();
    /** Token to the client id it was issued for. */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** The newest server time given with assessments; later assessments are recorded after it. */
    private long lastAssessmentsServerTime;

    public LiveApiServer(int port, Path dataDir, long sessionLength) throws IOException {
        this.dataDir = dataDir;
        this.sessionLength = sessionLength;
        String baseUrl = "http://localhost:" + port + "/";
        JsonArray lessonArray = new JsonParser().parse(new String(Files.readAllBytes(dataDir.resolve("lessons.json")), StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement lesson : lessonArray) {
            resolveImageUrls(lesson, baseUrl);
            lessons.put(lesson.getAsJsonObject().get("_id").getAsString(), lesson.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new LiveApiServer(port, Paths.get("stubs", "live-api"), DEFAULT_SESSION_LENGTH).start();
        System.out.println("Live API replacement on http://localhost:" + port + "/ (Ctrl-C stops it)");
    }

    public LiveApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    // The teacher's side.

    public synchronized void startLesson(String sessionRequestId) {
        Session s = sessions.get(sessionRequestId);
        s.hasLessonStarted = true;
        s.exerciseIndex = 0;
        s.exerciseState = "PROMPT";
    }

    public synchronized void showExerciseState(String sessionRequestId, String exerciseState) {
        sessions.get(sessionRequestId).exerciseState = exerciseState;
    }

    /** Moves on to the next exercise's prompt; past the last one, no exercise is left. */
    public synchronized void nextExercise(String sessionRequestId) {
        Session s = sessions.get(sessionRequestId);
        s.exerciseIndex++;
        s.exerciseState = currentExercise(s) != null ? "PROMPT" : null;
    }

    public synchronized void recordAssessment(String sessionRequestId, int scaleResult) {
        Session s = sessions.get(sessionRequestId);
        JsonObject exercise = currentExercise(s);
        if (exercise == null || !SCORES.contains(scaleResult)) {
            throw new IllegalArgumentException("No current exercise, or a score other than 25, 50, 75 or 100.");
        }
        JsonObject assessment = new JsonObject();
        assessment.add("exercise", exercise);
        assessment.addProperty("scaleResult", scaleResult);
        assessment.addProperty("recordedAtOnServer", Math.max(now(), lastAssessmentsServerTime + 1));
        s.assessments.add(assessment);
    }

    public synchronized Session session(String sessionRequestId) {
        return sessions.get(sessionRequestId);
    }

    // The API.

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String contentType = "application/json";
        byte[] bytes;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                Path image = dataDir.resolve("images").resolve(Paths.get(path).getFileName());
                if (!Files.isRegularFile(image)) {
                    throw new HttpError(404, "No such image.");
                }
                bytes = Files.readAllBytes(image);
                contentType = "image/png";
            } else {
                Object data;
                synchronized (this) {
                    data = answer(exchange, path.substring(1).split("/"), query(exchange));
                }
                JsonObject reply = new JsonObject();
                reply.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
                JsonObject metadata = new JsonObject();
                metadata.addProperty("serverTime", now());
                reply.add("metadata", metadata);
                bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            code = e.code;
            bytes = message(e.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            bytes = message("Bad request: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private byte[] message(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return gson.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    private Object answer(HttpExchange exchange, String[] path, Map<String, String> query) throws HttpError, IOException {
        String method = exchange.getRequestMethod();
        if (path.length == 3 && path[1].equals("auth") && path[2].equals("partnerUser") && method.equals("POST")) {
            return authorize(body(exchange));
        }
        String clientId = tokens.get(exchange.getRequestHeaders().getFirst("Authorization") == null ? ""
                : exchange.getRequestHeaders().getFirst("Authorization").replaceFirst("^Bearer ", ""));
        if (clientId == null) {
            throw new HttpError(401, "A valid token is needed: authorize first.");
        }
        String resource = path.length > 1 ? path[1] : "";
        if (resource.equals("availabilities") && path.length == 2) {
            return availabilities();
        } else if (resource.equals("lessons") && path.length == 2) {
            if (!"findBySession".equals(query.get("q"))) {
                throw new HttpError(400, "Lessons are found by session: q=findBySession.");
            }
            JsonObject lesson = lessons.get(find(query.get("id")).lessonId);
            if (lesson == null) {
                throw new HttpError(404, "The session's lesson was not found.");
            }
            return lesson;
        } else if (resource.equals("exerciseAssessments") && path.length == 4) {
            return assessmentsSince(find(path[2]), Long.parseLong(path[3]));
        } else if (resource.equals("sessionRequests")) {
            if (path.length == 2 && method.equals("POST")) {
                return createSession(body(exchange));
            }
            Session s = find(path.length > 2 ? path[2] : null);
            if (path.length == 3 && method.equals("GET")) {
                return sessionReply(s);
            } else if (path.length == 3 && method.equals("PATCH")) {
                return patch(s, query);
            } else if (path.length == 4 && path[3].equals("learnerJoined") && method.equals("POST")) {
                s.learnerJoinedAt = now();
                return sessionReply(s);
            } else if (path.length == 4 && path[3].equals("sessionConfig") && method.equals("GET")) {
                return sessionConfig(s, clientId);
            } else if (path.length == 4 && path[3].equals("currentExerciseStatusIfDifferent") && method.equals("GET")) {
                return currentExerciseStatus(s, query);
            }
        }
        throw new HttpError(404, "No such path: " + exchange.getRequestURI().getPath());
    }

    private JsonObject authorize(JsonObject body) throws HttpError {
        String clientId = required(body, "clientId");
        required(body, "learnerId");
        required(body, "hmac");
        String token = UUID.randomUUID().toString();
        tokens.put(token, clientId);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return data;
    }

    /** The next slot starts after now, one a quarter of an hour. */
    private List<Long> availabilities() {
        List<Long> times = new ArrayList<>();
        long next = (now() / SLOT_LENGTH + 1) * SLOT_LENGTH;
        for (int i = 0; i < AVAILABLE_SLOTS; i++) {
            times.add(next + i * SLOT_LENGTH);
        }
        return times;
    }

    private JsonObject createSession(JsonObject body) throws HttpError {
        Session s = new Session();
        s.learner = new Learner();
        s.learner.name = required(body, "learnerName");
        s.learner.photoUrl = required(body, "learnerPhotoUrl");
        s.lessonId = required(body, "lessonId");
        required(body, "hmac");
        JsonObject lesson = lessons.get(s.lessonId);
        if (lesson == null) {
            throw new HttpError(404, "No lesson " + s.lessonId + ".");
        }
        try {
            s.sessionStartAt = body.get("sessionStartAt").getAsLong();
        } catch (RuntimeException e) {
            throw new HttpError(400, "sessionStartAt must be a time in milliseconds.");
        }
        s._id = UUID.randomUUID().toString();
        s.sessionType = lesson.get("sessionType").getAsString();
        s.meetingId = String.valueOf(100_000_000 + random.nextInt(900_000_000));
        s.requestMadeAt = now();
        s.sessionReadyAt = s.requestMadeAt;
        s.sessionEndAt = s.sessionStartAt + sessionLength;
        s.meetingKey = randomHex();
        s.meetingSecret = randomHex();
        sessions.put(s._id, s);
        return sessionReply(s);
    }

    private JsonObject patch(Session s, Map<String, String> query) throws HttpError {
        String action = String.valueOf(query.get("a"));
        if (action.equals("cancel")) {
            s.status = "LearnerCanceled";
            s.canceledAt = now();
        } else if (action.equals("feedback")) {
            try {
                s.callQuality = Integer.parseInt(query.get("callQuality"));
                s.teacherHelpfulness = Integer.parseInt(query.get("teacherHelpfulness"));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "callQuality and teacherHelpfulness must be numbers.");
            }
            s.teacherWasUnderstandable = Boolean.parseBoolean(query.get("teacherWasUnderstandable"));
        } else {
            throw new HttpError(400, "Unknown action a=" + action + ".");
        }
        return sessionReply(s);
    }

    private JsonObject sessionConfig(Session s, String clientId) throws HttpError {
        JsonObject data = new JsonObject();
        try {
            data.addProperty("sessionStartId", encrypt(clientId + s._id, s.meetingKey));
            data.addProperty("sessionStartCode", encrypt(clientId + s._id, s.meetingSecret));
        } catch (GeneralSecurityException e) {
            throw new HttpError(500, "Encryption failed: " + e);
        }
        return data;
    }

    private JsonObject currentExerciseStatus(Session s, Map<String, String> query) {
        JsonObject exercise = currentExercise(s);
        String exerciseId = exercise != null ? exercise.get("_id").getAsString() : "";
        String exerciseState = exercise != null ? s.exerciseState : "";
        JsonObject data = new JsonObject();
        data.addProperty("hasChanged", !exerciseId.equals(query.getOrDefault("clientCurrentExerciseId", ""))
                || !exerciseState.equals(query.getOrDefault("clientCurrentExerciseState", "")));
        data.addProperty("hasLessonStarted", s.hasLessonStarted);
        data.add("currentExercise", exercise);
        if (exercise != null) {
            data.addProperty("currentExerciseState", s.exerciseState);
        }
        return data;
    }

    private JsonArray assessmentsSince(Session s, long recordedSince) {
        JsonArray changes = new JsonArray();
        for (JsonObject assessment : s.assessments) {
            if (assessment.get("recordedAtOnServer").getAsLong() > recordedSince) {
                changes.add(assessment);
            }
        }
        // The serverTime of this reply is at least this; what is recorded later lies after it.
        lastAssessmentsServerTime = now();
        return changes;
    }

    // Helpers.

    private JsonObject currentExercise(Session s) {
        JsonArray exercises = lessons.get(s.lessonId).getAsJsonArray("exercises");
        return s.hasLessonStarted && s.exerciseIndex < exercises.size() ? exercises.get(s.exerciseIndex).getAsJsonObject() : null;
    }

    private JsonObject sessionReply(Session s) {
        JsonObject reply = gson.toJsonTree(s).getAsJsonObject();
        reply.addProperty("currentTime", now());
        return reply;
    }

    private Session find(String sessionRequestId) throws HttpError {
        Session s = sessions.get(sessionRequestId);
        if (s == null) {
            throw new HttpError(404, "No session request " + sessionRequestId + ".");
        }
        return s;
    }

    private static JsonObject body(HttpExchange exchange) throws HttpError {
        try {
            return new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "The body must be a JSON object.");
        }
    }

    private static String required(JsonObject body, String name) throws HttpError {
        JsonElement value = body.get(name);
        if (value == null || !value.isJsonPrimitive() || value.getAsString().isEmpty()) {
            throw new HttpError(400, name + " is required.");
        }
        return value.getAsString();
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    /** Resolves the lesson's image paths against this server's address, where they are served. */
    private static void resolveImageUrls(JsonElement element, String baseUrl) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                resolveImageUrls(child, baseUrl);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("imageUrl")) {
                object.addProperty("imageUrl", baseUrl + object.get("imageUrl").getAsString());
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                resolveImageUrls(entry.getValue(), baseUrl);
            }
        }
    }

    /** AES/CBC/PKCS5Padding with a zero IV and the SHA-256 of key, as hex: what the SDK decrypts. */
    static String encrypt(String key, String plainText) throws GeneralSecurityException {
        byte[] digested = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digested, "AES"), new IvParameterSpec(new byte[16]));
        return hex(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
    }

    private String randomHex() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The real clock; new Date() keeps Robolectric's fake system clock out. */
    private static long now() {
        return new Date().getTime();
    }
}
