// A stand-in for the app's own server (https://api.example/): the resource part (ResourceApi's cloud
// wpg/gif/picture lists, uploads and download counts, fonts, publishers, text sources with
// versions; UserApi's api/qn/* upload tokens and file URLs) and for the file storage the app
// uploads to (a form upload with token, key and file, as the Qiniu SDK sends it). Files are kept
// in memory and served back under files/<bucket>/<key>.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.Accounts.User;
import stubs.server.Http.ApiError;
import stubs.server.Http.Call;
import stubs.server.Http.Part;
import stubs.server.Http.Reply;

final class Resources {
    /** Type codes of DownloadModel.type, as app/util/DownloadStarter reads them. */
    static final int TYPE_WPG = 4;
    static final int TYPE_PICTURE = 8;
    static final int TYPE_GIF = 16;
    /** Page size of the lists whose path has none. */
    static final int PAGE_SIZE = 20;
    static final long TOKEN_LIFETIME = 60 * 60 * 1000;

    static final class StoredFile {
        final String contentType;
        final byte[] bytes;

        StoredFile(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    static final class Resource {
        String uniqueId;
        int type;
        String filename;
        String description;
        String previewUrl;
        String downloadUrl;
        String publisherId;
        int downloadCount;
        long createTime;
        long modifyTime;
    }

    static final class Font {
        long id;
        String name;
        String fontKey;
        String previewKey;
        long size;
    }

    static final class Origin {
        String uniqueId;
        String title;
        String website;
        int interval;
        int version;
        long createTime;
        long modifyTime;
        final List<String[]> texts = new ArrayList<>();
        int next;
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] tokenSecret = new byte[32];
    /** "bucket/key" → file. */
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final Map<String, Resource> resources = new LinkedHashMap<>();
    final Map<String, JsonObject> publishers = new LinkedHashMap<>();
    final List<Font> fonts = new ArrayList<>();
    final Map<String, Origin> origins = new LinkedHashMap<>();
    /** The text-source catalogue's version: raised by every source added. */
    int originVersion = 0;

    Resources(StubServer server) {
        this.server = server;
        random.nextBytes(tokenSecret);
    }

    Reply route(Call c) {
        String[] p;
        // ----- storage -----
        // The app asks with an empty file name too, which leaves the last segment out.
        if ((p = c.match("GET", "api/qn/token/*")) != null || (p = c.match("GET", "api/qn/token")) != null) {
            server.accounts.requireUser(c);
            return server.ok(uploadToken("avatars"));
        }
        if ((p = c.match("GET", "api/res/qn/token/*")) != null || (p = c.match("GET", "api/res/qn/token")) != null) {
            server.accounts.requireUser(c);
            return server.ok(uploadToken("resources"));
        }
        if ((p = c.match("GET", "api/qn/url/*")) != null) {
            return server.ok(fileUrl("avatars", p[0]));
        }
        if ((p = c.match("POST", "upload")) != null) return formUpload(c);
        if (c.method.equals("GET") && c.segments.length >= 3 && c.segments[0].equals("files")) {
            String key = c.path.substring("files/".length());
            StoredFile file = files.get(key);
            if (file == null) return Reply.text(404, "text/plain; charset=utf-8", "no such file");
            return new Reply(200, file.contentType, file.bytes);
        }
        // ----- cloud resources -----
        if ((p = c.match("GET", "api/res/*/list/*/*")) != null && typeOf(p[0]) != 0) {
            return server.ok(list(typeOf(p[0]), Http.parseInt(p[1], "size_error"),
                    Http.parseInt(p[2], "page_error"), c.query.get("sortType")));
        }
        if ((p = c.match("POST", "api/res/*/upload/*")) != null && typeOf(p[0]) != 0) {
            return server.ok(upload(c, typeOf(p[0]), p[1]));
        }
        if ((p = c.match("GET", "api/res/*/download/*")) != null && typeOf(p[0]) != 0) {
            Resource r = resources.get(p[1]);
            if (r == null || r.type != typeOf(p[0])) return server.ok(false);
            r.downloadCount++;
            return server.ok(true);
        }
        if ((p = c.match("GET", "api/res/font/list/*")) != null) {
            int page = Http.parseInt(p[0], "page_error");
            List<JsonElement> items = new ArrayList<>();
            for (Font f : fonts) {
                JsonObject o = new JsonObject();
                o.addProperty("fontUrl", fileUrl("fonts", f.fontKey));
                o.addProperty("previewUrl", f.previewKey == null ? null : fileUrl("fonts", f.previewKey));
                o.addProperty("name", f.name);
                o.addProperty("size", f.size);
                o.addProperty("id", f.id);
                items.add(o);
            }
            return server.ok(page(items, page, PAGE_SIZE));
        }
        // ----- publishers -----
        if ((p = c.match("GET", "api/res/publisher/get/*")) != null) {
            JsonObject profile = publishers.get(p[0]);
            if (profile == null) throw new ApiError(404, "publisher_not_found");
            return server.ok(profile);
        }
        if ((p = c.match("POST", "api/res/publisher/update")) != null) {
            User user = server.accounts.requireUser(c);
            JsonObject body = c.jsonBody();
            long now = System.currentTimeMillis();
            JsonObject old = publishers.get(user.uniqueId);
            JsonObject profile = new JsonObject();
            profile.addProperty("externalId", user.uniqueId);
            for (String field : new String[]{"nickname", "motto", "avatar", "cookapkUrl", "weiboUrl", "otherUrl"}) {
                profile.add(field, body.get(field));
            }
            profile.addProperty("destroy", false);
            profile.addProperty("ban", false);
            profile.addProperty("createTime", old == null ? now : old.get("createTime").getAsLong());
            profile.addProperty("modifyTime", now);
            publishers.put(user.uniqueId, profile);
            return server.ok(true);
        }
        // ----- text sources -----
        if ((p = c.match("GET", "api/res/origin/version")) != null) return server.ok(originVersion);
        if ((p = c.match("GET", "api/res/origin/list/*/*")) != null) {
            int since = Http.parseInt(p[0], "version_error");
            int page = Http.parseInt(p[1], "page_error");
            List<Origin> newer = new ArrayList<>();
            for (Origin o : origins.values()) {
                if (o.version > since) newer.add(o);
            }
            newer.sort(Comparator.comparingInt(o -> o.version));
            List<JsonElement> items = new ArrayList<>();
            for (Origin o : newer) items.add(watchedSite(o));
            return server.ok(page(items, page, PAGE_SIZE));
        }
        if ((p = c.match("GET", "api/res/origin/text/*")) != null) {
            Origin o = origins.get(p[0]);
            if (o == null || o.texts.isEmpty()) {
                return Reply.text(404, "text/plain; charset=utf-8", "no such text source");
            }
            // Each fetch gives the source's next text, in turn.
            String[] text = o.texts.get(o.next % o.texts.size());
            o.next++;
            JsonObject body = new JsonObject();
            body.addProperty("content", text[0]);
            body.addProperty("author", text[1]);
            return Reply.json(200, body);
        }
        return null;
    }

    // ----- storage -----

    String fileUrl(String bucket, String key) {
        return server.baseUrl() + "files/" + bucket + "/" + URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** A token that lets its holder upload into one bucket for an hour: "policy:signature". */
    String uploadToken(String bucket) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", bucket);
        policy.addProperty("deadline", System.currentTimeMillis() + TOKEN_LIFETIME);
        policy.addProperty("uploadUrl", server.baseUrl() + "upload");
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        // The token has only two parts, the encoded policy and its signature, and its deadline is
        // in milliseconds. A Qiniu upload token is access key, signature and encoded policy, with
        // the deadline in Unix seconds.
        return encoded + ":" + sign(encoded);
    }

    /** The bucket a valid token grants, else an envelope error. */
    private String checkToken(String token) {
        int colon = token == null ? -1 : token.lastIndexOf(':');
        if (colon < 0 || !sign(token.substring(0, colon)).equals(token.substring(colon + 1))) {
            throw new ApiError(401, "upload_token_error");
        }
        JsonObject policy = JsonParser.parseString(new String(
                Base64.getUrlDecoder().decode(token.substring(0, colon)), StandardCharsets.UTF_8)).getAsJsonObject();
        if (policy.get("deadline").getAsLong() < System.currentTimeMillis()) {
            throw new ApiError(401, "upload_token_expired");
        }
        return policy.get("scope").getAsString();
    }

    /** Answers as a storage service does: HTTP 200 with the stored key, else the status and {error}. */
    private Reply formUpload(Call c) {
        try {
            return storeUpload(c);
        } catch (ApiError e) {
            JsonObject o = new JsonObject();
            o.addProperty("error", e.getMessage());
            return Reply.json(e.code, o);
        }
    }

    private Reply storeUpload(Call c) {
        Map<String, Part> parts = c.multipart();
        Part token = parts.get("token");
        Part key = parts.get("key");
        Part file = parts.get("file");
        if (token == null || file == null) throw new ApiError(400, "upload_form_error");
        String bucket = checkToken(token.text());
        // A form without a key part stores the file under the hex SHA-256 of its bytes. Qiniu
        // names a keyless upload by its own etag hash instead.
        String name = key != null ? key.text() : Accounts.sha256Hex(new String(file.content, StandardCharsets.ISO_8859_1));
        String type = file.contentType != null ? file.contentType : "application/octet-stream";
        // An upload to a key that is already stored quietly replaces the file here. Qiniu, given a
        // bucket-only scope, refuses to overwrite an existing key that holds different content.
        files.put(bucket + "/" + name, new StoredFile(type, file.content));
        JsonObject o = new JsonObject();
        o.addProperty("key", name);
        // This hash is a SHA-256 hex string, not the Qiniu etag that the storage service returns
        // in its hash field.
        o.addProperty("hash", Accounts.sha256Hex(new String(file.content, StandardCharsets.ISO_8859_1)));
        o.addProperty("url", fileUrl(bucket, name));
        return Reply.json(200, o);
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenSecret, "HmacSHA256"));
            return Accounts.hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ----- cloud resources -----

