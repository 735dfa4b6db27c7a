/*
 * Spotify Web API stand-in: the few endpoints that the app's spotify/SpotifyWebApi calls (the user's
 * profile, creating a playlist, adding or replacing its tracks, its cover image), because
 * api.spotify.com can't be had here. HTTPS on port 443 of the address stubs/hosts gives
 * api.spotify.com, with the Darcy stub's key store. Each bearer token (the token that Darcy's
 * accesstoken hands the app) is one user; playlists live in memory.
 */
package spotify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import darcy.DarcyStub;

public final class SpotifyStub {
    /** A user's playlist: its name and track uris in order, and its cover as sent (Base64 JPEG). */
    public static final class Playlist {
        public final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        public final String owner;
        public final String name;
        public final List<String> tracks = new ArrayList<>();
        public String cover;
        int snapshot;

        Playlist(String owner, String name) { this.owner = owner; this.name = name; }
    }

    private final HttpsServer server;
    private final Map<String, String> users = new LinkedHashMap<>();   // token → user id
    private final Map<String, Playlist> playlists = new LinkedHashMap<>();

    private SpotifyStub(HttpsServer server) { this.server = server; }

    /** Starts on port 443 of api.spotify.com's address with target/darcy-stub.p12. */
    public static SpotifyStub start() throws IOException {
        return start(443, new File("target/darcy-stub.p12"), "darcystub");
    }

    public static SpotifyStub start(int port, File keyStore, String password) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(DarcyStub.bindAddress("api.spotify.com"), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(DarcyStub.tls(keyStore, password)));
        SpotifyStub stub = new SpotifyStub(server);
        server.createContext("/v1/", stub::handle);
        server.start();
        return stub;
    }

    public void stop() { server.stop(0); }

    /** The playlists of the user behind a bearer token, oldest first. */
    public synchronized List<Playlist> playlists(String token) {
        List<Playlist> out = new ArrayList<>();
        for (Playlist p : playlists.values()) if (p.owner.equals(users.get(token))) out.add(p);
        return out;
    }

    private void handle(HttpExchange ex) {
        int code;
        String reply;
        try (ex) {
            try {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String[] seg = ex.getRequestURI().getPath().substring("/v1/".length()).split("/");
                if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7 || auth.equals("Bearer null")) {
                    code = 401;
                    reply = error(401, "No token provided");
                } else {
                    Object[] r;
                    synchronized (this) { r = route(ex.getRequestMethod(), seg, auth.substring(7), body); }
                    code = (Integer) r[0];
                    reply = (String) r[1];
                }
            } catch (JSONException | IllegalArgumentException e) {
                code = 400;
                reply = error(400, "Error parsing JSON.");
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
        } catch (IOException e) {
            // client went away
        }
    }

    private Object[] route(String method, String[] seg, String token, String body) throws JSONException {
        String user = users.computeIfAbsent(token, t -> "user" + (users.size() + 1));
        if (method.equals("GET") && seg.length == 1 && seg[0].equals("me"))
            return ok(200, new JSONObject().put("id", user).put("uri", "spotify:user:" + user).put("type", "user"));
        if (seg.length < 3 || !seg[0].equals("users") || !seg[2].equals("playlists"))
            return new Object[] {404, error(404, "Service not found")};
        if (!seg[1].equals(user))
            return new Object[] {403, error(403, "You cannot create or change playlists of another user.")};
        if (seg.length == 3 && method.equals("POST")) {
            JSONObject j = new JSONObject(body);
            Playlist p = new Playlist(user, j.getString("name"));
            playlists.put(p.id, p);
            return ok(201, json(p).put("public", j.optBoolean("public", true)).put("collaborative", j.optBoolean("collaborative"))
                    .put("description", j.optString("description", null)));
        }
        Playlist p = seg.length == 5 ? playlists.get(seg[3]) : null;
        if (p == null || !p.owner.equals(user)) return new Object[] {404, error(404, "Not found.")};
        if (seg[4].equals("tracks") && (method.equals("POST") || method.equals("PUT"))) {
            JSONArray uris = new JSONObject(body).getJSONArray("uris");
            if (uris.length() > 100) return new Object[] {400, error(400, "You can add a maximum of 100 tracks per request.")};
            List<String> add = new ArrayList<>();
            for (int i = 0; i < uris.length(); i++) {
                if (!uris.getString(i).startsWith("spotify:track:")) return new Object[] {400, error(400, "Invalid track uri: " + uris.getString(i))};
                add.add(uris.getString(i));
            }
            if (method.equals("PUT")) p.tracks.clear();
            p.tracks.addAll(add);
            return ok(201, new JSONObject().put("snapshot_id", p.id + "-" + (++p.snapshot)));
        }
        if (seg[4].equals("images") && method.equals("PUT")) {
            Base64.getDecoder().decode(body.trim());   // a Base64 JPEG, or 400
            p.cover = body.trim();
            return new Object[] {202, ""};
        }
        return new Object[] {405, error(405, "Method not allowed")};
    }

    private static JSONObject json(Playlist p) throws JSONException {
        return new JSONObject().put("id", p.id).put("name", p.name).put("uri", "spotify:playlist:" + p.id)
                .put("owner", new JSONObject().put("id", p.owner)).put("tracks", new JSONObject().put("total", p.tracks.size()));
    }

    private static Object[] ok(int code, JSONObject j) { return new Object[] {code, j.toString()}; }

    private static String error(int status, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("status", status).put("message", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
