// A stand-in for the app's own server (https://api.example/): the account part (UserApi's login,
// register, SMS codes, tokens, profile, nickname, password, phone number, device, flags, the
// "automatic" rewards, activation codes, deleting an account). WeChat sign-in is a plain stand-in:
// WeChat cannot be reached, so signing in with it is refused and binding it answers false.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import stubs.server.Http.ApiError;
import stubs.server.Http.Call;
import stubs.server.Http.Reply;

final class Accounts {
    static final long DAY = 24L * 60 * 60 * 1000;
    /** How long an SMS code can be used. */
    static final long SMS_CODE_LIFETIME = 5 * 60 * 1000;

    static final class User {
        long id;
        String uniqueId;
        String username;
        String nickname;
        String avatar;
        int sex;
        String phoneNumber;
        String email;
        String qq;
        String wechat;
        int level;
        /** Salted hash of the SHA-256 hex the app sends; null when the account has no password. */
        String passwordHash;
        String salt;
        long modifyTime;
        boolean proType;
        Long expireTime;
        boolean forever;
        String note;
        String device;
        String appVersion;
        final Set<Integer> flags = new HashSet<>();
        final Set<Integer> automaticReceived = new HashSet<>();
    }

    private static final class Token {
        final long userId;
        boolean expired;

        Token(long userId) {
            this.userId = userId;
        }
    }

    private static final class SmsCode {
        final String code;
        final long expiresAt;