    private static int typeOf(String segment) {
        switch (segment) {
            case "wpg":
                return TYPE_WPG;
            case "picture":
                return TYPE_PICTURE;
            case "gif":
                return TYPE_GIF;
            default:
                return 0;
        }
    }

    private JsonObject upload(Call c, int type, String publisherId) {
        User user = server.accounts.requireUser(c);
        if (!publisherId.equals(user.uniqueId)) throw new ApiError(403, "permission_denied");
        JsonObject body = c.jsonBody();
        // The fields of ResourceFile, and the names its callers use for them.
        String downloadUrl = first(body, "downloadUrl", "url");
        if (downloadUrl == null || downloadUrl.isEmpty()) throw new ApiError(400, "download_url_empty");
        Resource r = new Resource();
        r.uniqueId = Accounts.hex(randomBytes());
        r.type = type;
        r.filename = first(body, "filename", "name", "path");
        r.description = first(body, "description", "title");
        r.previewUrl = first(body, "previewUrl", "thumbnailUrl");
        r.downloadUrl = downloadUrl;
        r.publisherId = publisherId;
        r.createTime = System.currentTimeMillis();
        r.modifyTime = r.createTime;
        resources.put(r.uniqueId, r);
        JsonObject o = new JsonObject();
        o.addProperty("uniqueId", r.uniqueId);
        o.addProperty("filename", r.filename);
        o.addProperty("description", r.description);
        o.addProperty("previewUrl", r.previewUrl);
        o.addProperty("downloadUrl", r.downloadUrl);
        o.addProperty("downloadCount", r.downloadCount);
        o.addProperty("modifyTime", r.modifyTime);
        o.addProperty("createTime", r.createTime);
        return o;
    }

