// Replacement of the CloudKit web service, written for this project's tests and runs: an HTTP server on
// loopback that keeps zones, records, shares and sync tokens in memory for the calls the app makes.
// Web sign-in is a plain stand-in: /signin names a user, validateToken answers with a session for that user.
package cloudkit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class CloudKitServer {

    static final String SHARE_TYPE = "cloudkit.share";
    static final String DEFAULT_ZONE = "_defaultZone";

    static final class User {
        String email, recordName, givenName, familyName;
    }

    static final class Part {
        User user;                      // null until the invited person is known
        String email, phone, type = "USER", status = "PENDING", permission = "READ_WRITE";
    }

    static final class Rec {
        Zone zone;
        String name, type, tag, shortGUID, parent, createdBy, modifiedBy, forRecord, publicPermission;
        JsonObject fields = new JsonObject();
        long seq, created, modified;
        boolean deleted;
        List<Part> parts;               // shares only; removed people stay with status REMOVED
    }

    static final class Zone {
        String name;
        User owner;                     // null for the public database
        long seq;
        boolean deleted;
        Map<String, Rec> recs = new LinkedHashMap<>();
    }

    /** Thrown to answer a whole request with an HTTP error. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;
        Fail(int status, String code, String reason) {
            super(reason);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer http;
    private long counter;               // change counter: record seqs, change tags and sync tokens
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> usersByName = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Map<String, Zone>> privateZones = new HashMap<>();
    private final Map<String, Rec> shortGUIDs = new HashMap<>();
    private final Zone publicZone = new Zone();

    private CloudKitServer(HttpServer http) {
        this.http = http;
        publicZone.name = DEFAULT_ZONE;
    }

    /** Starts the server on loopback; port 0 picks a free port. */
    public static CloudKitServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            CloudKitServer server = new CloudKitServer(http);
            http.createContext("/", server::handle);   // default executor: one request at a time
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Base address for the app's "cloudkit.url" setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        CloudKitServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(server.url());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String out;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed = text.isBlank() ? null : JsonParser.parseString(text);
            JsonObject body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            String[] p = path.split("/");
            if (path.equals("/signin")) {
                type = "text/html; charset=utf-8";
                out = "<html><body><form action=\"/setup/ws/1/oauth/validateToken\">"
                        + "<input name=\"user\" placeholder=\"e-mail\"><button>Sign in</button></form></body></html>";
            } else if (path.equals("/setup/ws/1/oauth/validateToken")) {
                out = validateToken(q).toString();
            } else if (p.length == 8 && p[1].equals("database")) {
                out = database(p[5], p[6] + "/" + p[7], body, sessions.get(q.get("ckWebAuthToken"))).toString();
            } else if (p.length == 7 && p[1].equals("device") && (p[5] + "/" + p[6]).equals("tokens/create")) {
                User me = signedIn(sessions.get(q.get("ckWebAuthToken")));
                JsonObject r = new JsonObject();
                String token = UUID.randomUUID().toString().replace("-", "");
                r.addProperty("apnsEnvironment", body.has("apnsEnvironment") ? body.get("apnsEnvironment").getAsString() : "development");
                r.addProperty("apnsToken", token);
                // This webcourierURL points at a /webcourier path that handle answers with 404
                // NOT_FOUND. In CloudKit, clients long-poll that URL for push notifications, so
                // with this stub no notification ever arrives.
                r.addProperty("webcourierURL", url() + "/webcourier/" + me.recordName + "/" + token);
                out = r.toString();
            } else {
                throw new Fail(404, "NOT_FOUND", "no such service path: " + path);
            }
        } catch (Fail f) {
            status = f.status;
            out = error(f).toString();
        } catch (RuntimeException e) {
            status = 400;
            out = error(new Fail(400, "BAD_REQUEST", String.valueOf(e))).toString();
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JsonObject error(Fail f) {
        JsonObject e = new JsonObject();
        e.addProperty("uuid", UUID.randomUUID().toString());
        e.addProperty("serverErrorCode", f.code);
        e.addProperty("reason", f.getMessage());
        if (f.status == 421) e.addProperty("redirectURL", url() + "/signin");
        return e;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private User signedIn(User me) {
        if (me == null) throw new Fail(421, "AUTHENTICATION_REQUIRED", "request needs authorization");
        return me;
    }

    private JsonObject database(String scope, String op, JsonObject body, User user) {
        if (!scope.equals("private") && !scope.equals("shared") && !scope.equals("public"))
            throw new Fail(400, "BAD_REQUEST", "unknown database " + scope);
        // Every scope needs a signed-in session here, including public. CloudKit lets reads of the
        // public database through with only an API token.
        User me = signedIn(user);
        switch (op) {
            case "users/current": {
                JsonObject r = new JsonObject();
                r.addProperty("userRecordName", me.recordName);
                return r;
            }
            case "users/caller": return identity(me);
            case "users/discover": return discover(body);
            case "zones/list": return zonesList(scope, me);
            case "zones/lookup": return zonesLookup(scope, me, body);
            case "zones/modify": return zonesModify(scope, me, body);
            case "changes/database": return changesDatabase(scope, me, body);
            case "changes/zone": return changesZone(scope, me, body);
            case "records/query": return recordsQuery(scope, me, body);
            case "records/lookup": return recordsLookup(scope, me, body);
            case "records/modify": return recordsModify(scope, me, body);
            case "records/accept": return recordsAccept(me, body);
            default: throw new Fail(404, "NOT_FOUND", "no such operation " + op);
        }
    }

    // ---------------------------------------------------------------- users and sign-in

    private JsonObject validateToken(Map<String, String> q) {
        String email = q.get("user");
        if (email == null || email.isBlank()) throw new Fail(400, "BAD_REQUEST", "name a user: ?user=<e-mail>");
        User u = usersByEmail.get(email);
        if (u == null) {
            u = new User();
            u.email = email;
            u.recordName = "_" + UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            usersByEmail.put(email, u);
            usersByName.put(u.recordName, u);
        }
        if (q.containsKey("givenName")) u.givenName = q.get("givenName");
        if (q.containsKey("familyName")) u.familyName = q.get("familyName");
        String session = UUID.randomUUID() + "-" + UUID.randomUUID();
        sessions.put(session, u);
        JsonObject r = new JsonObject();
        r.addProperty("ckSession", session);
        return r;
    }

    private JsonObject identity(User u) {
        JsonObject r = new JsonObject();
        r.addProperty("userRecordName", u.recordName);
        JsonObject look = new JsonObject();
        look.addProperty("emailAddress", u.email);
        r.add("lookupInfo", look);
        JsonObject names = new JsonObject();
        if (u.givenName != null) names.addProperty("givenName", u.givenName);
        if (u.familyName != null) names.addProperty("familyName", u.familyName);
        r.add("nameComponents", names);
        return r;
    }

    /** The user a lookupInfo ({emailAddress}|{phoneNumber}|{userRecordName}) names, or null. */
    private User lookupUser(JsonObject info) {
        if (info == null) return null;
        if (has(info, "emailAddress")) return usersByEmail.get(str(info, "emailAddress"));
        if (has(info, "userRecordName")) return usersByName.get(str(info, "userRecordName"));
        return null;                    // users here have no phone numbers
    }

    private JsonObject discover(JsonObject body) {
        JsonArray users = new JsonArray();
        for (JsonElement e : arr(body, "lookupInfos")) {
            User u = lookupUser(e.getAsJsonObject());
            if (u != null) users.add(identity(u));
        }
        JsonObject r = new JsonObject();
        r.add("users", users);
        return r;
    }

    // ---------------------------------------------------------------- zones

    private Map<String, Zone> zonesOf(User u) {
        return privateZones.computeIfAbsent(u.recordName, k -> new LinkedHashMap<>());
    }

    /** The live zone a zoneID names in the scope, or null. */
    private Zone zone(String scope, User me, JsonObject zoneID) {
        String name = zoneID == null || !has(zoneID, "zoneName") ? DEFAULT_ZONE : str(zoneID, "zoneName");
        if (scope.equals("public")) return name.equals(DEFAULT_ZONE) ? publicZone : null;
        if (scope.equals("private")) {
            Zone z = zonesOf(me).get(name);
            if (z == null && name.equals(DEFAULT_ZONE)) z = newZone(me, DEFAULT_ZONE);
            return z == null || z.deleted ? null : z;
        }
        String owner = zoneID == null ? null : str(zoneID, "ownerRecordName");
        for (Zone z : joined(me)) {
            if (z.name.equals(name) && (owner == null || owner.equals(z.owner.recordName))) return z;
        }
        return null;
    }

    private Zone newZone(User me, String name) {
        Zone z = new Zone();
        z.name = name;
        z.owner = me;
        zonesOf(me).put(name, z);
        return z;
    }

    /** Zones of others in whose shares me is or was a participant, with me's status there. */
    private Map<Zone, String> sharedWith(User me) {
        Map<Zone, String> shared = new LinkedHashMap<>();
        for (Map<String, Zone> zones : privateZones.values())
            for (Zone z : zones.values()) {
                String status = z.owner == me ? null : statusOf(me, z);
                if (status != null) shared.put(z, status);
            }
        return shared;
    }

    /** The live zones of others whose share me has accepted. */
    private List<Zone> joined(User me) {
        List<Zone> list = new ArrayList<>();
        for (Map.Entry<Zone, String> e : sharedWith(me).entrySet())
            if (!e.getKey().deleted && e.getValue().equals("ACCEPTED")) list.add(e.getKey());
        return list;
    }

    private static boolean isMe(Part p, User me) {
        return p.user == me || (p.user == null && me.email.equals(p.email));
    }

    /** me's acceptance status in the zone's share: ACCEPTED, PENDING, REMOVED or null. */
    private String statusOf(User me, Zone z) {
        String status = null;
        for (Rec r : z.recs.values()) {
            if (r.parts == null) continue;
            for (Part p : r.parts) {
                if (isMe(p, me)) {
                    String s = r.deleted ? "REMOVED" : p.status;
                    if (status == null || s.equals("ACCEPTED")) status = s;
                }
            }
        }
        return status;
    }

    private JsonObject zoneID(Zone z) {
        JsonObject id = new JsonObject();
        id.addProperty("zoneName", z.name);
        id.addProperty("ownerRecordName", z.owner == null ? "_defaultOwner" : z.owner.recordName);
        id.addProperty("zoneType", z.name.equals(DEFAULT_ZONE) ? "DEFAULT_ZONE" : "REGULAR_CUSTOM_ZONE");
        return id;
    }

    private JsonObject zoneJson(Zone z) {
        JsonObject r = new JsonObject();
        r.add("zoneID", zoneID(z));
        r.addProperty("syncToken", String.valueOf(z.seq));
        return r;
    }

    private static JsonObject zoneError(JsonObject zoneID, String code, String reason) {
        JsonObject r = new JsonObject();
        r.add("zoneID", zoneID);
        r.addProperty("serverErrorCode", code);
        r.addProperty("reason", reason);
        return r;
    }

    private JsonObject zonesList(String scope, User me) {
        JsonArray zones = new JsonArray();
        if (scope.equals("public")) zones.add(zoneJson(publicZone));
        else if (scope.equals("private")) {
            zone(scope, me, null);      // the default zone always exists
            for (Zone z : zonesOf(me).values()) if (!z.deleted) zones.add(zoneJson(z));
        } else {
            for (Zone z : joined(me)) zones.add(zoneJson(z));
        }
        JsonObject r = new JsonObject();
        r.add("zones", zones);
        return r;
    }

    private JsonObject zonesLookup(String scope, User me, JsonObject body) {
        JsonArray zones = new JsonArray();
        for (JsonElement e : arr(body, "zones")) {
            JsonObject id = e.getAsJsonObject();
            Zone z = zone(scope, me, id);
            zones.add(z != null ? zoneJson(z) : zoneError(id, "ZONE_NOT_FOUND", "zone not found"));
        }
        JsonObject r = new JsonObject();
        r.add("zones", zones);
        return r;
    }

    private JsonObject zonesModify(String scope, User me, JsonObject body) {
        if (!scope.equals("private")) throw new Fail(400, "BAD_REQUEST", "zones can be changed in the private database only");
        JsonArray zones = new JsonArray();
        for (JsonElement e : arr(body, "operations")) {
            JsonObject op = e.getAsJsonObject();
            JsonObject zone = obj(op, "zone");
            JsonObject id = zone == null ? new JsonObject() : obj(zone, "zoneID");
            String name = id == null ? null : str(id, "zoneName");
            if (name == null || name.equals(DEFAULT_ZONE)) {
                zones.add(zoneError(id, "BAD_REQUEST", "a custom zone name is needed"));
                continue;
            }
            Zone z = zonesOf(me).get(name);
            String type = str(op, "operationType");
            if ("create".equals(type)) {
                if (z == null) z = newZone(me, name);
                if (z.deleted || z.seq == 0) {
                    z.deleted = false;
                    z.recs.clear();
                    z.seq = ++counter;
                }
                zones.add(zoneJson(z));
            } else if ("delete".equals(type)) {
                if (z == null || z.deleted) {
                    zones.add(zoneError(id, "ZONE_NOT_FOUND", "zone not found"));
                    continue;
                }
                z.deleted = true;
                z.seq = ++counter;
                JsonObject r = new JsonObject();
                r.add("zoneID", zoneID(z));
                r.addProperty("deleted", true);
                zones.add(r);
            } else {
                zones.add(zoneError(id, "BAD_REQUEST", "unknown operationType " + type));
            }
        }
        JsonObject r = new JsonObject();
        r.add("zones", zones);
        return r;
    }

    // ---------------------------------------------------------------- changes

    private static long since(JsonObject o) {
        String token = str(o, "syncToken");
        return token == null || token.isEmpty() ? 0 : Long.parseLong(token);
    }

    private JsonObject changesDatabase(String scope, User me, JsonObject body) {
        long since = since(body);
        JsonArray zones = new JsonArray();
        if (scope.equals("private")) {
            for (Zone z : zonesOf(me).values()) {
                if (z.seq <= since || (z.deleted && since == 0)) continue;
                JsonObject r = new JsonObject();
                r.add("zoneID", zoneID(z));
                if (z.deleted) r.addProperty("deleted", true);
                zones.add(r);
            }
        } else if (scope.equals("shared")) {
            for (Map.Entry<Zone, String> e : sharedWith(me).entrySet()) {
                Zone z = e.getKey();
                String status = e.getValue();
                boolean gone = z.deleted || !status.equals("ACCEPTED");
                if (status.equals("PENDING") || z.seq <= since || (gone && since == 0)) continue;
                JsonObject r = new JsonObject();
                r.add("zoneID", zoneID(z));
                if (gone) r.addProperty("deleted", true);
                zones.add(r);
            }
        } else {
            throw new Fail(400, "BAD_REQUEST", "changes/database is not offered for the public database");
        }
        JsonObject r = new JsonObject();
        r.add("zones", zones);
        r.addProperty("syncToken", String.valueOf(counter));
        // moreComing is always false and the whole change set comes in one reply, with no
        // resultsLimit applied; changes/zone below does the same. CloudKit can split changes over
        // several replies.
        r.addProperty("moreComing", false);
        return r;
    }

    private JsonObject changesZone(String scope, User me, JsonObject body) {
        JsonArray zones = new JsonArray();
        for (JsonElement e : arr(body, "zones")) {
            JsonObject req = e.getAsJsonObject();
            JsonObject id = obj(req, "zoneID");
            Zone z = zone(scope, me, id);
            if (z == null) {
                zones.add(zoneError(id, "ZONE_NOT_FOUND", "zone not found"));
                continue;
            }
            long since = since(req);
            List<Rec> changed = new ArrayList<>();
            for (Rec rec : z.recs.values())
                if (rec.seq > since && !(rec.deleted && since == 0)) changed.add(rec);
            changed.sort((a, b) -> Long.compare(a.seq, b.seq));
            JsonArray records = new JsonArray();
            for (Rec rec : changed) records.add(recordJson(rec));
            JsonObject r = new JsonObject();
            r.add("zoneID", zoneID(z));
            r.addProperty("syncToken", String.valueOf(counter));
            r.addProperty("moreComing", false);
            r.add("records", records);
            zones.add(r);
        }
        JsonObject r = new JsonObject();
        r.add("zones", zones);
        return r;
    }

    // ---------------------------------------------------------------- records

    private JsonObject recordJson(Rec rec) {
        JsonObject r = new JsonObject();
        r.addProperty("recordName", rec.name);
        if (rec.deleted) {
            r.addProperty("deleted", true);
            return r;
        }
        r.addProperty("recordType", rec.type);
        r.addProperty("recordChangeTag", rec.tag);
        r.add("fields", rec.fields);
        if (rec.parent != null) {
            JsonObject parent = new JsonObject();
            parent.addProperty("recordName", rec.parent);
            r.add("parent", parent);
        }
        r.add("created", stamp(rec.created, rec.createdBy));
        r.add("modified", stamp(rec.modified, rec.modifiedBy));
        if (rec.shortGUID != null) r.addProperty("shortGUID", rec.shortGUID);
        if (rec.parts != null) {
            r.addProperty("publicPermission", rec.publicPermission);
            JsonArray parts = new JsonArray();
            for (Part p : rec.parts) if (!p.status.equals("REMOVED")) parts.add(partJson(p));
            r.add("participants", parts);
        }
        return r;
    }

    private static JsonObject stamp(long time, String user) {
        JsonObject s = new JsonObject();
        s.addProperty("timestamp", time);
        s.addProperty("userRecordName", user);
        return s;
    }

    private JsonObject partJson(Part p) {
        JsonObject ident;
        if (p.user != null) ident = identity(p.user);
        else {
            ident = new JsonObject();
            JsonObject look = new JsonObject();
            if (p.email != null) look.addProperty("emailAddress", p.email);
            if (p.phone != null) look.addProperty("phoneNumber", p.phone);
            ident.add("lookupInfo", look);
            ident.add("nameComponents", new JsonObject());
        }
        JsonObject r = new JsonObject();
        r.addProperty("participantId", p.user != null ? p.user.recordName : p.email != null ? p.email : p.phone);
        r.add("userIdentity", ident);
        r.addProperty("type", p.type);
        r.addProperty("acceptanceStatus", p.status);
        r.addProperty("permission", p.permission);
        return r;
    }

    private static JsonObject recordError(String name, String code, String reason) {
        JsonObject r = new JsonObject();
        r.addProperty("recordName", name);
        r.addProperty("reason", reason);
        r.addProperty("serverErrorCode", code);
        return r;
    }

    private JsonObject recordsLookup(String scope, User me, JsonObject body) {
        Zone z = zone(scope, me, obj(body, "zoneID"));
        JsonArray records = new JsonArray();
        for (JsonElement e : arr(body, "records")) {
            String name = str(e.getAsJsonObject(), "recordName");
            Rec rec = z == null ? null : z.recs.get(name);
            if (z == null) records.add(recordError(name, "ZONE_NOT_FOUND", "zone not found"));
            else if (rec == null || rec.deleted) records.add(recordError(name, "NOT_FOUND", "record not found"));
            else records.add(recordJson(rec));
        }
        JsonObject r = new JsonObject();
        r.add("records", records);
        return r;
    }

    private JsonObject recordsQuery(String scope, User me, JsonObject body) {
        Zone z = zone(scope, me, obj(body, "zoneID"));
        if (z == null) throw new Fail(404, "ZONE_NOT_FOUND", "zone not found");
        JsonObject query = obj(body, "query");
        if (query == null) throw new Fail(400, "BAD_REQUEST", "query is missing");
        String type = str(query, "recordType");
        List<JsonObject> filters = new ArrayList<>();
        JsonElement filterBy = query.get("filterBy");
        if (filterBy != null && filterBy.isJsonObject()) filters.add(filterBy.getAsJsonObject());
        if (filterBy != null && filterBy.isJsonArray())
            for (JsonElement f : filterBy.getAsJsonArray()) filters.add(f.getAsJsonObject());
        // sortBy in the query is ignored, so hits come in the order records were first put into
        // the zone. CloudKit orders query results by sortBy.
        List<Rec> hits = new ArrayList<>();
        for (Rec rec : z.recs.values()) {
            if (rec.deleted || (type != null && !type.equals(rec.type))) continue;
            boolean ok = true;
            for (JsonObject f : filters) {
                JsonObject want = obj(f, "fieldValue");
                JsonObject have = obj(rec.fields, str(f, "fieldName"));
                boolean same = want != null && have != null && String.valueOf(want.get("value")).equals(String.valueOf(have.get("value")));
                // Only EQUALS and NOT_EQUALS are accepted, and they compare the string form of
                // "value". Any other comparator fails the whole request with 400, whereas CloudKit
                // also accepts LESS_THAN, GREATER_THAN, IN and others.
                String comparator = f.has("comparator") ? str(f, "comparator") : "EQUALS";
                if (comparator.equals("EQUALS")) ok &= same;
                else if (comparator.equals("NOT_EQUALS")) ok &= !same;
                else throw new Fail(400, "BAD_REQUEST", "comparator " + comparator + " is not offered");
            }
            if (ok) hits.add(rec);
        }
        int from = has(body, "continuationMarker") ? Integer.parseInt(str(body, "continuationMarker")) : 0;
        int limit = body.has("resultsLimit") ? body.get("resultsLimit").getAsInt() : 200;
        JsonArray records = new JsonArray();
        for (int i = from; i < hits.size() && i < from + limit; i++) records.add(recordJson(hits.get(i)));
        JsonObject r = new JsonObject();
        r.add("records", records);
        if (from + limit < hits.size()) r.addProperty("continuationMarker", String.valueOf(from + limit));
        return r;
    }

    private JsonObject recordsModify(String scope, User me, JsonObject body) {
        Zone z = zone(scope, me, obj(body, "zoneID"));
        JsonArray records = new JsonArray();
        // The atomic flag is ignored: each operation is applied or refused on its own. In
        // CloudKit, an atomic request to a custom zone is refused as a whole when one of its
        // operations fails.
        for (JsonElement e : arr(body, "operations")) {
            JsonObject op = e.getAsJsonObject();
            JsonObject in = obj(op, "record");
            if (in == null) in = new JsonObject();
            String type = str(op, "operationType");
            String name = has(in, "recordName") ? str(in, "recordName") : UUID.randomUUID().toString().toUpperCase();
            if (z == null) {
                records.add(recordError(name, "ZONE_NOT_FOUND", "zone not found"));
                continue;
            }
            Rec rec = z.recs.get(name);
            boolean live = rec != null && !rec.deleted;
            boolean force = type != null && type.startsWith("force");
            boolean tagOk = live && (force || rec.tag.equals(str(in, "recordChangeTag")));
            if (type == null) type = "";
            switch (type) {
                case "create":
                    if (live) {
                        records.add(recordError(name, "CONFLICT", "record exists"));
                        continue;
                    }
                    rec = new Rec();
                    rec.zone = z;
                    rec.name = name;
                    rec.created = System.currentTimeMillis();
                    rec.createdBy = me.recordName;
                    break;
                case "update": case "forceUpdate": case "replace": case "forceReplace":
                case "delete": case "forceDelete":
                    if (!live) {
                        records.add(recordError(name, "NOT_FOUND", "record not found"));
                        continue;
                    }
                    if (!tagOk) {
                        records.add(recordError(name, "CONFLICT", "recordChangeTag is not the current one"));
                        continue;
                    }
                    break;
                default:
                    records.add(recordError(name, "BAD_REQUEST", "unknown operationType " + type));
                    continue;
            }
            if (type.equals("delete") || type.equals("forceDelete")) {
                if (rec.parts != null && z.owner != me) {
                    leave(rec, me);         // a participant deleting the share leaves it
                } else {
                    rec.deleted = true;
                    touch(rec, me);
                }
                JsonObject r = new JsonObject();
                r.addProperty("recordName", name);
                r.addProperty("deleted", true);
                records.add(r);
                continue;
            }
            String error = write(rec, in, type, me);
            if (error != null) {
                records.add(recordError(name, "BAD_REQUEST", error));
                continue;
            }
            z.recs.put(name, rec);
            touch(rec, me);
            records.add(recordJson(rec));
        }
        JsonObject r = new JsonObject();
        r.add("records", records);
        return r;
    }

    /** Stamps a change on the record and its zone. */
    private void touch(Rec rec, User me) {
        rec.seq = ++counter;
        rec.tag = Long.toString(rec.seq, 36);
        rec.modified = System.currentTimeMillis();
        rec.modifiedBy = me.recordName;
        rec.zone.seq = rec.seq;
    }

    /** Applies an incoming record; returns an error reason or null. */
    private String write(Rec rec, JsonObject in, String op, User me) {
        boolean fresh = rec.type == null;
        if (has(in, "recordType")) rec.type = str(in, "recordType");
        if (rec.type == null) return "recordType is missing";
        JsonObject fields = obj(in, "fields");
        if (op.equals("create") || op.equals("replace") || op.equals("forceReplace")) rec.fields = new JsonObject();
        if (fields != null) for (Map.Entry<String, JsonElement> f : fields.entrySet()) rec.fields.add(f.getKey(), f.getValue());
        JsonObject parent = obj(in, "parent");
        if (parent != null) rec.parent = str(parent, "recordName");
        boolean share = rec.type.equals(SHARE_TYPE);
        if (share && fresh) {
            JsonObject root = obj(in, "forRecord");
            Rec target = root == null ? null : rec.zone.recs.get(str(root, "recordName"));
            if (target == null || target.deleted) return "forRecord names no record of this zone";
            rec.forRecord = target.name;
            rec.parts = new ArrayList<>();
            Part owner = new Part();
            owner.user = rec.zone.owner;
            owner.type = "OWNER";
            owner.status = "ACCEPTED";
            rec.parts.add(owner);
        }
        if (fresh && (share || !in.has("createShortGUID") || in.get("createShortGUID").getAsBoolean())) {
            rec.shortGUID = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            shortGUIDs.put(rec.shortGUID, rec);
        }
        if (!share) return null;
        rec.publicPermission = has(in, "publicPermission") ? str(in, "publicPermission") : "NONE";
        if (!in.has("participants")) return null;
        // The list sent is the new list: known people keep their status, new ones are invited,
        // people left out are removed. The owner always stays.
        List<Part> kept = new ArrayList<>();
        for (JsonElement e : arr(in, "participants")) {
            JsonObject pj = e.getAsJsonObject();
            JsonObject ident = obj(pj, "userIdentity");
            JsonObject look = ident == null ? null : obj(ident, "lookupInfo");
            User u = lookupUser(look);
            if (u == null && ident != null && has(ident, "userRecordName")) u = usersByName.get(str(ident, "userRecordName"));
            String email = u != null ? u.email : look == null ? null : str(look, "emailAddress");
            String phone = look == null ? null : str(look, "phoneNumber");
            if (email == null && phone == null) continue;
            Part p = null;
            for (Part old : rec.parts)
                if ((u != null && old.user == u) || (email != null && email.equals(old.email))
                        || (phone != null && phone.equals(old.phone))) p = old;
            if (p == null) {
                p = new Part();
                rec.parts.add(p);
            }
            if (p.status.equals("REMOVED")) p.status = "PENDING";
            if (u != null) p.user = u;
            if (email != null) p.email = email;
            if (phone != null) p.phone = phone;
            if (has(pj, "permission") && !p.type.equals("OWNER")) p.permission = str(pj, "permission");
            kept.add(p);
        }
        for (Part p : rec.parts) if (!kept.contains(p) && !p.type.equals("OWNER")) p.status = "REMOVED";
        return null;
    }

    private void leave(Rec share, User me) {
        for (Part p : share.parts)
            if (isMe(p, me)) p.status = "REMOVED";
        touch(share, me);
    }

    private JsonObject recordsAccept(User me, JsonObject body) {
        JsonArray results = new JsonArray();
        for (JsonElement e : arr(body, "shortGUIDs")) {
            String guid = str(e.getAsJsonObject(), "value");
            Rec share = shortGUIDs.get(guid);
            JsonObject r;
            if (share == null || share.deleted || share.parts == null || share.zone.deleted) {
                r = new JsonObject();
                r.addProperty("serverErrorCode", "NOT_FOUND");
                r.addProperty("reason", "no share for this shortGUID");
            } else {
                Part mine = null;
                for (Part p : share.parts)
                    if (!p.status.equals("REMOVED") && isMe(p, me)) mine = p;
                if (mine == null) {
                    r = new JsonObject();
                    r.addProperty("serverErrorCode", "ACCESS_DENIED");
                    r.addProperty("reason", "you are not a participant of this share");
                } else {
                    mine.user = me;
                    if (!mine.status.equals("ACCEPTED")) {
                        mine.status = "ACCEPTED";
                        touch(share, me);
                    }
                    r = recordJson(share);
                    r.add("zoneID", zoneID(share.zone));
                    r.addProperty("rootRecordName", share.forRecord);
                }
            }
            r.addProperty("shortGUID", guid);
            results.add(r);
        }
        JsonObject r = new JsonObject();
        r.add("results", results);
        return r;
    }

    // ---------------------------------------------------------------- JSON helpers

    private static boolean has(JsonObject o, String key) {
        return o != null && key != null && o.has(key) && !o.get(key).isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }

    private static JsonObject obj(JsonObject o, String key) {
        return has(o, key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return has(o, key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }
}