        SmsCode(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, SmsCode> smsCodes = new HashMap<>();
    /** Reward flag → days of premium it grants once per user. */
    final Map<Integer, Integer> automaticOffers = new HashMap<>();
    /** Activation code → days; used codes are moved to usedCodes with the user who used them. */
    final Map<String, Integer> activationCodes = new HashMap<>();
    private final Map<String, Long> usedCodes = new HashMap<>();
    private long nextId = 1;

    Accounts(StubServer server) {
        this.server = server;
    }

    Reply route(Call c) {
        String[] p;
        if ((p = c.match("POST", "api/login/requestSmsCode")) != null) return requestSmsCode(c);
        if ((p = c.match("POST", "api/login/sms")) != null) return loginSms(c);
        if ((p = c.match("POST", "api/login/normal")) != null) return loginNormal(c);
        if ((p = c.match("POST", "api/login/register")) != null) return register(c);
        if ((p = c.match("POST", "api/login/wechat")) != null) {
            throw new ApiError(503, "wechat_unavailable");
        }
        if ((p = c.match("GET", "api/user/isNewPhoneNumber")) != null) {
            return server.ok(findByPhone(c.requireQuery("phoneNumber")) == null);
        }
        if ((p = c.match("GET", "api/user/userInfo")) != null) {
            return server.ok(userInfo(requireUser(c), c.header(StubServer.AUTH_HEADER)));
        }
        if ((p = c.match("POST", "api/user/updateInfo")) != null) return updateInfo(c);
        if ((p = c.match("POST", "api/user/update/password")) != null) return updatePassword(c);
        if ((p = c.match("POST", "api/user/update/phoneNumber")) != null) return updatePhone(c);
        if ((p = c.match("POST", "api/user/update/nickname")) != null) return updateNickname(c);
        if ((p = c.match("POST", "api/user/bind/wechat")) != null) {
            requireUser(c);
            return server.ok(false);
        }
        if ((p = c.match("POST", "api/user/unbind/wechat")) != null) {
            User user = requireUser(c);
            boolean wasBound = user.wechat != null;
            if (wasBound) {
                user.wechat = null;
                user.modifyTime = System.currentTimeMillis();
            }
            return server.ok(wasBound);
        }
        if ((p = c.match("POST", "api/user/flag/*")) != null) {
            requireUser(c).flags.add(Http.parseInt(p[0], "flag_error"));
            return server.ok(true);
        }
        if ((p = c.match("GET", "api/user/flag/*")) != null) {
            return server.ok(requireUser(c).flags.contains(Http.parseInt(p[0], "flag_error")));
        }
        if ((p = c.match("GET", "api/p/automatic/*/check")) != null) {
            User user = requireUser(c);
            int flag = Http.parseInt(p[0], "flag_error");
            return server.ok(automaticOffers.containsKey(flag) && !user.automaticReceived.contains(flag));
        }
        if ((p = c.match("GET", "api/p/automatic/*")) != null) {
            User user = requireUser(c);
            int flag = Http.parseInt(p[0], "flag_error");
            Integer days = automaticOffers.get(flag);
            if (days == null || user.automaticReceived.contains(flag)) return server.ok(false);
            user.automaticReceived.add(flag);
            grantDays(user, days);
            return server.ok(true);
        }
        if ((p = c.match("POST", "api/user/delete")) != null) return deleteAccount(c);
        if ((p = c.match("PUT", "api/user/device/*")) != null) {
            User user = requireUser(c);
            user.device = p[0];
            user.appVersion = c.header(StubServer.APP_VERSION_HEADER);
            return server.ok(true);
        }
        if ((p = c.match("POST", "api/activation/use/*")) != null) return useActivationCode(c, p[0]);
        return null;
    }

    // ----- sign-in -----

    private Reply requestSmsCode(Call c) {
        String phone = c.requireQuery("phoneNumber");
        if (!phone.matches("1\\d{10}")) throw new ApiError(400, "phone_number_invalid");
        String code = String.format("%06d", random.nextInt(1_000_000));
        // No SMS goes out here, as it would from the app's server; the code only waits in
        // smsCodes, where smsCode(phone) can read it back.
        smsCodes.put(phone, new SmsCode(code, System.currentTimeMillis() + SMS_CODE_LIFETIME));
        // The code goes to the phone, not into the reply; the reply names where it went.
        return server.ok(phone.substring(0, 3) + "****" + phone.substring(7));
    }

    /** Checks and uses up the code sent to the phone. */
    private void useSmsCode(String phone, String code) {
        SmsCode sent = smsCodes.get(phone);
        if (sent == null || !sent.code.equals(code)) throw new ApiError(400, "sms_code_error");
        if (sent.expiresAt < System.currentTimeMillis()) {
            smsCodes.remove(phone);
            throw new ApiError(400, "sms_code_expired");
        }
        smsCodes.remove(phone);
    }

    private Reply loginSms(Call c) {
        String phone = c.requireQuery("phoneNumber");
        useSmsCode(phone, c.requireQuery("code"));
        User user = findByPhone(phone);
        if (user == null) {
            // The first sign-in with a phone number opens an account for it.
            user = newUser(null);
            user.phoneNumber = phone;
            user.username = phone;
        }
        return server.ok(issueToken(user));
    }

    private Reply loginNormal(Call c) {
        String username = c.requireQuery("username");
        String password = c.requireQuery("password");
        User user = null;
        for (User u : users.values()) {
            if (username.equals(u.username) || username.equals(u.phoneNumber)) {
                user = u;
                break;
            }
        }
        if (user == null || !passwordMatches(user, password)) {
            throw new ApiError(400, "username_or_password_error");
        }
        return server.ok(issueToken(user));
    }

    private Reply register(Call c) {
        String nickname = c.requireQuery("nickname").trim();
        String password = c.requireQuery("password");
        if (nickname.isEmpty()) throw new ApiError(400, "nickname_empty");
        if (password.isEmpty()) throw new ApiError(400, "password_empty");
        if (nicknameTaken(nickname, null)) throw new ApiError(409, "nickname_exists");
        User user = newUser(nickname);
        user.username = nickname;
        setPassword(user, password);
        return server.ok(issueToken(user));
    }

    // ----- profile -----

    private Reply updateInfo(Call c) {
        User user = requireUser(c);
        JsonObject body = c.jsonBody();
        // Nickname, phone number, password and premium have their own endpoints or are the
        // server's to set; the rest of the profile is taken as sent.
        if (body.has("avatar")) user.avatar = string(body.get("avatar"));
        if (body.has("sex") && !body.get("sex").isJsonNull()) user.sex = body.get("sex").getAsInt();
        if (body.has("email")) user.email = string(body.get("email"));
        if (body.has("qq")) user.qq = string(body.get("qq"));
        if (body.has("note")) user.note = string(body.get("note"));
        user.modifyTime = System.currentTimeMillis();
        return server.ok(user.modifyTime);
    }

    private Reply updatePassword(Call c) {
        User user = requireUser(c);
        String password = c.requireQuery("password");
        String origin = c.query.get("originPassword");
        if (user.passwordHash != null && (origin == null || !passwordMatches(user, origin))) {
            throw new ApiError(400, "password_error");
        }
        if (password.isEmpty()) throw new ApiError(400, "password_empty");
        setPassword(user, password);
        user.modifyTime = System.currentTimeMillis();
        return server.ok(user.modifyTime);
    }

    private Reply updatePhone(Call c) {
        User user = requireUser(c);
        String phone = c.requireQuery("phoneNumber");
        useSmsCode(phone, c.requireQuery("code"));
        User holder = findByPhone(phone);
        if (holder != null && holder != user) throw new ApiError(409, "phone_number_exists");
        user.phoneNumber = phone;
        user.modifyTime = System.currentTimeMillis();
        return server.ok(user.modifyTime);
    }

    private Reply updateNickname(Call c) {
        User user = requireUser(c);
        String nickname = c.requireQuery("nickname").trim();
        if (nickname.isEmpty()) throw new ApiError(400, "nickname_empty");
        if (nicknameTaken(nickname, user)) throw new ApiError(409, "nickname_exists");
        user.nickname = nickname;
        user.modifyTime = System.currentTimeMillis();
        return server.ok(user.modifyTime);
    }

    private Reply deleteAccount(Call c) {
        User user = requireUser(c);
        if (user.passwordHash != null) {
            String password = c.query.get("password");
            if (password == null || !passwordMatches(user, password)) {
                throw new ApiError(400, "password_error");
            }
        }
        users.remove(user.id);
        tokens.values().removeIf(t -> t.userId == user.id);
        return server.ok(true);
    }

    private Reply useActivationCode(Call c, String code) {
        User user = requireUser(c);
        if (usedCodes.containsKey(code)) throw new ApiError(409, "activation_code_used");
        Integer days = activationCodes.remove(code);
        if (days == null) throw new ApiError(404, "activation_code_invalid");
        usedCodes.put(code, user.id);
        grantDays(user, days);
        return server.ok(server.orders.premium(user));
    }

    // ----- shared with the other parts and the test hooks -----

    /** The signed-in user of the call; an envelope error when there is none. */
    User requireUser(Call c) {
        String token = c.header(StubServer.AUTH_HEADER);
        if (token == null || token.isEmpty()) throw new ApiError(401, "need_login");
        Token t = tokens.get(token);
        if (t == null) throw new ApiError(401, "token_error");
        if (t.expired) throw new ApiError(401, "token_expired");
        User user = users.get(t.userId);
        if (user == null) throw new ApiError(404, "user_not_found");
        return user;
    }

    /** The signed-in user, or null for a call without a usable token. */
    User optionalUser(Call c) {
        try {
            return requireUser(c);
        } catch (ApiError e) {
            return null;
        }
    }

    User userOfToken(String token) {
        Token t = tokens.get(token);
        return t == null ? null : users.get(t.userId);
    }

    User findByUniqueId(String uniqueId) {
        for (User u : users.values()) {
            if (u.uniqueId.equals(uniqueId)) return u;
        }
        return null;
    }

    User newUser(String nickname) {
        User user = new User();
        user.id = nextId++;
        user.uniqueId = randomHex(16);
        user.nickname = nickname != null ? nickname : "user" + user.id;
        user.modifyTime = System.currentTimeMillis();
        users.put(user.id, user);
        return user;
    }

    String issueToken(User user) {
        String token = randomHex(24);
        tokens.put(token, new Token(user.id));
        return token;
    }

    boolean expireToken(String token) {
        Token t = tokens.get(token);
        if (t == null) return false;
        t.expired = true;
        return true;
    }

    void setPassword(User user, String sentPassword) {
        user.salt = randomHex(8);
        user.passwordHash = sha256Hex(user.salt + sentPassword);
    }

    String smsCode(String phone) {
        SmsCode sent = smsCodes.get(phone);
        return sent == null ? null : sent.code;
    }

    /** Premium for the given number of days, added after any time still left. */
    void grantDays(User user, int days) {
        long now = System.currentTimeMillis();
        if (!user.forever) {
            long from = Math.max(now, user.expireTime == null ? 0 : user.expireTime);
            user.expireTime = from + days * DAY;
        }
        user.proType = true;
        user.modifyTime = now;
    }

    void grantForever(User user) {
        user.forever = true;
        user.expireTime = Long.MAX_VALUE;
        user.proType = true;
        user.modifyTime = System.currentTimeMillis();
    }

    /** The UserInfo the app reads; password tells whether the account has one. */
    JsonObject userInfo(User u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("uniqueId", u.uniqueId);
        o.addProperty("username", u.username);
        o.addProperty("nickname", u.nickname);
        o.addProperty("avatar", u.avatar);
        o.addProperty("sex", u.sex);
        o.addProperty("phoneNumber", u.phoneNumber);
        o.addProperty("email", u.email);
        o.addProperty("qq", u.qq);
        o.addProperty("wechat", u.wechat);
        o.addProperty("level", u.level);
        o.addProperty("password", u.passwordHash != null);
        o.addProperty("modifyTime", u.modifyTime);
        o.addProperty("proType", u.proType);
        o.addProperty("expireTime", u.expireTime);
        o.addProperty("note", u.note);
        o.addProperty("token", token == null ? "" : token);
        return o;
    }

    private User findByPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phoneNumber)) return u;
        }
        return null;
    }

    private boolean nicknameTaken(String nickname, User except) {
        for (User u : users.values()) {
            if (u != except && nickname.equals(u.nickname)) return true;
        }
        return false;
    }

    private boolean passwordMatches(User user, String sentPassword) {
        return user.passwordHash != null && user.passwordHash.equals(sha256Hex(user.salt + sentPassword));
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String string(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String sha256Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
