/*
 * Stand-in for the app's backend: a small multipart/form-data reader for the video uploads
 * (POST /challenge/ and POST /user/solvedchallenges/).
 */
package backend;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Splits a multipart/form-data body into named parts. parse takes the boundary from the content
 * type, scans the bytes for each "--boundary" delimiter, and hands the span between two delimiters
 * to readPart, minus the line break before the next delimiter. readPart splits headers from data
 * at the first blank line, CRLF CRLF or else LF LF, takes name and filename from
 * Content-Disposition, and keeps Content-Type so text() can pick a charset. Parts without a name
 * or a blank line are dropped, and a repeated name keeps the last part's data.
 */
class Multipart {

    static class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;

        /**
         * Text parts are decoded with the charset the part names; without one, as UTF-8 when the
         * bytes are valid UTF-8, else as ISO-8859-1 (the app's text parts are Latin-1).
         */
        String text() {
            String charset = param(contentType, "charset");
            if (charset != null) {
                try {
                    return new String(data, Charset.forName(charset));
                } catch (RuntimeException e) {
                    // unknown charset: fall through
                }
            }
            try {
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data)).toString();
            } catch (CharacterCodingException e) {
                return new String(data, StandardCharsets.ISO_8859_1);
            }
        }
    }

    final Map<String, Part> parts = new LinkedHashMap<>();

    /**
     * Splits body on the boundary given in contentType. Returns null when contentType names no
     * boundary.
     */
    static Multipart parse(String contentType, byte[] body) {
        String boundary = param(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) {
            return null;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Multipart multipart = new Multipart();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after a delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            // the line break before the delimiter belongs to the delimiter
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            Part part = readPart(body, start, end);
            if (part != null && part.name != null) {
                multipart.parts.put(part.name, part);
            }
            pos = next;
        }
        return multipart;
    }

    Part part(String name) {
        return parts.get(name);
    }

    String text(String name) {
        Part part = parts.get(name);
        return part == null ? null : part.text();
    }

    private static Part readPart(byte[] body, int start, int end) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int dataStart;
        if (headerEnd >= 0 && headerEnd <= end) {
            dataStart = headerEnd + 4;
        } else {
            headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) {
                return null;
            }
            dataStart = headerEnd + 2;
        }
        Part part = new Part();
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (key.equals("content-disposition")) {
                part.name = param(value, "name");
                part.fileName = param(value, "filename");
            } else if (key.equals("content-type")) {
                part.contentType = value;
            }
        }
        part.data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, part.data, 0, part.data.length);
        return part;
    }

    /**
     * The value of a "key=value" parameter in a header value such as
     * {@code form-data; name="video"; filename="a.mp4"}, without quotes, or null.
     */
    static String param(String headerValue, String key) {
        if (headerValue == null) {
            return null;
        }
        for (String piece : headerValue.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] body, int pos) {
        if (pos < body.length && body[pos] == '\r') {
            pos++;
        }
        if (pos < body.length && body[pos] == '\n') {
            pos++;
        }
        return pos;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
