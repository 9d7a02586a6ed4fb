// A stand-in for the app's own server (https://api.example/): the information part (UserApi's
// promotion and feedback-channel lists, which the app decrypts with app.util.AesCipher, so they
// are encrypted the way that decrypt call undoes; the policy, agreement and guide pages under
// api/pub/info/; ResourceApi's upgrade check, a bare UpgradeModel without the envelope).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.Http.Call;
import stubs.server.Http.Reply;

final class Info {
    private final StubServer server;
    final JsonArray promotions = new JsonArray();
    final JsonArray feedbackChannels = new JsonArray();
    /** Page name (the path after api/pub/info/) → HTML. */
    final Map<String, String> pages = new LinkedHashMap<>();
    /** App name (the last segment of api/res/upgrade/check/) → its newest release. */
    final Map<String, JsonObject> releases = new LinkedHashMap<>();

    Info(StubServer server) {
        this.server = server;
        pages.put("policy", page("Privacy policy",
                "This test server keeps what the app sends only in memory, until it stops."));
        pages.put("agreement", page("User agreement",
                "Accounts on this test server exist only while it runs."));
    }

    Reply route(Call c) {
        String[] p;
        if ((p = c.match("GET", "api/pub/info/promotion")) != null) {
            return server.ok(encrypt(promotions.toString()));
        }
        if ((p = c.match("GET", "api/pub/info/feedback")) != null) {
            return server.ok(encrypt(feedbackChannels.toString()));
        }
        if (c.method.equals("GET") && c.path.startsWith("api/pub/info/")) {
            String html = pages.get(c.path.substring("api/pub/info/".length()));
            if (html == null) return Reply.text(404, "text/plain; charset=utf-8", "no such page");
            return Reply.text(200, "text/html; charset=utf-8", html);
        }
        if ((p = c.match("GET", "api/res/upgrade/check/*")) != null) {
            JsonObject release = releases.get(p[0]);
            if (release == null) return Reply.text(404, "text/plain; charset=utf-8", "no release");
            return Reply.json(200, release);
        }
        return null;
    }

    static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    /**
     * AES/CBC/PKCS5 with the key and IV app.util.AesCipher.decrypt uses; the cipher bytes travel
     * as an ISO-8859-1 string, which is how that decrypt call reads them back.
     */
    static String encrypt(String plain) {
        try {
            byte[] key = Arrays.copyOf(app.util.AesCipher.SECRET_KEY.getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return new String(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
