// Stand-in for the broker's cabinet server (the app's back end, not available here): a small HTTP
// server on this machine that answers every path the app's Retrofit interfaces declare, from state
// it keeps in memory and the fields it is sent. Replies use the app's envelope:
// {"length":N,"data":base64(raw deflate(JSON))}, or plain JSON in data for the complaints calls.
// Run: java server.CabinetServer PORT [phone:password:first_name:last_name:email[:groupID[:country]]]...
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;

public class CabinetServer {
    /** Largest identity document the server takes, in bytes. */
    public static final int FILE_LIMIT = 512 * 1024;

    /** When set, every reply carries it as its msg: the server's notice that the app must or should be updated. */
    public volatile String updateNotice;

    private final HttpServer http;
    private final Random random = new Random();
    private int nextId = 1;

    public final Map<String, JsonObject> users = new LinkedHashMap<>();          // by phone
    public final Map<String, String> passwords = new HashMap<>();                 // by phone
    public final Map<String, String> devices = new HashMap<>();                   // serial -> phone
    public final Map<String, List<JsonObject>> demoAccounts = new HashMap<>();    // by phone
    public final Map<String, List<JsonObject>> realAccounts = new HashMap<>();    // by phone
    public final Map<String, List<String>> purses = new HashMap<>();              // by phone
    public final Map<String, Double> courses = new LinkedHashMap<>();             // units of a currency per USD
    public final List<JsonObject> payments = new ArrayList<>();
    public final List<JsonObject> withdrawals = new ArrayList<>();
    public final Map<Integer, String[]> smsCodes = new LinkedHashMap<>();         // id -> {phone, code}
    public final Map<String, List<JsonObject>> complaints = new HashMap<>();      // by phone
    public final Map<String, List<JsonObject>> messages = new HashMap<>();       // threads by phone
    public final Map<String, List<JsonObject>> ibClients = new HashMap<>();      // an IB's clients by phone
    public final Map<String, List<JsonObject>> ibCommissions = new HashMap<>();  // an IB's commissions by phone
    public final Map<String, List<JsonObject>> pammOldAccounts = new HashMap<>(); // closed PAMM accounts by phone
    public final java.util.Set<String> blacklistCountries = new java.util.HashSet<>();  // countries not served
    public final JsonArray countries = new JsonArray();
    public final Map<String, JsonArray> regions = new HashMap<>();                // by country id
    public final Map<String, JsonArray> cities = new HashMap<>();                 // by region id

