// Part of the stand-in for the app's REST backend (see BackendServer): reads the fields of one
// request, whether a query string, an application/x-www-form-urlencoded body (OkHttp FormBody)
// or a multipart/form-data body (OkHttp MultipartBody, with file parts).
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Form {
    /** One uploaded file of a multipart body. */
    static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    final Map<String, String> fields = new LinkedHashMap<String, String>();
    final List<Part> files = new ArrayList<Part>();

    /** The first of the given field names that is present, trimmed; "" when none is. */
    String get(String... names) {
        for (String name : names) {
            String value = fields.get(name);
            if (value != null) {
                return value.trim();
            }
        }
        return "";
    }

    boolean has(String name) {
        return fields.containsKey(name);
    }

    static Form parse(String query, String contentType, InputStream body) throws IOException {
        Form form = new Form();
        if (query != null) {
            form.readUrlEncoded(query);
        }
        byte[] bytes = readAll(body);
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/")) {
            String boundary = boundaryOf(contentType);
            if (boundary != null) {
                form.readMultipart(bytes, boundary);
            }
        } else if (bytes.length > 0) {
            form.readUrlEncoded(new String(bytes, "UTF-8"));
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void readUrlEncoded(String text) throws UnsupportedEncodingException {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A later duplicate wins, as the app adds a field twice when it means to override it.
            fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String boundaryOf(String contentType) {
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() >= 2) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return null;
    }

    private void readMultipart(byte[] body, String boundary) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes("US-ASCII");
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes("US-ASCII");
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            return;
        }
        pos += delimiter.length;
        while (pos + 1 < body.length) {
            // "--" right after a delimiter closes the body
            if (body[pos] == '-' && body[pos + 1] == '-') {
                return;
            }
            pos = skipLineBreak(body, pos);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes("US-ASCII"), pos);
            if (headerEnd < 0) {
                return;
            }
            String headers = new String(body, pos, headerEnd - pos, "UTF-8");
            int dataStart = headerEnd + 4;
            int dataEnd = indexOf(body, nextDelimiter, dataStart);
            if (dataEnd < 0) {
                return;
            }
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            addPart(headers, data);
            pos = dataEnd + nextDelimiter.length;
        }
    }

    private void addPart(String headers, byte[] data) throws UnsupportedEncodingException {
        String name = null;
        String filename = null;
        String partType = "application/octet-stream";
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-disposition:")) {
                name = dispositionParam(line, "name");
                filename = dispositionParam(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                partType = line.substring("content-type:".length()).trim();
            }
        }
        if (name == null) {
            return;
        }
        if (filename != null) {
            files.add(new Part(name, filename, partType, data));
        } else {
            fields.put(name, new String(data, "UTF-8"));
        }
    }

    private static String dispositionParam(String line, String key) {
        for (String param : line.split(";")) {
            String p = param.trim();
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

    private static int skipLineBreak(byte[] body, int pos) {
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
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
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
