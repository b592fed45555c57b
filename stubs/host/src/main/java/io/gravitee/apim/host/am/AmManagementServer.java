// Stand-in for the identity server (AM) management REST API: in-memory domains, identity providers, trust domains, applications/agents, CIMD, scopes, protected resources, users, groups (with members) and roles on 127.0.0.1.
package io.gravitee.apim.host.am;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AmManagementServer implements AutoCloseable {

    private final Vertx vertx = Vertx.vertx();
    private final WebClient fetcher = WebClient.create(vertx);
    private final String token;
    private final Map<String, Domain> domains = new ConcurrentHashMap<>();
    private HttpServer server;

    private static final class Domain {
        final JsonObject info;
        final JsonArray identities = new JsonArray();
        final Map<String, JsonObject> trustDomains = new LinkedHashMap<>();
        final Map<String, JsonObject> applications = new LinkedHashMap<>();
        final Map<String, JsonObject> scopes = new LinkedHashMap<>();
        final Map<String, JsonObject> resources = new LinkedHashMap<>();
        final Map<String, JsonObject> users = new LinkedHashMap<>();
        final Map<String, JsonObject> groups = new LinkedHashMap<>();
        final Map<String, JsonObject> roles = new LinkedHashMap<>();

        Domain(JsonObject info) {
            this.info = info;
        }
    }

    private AmManagementServer(String token) {
        this.token = token;
    }

    /** Starts on a free port of 127.0.0.1; calls must carry {@code Authorization: Bearer <token>}. */
    public static AmManagementServer start(String token) {
        return start(0, token);
    }

    /** For runs: port, token, AM environment id, then the ids of its domains (client ID metadata documents on). */
    public static void main(String[] args) {
        AmManagementServer am = start(Integer.parseInt(args[0]), args[1]);
        for (int i = 3; i < args.length; i++) {
            am.addDomain(args[2], args[i], args[i], args[i], true);
        }
        System.out.println("AM management API at " + am.baseUrl());
    }

    public static AmManagementServer start(int port, String token) {
        AmManagementServer am = new AmManagementServer(token);
        try {
            am.server = am.vertx.createHttpServer().requestHandler(am::handle).listen(port, "127.0.0.1").toCompletionStage().toCompletableFuture().get();
        } catch (Exception e) {
            am.close();
            throw new IllegalStateException("AM stand-in did not start", e);
        }
        return am;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.actualPort() + "/management";
    }

    /** The AM administrator's side: a security domain of an environment. */
    public void addDomain(String environmentId, String domainId, String name, String hrid, boolean cimdEnabled) {
        JsonObject info = new JsonObject().put("id", domainId).put("name", name).put("hrid", hrid)
            .put("oidc", new JsonObject().put("cimdSettings", new JsonObject().put("enabled", cimdEnabled)));
        domains.put(environmentId + "/" + domainId, new Domain(info));
    }

    public void addIdentityProvider(String environmentId, String domainId, String id, String name, String type) {
        domains.get(environmentId + "/" + domainId).identities.add(new JsonObject().put("id", id).put("name", name).put("type", type));
    }

    /** A user of the domain's directory. */
    public void addUser(String environmentId, String domainId, String id, String username, String displayName, String email) {
        Domain domain = domains.get(environmentId + "/" + domainId);
        synchronized (domain) {
            domain.users.put(id, new JsonObject().put("id", id).put("username", username).put("displayName", displayName)
                .put("email", email).put("enabled", true));
        }
    }

    /** A group of the domain's directory with its member user ids. */
    public void addGroup(String environmentId, String domainId, String id, String name, List<String> memberIds) {
        Domain domain = domains.get(environmentId + "/" + domainId);
        synchronized (domain) {
            domain.groups.put(id, new JsonObject().put("id", id).put("name", name).put("members", new JsonArray(new ArrayList<>(memberIds))));
        }
    }

    public void addRole(String environmentId, String domainId, String id, String name) {
        Domain domain = domains.get(environmentId + "/" + domainId);
        synchronized (domain) {
            domain.roles.put(id, new JsonObject().put("id", id).put("name", name));
        }
    }

    @Override
    public void close() {
        vertx.close();
    }

    private void handle(HttpServerRequest req) {
        // Only the one token given at start is accepted, compared with the exact header text,
        // unlike the AM management API, which accepts the access tokens it issues to signed-in
        // users, so no sign-in step exists here.
        if (!("Bearer " + token).equals(req.getHeader("Authorization"))) {
            reply(req, 401, new JsonObject().put("message", "Unauthorized"));
            return;
        }
        req.body().onSuccess(buffer -> {
            try {
                JsonObject body = buffer.length() == 0 ? new JsonObject() : buffer.toJsonObject();
                route(req, body);
            } catch (RuntimeException e) {
                reply(req, 400, new JsonObject().put("message", String.valueOf(e.getMessage())));
            }
        });
    }

    // /management/organizations/{o}/environments/{e}/domains/{d}/...
    private void route(HttpServerRequest req, JsonObject body) {
        String[] p = req.path().split("/");
        if (p.length < 8 || !"organizations".equals(p[2]) || !"environments".equals(p[4]) || !"domains".equals(p[6])) {
            notFound(req);
            return;
        }
        Domain domain = domains.get(p[5] + "/" + p[7]);
        if (domain == null) {
            notFound(req);
            return;
        }
        String method = req.method().name();
        String resource = p.length > 8 ? p[8] : "";
        String id = p.length > 9 ? p[9] : null;
        synchronized (domain) {
            switch (resource) {
                case "" -> reply(req, 200, domain.info);
                case "identities" -> reply(req, 200, domain.identities);
                case "trust-domains" -> trustDomains(req, domain, method, body);
                case "cimd" -> cimd(req, domain, id, body);
                case "applications" -> applications(req, domain, method, id, body);
                case "scopes" -> items(req, domain.scopes, method, id, body, "key");
                case "protected-resources" -> items(req, domain.resources, method, id, body, null);
                case "users" -> page(req, List.copyOf(domain.users.values()));
                case "roles" -> page(req, List.copyOf(domain.roles.values()));
                case "groups" -> groups(req, domain, id, p.length > 10 ? p[10] : null);
                default -> notFound(req);
            }
        }
    }

    private void trustDomains(HttpServerRequest req, Domain domain, String method, JsonObject body) {
        if ("GET".equals(method)) {
            reply(req, 200, new JsonArray(new ArrayList<>(domain.trustDomains.values())));
            return;
        }
        if (blank(body.getString("name")) || blank(body.getString("jwksUrl"))) {
            reply(req, 400, new JsonObject().put("message", "name and jwksUrl are required"));
            return;
        }
        if (domain.trustDomains.values().stream().anyMatch(t -> body.getString("name").equals(t.getString("name")))) {
            reply(req, 409, new JsonObject().put("message", "A trust domain with this name already exists"));
            return;
        }
        JsonObject created = body.copy().put("id", UUID.randomUUID().toString());
        domain.trustDomains.put(created.getString("id"), created);
        reply(req, 201, created);
    }

    private void cimd(HttpServerRequest req, Domain domain, String action, JsonObject body) {
        if (!domain.info.getJsonObject("oidc").getJsonObject("cimdSettings").getBoolean("enabled")) {
            reply(req, 400, new JsonObject().put("message", "Client ID metadata documents are not enabled on this domain"));
            return;
        }
        String url = "validate".equals(action) ? body.getString("url") : body.getString("cimdUrl");
        fetchMetadata(url).onFailure(e -> reply(req, 400, new JsonObject().put("message", e.getMessage()))).onSuccess(doc -> {
            if ("validate".equals(action)) {
                reply(req, 200, doc);
                return;
            }
            synchronized (domain) {
                if (clientIdTaken(domain, url)) {
                    reply(req, 409, new JsonObject().put("message", "An application already uses client id " + url));
                    return;
                }
                JsonObject oauth = new JsonObject().put("clientId", url)
                    .put("redirectUris", doc.getJsonArray("redirect_uris", new JsonArray()))
                    .put("grantTypes", doc.getJsonArray("grant_types", new JsonArray().add("authorization_code")))
                    .put("responseTypes", doc.getJsonArray("response_types", new JsonArray().add("code")))
                    .put("tokenEndpointAuthMethod", doc.getString("token_endpoint_auth_method", "none"))
                    .put("jwksUri", doc.getString("jwks_uri"));
                JsonObject app = newApplication(body, oauth);
                domain.applications.put(app.getString("id"), app);
                reply(req, 201, app);
            }
        });
    }

    /** Fetches a client ID metadata document: a JSON object whose client_id is its own URL. */
    private Future<JsonObject> fetchMetadata(String url) {
        if (blank(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return Future.failedFuture(new IllegalArgumentException("The CIMD URL must be an http(s) URL"));
        }
        return fetcher.getAbs(url).putHeader("Accept", "application/json").send().compose(resp -> {
            if (resp.statusCode() != 200) {
                return Future.failedFuture(new IllegalArgumentException("The CIMD document could not be fetched (HTTP " + resp.statusCode() + ")"));
            }
            JsonObject doc;
            try {
                doc = resp.bodyAsJsonObject();
            } catch (RuntimeException e) {
                return Future.failedFuture(new IllegalArgumentException("The CIMD document is not a JSON object"));
            }
            if (doc == null || !url.equals(doc.getString("client_id"))) {
                return Future.failedFuture(new IllegalArgumentException("The CIMD document's client_id does not match its URL"));
            }
            return Future.succeededFuture(doc);
        });
    }

    private void applications(HttpServerRequest req, Domain domain, String method, String id, JsonObject body) {
        if (id == null && "GET".equals(method)) {
            List<String> types = req.params().getAll("type");
            String q = req.getParam("q");
            List<JsonObject> matching = domain.applications.values().stream()
                .filter(a -> types.isEmpty() || types.contains(a.getString("type")))
                .filter(a -> blank(q) || contains(a.getString("name"), q) || contains(clientId(a), q))
                .toList();
            int page = Integer.parseInt(req.params().get("page") == null ? "0" : req.getParam("page"));
            int size = Integer.parseInt(req.params().get("size") == null ? "50" : req.getParam("size"));
            JsonArray data = new JsonArray();
            matching.stream().skip((long) Math.max(page, 0) * Math.max(size, 1)).limit(Math.max(size, 1)).forEach(a -> data.add(
                new JsonObject().put("id", a.getString("id")).put("name", a.getString("name")).put("description", a.getString("description"))
                    .put("type", a.getString("type")).put("kind", a.getString("kind")).put("clientId", clientId(a))
                    .put("enabled", a.getBoolean("enabled")).put("createdAt", a.getLong("createdAt")).put("updatedAt", a.getLong("updatedAt"))));
            reply(req, 200, new JsonObject().put("data", data).put("currentPage", page).put("totalCount", matching.size()));
            return;
        }
        if (id == null) {
            if (blank(body.getString("name")) || blank(body.getString("type"))) {
                reply(req, 400, new JsonObject().put("message", "name and type are required"));
                return;
            }
            String clientId = blank(body.getString("clientId")) ? UUID.randomUUID().toString() : body.getString("clientId");
            if (clientIdTaken(domain, clientId)) {
                reply(req, 409, new JsonObject().put("message", "An application already uses client id " + clientId));
                return;
            }
            String secret = UUID.randomUUID().toString().replace("-", "");
            JsonObject oauth = new JsonObject().put("clientId", clientId).put("redirectUris", body.getJsonArray("redirectUris", new JsonArray()))
                .put("grantTypes", new JsonArray().add("client_credentials")).put("responseTypes", new JsonArray())
                .put("tokenEndpointAuthMethod", "client_secret_basic");
            JsonObject app = newApplication(body, oauth);
            domain.applications.put(app.getString("id"), app.copy());
            // The secret is shown once, in the creation answer.
            app.getJsonObject("settings").getJsonObject("oauth").put("clientSecret", secret);
            reply(req, 201, app);
            return;
        }
        JsonObject app = domain.applications.get(id);
        if (app == null) {
            notFound(req);
            return;
        }
        switch (method) {
            case "GET" -> reply(req, 200, app);
            case "PATCH" -> {
                body.remove("id");
                app.mergeIn(body, true).put("updatedAt", System.currentTimeMillis());
                reply(req, 200, app);
            }
            case "DELETE" -> {
                domain.applications.remove(id);
                req.response().setStatusCode(204).end();
            }
            default -> notFound(req);
        }
    }

    /** Lists: page (from 0) and size, answered as {data, currentPage, totalCount}. */
    private static void page(HttpServerRequest req, List<JsonObject> all) {
        int page = Integer.parseInt(req.params().get("page") == null ? "0" : req.getParam("page"));
        int size = Integer.parseInt(req.params().get("size") == null ? "50" : req.getParam("size"));
        JsonArray data = new JsonArray();
        all.stream().skip((long) Math.max(page, 0) * Math.max(size, 1)).limit(Math.max(size, 1)).forEach(data::add);
        reply(req, 200, new JsonObject().put("data", data).put("currentPage", page).put("totalCount", all.size()));
    }

    /** GET groups, or GET groups/{id}/members (the member users). */
    private static void groups(HttpServerRequest req, Domain domain, String id, String sub) {
        if (id == null) {
            page(req, domain.groups.values().stream().map(g -> new JsonObject().put("id", g.getString("id")).put("name", g.getString("name"))).toList());
            return;
        }
        JsonObject group = domain.groups.get(id);
        if (group == null || !"members".equals(sub)) {
            notFound(req);
            return;
        }
        page(req, group.getJsonArray("members").stream().map(m -> domain.users.get((String) m)).filter(u -> u != null).toList());
    }

    private static JsonObject newApplication(JsonObject body, JsonObject oauth) {
        long now = System.currentTimeMillis();
        return new JsonObject().put("id", UUID.randomUUID().toString()).put("name", body.getString("name"))
            .put("description", body.getString("description")).put("type", body.getString("type")).put("kind", body.getString("kind"))
            .put("enabled", true).put("createdAt", now).put("updatedAt", now).put("identityProviders", new JsonArray())
            .put("settings", new JsonObject().put("oauth", oauth));
    }

    /** Scopes (unique by key) and protected resources (given a client and its secret). */
    private void items(HttpServerRequest req, Map<String, JsonObject> items, String method, String id, JsonObject body, String uniqueKey) {
        if (id == null && "POST".equals(method)) {
            if (uniqueKey != null && items.values().stream().anyMatch(i -> i.getValue(uniqueKey).equals(body.getValue(uniqueKey)))) {
                reply(req, 409, new JsonObject().put("message", uniqueKey + " already exists"));
                return;
            }
            JsonObject created = body.copy().put("id", UUID.randomUUID().toString());
            if (uniqueKey == null) {
                created.put("clientId", UUID.randomUUID().toString()).put("clientSecret", UUID.randomUUID().toString().replace("-", ""));
            }
            items.put(created.getString("id"), created);
            reply(req, 201, created);
            return;
        }
        JsonObject item = id == null ? null : items.get(id);
        if (item == null) {
            notFound(req);
        } else if ("PATCH".equals(method)) {
            reply(req, 200, item.mergeIn(body, true));
        } else if ("DELETE".equals(method)) {
            items.remove(id);
            req.response().setStatusCode(204).end();
        } else {
            reply(req, 200, item);
        }
    }

    private static boolean clientIdTaken(Domain domain, String clientId) {
        return domain.applications.values().stream().anyMatch(a -> clientId.equals(clientId(a)));
    }

    private static String clientId(JsonObject app) {
        JsonObject settings = app.getJsonObject("settings");
        JsonObject oauth = settings == null ? null : settings.getJsonObject("oauth");
        return oauth == null ? null : oauth.getString("clientId");
    }

    private static boolean contains(String value, String q) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static void notFound(HttpServerRequest req) {
        reply(req, 404, new JsonObject().put("message", "Not found"));
    }

    private static void reply(HttpServerRequest req, int status, Object json) {
        req.response().setStatusCode(status).putHeader("Content-Type", "application/json").end(json.toString());
    }
}