    public CabinetServer(int port) throws IOException {
        String[][] rates = {{"USD", "1"}, {"EUR", "0.92"}, {"GBP", "0.79"}, {"CHF", "0.88"}, {"RUR", "90"}, {"RUB", "90"},
                {"GLD", "0.00043"}, {"RFC", "1"}, {"BTC", "16.5"}, {"ETH", "31"}, {"CNY", "7.2"}, {"THB", "35"}, {"MYR", "4.7"},
                {"VND", "24500"}, {"IDR", "15600"}, {"ZAR", "18.5"}, {"NGN", "1500"}, {"KES", "130"}, {"GHS", "15"}, {"TZS", "2500"}};
        for (String[] rate : rates) {
            courses.put(rate[0], Double.parseDouble(rate[1]));
        }
        String[][] places = {{"272", "United Kingdom", "England:London,Manchester", "Scotland:Edinburgh,Glasgow"},
                {"301", "Ghana", "Greater Accra:Accra,Tema"}, {"353", "Germany", "Bavaria:Munich,Nuremberg", "Berlin:Berlin"}};
        for (String[] place : places) {
            countries.add(item(place[0], place[1]));
            JsonArray regionList = new JsonArray();
            for (int i = 2; i < place.length; i++) {
                String regionId = place[0] + i;
                regionList.add(item(regionId, place[i].split(":")[0]));
                JsonArray cityList = new JsonArray();
                int n = 0;
                for (String city : place[i].split(":")[1].split(",")) {
                    cityList.add(item(regionId + (n++), city));
                }
                cities.put(regionId, cityList);
            }
            regions.put(place[0], regionList);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
    }

    public static void main(String[] args) throws IOException {
        CabinetServer server = new CabinetServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] f = args[i].split(":");
            server.addUser(f[0], f[1], f[2], f[3], f[4], f.length > 5 ? f[5] : "22", f.length > 6 ? f[6] : "272");
        }
        server.start();
        System.out.println("Cabinet server stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds a user who may log in with the phone and password. */
    public synchronized JsonObject addUser(String phone, String password, String firstName, String lastName, String email,
                                           String groupId, String country) {
        JsonObject user = new JsonObject();
        user.addProperty("userID", String.valueOf(nextId++));
        user.addProperty("groupID", groupId);
        user.addProperty("first_name", firstName);
        user.addProperty("last_name", lastName);
        user.addProperty("email", email);
        user.addProperty("phone_mobile", phone);
        user.addProperty("country", country);
        user.addProperty("confirm_registration", "3");
        user.addProperty("activation_code", "null");
        user.addProperty("confirm_phone", "1");
        user.addProperty("confirm_personality", "0");
        user.addProperty("deposit_yandex", "1");
        user.addProperty("deposit_qiwi", "1");
        JsonObject profile = new JsonObject();
        profile.addProperty("country", country);
        profile.addProperty("phone_mobile", phone);
        profile.addProperty("birth_date", "null");
        profile.addProperty("nationality", "null");
        profile.addProperty("official", "0");
        profile.addProperty("reg_blockchain_pay", "");
        user.add("user_profile", profile);
        users.put(phone, user);
        passwords.put(phone, password);
        demoAccounts.put(phone, new ArrayList<JsonObject>());
        realAccounts.put(phone, new ArrayList<JsonObject>());
        purses.put(phone, new ArrayList<String>());
        complaints.put(phone, new ArrayList<JsonObject>());
        messages.put(phone, new ArrayList<JsonObject>());
        ibClients.put(phone, new ArrayList<JsonObject>());
        ibCommissions.put(phone, new ArrayList<JsonObject>());
        pammOldAccounts.put(phone, new ArrayList<JsonObject>());
        profile.addProperty("userRelationID", "0");
        profile.addProperty("ibAgreement", "0");
        profile.addProperty("ibName", "");
        profile.addProperty("ibProgram", "0");
        return user;
    }

    /** The last SMS code sent to a phone, as the phone's owner would read it. */
    public synchronized String lastSmsCode(String phone) {
        String code = null;
        for (String[] sent : smsCodes.values()) {
            if (sent[0].equals(phone)) {
                code = sent[1];
            }
        }
        return code;
    }

    private static JsonObject item(String id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        return o;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            Map<String, List<String>> form = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readBody(exchange, form, files);
            if (path.startsWith("pay/")) {
                byte[] page = payPage(path.substring(4), form).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                return;
            }
            JsonObject reply;
            synchronized (this) {
                reply = answer(path, new Request(form, files));
            }
            if (reply != null && updateNotice != null) {
                reply.addProperty("msg", updateNotice);
            }
            String json = reply == null ? null : reply.toString();
            if (json == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            JsonObject envelope = new JsonObject();
            byte[] raw = json.getBytes(StandardCharsets.UTF_8);
            envelope.addProperty("length", raw.length);
            envelope.addProperty("data", path.startsWith("cabinet/mComplaints/") ? json : deflate(raw));
            byte[] body = envelope.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static String deflate(byte[] raw) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static void readBody(HttpExchange exchange, Map<String, List<String>> form, Map<String, byte[]> files) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, boundary, 0);
            while (pos >= 0) {
                int start = pos + boundary.length + 2;
                int next = indexOf(body, boundary, start);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                java.util.regex.Matcher nameMatch = java.util.regex.Pattern.compile("; name=\"([^\"]*)\"").matcher(headers);
                String name = nameMatch.find() ? nameMatch.group(1) : "";
                if (headers.contains("filename=")) {
                    files.put(name, content);
                } else {
                    form.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null && !query.isEmpty()) {
                text = query + "&" + text;
            }
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                form.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static class Request {
        final Map<String, List<String>> form;
        final Map<String, byte[]> files;

        Request(Map<String, List<String>> form, Map<String, byte[]> files) {
            this.form = form;
            this.files = files;
        }

        String get(String key) {
            List<String> values = form.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String get(String key, String fallback) {
            String value = get(key);
            return value == null ? fallback : value;
        }

        List<String> all(String key) {
            List<String> values = form.get(key);
            return values == null ? new ArrayList<String>() : values;
        }

        /** The fields sent as params[name], by name. */
        Map<String, String> params() {
            Map<String, String> params = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : form.entrySet()) {
                if (e.getKey().startsWith("params[") && e.getKey().endsWith("]")) {
                    params.put(e.getKey().substring(7, e.getKey().length() - 1), e.getValue().get(0));
                }
            }
            return params;
        }
    }

    // ---- replies ----

    static JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 1);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    static JsonObject fail(String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 0);
        reply.addProperty("msg", msg);
        return reply;
    }

    private JsonObject answer(String path, Request r) {
        String serial = r.get("serial");
        switch (path) {
            case "cabinet/mUser/authenticate": {
                String phone = r.get("login", "");
                if (!users.containsKey(phone) || !passwords.get(phone).equals(r.get("password"))) {
                    return fail("error_auth");
                }
                if (serial == null || serial.isEmpty()) {
                    return fail("error_phone");
                }
                devices.put(serial, phone);
                JsonObject profile = users.get(phone).getAsJsonObject("user_profile");
                profile.addProperty("blacklist_country", blacklistCountries.contains(profile.get("country").getAsString()) ? "1" : "0");
                return ok(users.get(phone));
            }
            case "cabinet/mUser/registration": {
                if (findByEmail(r.get("email", "")) != null) {
                    return fail("exist");
                }
                if (users.containsKey(r.get("phone_mobile", ""))) {
                    return fail("error_phone_mobile_exists");
                }
                JsonObject user = addUser(r.get("phone_mobile"), r.get("password"), r.get("first_name"), r.get("last_name"),
                        r.get("email"), "23", "272");
                user.addProperty("activation_code", Integer.toHexString(random.nextInt()));
                return ok(user);
            }
            case "cabinet/mUser/checkemail":
                return findByEmail(r.get("email", "")) != null ? fail("exist") : ok(null);
            case "cabinet/mUser/checkphone":
                return users.containsKey(r.get("phone", "")) ? fail("exist") : ok(null);
            case "cabinet/mUser/recovery":
                return findByEmail(r.get("email", "")) == null ? fail("not_exist") : ok(null);
            case "cabinet/mUser/logout": {
                String phone = devices.remove(r.get("sid", ""));
                return ok(phone == null ? null : users.get(phone));
            }
            case "cabinet/mUtils/getyk":
                return ok(new com.google.gson.JsonPrimitive(yk(serial)));
            case "cabinet/mUtils/getconst": {
                JsonObject constants = new JsonObject();
                String language = r.get("language", "en");
                constants.addProperty("first_video1", "https://www.youtube.com/embed/" + r.get("type", "first") + "_" + language + "_1");
                constants.addProperty("first_video2", "https://www.youtube.com/embed/" + r.get("type", "first") + "_" + language + "_2");
                constants.addProperty("yk", yk(serial));
                return ok(constants);
            }
            case "cabinet/mUtils/sendsmscode":
            case "cabinet/mUser/sendfirstcode": {
                if (Integer.parseInt(r.get("count", "1")) > 5) {
                    return fail("error_limit_try");
                }
                return sendCode(r.get("phone", ""));
            }
            case "cabinet/mLocation/countries":
                return ok(countries);
            case "cabinet/mLocation/regions":
                return ok(filter(regions.get(r.get("country_id", "")), r.get("term", "")));
            case "cabinet/mLocation/cities":
                return ok(filter(cities.get(r.get("state_id", "")), r.get("term", "")));
            default:
                break;
        }
        if (path.startsWith("pay/") || !path.startsWith("cabinet/")) {
            return null;
        }
        if (serial == null || serial.isEmpty()) {
            return fail("error_phone");
        }
        String phone = devices.get(serial);
        if (phone == null) {
            return fail("error_auth");
        }
        JsonObject user = users.get(phone);
        JsonObject profile = user.getAsJsonObject("user_profile");
        profile.addProperty("blacklist_country", blacklistCountries.contains(profile.get("country").getAsString()) ? "1" : "0");
        switch (path) {
            case "cabinet/mUser/reload":
                return ok(user);
            case "cabinet/mUser/sendverification":
                return sendCode(r.get("phone", phone));
            case "cabinet/mUser/checksmscode": {
                String[] sent = smsCodes.get(Integer.parseInt(r.get("id", "0")));
                if (sent == null || !sent[1].equals(r.get("code"))) {
                    return fail("error_sms_code");
                }
                user.addProperty("confirm_phone", "1");
                return ok(user);
            }
            case "cabinet/mUser/changeprofile":
                user.addProperty("first_name", r.get("first_name"));
                user.addProperty("last_name", r.get("last_name"));
                return ok(user);
            case "cabinet/mUser/changeemail": {
                JsonObject owner = findByEmail(r.get("email", ""));
                if (owner != null && owner != user) {
                    return fail("exist");
                }
                user.addProperty("email", r.get("email"));
                user.addProperty("activation_code", Integer.toHexString(random.nextInt()));
                return ok(user);
            }
            case "cabinet/mUser/changephone":
                if (users.containsKey(r.get("phone", "")) && !phone.equals(r.get("phone"))) {
                    return fail("error_phone_mobile_exists");
                }
                profile.addProperty("phone_mobile", r.get("phone"));
                user.addProperty("confirm_phone", "0");
                return ok(user);
            case "cabinet/mUser/saveprofile": {
                Map<String, String> params = r.params();
                for (String name : new String[]{"first_name", "last_name"}) {
                    if (params.containsKey(name) && !params.get(name).matches("[A-Za-z -]+")) {
                        return fail("error_server_validate");
                    }
                }
                String newPhone = params.get("phone_mobile");
                if (newPhone != null && users.containsKey(newPhone) && !newPhone.equals(phone)) {
                    return fail("error_phone_mobile_exists");
                }
                if (params.isEmpty()) {
                    return fail("error_save");
                }
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getKey().equals("first_name") || e.getKey().equals("last_name")) {
                        user.addProperty(e.getKey(), e.getValue());
                    } else {
                        profile.addProperty(e.getKey(), e.getValue());
                    }
                }
                if (user.get("groupID").getAsString().equals("23")) {
                    user.addProperty("groupID", "24");
                }
                return ok(user);
            }
            case "cabinet/mUser/savequestionary": {
                Map<String, String> params = r.params();
                if (params.isEmpty()) {
                    return fail("error_server_validate");
                }
                JsonObject answers = new JsonObject();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    answers.addProperty(e.getKey(), e.getValue());
                }
                profile.add("questionary", answers);
                if (!user.get("groupID").getAsString().equals("22")) {
                    user.addProperty("groupID", "22");
                }
                return ok(user);
            }
            case "cabinet/mUser/confirmpersonality": {
                byte[] file = r.files.get("file");
                if (file == null || file.length == 0) {
                    return fail("error_empty_file");
                }
                if (file.length > FILE_LIMIT) {
                    return fail("error_limit_file");
                }
                user.addProperty("confirm_personality", "1");
                profile.addProperty("confirm_type", r.get("confirm_type", ""));
                return ok(user);
            }
            case "cabinet/mDemoAccounts/getaccounts":
                return ok(numbered(demoAccounts.get(phone)));
            case "cabinet/mDemoAccounts/openaccount":
                return openAccount(phone, r.params(), true);
            case "cabinet/mRealAccounts/getaccounts":
                return ok(numbered(realAccounts.get(phone)));
            case "cabinet/mRealAccounts/openaccount":
                return openAccount(phone, r.params(), false);
            case "cabinet/mRealAccounts/getbonusinfo": {
                JsonObject account = findAccount(phone, r.get("account_num", ""));
                if (account == null) {
                    return fail("not_exist");
                }
                JsonObject info = new JsonObject();
                info.addProperty("account_num", account.get("account_num").getAsString());
                for (String key : new String[]{"program_id", "transfer_inner_only_ib", "is_bonus_account"}) {
                    if (account.has(key)) {
                        info.add(key, account.get(key));
                    }
                }
                return ok(info);
            }
            case "cabinet/mPayments/getwebmoneypurses": {
                JsonObject list = new JsonObject();
                int n = 0;
                for (String purse : purses.get(phone)) {
                    list.addProperty(String.valueOf(n++), purse);
                }
                return n == 0 ? fail("not_exist") : ok(list);
            }
            case "cabinet/mPayments/getcourses": {
                // WebMoney purse names are answered under their currency; the USD course always
                // comes along, since every payment also sends its course to USD. A deposit ("add")
                // gets units of the account currency per unit paid, any other action units of the
                // paid currency per unit of the account currency.
                Double from = courses.get(r.get("from", "USD"));
                boolean deposit = r.get("action", "").equals("add");
                Map<String, String> purseCurrencies = new HashMap<>();
                purseCurrencies.put("WMZ", "USD");
                purseCurrencies.put("WME", "EUR");
                purseCurrencies.put("WMR", "RUR");
                JsonObject rates = new JsonObject();
                List<String> wanted = new ArrayList<>(r.all("to[]"));
                wanted.add("USD");
                for (String to : wanted) {
                    String currency = purseCurrencies.getOrDefault(to, to);
                    if (from != null && courses.containsKey(currency)) {
                        rates.addProperty(currency, deposit ? from / courses.get(currency) : courses.get(currency) / from);
                    }
                }
                return from == null ? fail("error_courses") : ok(rates);
            }
            case "cabinet/mPayments/createyandex":
            case "cabinet/mPayments/createraidopay":
            case "cabinet/mPayments/createwebmoney":
            case "cabinet/mPayments/createqiwi":
            case "cabinet/mPayments/createzotapay":
            case "cabinet/mPayments/createblockchain":
                return createPayment(phone, path.substring(path.lastIndexOf("/create") + 7), r.params());
            case "cabinet/mPayments/createwithdraw":
                return createWithdraw(phone, r.params());
            case "cabinet/mComplaints/getcomplaints": {
                JsonArray list = new JsonArray();
                for (JsonObject complaint : complaints.get(phone)) {
                    JsonObject row = complaint.deepCopy();
                    row.remove("messages");
                    list.add(row);
                }
                return ok(list);
            }
            case "cabinet/mComplaints/getcomplaintmessages": {
                JsonObject complaint = findComplaint(phone, r.get("id", ""));
                if (complaint == null) {
                    return fail("not_exist");
                }
                complaint.addProperty("is_read", "1");
                return ok(complaint);
            }
            case "cabinet/mComplaints/createcomplaint":
                return createComplaint(phone, user, r);
            case "cabinet/mComplaints/createcomplaintmessage": {
                Map<String, String> params = r.params();
                JsonObject complaint = findComplaint(phone, params.getOrDefault("complaintID", ""));
                if (complaint == null) {
                    return fail("not_exist");
                }
                if (params.getOrDefault("message", "").trim().isEmpty()) {
                    return fail("error_empty_message");
                }
                complaint.getAsJsonArray("messages").add(message(user, params.get("message"), r.files.containsKey("file") ? "file" : null, r));
                JsonObject id = new JsonObject();
                id.addProperty("id", complaint.get("id").getAsString());
                return ok(id);
            }
            case "cabinet/mMessages/getmessages": {
                String status = r.params().get("status");
                JsonArray list = new JsonArray();
                for (int i = messages.get(phone).size() - 1; i >= 0; i--) {
                    JsonObject thread = messages.get(phone).get(i);
                    if (status == null || thread.get("status").getAsString().equals(status)) {
                        JsonObject row = thread.deepCopy();
                        row.remove("messages");
                        list.add(row);
                    }
                }
                return ok(list);
            }
            case "cabinet/mMessages/getmessage": {
                JsonObject thread = findThread(phone, r.get("id", ""));
                if (thread == null) {
                    return fail("not_exist");
                }
                thread.addProperty("is_read", "1");
                return ok(thread);
            }
            case "cabinet/mMessages/createmessage":
                return createMessage(phone, user, r);
            case "cabinet/mIb/getaccounts": {
                String type = r.params().getOrDefault("type", "");
                JsonArray list = new JsonArray();
                for (JsonObject account : realAccounts.get(phone)) {
                    if (type.isEmpty() || (type.equals("ib") && account.has("is_ib")) || (type.equals("pamm") && account.has("pamm_name"))) {
                        JsonObject row = account.deepCopy();
                        row.remove("password");
                        row.remove("investor_password");
                        row.remove("phone_password");
                        list.add(row);
                    }
                }
                return ok(list);
            }
            case "cabinet/mIb/sendform": {
                Map<String, String> params = r.params();
                if (params.getOrDefault("form][site", "").isEmpty() || params.getOrDefault("form][comment", "").isEmpty()) {
                    return fail("error_server_validate");
                }
                profile.addProperty("ibForm", params.get("form][site") + " " + params.get("form][comment"));
                // The broker accepts the application at once: the agreement is next.
                profile.addProperty("ibAgreement", "1");
                return ok(null);
            }
            case "cabinet/mIb/createagreement": {
                if (!r.params().getOrDefault("agreement][accept", "").equals("1") || !profile.get("ibAgreement").getAsString().equals("1")) {
                    return fail("error_server_validate");
                }
                profile.addProperty("userRelationID", "6");
                profile.addProperty("ibName", "ib" + user.get("userID").getAsString());
                Map<String, String> type = new HashMap<>();
                type.put("type", "MT4");
                type.put("currency", "USD");
                JsonObject reply = openAccount(phone, type, false);
                realAccounts.get(phone).get(realAccounts.get(phone).size() - 1).addProperty("is_ib", "1");
                return reply;
            }
            case "cabinet/mIb/updatesettings":
            case "cabinet/mIb/updatename":
            case "cabinet/mIb/updateprogram":
            case "cabinet/mIb/getreport":
            case "cabinet/mIb/getclients":
                if (!profile.get("userRelationID").getAsString().equals("6")) {
                    return fail("error_access");
                }
                return ib(phone, path.substring(path.lastIndexOf('/') + 1), profile, r.params());
            case "cabinet/mPamm/createpamm":
                return createPamm(phone, r.params());
            case "cabinet/mPamm/getoldaccounts": {
                JsonArray list = new JsonArray();
                for (JsonObject account : pammOldAccounts.get(phone)) {
                    list.add(account);
                }
                return ok(list);
            }
            default:
                return null;
        }
    }

    /** The partner's own requests, once the agreement is signed. */
    private JsonObject ib(String phone, String call, JsonObject profile, Map<String, String> params) {
        switch (call) {
            case "updatesettings": {
                JsonObject settings = new JsonObject();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getKey().startsWith("settings][")) {
                        settings.addProperty(e.getKey().substring(10), e.getValue());
                    }
                }
                profile.add("ibSettings", settings);
                return ok(settings);
            }
            case "updatename": {
                String name = params.getOrDefault("name", "");
                if (!name.matches("[A-Za-z0-9_-]+")) {
                    return fail("error_server_validate");
                }
                for (JsonObject other : users.values()) {
                    if (other.getAsJsonObject("user_profile").get("ibName").getAsString().equalsIgnoreCase(name)) {
                        return fail("exist");
                    }
                }
                profile.addProperty("ibName", name);
                return ok(null);
            }
            case "updateprogram": {
                int program = Integer.parseInt(params.getOrDefault("program_id", "-1"));
                if (program < 0 || program > 2) {
                    return fail("error_server_validate");
                }
                profile.addProperty("ibProgram", String.valueOf(program));
                return ok(null);
            }
            case "getreport": {
                String from = params.getOrDefault("date_from", "");
                String to = params.getOrDefault("date_to", "");
                double sum = 0;
                for (JsonObject commission : ibCommissions.get(phone)) {
                    String date = commission.get("date").getAsString();
                    if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                        sum += commission.get("amount").getAsDouble();
                    }
                }
                JsonObject report = new JsonObject();
                report.addProperty("commission", sum);
                return ok(report);
            }
            default: {
                String search = params.getOrDefault("searchStr", "").toLowerCase(Locale.ROOT);
                boolean onlyActive = params.getOrDefault("is_active", "0").equals("1");
                JsonArray list = new JsonArray();
                for (JsonObject client : ibClients.get(phone)) {
                    if ((!onlyActive || client.get("is_active").getAsString().equals("1"))
                            && (client.get("name").getAsString().toLowerCase(Locale.ROOT).contains(search) || client.get("id").getAsString().equals(search))) {
                        list.add(client);
                    }
                }
                return ok(list);
            }
        }
    }

    /** A PAMM account needs a free name and an end date at least 30 days away. */
    private JsonObject createPamm(String phone, Map<String, String> params) {
        String name = params.getOrDefault("name", "").trim();
        for (List<JsonObject> list : realAccounts.values()) {
            for (JsonObject account : list) {
                if (account.has("pamm_name") && account.get("pamm_name").getAsString().equalsIgnoreCase(name)) {
                    return fail("open_error_name");
                }
            }
        }
        String earliest = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        String dateEnd = params.getOrDefault("date_end", "");
        if (!dateEnd.matches("\\d{4}-\\d{2}-\\d{2}") || dateEnd.compareTo(earliest) < 0) {
            JsonObject reply = fail("open_date_end");
            JsonObject data = new JsonObject();
            data.addProperty("date_end", earliest);
            reply.add("data", data);
            return reply;
        }
        if (name.isEmpty() || findAccount(phone, params.getOrDefault("account", "")) == null) {
            return fail("error_server_validate");
        }
        Map<String, String> type = new HashMap<>();
        type.put("type", "MT4");
        type.put("currency", params.getOrDefault("currency", "USD"));
        JsonObject reply = openAccount(phone, type, false);
        JsonObject account = realAccounts.get(phone).get(realAccounts.get(phone).size() - 1);
        account.addProperty("pamm_name", name);
        account.addProperty("date_end", dateEnd);
        return reply;
    }

    private JsonObject findThread(String phone, String id) {
        for (JsonObject thread : messages.get(phone)) {
            if (thread.get("id").getAsString().equals(id)) {
                return thread;
            }
        }
        return null;
    }

    /** A new thread, or a reply when params[messagePID] names an open one. */
    private JsonObject createMessage(String phone, JsonObject user, Request r) {
        Map<String, String> params = r.params();
        String text = params.getOrDefault("message", "").trim();
        byte[] file = r.files.get("file");
        if (text.isEmpty()) {
            return fail("error_server_validate");
        }
        if (file != null && file.length == 0) {
            return fail("error_empty_file");
        }
        if (file != null && file.length > 12 * 1024 * 1024) {
            return fail("error_limit_file");
        }
        JsonObject message = new JsonObject();
        message.addProperty("user_id", user.get("userID").getAsString());
        message.addProperty("message", text);
        message.addProperty("time", now());
        JsonArray attachments = new JsonArray();
        if (file != null) {
            JsonObject attachment = new JsonObject();
            attachment.addProperty("name", "attachment" + (nextId++));
            attachment.addProperty("size", file.length);
            attachments.add(attachment);
        }
        message.add("attachments", attachments);
        String parent = params.getOrDefault("messagePID", "0");
        JsonObject thread;
        if (!parent.equals("0")) {
            thread = findThread(phone, parent);
            if (thread == null) {
                return fail("not_exist");
            }
            if (thread.get("status").getAsString().equals("closed")) {
                return fail("error_closed");
            }
            thread.getAsJsonArray("messages").add(message);
        } else {
            if (params.getOrDefault("header", "").trim().isEmpty()) {
                return fail("error_server_validate");
            }
            thread = new JsonObject();
            thread.addProperty("id", String.valueOf(nextId++));
            thread.addProperty("header", params.get("header"));
            thread.addProperty("message", text);
            thread.addProperty("user_id", user.get("userID").getAsString());
            thread.addProperty("date", now());
            thread.addProperty("status", "open");
            thread.addProperty("is_read", "1");
            thread.add("attachments", attachments);
            thread.add("messages", new JsonArray());
            messages.get(phone).add(thread);
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", thread.get("id").getAsString());
        return ok(data);
    }

    private JsonObject findByEmail(String email) {
        for (JsonObject user : users.values()) {
            if (user.get("email").getAsString().equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private String yk(String serial) {
        return Integer.toHexString(("yk" + serial).hashCode());
    }

    private JsonObject sendCode(String phone) {
        int id = nextId++;
        smsCodes.put(id, new String[]{phone, String.format(Locale.US, "%04d", random.nextInt(10000))});
        JsonObject reply = new JsonObject();
        reply.addProperty("status", id);
        return reply;
    }

    private static JsonArray filter(JsonArray list, String term) {
        JsonArray result = new JsonArray();
        if (list != null) {
            for (JsonElement e : list) {
                if (e.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT).startsWith(term.toLowerCase(Locale.ROOT))) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    private static JsonObject numbered(List<JsonObject> accounts) {
        JsonObject data = new JsonObject();
        for (int i = 0; i < accounts.size(); i++) {
            JsonObject row = accounts.get(i).deepCopy();
            row.remove("password");
            row.remove("investor_password");
            row.remove("phone_password");
            data.add(String.valueOf(i), row);
        }
        return data;
    }

    private JsonObject findAccount(String phone, String number) {
        for (JsonObject account : realAccounts.get(phone)) {
            if (account.get("account_num").getAsString().equals(number)) {
                return account;
            }
        }
        return null;
    }

    private String password() {
        String letters = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(letters.charAt(random.nextInt(letters.length())));
        }
        return sb.toString();
    }

    private JsonObject openAccount(String phone, Map<String, String> params, boolean demo) {
        String type = params.get("type");
        String currency = params.get("currency");
        if (type == null || currency == null || !courses.containsKey(currency)) {
            return fail("error_server_validate");
        }
        // Demo forms send the type's list index, real forms its code.
        Map<String, String> typeIds = new HashMap<>();
        String[][] table = demo ? new String[][]{{"0", "1"}, {"3", "18"}, {"6", "69"}, {"4", "44"}}
                : new String[][]{{"MT4", "1"}, {"MT4N", "18"}, {"MT4_NNC", "64"}, {"CTR", "43"}, {"MT5", "6"}, {"MT4_CENT", "82"}, {"invest", "41"}};
        for (String[] row : table) {
            typeIds.put(row[0], row[1]);
        }
        if (!typeIds.containsKey(type)) {
            return fail("error_server_validate");
        }
        List<JsonObject> list = demo ? demoAccounts.get(phone) : realAccounts.get(phone);
        JsonObject account = new JsonObject();
        int number = (demo ? 20500000 : 100000) + nextId++;
        String amount = demo ? params.getOrDefault("amount", "10000") : "0";
        account.addProperty("account_num", String.valueOf(number));
        account.addProperty("account_type_id", typeIds.get(type));
        account.addProperty("balance", amount);
        account.addProperty("equity", amount);
        account.addProperty("margin_free", amount);
        account.addProperty("leverages", params.getOrDefault("leverage", "100"));
        account.addProperty("account_deposit", currency);
        account.addProperty("date_create", now());
        account.addProperty("send_reports", params.getOrDefault("send_reports", "0"));
        account.addProperty("password", password());
        account.addProperty("investor_password", password());
        account.addProperty("phone_password", password());
        list.add(account);
        return ok(account);
    }

    private JsonObject createPayment(String phone, String method, Map<String, String> params) {
        JsonObject account = findAccount(phone, params.getOrDefault("account", ""));
        if (account == null) {
            return fail("not_exist");
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("order_id", String.valueOf(nextId++));
        payment.addProperty("method", method);
        payment.addProperty("account", params.get("account"));
        payment.addProperty("amount", params.getOrDefault("amount", "0"));
        payment.addProperty("currency", params.getOrDefault("currency", "USD"));
        payment.addProperty("status", "new");
        payments.add(payment);
        JsonObject data = new JsonObject();
        if (method.equals("blockchain")) {
            String address = "1" + Integer.toHexString(phone.hashCode()) + payment.get("order_id").getAsString();
            users.get(phone).getAsJsonObject("user_profile").addProperty("reg_blockchain_pay", address);
            data.addProperty("address", address);
            return ok(data);
        }
        data.addProperty("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/pay/" + method);
        data.addProperty("order_id", payment.get("order_id").getAsString());
        data.addProperty("amount", payment.get("amount").getAsString());
        data.addProperty("currency", payment.get("currency").getAsString());
        return ok(data);
    }

    private synchronized String payPage(String method, Map<String, List<String>> form) {
        String orderId = form.containsKey("order_id") ? form.get("order_id").get(0) : "";
        for (JsonObject payment : payments) {
            if (payment.get("order_id").getAsString().equals(orderId) && payment.get("method").getAsString().equals(method)) {
                payment.addProperty("status", "paid");
                return "<html><body><h1>Payment " + orderId + " accepted</h1><p>" + payment.get("amount").getAsString()
                        + " " + payment.get("currency").getAsString() + " to account " + payment.get("account").getAsString()
                        + "</p></body></html>";
            }
        }
        return "<html><body><h1>Unknown payment</h1></body></html>";
    }

    private JsonObject createWithdraw(String phone, Map<String, String> params) {
        String[] sent = smsCodes.get(Integer.parseInt(params.getOrDefault("sms_id", "0").isEmpty() ? "0" : params.get("sms_id")));
        if (sent == null || !sent[0].equals(users.get(phone).getAsJsonObject("user_profile").get("phone_mobile").getAsString())
                || !sent[1].equals(params.get("sms_code"))) {
            return fail("error_sms_code");
        }
        JsonObject account = findAccount(phone, params.getOrDefault("account", ""));
        if (account == null) {
            return fail("not_exist");
        }
        double amount = Double.parseDouble(params.getOrDefault("amount", "0"));
        double balance = account.get("balance").getAsDouble();
        if (amount <= 0 || amount > balance) {
            return fail("error_amount");
        }
        smsCodes.remove(Integer.parseInt(params.get("sms_id")));
        account.addProperty("balance", String.valueOf(balance - amount));
        account.addProperty("equity", String.valueOf(account.get("equity").getAsDouble() - amount));
        account.addProperty("margin_free", String.valueOf(account.get("margin_free").getAsDouble() - amount));
        JsonObject withdrawal = new Gson().toJsonTree(params).getAsJsonObject();
        withdrawals.add(withdrawal);
        return ok(withdrawal);
    }

    private JsonObject findComplaint(String phone, String id) {
        for (JsonObject complaint : complaints.get(phone)) {
            if (complaint.get("id").getAsString().equals(id)) {
                return complaint;
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private JsonObject message(JsonObject user, String text, String fileField, Request r) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        message.addProperty("userID", user.get("userID").getAsString());
        message.addProperty("is_read", "0");
        message.addProperty("time", now());
        JsonArray attachments = new JsonArray();
        if (fileField != null) {
            JsonObject file = new JsonObject();
            file.addProperty("name", "attachment" + (nextId++));
            file.addProperty("size", r.files.get(fileField).length);
            attachments.add(file);
        }
        message.add("attachments", attachments);
        return message;
    }

    private JsonObject createComplaint(String phone, JsonObject user, Request r) {
        Map<String, String> params = r.params();
        String cause = params.getOrDefault("cause", "");
        String description = params.getOrDefault("description", "").trim();
        if (cause.isEmpty() || description.isEmpty()) {
            return fail("error_server_validate");
        }
        JsonObject complaint = new JsonObject();
        int id = nextId++;
        complaint.addProperty("id", String.valueOf(id));
        complaint.addProperty("cause_type", cause);
        complaint.addProperty("cause_data", params.getOrDefault("causeOthers", ""));
        complaint.addProperty("description", description);
        complaint.addProperty("userID", user.get("userID").getAsString());
        complaint.addProperty("is_read", "1");
        complaint.addProperty("urn", String.format(Locale.US, "C-%06d", id));
        complaint.addProperty("time", now());
        for (String key : new String[]{"account", "ticket", "ticketDate", "ticketTime"}) {
            complaint.addProperty(key, params.getOrDefault(key, ""));
        }
        JsonArray messages = new JsonArray();
        // The complaint's own message carries its files; its text is the description, kept on the
        // complaint itself.
        messages.add(message(user, null, r.files.containsKey("file") ? "file" : null, r));
        complaint.add("messages", messages);
        complaints.get(phone).add(complaint);
        JsonObject data = new JsonObject();
        data.addProperty("urn", complaint.get("urn").getAsString());
        return ok(data);
    }
}
