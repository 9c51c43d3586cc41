/*
 * Backend stand-in (stubs/server): the state of the stand-in and the answers it gives.
 * Seeded from stubs/server/data.json; every call of the app reads and changes this state.
 * Tests read the public fields and may change them (switches: maintenance, outdated; a job's
 * availableTasks; queueAnalyticsCommand) through BackendServer.state().
 *
 * Rules of this stand-in:
 * - OAuth2 (POST https://oauth2.tasks.example/token): Basic client auth with a client of "clients";
 *   grants password (scope swym or swym.work), refresh_token and third_party_token (fb_token /
 *   goog_token looked up in "thirdPartyTokens"). Access tokens live TOKEN_SECONDS; a bearer token
 *   that is sent must be known and unexpired, else 401.
 * - getNewTask hands out a new task per call and lowers the job's availableTasks; a job with no
 *   task left answers 403. The task shows in the task log as WIP; DELETE of the task cancels it
 *   (CANCELED) and gives the task back to the job.
 * - A submitted answer package (POST /v1/answers) turns the task's log entry into ANSWER_SUBMITTED
 *   and credits the job's rewards to the wallet at once (the stand-in has no review step).
 * - A transfer request (POST /v1/transactions) debits the wallet fund of its currency and is
 *   listed as APPROVAL_PENDING; more than the fund holds answers 400.
 * - maintenance = true: every call to the five API hosts answers 503; outdated = true: 410.
 *   Media and analytics are not affected.
 * - Analytics uploads are kept; the answer is 202 with the first queued command, else 200.
 */
