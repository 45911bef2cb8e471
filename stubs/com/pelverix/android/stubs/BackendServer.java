/*
 * Stand-in for the game's backend server, which is not part of this SDK: a small HTTP server on
 * 127.0.0.1 that answers every endpoint WebServiceProvider calls, keeping users, sessions, matches
 * and friends in memory. It is small and working, for the tests and the example run.
 */
package com.pelverix.android.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The game's backend: answers GET requests under /api/ with the JSON the SDK parses.
 */
public class BackendServer {

    /** The game id the server hands out in the profile (the push client id starts with it). */
    private static final int GAME_ID = 7;

    /** The one tournament of the game. */
    private static final String TOURNAMENT_ID = "t-1";

    /** The endpoints the SDK calls. */
    private static final Set<String> ENDPOINTS = Set.of("init", "register", "entrypoint", "friends",
            "creatematch", "signon", "invite", "updatedetails", "signout", "updatesocialtoken",
            "avatars/list-avatars", "avatars/set-avatar", "match/forfeit", "match/archive", "log/open-dashboard");

    /** A registered user. */
    private static final class User {
        String uuid;
        String socialId;
        String name;
        String avatarUrl;
        String psk;
        final List<String> invited = new ArrayList<>();
    }

    private final String packageName;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    /** Users by uuid, sessions (token to user uuid), invitees by match id, friends (social id to name). */
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<Integer, List<String>> matches = new HashMap<>();
    private final Map<String, String> friends = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private int nextMatchId = 1001;

    private HttpServer server;

    /**
     * @param packageName The game's package: requests with another {@code package} param are refused.
     */
    public BackendServer(String packageName) {
        this.packageName = packageName;
    }

    /** Starts listening on a free port of 127.0.0.1. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL of the API, e.g. http://127.0.0.1:1234/api/. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** The game id the server sends in the profile. */
    public int gameId() {
        return GAME_ID;
    }

    /** Adds a Facebook friend of every Facebook user. */
    public synchronized void addFriend(String socialId, String name) {
        friends.put(socialId, name);
    }

    /** The decoded params of the last request to that endpoint (e.g. "signon"), null if none. */
    public synchronized Map<String, String> lastParams(String endpoint) {
        return lastParams.get(endpoint);
    }