    /** sortType 1 puts the most downloaded first; any other value the newest first. */
    private JsonObject list(int type, int size, int page, String sortType) {
        if (size <= 0) throw new ApiError(400, "size_error");
        List<Resource> matching = new ArrayList<>();
        for (Resource r : resources.values()) {
            if (r.type == type) matching.add(r);
        }
        if ("1".equals(sortType)) {
            matching.sort(Comparator.comparingInt((Resource r) -> r.downloadCount).reversed());
        } else {
            matching.sort(Comparator.comparingLong((Resource r) -> r.createTime).reversed());
        }
        List<JsonElement> items = new ArrayList<>();
        for (Resource r : matching) items.add(downloadModel(r));
        return page(items, page, size);
    }

    /** A resource with its publisher, as DownloadModel reads it. */
    private JsonObject downloadModel(Resource r) {
        JsonObject o = new JsonObject();
        o.addProperty("uniqueId", r.uniqueId);
        o.addProperty("type", r.type);
        o.addProperty("filename", r.filename);
        o.addProperty("description", r.description);
        o.addProperty("previewUrl", r.previewUrl);
        o.addProperty("downloadUrl", r.downloadUrl);
        o.addProperty("downloadCount", r.downloadCount);
        o.addProperty("createTime", r.createTime);
        o.addProperty("modifyTime", r.modifyTime);
        JsonObject profile = publishers.get(r.publisherId);
        User user = server.accounts.findByUniqueId(r.publisherId);
        String nickname = profile != null ? str(profile, "nickname") : null;
        String avatar = profile != null ? str(profile, "avatar") : null;
        if (nickname == null && user != null) nickname = user.nickname;
        if (avatar == null && user != null) avatar = user.avatar;
        o.addProperty("nickname", nickname);
        o.addProperty("avatar", avatar);
        if (profile != null) {
            o.addProperty("motto", str(profile, "motto"));
            o.addProperty("cookapkUrl", str(profile, "cookapkUrl"));
            o.addProperty("weiboUrl", str(profile, "weiboUrl"));
        }
        return o;
    }