package de.talletec.qu.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendState {

    public static final int TOKEN_SECONDS = 3600;

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // ------------------------------------------------------------------ records

    public static final class Fund {
        public String currency;
        public float amount;
    }

    /** A task-log entry as GET .../taskLog returns it (field names of the app's TaskLogEntry). */
    public static final class TaskLogEntry {
        public long id;
        public long taskId;
        public long jobId;
        public String title;
        public String description;
        public String status;
        public String startDate;
        public String submittedDate;
        public String cancelDate;
        public String timeoutDate;
        public String acceptedDate;
        public String rejectedDate;
        public String rejectionReason;
        public String autoApprovalDate;
        public String autoRejectionDate;
        public String markedForRejectionDate;
        public List<Fund> rewards;
    }

    /** A transfer request as GET .../transferrequests returns it (field names of the app's TransferRequest). */
    public static final class TransferRequest {
        public String id;
        public float amount;
        public String currency;
        public String reference;
        public String status;
        public String created;
        public String lastUpdate;
        public JsonObject externalAccount;
        public JsonObject externalTranfer;
    }

    public static final class User {
        public long id;
        public String name;
        public String email;
        public String password;
        public String paymentEmail;
        public String channel;
        public JsonObject bankAccount;
        public JsonObject paymentContact;
        public List<Fund> wallet = new ArrayList<Fund>();
        public List<Long> favorites = new ArrayList<Long>();
        public List<TaskLogEntry> taskLog = new ArrayList<TaskLogEntry>();
        public List<TransferRequest> transferRequests = new ArrayList<TransferRequest>();

        /** The amount of the wallet fund of this currency (0 when there is none). */
        public float fund(String currency) {
            for (Fund f : wallet) {
                if (f.currency.equalsIgnoreCase(currency)) {
                    return f.amount;
                }
            }
            return 0;
        }
    }

    public static final class Token {
        public String accessToken;
        public String refreshToken;
        public long userId;
        public String scope;
        /** Milliseconds since the epoch (wall clock). */
        public long expiresAt;
    }

    public static final class UploadedFile {
        public String urlHash;
        public String filename;
        public String contentType;
        public byte[] bytes;
        public long userId;
    }

    public static final class GcmRegistration {
        public long userId;
        public String device;
        public String regId;
    }

    /** A problem report (json is null when the body was not JSON) or a rating (raw body, jobId set). */
    public static final class Report {
        public long userId;
        public long jobId;
        public String raw;
        public JsonObject json;
    }

    public static final class Part {
        public Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] content;

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        public String text() {
            return new String(content, LATIN1);
        }
    }

    public static final class AnalyticsUpload {
        public String authorization;
        public String userAgent;
        public String contentType;
        public String raw;
        public List<Part> parts;
        public int answeredStatus;
        public String answeredCommand;
    }

    public static final class DeletedAccount {
        public long userId;
        public String email;
        public String reason;
    }

    // ------------------------------------------------------------------ state

    public final Map<String, String> clients = new HashMap<String, String>();
    /** form field (fb_token / goog_token) -> third-party token -> user id */
    public final Map<String, Map<String, Long>> thirdPartyTokens = new HashMap<String, Map<String, Long>>();
    public final List<User> users = new ArrayList<User>();
    /** access token -> token */
    public final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
    /** refresh token -> user id */
    public final Map<String, Long> refreshTokens = new LinkedHashMap<String, Long>();
    /** the jobs as the job lists return them */
    public final List<JsonObject> jobs = new ArrayList<JsonObject>();
    /** job id -> task template (instructions, durationInSeconds, addDeviceInfo, settings, questions) */
    public final Map<Long, JsonObject> taskTemplates = new HashMap<Long, JsonObject>();
    /** task id -> the task as getNewTask / start return it */
    public final Map<Long, JsonObject> tasks = new LinkedHashMap<Long, JsonObject>();
    /** the submitted answer packages as the app sent them, plus id, swymerId and created */
    public final List<JsonObject> answers = new ArrayList<JsonObject>();
    public final List<UploadedFile> files = new ArrayList<UploadedFile>();
    public final List<GcmRegistration> gcmRegistrations = new ArrayList<GcmRegistration>();
    public final List<Report> reports = new ArrayList<Report>();
    public final List<Report> ratings = new ArrayList<Report>();
    public final List<AnalyticsUpload> analyticsUploads = new ArrayList<AnalyticsUpload>();
    /** the e-mail addresses a password reset was requested for */
    public final List<String> passwordResets = new ArrayList<String>();
    public final List<DeletedAccount> deletedAccounts = new ArrayList<DeletedAccount>();
    /** analytics commands (JSON) answered with 202, first queued first */
    public final Deque<String> analyticsCommands = new ArrayDeque<String>();

    public volatile boolean maintenance;
    public volatile boolean outdated;
    /** the X-Location header ("lat:lon") of the last call that sent one, null before */
    public volatile String lastLocation;

    private long nextId = 10001;
    private final SecureRandom random = new SecureRandom();

    // ------------------------------------------------------------------ loading

    BackendState(String dataJson) {
        JsonObject data = JsonParser.parseString(dataJson).getAsJsonObject();
        resolveDates(data, new Date().getTime());
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("clients").entrySet()) {
            clients.put(e.getKey(), e.getValue().getAsString());
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("thirdPartyTokens").entrySet()) {
            Map<String, Long> map = new HashMap<String, Long>();
            for (Map.Entry<String, JsonElement> t : e.getValue().getAsJsonObject().entrySet()) {
                map.put(t.getKey(), t.getValue().getAsLong());
            }
            thirdPartyTokens.put(e.getKey(), map);
        }
        users.addAll(GSON.<List<User>>fromJson(data.get("users"), new TypeToken<List<User>>() {}.getType()));
        JsonObject defaults = data.getAsJsonObject("jobDefaults");
        JsonObject templates = data.getAsJsonObject("taskTemplates");
        for (JsonElement element : data.getAsJsonArray("jobs")) {
            JsonObject job = defaults.deepCopy();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                job.add(e.getKey(), e.getValue());
            }
            String template = job.remove("task").getAsString();
            taskTemplates.put(job.get("id").getAsLong(), templates.getAsJsonObject(template));
            jobs.add(job);
        }
    }

    private static final Pattern RELATIVE_DATE = Pattern.compile("now(?:([+-]\\d+)([dhm]))?");

    /** Replaces "now", "now-3d", "now+30d", "now-2h", "now+5m" anywhere in the data by the date. */
    private static void resolveDates(JsonElement element, long now) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                JsonElement value = e.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    Matcher m = RELATIVE_DATE.matcher(value.getAsString());
                    if (m.matches()) {
                        long offset = 0;
                        if (m.group(1) != null) {
                            long unit = "d".equals(m.group(2)) ? 86400000L : "h".equals(m.group(2)) ? 3600000L : 60000L;
                            offset = Long.parseLong(m.group(1)) * unit;
                        }
                        e.setValue(new JsonPrimitive(date(now + offset)));
                    }
                } else {
                    resolveDates(value, now);
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                resolveDates(e, now);
            }
        }
    }

    // ------------------------------------------------------------------ look-ups for tests

    public synchronized User user(String email) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User user(long id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    public synchronized JsonObject job(long id) {
        for (JsonObject job : jobs) {
            if (job.get("id").getAsLong() == id) {
                return job;
            }
        }
        return null;
    }

    /** Queues an analytics command, e.g. {"status":"SHOW_MESSAGE","message":"Hello"}; the next upload gets it with 202. */
    public synchronized void queueAnalyticsCommand(String json) {
        analyticsCommands.add(json);
    }

    // ------------------------------------------------------------------ requests

    static final class Request {
        String method;
        String host;
        String path;
        String query;
        Map<String, String> headers = new HashMap<String, String>(); // names lower-cased
        byte[] body;

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        String text() {
            return new String(body, UTF8);
        }
    }

    static final class Response {
        int status;
        String contentType;
        byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    static final String OAUTH = "oauth2.tasks.example";
    static final String TASKS = "api.tasks.example";
    static final String TASKAPP = "api.taskapp.example";
    static final String MICROTASK = "api.microtask.example";
    static final String SERVICE = "api.service.example";
    static final String STATS = "stats.uploads.example";

    /** Thrown to answer with an error status. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private Matcher match;

    private boolean route(Request rq, String method, String host, String pathRegex) {
        if (!rq.method.equals(method) || !rq.host.equals(host)) {
            return false;
        }
        Matcher m = Pattern.compile(pathRegex).matcher(rq.path);
        if (m.matches()) {
            match = m;
            return true;
        }
        return false;
    }

    private long pathId(int group) {
        try {
            return Long.parseLong(match.group(group));
        } catch (NumberFormatException e) {
            throw new Failure(404, "not_found");
        }
    }

    synchronized Response handle(Request rq) {
        try {
            if (rq.host.equals(STATS)) {
                if (route(rq, "POST", STATS, "/analytics/data")) {
                    return analytics(rq);
                }
                throw new Failure(404, "not_found");
            }
            if (route(rq, "GET", MICROTASK, "/v1/media/([^/]+)")) {
                return media(rq);
            }
            if (!Arrays.asList(OAUTH, TASKS, TASKAPP, MICROTASK, SERVICE).contains(rq.host)) {
                throw new Failure(404, "unknown_host");
            }
            if (rq.header("X-Location") != null) {
                lastLocation = rq.header("X-Location");
            }
            if (maintenance) {
                throw new Failure(503, "maintenance");
            }
            if (outdated) {
                throw new Failure(410, "client_outdated");
            }
            if (route(rq, "POST", OAUTH, "/token")) {
                return token(rq);
            }
            if (route(rq, "POST", TASKS, "/v1/swymers")) {
                return register(rq);
            }
            if (route(rq, "POST", TASKS, "/v1/users/pwreset")) {
                return passwordReset(rq);
            }
            if (route(rq, "GET", SERVICE, "/v1/swymers/me")) {
                return json(200, profile(auth(rq)));
            }
            if (route(rq, "PUT", TASKS, "/v1/users/me")) {
                return updateUser(rq);
            }
            if (route(rq, "POST", TASKS, "/v1/users/([^/]+)/contact")) {
                return paymentContact(rq);
            }
            if (route(rq, "POST", TASKS, "/v1/users/([^/]+)/delete")) {
                return deleteUser(rq);
            }
            if (route(rq, "POST", TASKS, "/v1/transactions")) {
                return transfer(rq);
            }
            if (route(rq, "GET", TASKAPP, "/v1/swymers/([^/]+)/transferrequests")) {
                User user = ownUser(rq);
                return json(200, sorted(new ArrayList<Object>(user.transferRequests), rq));
            }
            if (route(rq, "GET", TASKAPP, "/v1/swymers/([^/]+)/taskLog")) {
                User user = ownUser(rq);
                return json(200, sorted(new ArrayList<Object>(user.taskLog), rq));
            }
            if (route(rq, "GET", TASKAPP, "/v1/jobs")) {
                return jobList(rq);
            }
            if (route(rq, "GET", TASKAPP, "/v1/jobs/([^/]+)/getNewTask")) {
                return newTask(rq);
            }
            if (route(rq, "GET", TASKAPP, "/v1/tasks/([^/]+)/start")) {
                return startTask(rq);
            }
            if (route(rq, "DELETE", MICROTASK, "/v1/tasks/([^/]+)")) {
                return cancelTask(rq);
            }
            if (route(rq, "POST", MICROTASK, "/v1/files")) {
                return upload(rq);
            }
            if (route(rq, "POST", TASKS, "/v1/answers")) {
                return submitAnswers(rq);
            }
            if (route(rq, "POST", TASKS, "/v1/reports")) {
                Report report = new Report();
                report.userId = auth(rq).id;
                report.raw = rq.text();
                report.json = parseObjectOrNull(report.raw);
                reports.add(report);
                return json(200, report);
            }
            if (route(rq, "POST", TASKS, "/v1/jobs/([^/]+)/ratings")) {
                Report rating = new Report();
                rating.userId = auth(rq).id;
                rating.jobId = pathId(1);
                rating.raw = rq.text();
                rating.json = parseObject(rating.raw);
                ratings.add(rating);
                return json(200, rating);
            }
            if (route(rq, "POST", TASKS, "/v1/gcm/register")) {
                return gcmRegister(rq);
            }
            throw new Failure(404, "not_found");
        } catch (Failure f) {
            JsonObject error = new JsonObject();
            error.addProperty("error", f.getMessage());
            return json(f.status, error);
        }
    }

    // ------------------------------------------------------------------ OAuth2

    private Response token(Request rq) {
        String authorization = rq.header("Authorization");
        String client = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            try {
                client = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()), UTF8);
            } catch (IllegalArgumentException e) {
                client = null;
            }
        }
        int colon = client == null ? -1 : client.indexOf(':');
        if (colon < 0 || !client.substring(colon + 1).equals(clients.get(client.substring(0, colon)))) {
            throw new Failure(401, "invalid_client");
        }
        Map<String, String> form = form(rq.text());
        String grant = form.get("grant_type");
        User user = null;
        String scope = "swym";
        String refreshToken = null;
        if ("password".equals(grant)) {
            scope = form.get("scope");
            if (!"swym".equals(scope) && !"swym.work".equals(scope)) {
                throw new Failure(400, "invalid_scope");
            }
            User candidate = form.get("username") == null ? null : user(form.get("username"));
            if (candidate != null && candidate.password.equals(form.get("password"))) {
                user = candidate;
            }
        } else if ("refresh_token".equals(grant)) {
            Long userId = refreshTokens.get(form.get("refresh_token"));
            if (userId != null) {
                user = user(userId);
                refreshToken = form.get("refresh_token");
            }
        } else if ("third_party_token".equals(grant)) {
            for (Map.Entry<String, Map<String, Long>> provider : thirdPartyTokens.entrySet()) {
                Long userId = form.get(provider.getKey()) == null ? null
                        : provider.getValue().get(form.get(provider.getKey()));
                if (userId != null) {
                    user = user(userId);
                }
            }
        } else {
            throw new Failure(400, "unsupported_grant_type");
        }
        if (user == null) {
            throw new Failure(400, "invalid_grant");
        }
        if (refreshToken == null) {
            refreshToken = randomToken();
            refreshTokens.put(refreshToken, user.id);
        }
        Token token = new Token();
        token.accessToken = randomToken();
        token.refreshToken = refreshToken;
        token.userId = user.id;
        token.scope = scope;
        token.expiresAt = new Date().getTime() + TOKEN_SECONDS * 1000L;
        tokens.put(token.accessToken, token);

        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token.accessToken);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("refresh_token", refreshToken);
        answer.addProperty("expires_in", TOKEN_SECONDS);
        answer.addProperty("scope", scope);
        return json(200, answer);
    }

    /** The fields of an application/x-www-form-urlencoded body, decoded; the first of a name counts. */
    static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String piece : body.split("&")) {
            int eq = piece.indexOf('=');
            if (eq > 0 && !form.containsKey(urlDecode(piece.substring(0, eq)))) {
                form.put(urlDecode(piece.substring(0, eq)), urlDecode(piece.substring(eq + 1)));
            }
        }
        return form;
    }

    /** The user of the request's bearer token; 401 without a valid one. */
    private User auth(Request rq) {
        User user = optionalAuth(rq);
        if (user == null) {
            throw new Failure(401, "unauthorized");
        }
        return user;
    }

    /** Null without an Authorization header; 401 for a bearer token that is unknown or expired. */
    private User optionalAuth(Request rq) {
        String authorization = rq.header("Authorization");
        if (authorization == null) {
            return null;
        }
        Token token = authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7).trim()) : null;
        User user = token == null || token.expiresAt < new Date().getTime() ? null : user(token.userId);
        if (user == null) {
            throw new Failure(401, "invalid_token");
        }
        return user;
    }

    /** The bearer's user, who must be the user {id} of the path. */
    private User ownUser(Request rq) {
        User user = auth(rq);
        if (!match.group(1).equals(String.valueOf(user.id))) {
            throw new Failure(403, "forbidden");
        }
        return user;
    }

    private String randomToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    // ------------------------------------------------------------------ users

    private Response register(Request rq) {
        JsonObject body = parseObject(rq.text());
        String name = string(body, "name"), email = string(body, "email"), password = string(body, "password");
        if (name == null || email == null || password == null || name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            throw new Failure(400, "name_email_password_required");
        }
        if (user(email) != null) {
            throw new Failure(409, "email_taken");
        }
        User user = new User();
        user.id = nextId++;
        user.name = name;
        user.email = email;
        user.password = password;
        user.channel = string(body, "channel");
        user.wallet.add(fund("EUR", 0));
        user.wallet.add(fund("POINTS", 0));
        users.add(user);
        return json(200, profile(user));
    }

    private Response passwordReset(Request rq) {
        String email = null;
        for (String piece : rq.text().split("&")) {
            if (piece.startsWith("email=")) {
                email = urlDecode(piece.substring(6));
            }
        }
        if (email == null || user(email) == null) {
            throw new Failure(404, "unknown_email");
        }
        passwordResets.add(email);
        JsonObject answer = new JsonObject();
        answer.addProperty("email", email);
        return json(200, answer);
    }

    private JsonObject profile(User user) {
        JsonObject p = new JsonObject();
        p.addProperty("id", user.id);
        p.addProperty("name", user.name);
        p.addProperty("email", user.email);
        if (user.paymentEmail != null) {
            p.addProperty("paymentEmail", user.paymentEmail);
        }
        if (user.bankAccount != null) {
            p.add("bankAccount", user.bankAccount);
        }
        if (user.paymentContact != null) {
            p.add("paymentContact", user.paymentContact);
        }
        p.add("wallet", GSON.toJsonTree(user.wallet));
        p.addProperty("favorites", user.favorites.size());
        int active = 0, canceled = 0, timedOut = 0, pending = 0, rejected = 0, accepted = 0;
        for (TaskLogEntry e : user.taskLog) {
            String s = e.status;
            if ("WIP".equals(s)) {
                active++;
            } else if ("CANCELED".equals(s)) {
                canceled++;
            } else if ("TIMED_OUT".equals(s)) {
                timedOut++;
            } else if ("ANSWER_SUBMITTED".equals(s) || "MARKED_FOR_REJECTION".equals(s)) {
                pending++;
            } else if (s.endsWith("REJECTED")) {
                rejected++;
            } else {
                accepted++; // ANSWER_ACCEPTED, ANSWER_AUTOMATICALLY_ACCEPTED, PAYMENT_RECEIVED
            }
        }
        p.addProperty("activeTasks", active);
        JsonObject stats = new JsonObject();
        stats.addProperty("startedTasks", user.taskLog.size());
        stats.addProperty("canceledTasks", canceled);
        stats.addProperty("timedOutTasks", timedOut);
        stats.addProperty("pendingAnswers", pending);
        stats.addProperty("rejectedAnswers", rejected);
        stats.addProperty("acceptedAnswers", accepted);
        stats.addProperty("submittedAnswers", pending + rejected + accepted);
        p.add("stats", stats);
        return p;
    }

    private Response updateUser(Request rq) {
        User user = auth(rq);
        JsonObject body = parseObject(rq.text());
        boolean changed = false;
        if (string(body, "name") != null) {
            user.name = string(body, "name");
            changed = true;
        }
        if (string(body, "paymentEmail") != null) {
            user.paymentEmail = string(body, "paymentEmail");
            changed = true;
        }
        if (string(body, "password") != null && !string(body, "password").isEmpty()) {
            user.password = string(body, "password");
            changed = true;
        }
        if (body.has("bankAccount") && body.get("bankAccount").isJsonObject()) {
            user.bankAccount = body.getAsJsonObject("bankAccount");
            changed = true;
        }
        if (!changed) {
            throw new Failure(400, "nothing_to_update");
        }
        return json(200, profile(user));
    }

    private Response paymentContact(Request rq) {
        User user = ownUser(rq);
        user.paymentContact = parseObject(rq.text());
        return json(200, profile(user));
    }

    private Response deleteUser(Request rq) {
        User user = ownUser(rq);
        JsonObject body = parseObject(rq.text());
        if (!user.email.equalsIgnoreCase(string(body, "email"))) {
            throw new Failure(400, "email_mismatch");
        }
        users.remove(user);
        for (Iterator<Token> it = tokens.values().iterator(); it.hasNext();) {
            if (it.next().userId == user.id) {
                it.remove();
            }
        }
        refreshTokens.values().removeAll(Collections.singleton(user.id));
        DeletedAccount deleted = new DeletedAccount();
        deleted.userId = user.id;
        deleted.email = user.email;
        deleted.reason = string(body, "reason");
        deletedAccounts.add(deleted);
        return json(200, deleted);
    }

    // ------------------------------------------------------------------ wallet and transfers

    private static Fund fund(String currency, float amount) {
        Fund f = new Fund();
        f.currency = currency;
        f.amount = amount;
        return f;
    }

    private static void credit(User user, String currency, float amount) {
        for (Fund f : user.wallet) {
            if (f.currency.equalsIgnoreCase(currency)) {
                f.amount += amount;
                return;
            }
        }
        user.wallet.add(fund(currency, amount));
    }

    private Response transfer(Request rq) {
        User user = auth(rq);
        JsonObject body = parseObject(rq.text());
        float amount = body.has("amount") ? body.get("amount").getAsFloat() : 0;
        String currency = body.has("currency") ? body.get("currency").getAsString() : "EUR";
        if (amount <= 0 || !body.has("externalAccount")) {
            throw new Failure(400, "amount_and_account_required");
        }
        if (amount > user.fund(currency) + 0.0001f) {
            throw new Failure(400, "insufficient_funds");
        }
        credit(user, currency, -amount);
        TransferRequest t = new TransferRequest();
        t.id = "TR-" + nextId++;
        t.amount = amount;
        t.currency = currency;
        t.reference = string(body, "reference");
        t.externalAccount = body.getAsJsonObject("externalAccount");
        t.status = "APPROVAL_PENDING";
        t.created = date(new Date().getTime());
        t.lastUpdate = t.created;
        t.externalTranfer = new JsonObject();
        t.externalTranfer.addProperty("status", "CREATED");
        user.transferRequests.add(t);
        return json(200, t);
    }

    /** Newest first for sort=DESC (the default), oldest first for sort=ASC; at most limit= entries. */
    private List<Object> sorted(List<Object> list, Request rq) {
        Map<String, String> query = query(rq);
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return sortKey(a).compareTo(sortKey(b));
            }
        });
        if (!"ASC".equalsIgnoreCase(query.get("sort"))) {
            Collections.reverse(list);
        }
        int limit = intParam(query, "limit", list.size());
        return new ArrayList<Object>(list.subList(0, Math.max(0, Math.min(limit, list.size()))));
    }

    private static String sortKey(Object o) {
        if (o instanceof TaskLogEntry) {
            TaskLogEntry e = (TaskLogEntry) o;
            return (e.startDate == null ? "" : e.startDate) + String.format("%012d", e.id);
        }
        TransferRequest t = (TransferRequest) o;
        return (t.created == null ? "" : t.created) + t.id;
    }

    // ------------------------------------------------------------------ jobs and tasks

    private Response jobList(Request rq) {
        User user = optionalAuth(rq);
        Map<String, String> query = query(rq);
        final String list = query.get("list");
        List<JsonObject> result = new ArrayList<JsonObject>();
        if ("favorites".equals(list)) {
            if (user != null) {
                for (JsonObject job : jobs) {
                    if (user.favorites.contains(job.get("id").getAsLong())) {
                        result.add(job);
                    }
                }
            }
        } else if ("latest".equals(list) || "toppaid".equals(list) || "mostwanted".equals(list)) {
            result.addAll(jobs);
        } else {
            throw new Failure(400, "unknown_list");
        }
        String search = query.get("search");
        if (search != null && !search.trim().isEmpty()) {
            String needle = search.trim().toLowerCase(Locale.ROOT);
            for (Iterator<JsonObject> it = result.iterator(); it.hasNext();) {
                JsonObject job = it.next();
                String text = job.get("title") + " " + job.get("description") + " " + job.get("keywords");
                if (!text.toLowerCase(Locale.ROOT).contains(needle)) {
                    it.remove();
                }
            }
        }
        Collections.sort(result, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c;
                if ("toppaid".equals(list)) {
                    c = Float.compare(cash(b), cash(a));
                } else if ("mostwanted".equals(list)) {
                    c = b.get("availableTasks").getAsInt() - a.get("availableTasks").getAsInt();
                } else {
                    c = string(b, "creationTime").compareTo(string(a, "creationTime"));
                }
                return c != 0 ? c : Long.compare(a.get("id").getAsLong(), b.get("id").getAsLong());
            }
        });
        int offset = Math.max(0, intParam(query, "offset", 0));
        int limit = Math.max(0, intParam(query, "limit", 20));
        List<JsonObject> page = offset >= result.size() ? new ArrayList<JsonObject>()
                : result.subList(offset, Math.min(result.size(), offset + limit));
        return json(200, page);
    }

    private static float cash(JsonObject job) {
        for (JsonElement reward : job.getAsJsonArray("rewards")) {
            if (!"POINTS".equalsIgnoreCase(reward.getAsJsonObject().get("currency").getAsString())) {
                return reward.getAsJsonObject().get("amount").getAsFloat();
            }
        }
        return 0;
    }

    private Response newTask(Request rq) {
        User user = auth(rq);
        JsonObject job = job(pathId(1));
        if (job == null) {
            throw new Failure(404, "unknown_job");
        }
        int available = job.get("availableTasks").getAsInt();
        if (available <= 0) {
            throw new Failure(403, "no_task_left");
        }
        job.addProperty("availableTasks", available - 1);
        long now = new Date().getTime();
        JsonObject task = taskTemplates.get(job.get("id").getAsLong()).deepCopy();
        long taskId = nextId++;
        task.addProperty("id", taskId);
        task.addProperty("jobId", job.get("id").getAsLong());
        task.addProperty("status", "RESERVED");
        task.addProperty("reservedDate", date(now));
        JsonObject lock = new JsonObject();
        lock.addProperty("swymer", user.id);
        lock.addProperty("timeout", date(now + job.get("reservationTimeout").getAsLong() * 1000L));
        task.add("lock", lock);
        tasks.put(taskId, task);

        TaskLogEntry entry = new TaskLogEntry();
        entry.id = nextId++;
        entry.taskId = taskId;
        entry.jobId = job.get("id").getAsLong();
        entry.title = string(job, "title");
        entry.description = string(job, "description");
        entry.status = "WIP";
        entry.startDate = date(now);
        entry.rewards = GSON.fromJson(job.get("rewards"), new TypeToken<List<Fund>>() {}.getType());
        user.taskLog.add(entry);
        return json(200, task);
    }

    private TaskLogEntry logEntry(User user, long taskId) {
        for (TaskLogEntry e : user.taskLog) {
            if (e.taskId == taskId) {
                return e;
            }
        }
        throw new Failure(404, "unknown_task");
    }

    private Response startTask(Request rq) {
        User user = auth(rq);
        long taskId = pathId(1);
        TaskLogEntry entry = logEntry(user, taskId);
        JsonObject task = tasks.get(taskId);
        if (task == null || !"WIP".equals(entry.status)) {
            throw new Failure(409, "task_not_open");
        }
        task.addProperty("status", "STARTED");
        task.addProperty("startedDate", date(new Date().getTime()));
        return json(200, task);
    }

    private Response cancelTask(Request rq) {
        User user = auth(rq);
        long taskId = pathId(1);
        TaskLogEntry entry = logEntry(user, taskId);
        if (!"WIP".equals(entry.status)) {
            throw new Failure(409, "task_not_open");
        }
        entry.status = "CANCELED";
        entry.cancelDate = date(new Date().getTime());
        if (tasks.containsKey(taskId)) {
            tasks.get(taskId).addProperty("status", "CANCELED");
        }
        JsonObject job = job(entry.jobId);
        if (job != null) {
            job.addProperty("availableTasks", job.get("availableTasks").getAsInt() + 1);
        }
        return json(200, entry);
    }

    private Response submitAnswers(Request rq) {
        User user = auth(rq);
        JsonObject pkg = parseObject(rq.text());
        if (!pkg.has("taskId") || !pkg.has("answers")) {
            throw new Failure(400, "taskId_and_answers_required");
        }
        TaskLogEntry entry = logEntry(user, pkg.get("taskId").getAsLong());
        if (!"WIP".equals(entry.status)) {
            throw new Failure(409, "task_not_open");
        }
        long now = new Date().getTime();
        pkg.addProperty("id", nextId++);
        pkg.addProperty("swymerId", user.id);
        pkg.addProperty("created", date(now));
        answers.add(pkg);
        entry.status = "ANSWER_SUBMITTED";
        entry.submittedDate = date(now);
        if (tasks.containsKey(entry.taskId)) {
            tasks.get(entry.taskId).addProperty("status", "FINISHED");
            tasks.get(entry.taskId).addProperty("finishedDate", date(now));
        }
        if (entry.rewards != null) {
            for (Fund reward : entry.rewards) {
                credit(user, reward.currency, reward.amount);
            }
        }
        return json(200, pkg);
    }

    // ------------------------------------------------------------------ files, media, push, analytics

    private Response upload(Request rq) {
        User user = auth(rq);
        String boundary = boundary(rq.header("Content-Type"));
        JsonArray answer = new JsonArray();
        if (boundary != null) {
            for (Part part : multipart(rq.body, boundary)) {
                String disposition = part.header("Content-Disposition");
                if (disposition == null || !"file".equals(param(disposition, "name"))) {
                    continue;
                }
                UploadedFile file = new UploadedFile();
                file.filename = param(disposition, "filename");
                file.contentType = part.header("Content-Type");
                file.bytes = part.content;
                file.userId = user.id;
                file.urlHash = sha1(part.content);
                files.add(file);
                JsonObject entry = new JsonObject();
                entry.addProperty("urlHash", file.urlHash);
                answer.add(entry);
            }
        }
        if (answer.size() == 0) {
            throw new Failure(400, "file_part_required");
        }
        return json(200, answer);
    }

    private Response media(Request rq) {
        optionalAuth(rq);
        Object[] file = MediaFiles.FILES.get(match.group(1));
        if (file == null) {
            throw new Failure(404, "unknown_media");
        }
        return new Response(200, (String) file[0], (byte[]) file[1]);
    }

    private Response gcmRegister(Request rq) {
        User user = auth(rq);
        String body = rq.text();
        JsonObject json = parseObjectOrNull(body);
        GcmRegistration registration = new GcmRegistration();
        registration.userId = user.id;
        registration.device = rq.header("Device");
        if (json != null && json.has("regId")) {
            registration.regId = json.get("regId").getAsString();
        } else {
            // the app writes the id unescaped into the JSON text
            Matcher m = Pattern.compile("\\{\\s*\"regId\"\\s*:\\s*\"(.*)\"\\s*\\}\\s*", Pattern.DOTALL).matcher(body);
            if (!m.matches()) {
                throw new Failure(400, "regId_required");
            }
            registration.regId = m.group(1);
        }
        gcmRegistrations.add(registration);
        return json(200, registration);
    }

    private Response analytics(Request rq) {
        String authorization = rq.header("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            throw new Failure(401, "unauthorized");
        }
        AnalyticsUpload upload = new AnalyticsUpload();
        upload.authorization = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()), UTF8);
        upload.userAgent = rq.header("User-Agent");
        upload.contentType = rq.header("Content-Type");
        upload.raw = new String(rq.body, LATIN1); // the agent writes the low byte of each char
        String boundary = boundary(upload.contentType);
        upload.parts = boundary == null ? new ArrayList<Part>() : multipart(rq.body, boundary);
        analyticsUploads.add(upload);
        String command = analyticsCommands.poll();
        upload.answeredStatus = command == null ? 200 : 202;
        upload.answeredCommand = command;
        return new Response(upload.answeredStatus, "application/vnd.apptest.uploadresponse-v1+json",
                command == null ? new byte[0] : command.getBytes(UTF8));
    }

    // ------------------------------------------------------------------ parsing helpers

    static String boundary(String contentType) {
        return contentType == null ? null : param(contentType, "boundary");
    }

    /** A parameter of a header value such as: form-data; name="file"; filename="a.jpg". */
    static String param(String headerValue, String name) {
        Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "=(\"([^\"]*)\"|[^;\\s]*)", Pattern.CASE_INSENSITIVE)
                .matcher(headerValue);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    /**
     * Splits a multipart body. Leniently: a delimiter is found wherever "--boundary" stands, not
     * only after a line break (the analytics agent puts none before it); a CRLF right before a
     * delimiter belongs to the delimiter.
     */
    static List<Part> multipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(LATIN1);
        List<Part> parts = new ArrayList<Part>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delimiter, start);
            int end = next < 0 ? body.length : next;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN1), start);
            Part part = new Part();
            int contentStart = start;
            if (headerEnd >= 0 && headerEnd < end) {
                for (String line : new String(body, start, headerEnd - start, LATIN1).split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        part.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                contentStart = headerEnd + 4;
            }
            int contentEnd = end;
            if (next >= 0 && contentEnd - 2 >= contentStart && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
                contentEnd -= 2;
            }
            part.content = Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd));
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(Request rq) {
        Map<String, String> query = new HashMap<String, String>();
        if (rq.query != null) {
            for (String piece : rq.query.split("&")) {
                int eq = piece.indexOf('=');
                if (eq > 0) {
                    query.put(urlDecode(piece.substring(0, eq)), urlDecode(piece.substring(eq + 1)));
                }
            }
        }
        return query;
    }

    private static int intParam(Map<String, String> query, String name, int fallback) {
        try {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : fallback;
        } catch (NumberFormatException e) {
            throw new Failure(400, "bad_" + name);
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static JsonObject parseObject(String text) {
        JsonObject o = parseObjectOrNull(text);
        if (o == null) {
            throw new Failure(400, "json_object_expected");
        }
        return o;
    }

    private static JsonObject parseObjectOrNull(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Response json(int status, Object body) {
        String text = body instanceof JsonElement ? GSON.toJson((JsonElement) body) : GSON.toJson(body);
        return new Response(status, "application/json; charset=utf-8", text.getBytes(UTF8));
    }

    /** Dates as the app reads them (GlobalState.parseDate): yyyy-MM-dd'T'HH:mm:ss in UTC. */
    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String sha1(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