    /** The push key of the user with that social id, null when no such user registered. */
    public synchronized String pskOfSocialId(String socialId) {
        final User user = userOfSocialId(socialId);
        return user == null ? null : user.psk;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String endpoint = path.startsWith("/api/") ? path.substring(5) : path;
        final Map<String, Object> answer;
        synchronized (this) {
            if (!ENDPOINTS.contains(endpoint)) {
                answer = null;
            } else {
                final Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
                lastParams.put(endpoint, params);
                answer = answer(endpoint, params);
            }
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Computes the answer of one known endpoint. */
    private Map<String, Object> answer(String endpoint, Map<String, String> params) {
        if (!packageName.equals(params.get("package"))) {
            return error(1444);
        }
        if (endpoint.equals("init")) {
            return ok("settings", json("performAutoRegister", 1));
        }
        if (endpoint.equals("register")) {
            return register(params);
        }
        final String uuid = sessions.get(params.get("sessionToken"));
        if (uuid == null || !uuid.equals(params.get("userId"))) {
            return json("status", "reauthenticate");
        }
        final User user = users.get(uuid);
        switch (endpoint) {
            case "entrypoint":
                if (!isEmpty(params.get("username"))) {
                    user.name = params.get("username");
                }
                if (!isEmpty(params.get("avatarUrl"))) {
                    user.avatarUrl = params.get("avatarUrl");
                }
                return profile(user);
            case "friends":
                return ok("friends", friendsOf(user));
            case "creatematch":
                return newMatch(params.get("tournament"), params.get("invitees"));
            case "signon":
                if (params.containsKey("matchId")) {
                    final Integer matchId = parseMatchId(params);
                    return matchId == null ? error(404) : ok("matchId", matchId);
                }
                return newMatch(params.get("tournament"), null);
            case "invite":
                user.invited.add(params.get("invitee"));
                return ok();
            case "updatedetails":
                user.name = isEmpty(params.get("name")) ? null : params.get("name");
                return ok();
            case "signout":
                sessions.remove(params.get("sessionToken"));
                return ok();
            case "avatars/list-avatars":
                return ok("avatars", List.of());
            case "match/forfeit":
            case "match/archive":
                return parseMatchId(params) == null ? error(404) : ok();
            default: // updatesocialtoken, avatars/set-avatar, log/open-dashboard
                return ok();
        }
    }

    /** A Facebook register (accountType 1 with a socialId) finds or creates its user, else a new guest. */
    private Map<String, Object> register(Map<String, String> params) {
        final String socialId = params.get("socialId");
        final boolean facebook = "1".equals(params.get("accountType")) && !isEmpty(socialId);
        User user = facebook ? userOfSocialId(socialId) : null;
        final boolean isNew = user == null;
        if (isNew) {
            user = new User();
            user.uuid = "u-" + (users.size() + 1);
            user.socialId = facebook ? socialId : null;
            user.psk = randomHex(40);
            users.put(user.uuid, user);
        }
        final String sessionToken = randomHex(32);
        sessions.put(sessionToken, user.uuid);
        return ok("isNew", isNew ? 1 : 0, "userUuid", user.uuid, "sessionToken", sessionToken);
    }

    /** The entrypoint answer: the user's profile. */
    private Map<String, Object> profile(User user) {
        // The sections come out of order on purpose: the SDK sorts them.
        final Map<String, Object> gameInfo = json("gameId", GAME_ID, "message", "Welcome",
                "nextUcState", user.name == null ? 1 : 0,
                "primarySections", List.of(json("name", "play", "order", 2), json("name", "friends", "order", 1)),
                "secondarySections", List.of(json("name", "help", "order", 1)));
        final Map<String, Object> settings = json("cookies", "npc=" + user.uuid, "psk", user.psk, "pskAi", 300,
                "inviteLimit", 3, "shareMessages", json("invite", "Join me in this game!"));
        final Map<String, Object> entry = json("tournamentId", TOURNAMENT_ID, "matchLimit", 4, "errorCode", 0);
        return ok("entries", List.of(entry), "gameInfo", gameInfo, "settings", settings, "needsRefresh", false,
                "name", user.name, "avatarUrl", user.avatarUrl);
    }

    /** The social graph: every friend but the user itself, for Facebook users only. */
    private List<Map<String, Object>> friendsOf(User user) {
        final List<Map<String, Object>> list = new ArrayList<>();
        if (user.socialId == null) {
            return list;
        }
        final String images = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/";
        for (Map.Entry<String, String> friend : friends.entrySet()) {
            if (friend.getKey().equals(user.socialId)) {
                continue;
            }
            list.add(json("id", friend.getKey(), "name", friend.getValue(),
                    "imageUrl", images + friend.getKey() + ".png",
                    "active", userOfSocialId(friend.getKey()) != null));
        }
        return list;
    }

    /** Creates a match of a known tournament (error 400 otherwise) and answers its id. */
    private Map<String, Object> newMatch(String tournament, String invitees) {
        if (!TOURNAMENT_ID.equals(tournament)) {
            return error(400);
        }
        final int matchId = nextMatchId++;
        matches.put(matchId, isEmpty(invitees) ? List.of() : Arrays.asList(invitees.split(",")));
        return ok("matchId", matchId);
    }

    /** The matchId param when it names an existing match, else null. */
    private Integer parseMatchId(Map<String, String> params) {
        try {
            final int matchId = Integer.parseInt(params.get("matchId"));
            return matches.containsKey(matchId) ? matchId : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private User userOfSocialId(String socialId) {
        for (User user : users.values()) {
            if (socialId != null && socialId.equals(user.socialId)) {
                return user;
            }
        }
        return null;
    }

    /** A JSON object of the given keys and values, in that order (null values kept). */
    private static Map<String, Object> json(Object... keysAndValues) {
        final Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    /** {"status":"ok"} followed by the given keys and values. */
    private static Map<String, Object> ok(Object... keysAndValues) {
        final Map<String, Object> answer = json("status", "ok");
        answer.putAll(json(keysAndValues));
        return answer;
    }

    private static Map<String, Object> error(int errorCode) {
        return json("status", "error", "errorCode", errorCode);
    }

    /** Decodes a URL-encoded query string. */
    private static Map<String, String> parseQuery(String query) {
        final Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            final String key = eq < 0 ? pair : pair.substring(0, eq);
            final String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private String randomHex(int digits) {
        final StringBuilder hex = new StringBuilder(digits);
        for (int i = 0; i < digits; i++) {
            hex.append(Character.forDigit(random.nextInt(16), 16));
        }
        return hex.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

}
