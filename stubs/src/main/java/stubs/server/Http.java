// A stand-in for the app's own server (https://api.example/) and the AMap REST service: the request
// and reply plumbing shared by its parts (path matching, query and body parsing, multipart form
// data, the ResultModel envelope's errors). Runs on the JDK's com.sun.net.httpserver.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Http {
    private Http() {
    }

    /** An error the app receives inside the envelope: {resultCode, errorMessage}, HTTP 200. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: method, decoded path segments, query, headers and body. */
    static final class Call {
        final String method;
        /** The path without the leading slash, repeated slashes collapsed. */
        final String path;
        final String[] segments;
        final Map<String, String> query = new HashMap<>();
        final Headers headers;
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod().toUpperCase();
            String raw = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
            if (raw.startsWith("/")) raw = raw.substring(1);
            if (raw.endsWith("/") && raw.length() > 0) raw = raw.substring(0, raw.length() - 1);
            String[] rawSegments = raw.isEmpty() ? new String[0] : raw.split("/", -1);
            segments = new String[rawSegments.length];
            for (int i = 0; i < rawSegments.length; i++) {
                segments[i] = decode(rawSegments[i].replace("+", "%2B"));
            }
            path = String.join("/", segments);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    query.put(name, value);
                }
            }
            headers = exchange.getRequestHeaders();
            body = readAll(exchange.getRequestBody());
        }

        /**
         * The path values if this call has the method and the pattern's shape, else null. In the
         * pattern "*" takes one segment, e.g. "api/user/flag/*".
         */
        String[] match(String method, String pattern) {
            if (!this.method.equals(method)) return null;
            String[] parts = pattern.split("/");
            if (parts.length != segments.length) return null;
            List<String> values = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) {
                    values.add(segments[i]);
                } else if (!parts[i].equals(segments[i])) {
                    return null;
                }
            }
            return values.toArray(new String[0]);
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        /** A query value that must be present, else the envelope error "missing_<name>". */
        String requireQuery(String name) {
            String value = query.get(name);
            if (value == null) throw new ApiError(400, "missing_" + name);
            return value;
        }

        JsonObject jsonBody() {
            String text = new String(body, StandardCharsets.UTF_8);
            try {
                JsonElement element = JsonParser.parseString(text);
                if (element.isJsonObject()) return element.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // reported below
            }
            throw new ApiError(400, "body_error");
        }

        /** The parts of a multipart/form-data body, by field name. */
        Map<String, Part> multipart() {
            String type = header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) throw new ApiError(400, "not_multipart");
            String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim();
            if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                boundary = boundary.substring(1, boundary.length() - 1);
            }
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, Part> parts = new LinkedHashMap<>();
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                // "--" after the delimiter closes the body
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                // The two bytes are skipped without a check, so a CRLF must follow the delimiter
                // at once, although RFC 2046 also allows padding spaces there.
                start += 2; // CRLF
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0) break;
                int next = indexOf(body, delimiter, headerEnd + 4);
                if (next < 0) break;
                String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int contentEnd = next - 2; // CRLF before the next delimiter
                byte[] content = new byte[Math.max(0, contentEnd - (headerEnd + 4))];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                Part part = new Part(partHeaders, content);
                // A later part with the same field name replaces the earlier one, although form
                // data may repeat a name, for example to send several files.
                if (part.name != null) parts.put(part.name, part);
                pos = next;
            }
            return parts;
        }
    }

    static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] content;

        Part(String headers, byte[] content) {
            String name = null;
            String filename = null;
            String contentType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring("content-type:".length()).trim();
                }
            }
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.content = content;
        }

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }

        private static String attribute(String line, String key) {
            for (String piece : line.split(";")) {
                String p = piece.trim();
                if (p.startsWith(key + "=")) {
                    String v = p.substring(key.length() + 1);
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                        v = v.substring(1, v.length() - 1);
                    }
                    return v;
                }
            }
            return null;
        }
    }

    /** What goes back: status, content type and bytes. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8",
                    json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String contentType, String text) {
            return new Reply(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static int parseInt(String value, String error) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ApiError(400, error);
        }
    }
}
