// Stand-in for the app's web server: one request's parameters, from the query string and from an
// urlencoded or multipart body, with the uploaded files of a multipart body.
package net.valmetro.goshuin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Request {

    final Map<String, String> params = new HashMap<String, String>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final Map<String, String> fileNames = new HashMap<String, String>();

    Request(HttpExchange ex) throws IOException {
        parse(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            return;
        }
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parse(out.toString("UTF-8"));
        } else if (type.startsWith("multipart/form-data")) {
            // bytes as ISO-8859-1 chars, one for one, so file parts come back unchanged
            String body = out.toString("ISO-8859-1");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : body.split(Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) {
                    continue;
                }
                String head = part.substring(0, headEnd);
                String value = part.substring(headEnd + 4, part.length() - 2);
                String name = attribute(head, "name");
                String fileName = attribute(head, "filename");
                if (fileName == null) {
                    put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                } else {
                    files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
                    fileNames.put(name, fileName);
                }
            }
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    // a bare name (a null value on the app's side) counts as ""; "+" is a space
    private void parse(String query) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    // a name sent twice keeps its first non-empty value
    private void put(String name, String value) {
        if (params.get(name) == null || params.get(name).isEmpty()) {
            params.put(name, value);
        }
    }

    // the parameter, "" when missing
    public String p(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    // writes the uploaded file of this part into a served folder ("uploadImages", ...) and returns
    // its new name, or "" when no file came
    public String save(String part, String folder) throws IOException {
        byte[] data = files.get(part);
        if (data == null) {
            return "";
        }
        String fileName = fileNames.get(part);
        String name = UUID.randomUUID() + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "");
        Files.write(new File(new File(StubServer.files, folder), name).toPath(), data);
        return name;
    }
}
