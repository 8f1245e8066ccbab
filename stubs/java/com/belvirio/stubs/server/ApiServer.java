// Stands in for the hospital glucose API server that TerumoService talks to: a small in-memory
// HTTP server on 127.0.0.1, seeded from a JSON file, answering every endpoint of TerumoService.
package com.belvirio.stubs.server;

import com.belvirio.terumoapp.datamodel.Bed;
import com.belvirio.terumoapp.datamodel.CreatePatientRequest;
import com.belvirio.terumoapp.datamodel.ErrorData;
import com.belvirio.terumoapp.datamodel.GlucoseBatchRequest;
import com.belvirio.terumoapp.datamodel.GlucoseHistory;
import com.belvirio.terumoapp.datamodel.GlucoseRequest;
import com.belvirio.terumoapp.datamodel.GlucoseResponse;
import com.belvirio.terumoapp.datamodel.LoginRequest;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.Member;
import com.belvirio.terumoapp.datamodel.MeterRequest;
import com.belvirio.terumoapp.datamodel.OrgAuthResponse;
import com.belvirio.terumoapp.datamodel.Organization;
import com.belvirio.terumoapp.datamodel.OutpatientGlucoseRequest;
import com.belvirio.terumoapp.datamodel.OutpatientPost;
import com.belvirio.terumoapp.datamodel.OutpatientResponse;
import com.belvirio.terumoapp.datamodel.PatientDeviceBinding;
import com.belvirio.terumoapp.datamodel.PatientListResponse;
import com.belvirio.terumoapp.datamodel.PatientNo;
import com.belvirio.terumoapp.datamodel.Quality;
import com.belvirio.terumoapp.datamodel.RequestToken;
import com.belvirio.terumoapp.datamodel.ResponseMeta;
import com.belvirio.terumoapp.datamodel.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class ApiServer {

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final long TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;

    private static final Gson GSON = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    private final HttpServer mServer;

    private final List<SeedUser> mUsers;
    private final Organization mOrganization;
    private final TreeMap<Integer, PatientRecord> mPatients = new TreeMap<>();
    private final Map<String, SeedUser> mAccessTokens = new HashMap<>();
    private final Set<String> mOrgTokens = new HashSet<>();
    private final LinkedHashMap<Integer, Integer> mWaiting = new LinkedHashMap<>(); // entry id -> patient id
    private final List<GlucoseRequest> mGlucoses = new ArrayList<>();
    private final List<GlucoseRequest> mPatientGlucoses = new ArrayList<>();
    private final List<GlucoseRequest> mBatchGlucoses = new ArrayList<>();
    private final List<Quality> mQualities = new ArrayList<>();
    private int mNextGlucoseId = 1;
    private int mNextWaitingId = 1;
    private int mNextBedId = 1;

    /** Seed file layout: {"users": [...], "organization": {...}, "patients": [...]}. */
    static class Seed {
        List<SeedUser> users;
        Organization organization;
        List<PatientRecord> patients;
    }

    static class SeedUser {
        String username;
        String password;
        int id;
        String name;
        int role;
        int avatar;
    }

    /** A patient as the server holds it; status 1 = inpatient, meter = bound meter serial. */
    static class PatientRecord {
        int id;
        String name;
        Integer sex;
        Integer age;
        String bed;
        int bedId;
        int status;
        String phone;
        String landline;
        String meter;
    }

    /** Thrown by handlers; turned into an ErrorData body. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int mStatus;

        ApiError(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    private ApiServer(Seed seed) throws IOException {
        mUsers = seed.users != null ? seed.users : new ArrayList<>();
        mOrganization = seed.organization != null ? seed.organization : new Organization();
        if (seed.patients != null) {
            for (PatientRecord p : seed.patients) {
                if (p.bed != null && p.bedId == 0) {
                    p.bedId = mNextBedId++;
                }
                mPatients.put(p.id, p);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this::serve);
    }

    public static ApiServer start(String seedPath) {
        try {
            String json = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
            Seed seed = GSON.fromJson(json, Seed.class);
            if (seed == null) {
                throw new IllegalStateException("empty seed file " + seedPath);
            }
            ApiServer server = new ApiServer(seed);
            server.mServer.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stub server with seed " + seedPath, e);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Readings uploaded through POST /api/blood-glucoses/sync. */
    public synchronized List<GlucoseRequest> getGlucoses() {
        return new ArrayList<>(mGlucoses);
    }

    /** Readings uploaded through POST /api/patients/{id}/blood-glucoses; patientId is the path id. */
    public synchronized List<GlucoseRequest> getPatientGlucoses() {
        return new ArrayList<>(mPatientGlucoses);
    }

    /** Readings uploaded through POST /api/blood-glucoses/batch; patientId is the meter's patient. */
    public synchronized List<GlucoseRequest> getBatchGlucoses() {
        return new ArrayList<>(mBatchGlucoses);
    }

    public synchronized List<Quality> getQualities() {
        return new ArrayList<>(mQualities);
    }

    /** Patient ids on the waiting list, oldest first. */
    public synchronized List<Integer> getWaitingPatientIds() {
        return new ArrayList<>(mWaiting.values());
    }

    /** Id of the patient the meter is bound to, or null. */
    public synchronized Integer getPatientIdForMeter(String serialNumber) {
        PatientRecord p = findByMeter(serialNumber);
        return p == null ? null : p.id;
    }

    /** Drops a patient (and its waiting entries); true if it existed. */
    public synchronized boolean removePatient(int id) {
        mWaiting.values().removeIf(pid -> pid == id);
        return mPatients.remove(id) != null;
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? args[0] : "stubs/server-seed.json");
        System.out.println(server.getBaseUrl());
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try {
            String path = exchange.getRequestURI().getPath();
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object[] result = handle(exchange.getRequestMethod(), path,
                    parseQuery(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders(), raw);
            status = (Integer) result[0];
            body = result[1];
        } catch (ApiError e) {
            status = e.mStatus;
            body = error(e.mStatus, e.getMessage());
        } catch (JsonParseException | IllegalArgumentException e) {
            status = 400;
            body = error(400, "请求数据格式错误");
        } catch (RuntimeException e) {
            status = 500;
            body = error(500, String.valueOf(e));
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static ErrorData error(int status, String message) {
        ErrorData e = new ErrorData();
        e.statusCode = status;
        e.error = status == 400 ? "Bad Request" : status == 401 ? "Unauthorized"
                : status == 404 ? "Not Found" : "Internal Server Error";
        e.message = message;
        return e;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }

    private <T> T parse(String raw, Class<T> type) {
        T value = GSON.fromJson(raw, type);
        if (value == null) {
            throw new ApiError(400, "请求体不能为空");
        }
        return value;
    }

    private <T> List<T> parseList(String raw, Class<T> type) {
        List<T> list = GSON.fromJson(raw, TypeToken.getParameterized(List.class, type).getType());
        if (list == null || list.contains(null)) {
            throw new ApiError(400, "请求体不能为空");
        }
        return list;
    }

    private static int parseId(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "无效的编号：" + text);
        }
    }

    private static int intParam(Map<String, String> query, String name, int fallback) {
        String v = query.get(name);
        return v == null || v.isEmpty() ? fallback : parseId(v);
    }

    // ---- endpoints ----

    /** Returns {status, body}. */
    private synchronized Object[] handle(String method, String path, Map<String, String> query,
                                         Headers headers, String raw) {
        String[] seg = path.replaceAll("/+$", "").split("/");
        if (seg.length < 3 || !seg[1].equals("api")) {
            throw new ApiError(404, "接口不存在：" + path);
        }
        String route = method + " " + String.join("/", Arrays.copyOfRange(seg, 2, seg.length))
                .replaceAll("(^|/)\\d+(?=/|$)", "$1{id}");
        if (route.equals("POST auth/login")) {
            return new Object[]{201, login(parse(raw, LoginRequest.class))};
        }
        SeedUser user = mAccessTokens.get(bearer(headers.getFirst("Authorization")));
        if (user == null) {
            throw new ApiError(401, "未登录或登录已过期");
        }
        if (route.equals("POST organizations/auth")) {
            return new Object[]{201, orgAuth(user)};
        }
        String orgToken = headers.getFirst("Token");
        if (orgToken == null || !mOrgTokens.contains(orgToken)) {
            throw new ApiError(401, "机构令牌无效，请重新登录");
        }
        switch (route) {
            case "GET patients":
                return new Object[]{200, listPatients(query)};
            case "POST patients":
                return new Object[]{201, createPatient(parse(raw, CreatePatientRequest.class))};
            case "PUT patients/{id}":
                return new Object[]{200, bindMeter(parseId(seg[3]), parse(raw, PatientDeviceBinding.class))};
            case "POST patients/{id}/blood-glucoses":
                return new Object[]{201, postPatientGlucose(parseId(seg[3]),
                        parse(raw, OutpatientGlucoseRequest.class))};
            case "POST blood-glucoses/sync":
                return new Object[]{201, syncGlucoses(parseList(raw, GlucoseRequest.class))};
            case "POST blood-glucoses/batch":
                return new Object[]{201, batchGlucoses(parse(raw, GlucoseBatchRequest.class))};
            case "POST qualities/sync":
                List<Quality> qualities = parseList(raw, Quality.class);
                mQualities.addAll(qualities);
                return new Object[]{201, qualities};
            case "GET waiting-patients":
                List<OutpatientResponse> list = new ArrayList<>();
                for (Map.Entry<Integer, Integer> e : mWaiting.entrySet()) {
                    list.add(waitingEntry(e.getKey(), e.getValue()));
                }
                return new Object[]{200, list};
            case "POST waiting-patients":
                int patientId = parse(raw, OutpatientPost.class).patientId;
                requirePatient(patientId);
                int entryId = mNextWaitingId++;
                mWaiting.put(entryId, patientId);
                return new Object[]{201, waitingEntry(entryId, patientId)};
            case "DELETE waiting-patients/{id}":
                if (mWaiting.remove(parseId(seg[3])) == null) {
                    throw new ApiError(404, "门诊记录不存在：" + seg[3]);
                }
                return new Object[]{200, new HashMap<String, Object>()};
            default:
                throw new ApiError(404, "接口不存在：" + method + " " + path);
        }
    }

    private static String bearer(String header) {
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
    }

    private LoginResponse login(LoginRequest request) {
        if (request.username == null || request.password == null) {
            throw new ApiError(400, "用户名和密码不能为空");
        }
        for (SeedUser u : mUsers) {
            if (u.username.equals(request.username) && u.password.equals(request.password)) {
                LoginResponse response = new LoginResponse();
                response.token = new RequestToken();
                response.token.accessToken = "at-" + UUID.randomUUID();
                response.token.expiredAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
                mAccessTokens.put(response.token.accessToken, u);
                response.user = new User();
                response.user.id = u.id;
                response.user.name = u.name;
                response.user.role = u.role;
                response.user.avatar = u.avatar;
                return response;
            }
        }
        throw new ApiError(401, "用户名或密码错误");
    }

    private OrgAuthResponse orgAuth(SeedUser user) {
        OrgAuthResponse response = new OrgAuthResponse();
        response.token = "ot-" + UUID.randomUUID();
        mOrgTokens.add(response.token);
        response.member = new Member();
        response.member.organization = mOrganization;
        response.member.role = user.role;
        return response;
    }

    private PatientListResponse listPatients(Map<String, String> query) {
        int page = intParam(query, "current", 1);
        int pageSize = intParam(query, "pageSize", 10);
        if (page < 1 || pageSize < 1) {
            throw new ApiError(400, "分页参数错误");
        }
        String status = query.get("status");
        String q = query.get("q");
        List<PatientNo> matches = new ArrayList<>();
        for (PatientRecord p : mPatients.values()) {
            if (status != null && !status.isEmpty() && p.status != parseId(status)) {
                continue;
            }
            if (q != null && !q.isEmpty() && !contains(p.name, q) && !contains(p.phone, q)
                    && !contains(p.landline, q)) {
                continue;
            }
            matches.add(toPatientNo(p));
        }
        ResponseMeta meta = new ResponseMeta();
        meta.total = matches.size();
        meta.pageSize = pageSize;
        meta.pageCount = (matches.size() + pageSize - 1) / pageSize;
        meta.page = page;
        meta.hasPreviousPage = page > 1;
        meta.hasNextPage = page < meta.pageCount;
        int from = Math.min((page - 1) * pageSize, matches.size());
        PatientListResponse response = new PatientListResponse();
        response.setMeta(meta);
        response.setData(new ArrayList<>(matches.subList(from, Math.min(from + pageSize, matches.size()))));
        return response;
    }

    private static boolean contains(String text, String part) {
        return text != null && text.contains(part);
    }

    private PatientNo createPatient(CreatePatientRequest request) {
        if (request.name == null || request.name.trim().isEmpty()) {
            throw new ApiError(400, "患者姓名不能为空");
        }
        PatientRecord p = new PatientRecord();
        p.id = mPatients.isEmpty() ? 1 : mPatients.lastKey() + 1;
        p.name = request.name.trim();
        p.sex = request.sex;
        p.status = 0;
        if (request.birthday != null && !request.birthday.isEmpty()) {
            try {
                LocalDate birthday = LocalDate.parse(request.birthday, DateTimeFormatter.ofPattern("y-M-d"));
                p.age = Period.between(birthday, LocalDate.now()).getYears();
            } catch (DateTimeParseException e) {
                throw new ApiError(400, "出生日期格式错误：" + request.birthday);
            }
        }
        if (request.phone != null) {
            p.phone = request.phone.mobile;
            p.landline = request.phone.landline;
        }
        mPatients.put(p.id, p);
        if (request.meter != null && request.meter.serialNumber != null && !request.meter.serialNumber.isEmpty()) {
            bind(p, request.meter.serialNumber);
        }
        return toPatientNo(p);
    }

    private PatientNo bindMeter(int id, PatientDeviceBinding binding) {
        PatientRecord p = requirePatient(id);
        if (binding.meter == null || binding.meter.serialNumber == null || binding.meter.serialNumber.isEmpty()) {
            throw new ApiError(400, "血糖仪序列号不能为空");
        }
        bind(p, binding.meter.serialNumber);
        return toPatientNo(p);
    }

    private void bind(PatientRecord patient, String serialNumber) {
        for (PatientRecord other : mPatients.values()) {
            if (serialNumber.equals(other.meter)) {
                other.meter = null;
            }
        }
        patient.meter = serialNumber;
    }

    private List<GlucoseResponse> syncGlucoses(List<GlucoseRequest> requests) {
        List<GlucoseResponse> responses = new ArrayList<>();
        for (GlucoseRequest r : requests) {
            mGlucoses.add(r);
            responses.add(glucoseResponse(r.value, r.date));
        }
        return responses;
    }

    private GlucoseResponse postPatientGlucose(int patientId, OutpatientGlucoseRequest request) {
        requirePatient(patientId);
        mPatientGlucoses.add(reading(patientId, request.value, request.date, request.meter));
        return glucoseResponse(request.value, request.date);
    }

    private PatientNo batchGlucoses(GlucoseBatchRequest request) {
        if (request.meter == null || request.meter.serialNumber == null || request.glucoses == null) {
            throw new ApiError(400, "缺少血糖仪或血糖数据");
        }
        PatientRecord p = findByMeter(request.meter.serialNumber);
        if (p == null) {
            throw new ApiError(404, "血糖仪（" + request.meter.serialNumber + "）未绑定患者");
        }
        for (GlucoseHistory h : request.glucoses) {
            mBatchGlucoses.add(reading(p.id, h.value, h.date, request.meter));
        }
        return toPatientNo(p);
    }

    private static GlucoseRequest reading(int patientId, int value, Date date, MeterRequest meter) {
        GlucoseRequest r = new GlucoseRequest();
        r.patientId = patientId;
        r.value = value;
        r.date = date;
        r.meter = meter;
        return r;
    }

    private GlucoseResponse glucoseResponse(int value, Date date) {
        GlucoseResponse response = new GlucoseResponse();
        response.id = mNextGlucoseId++;
        response.value = value;
        response.date = date;
        return response;
    }

    private OutpatientResponse waitingEntry(int entryId, int patientId) {
        OutpatientResponse response = new OutpatientResponse();
        response.id = entryId;
        response.patient = toPatientNo(mPatients.get(patientId));
        return response;
    }

    private PatientRecord requirePatient(int id) {
        PatientRecord p = mPatients.get(id);
        if (p == null) {
            throw new ApiError(404, "患者不存在：" + id);
        }
        return p;
    }

    private PatientRecord findByMeter(String serialNumber) {
        for (PatientRecord p : mPatients.values()) {
            if (serialNumber != null && serialNumber.equals(p.meter)) {
                return p;
            }
        }
        return null;
    }

    private static PatientNo toPatientNo(PatientRecord p) {
        PatientNo no = new PatientNo();
        no.id = p.id;
        no.name = p.name;
        no.sex = p.sex;
        no.age = p.age;
        if (p.bed != null) {
            no.bed = new Bed();
            no.bed.id = p.bedId;
            no.bed.number = p.bed;
        }
        return no;
    }
}