    /** A Page: the 1-based page of the items, the total and the page size. */
    static JsonObject page(List<JsonElement> items, int page, int size) {
        JsonArray data = new JsonArray();
        int from = (page - 1) * size;
        for (int i = Math.max(0, from); i < Math.min(items.size(), from + size); i++) data.add(items.get(i));
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.addProperty("pageNum", page);
        o.addProperty("total", items.size());
        o.addProperty("itemCountInPage", size);
        return o;
    }

    // ----- text sources and fonts, filled by the test hooks -----

    private JsonObject watchedSite(Origin o) {
        JsonObject s = new JsonObject();
        s.addProperty("url", server.baseUrl() + "api/res/origin/text/" + o.uniqueId);
        s.addProperty("website", o.website);
        s.addProperty("title", o.title);
        // The text this server gives has a "content" and an "author" field; a versioned source's
        // rule is JSON, as the app's editor writes it.
        s.addProperty("rule", "{\"content\":\"content\",\"author\":\"author\"}");
        s.addProperty("interval", o.interval);
        s.addProperty("createTime", o.createTime);
        s.addProperty("modifyTime", o.modifyTime);
        s.addProperty("uniqueId", o.uniqueId);
        s.addProperty("version", o.version);
        return s;
    }

    Origin addOrigin(String title, String website, int intervalHours, List<String[]> texts) {
        Origin o = new Origin();
        o.uniqueId = Accounts.hex(randomBytes());
        o.title = title;
        o.website = website;
        o.interval = intervalHours;
        o.version = ++originVersion;
        o.createTime = System.currentTimeMillis();
        o.modifyTime = o.createTime;
        o.texts.addAll(texts);
        origins.put(o.uniqueId, o);
        return o;
    }

    Font addFont(String name, byte[] font, byte[] preview) {
        Font f = new Font();
        f.id = fonts.size() + 1;
        f.name = name;
        f.fontKey = f.id + ".ttf";
        f.size = Math.round(font.length / 1024.0); // in KB, as the app reads it
        files.put("fonts/" + f.fontKey, new StoredFile("font/ttf", font));
        if (preview != null) {
            f.previewKey = f.id + ".png";
            files.put("fonts/" + f.previewKey, new StoredFile("image/png", preview));
        }
        fonts.add(f);
        return f;
    }

    private byte[] randomBytes() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return b;
    }

    private static String first(JsonObject body, String... names) {
        for (String name : names) {
            String value = str(body, name);
            if (value != null) return value;
        }
        return null;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
