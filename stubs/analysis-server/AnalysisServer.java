/*
 * Stand-in for the analysis server that pushAnalysisTask posts to. It answers only
 * POST /post/analysis with multipart/form-data: each request is stored in <folder>/<n>/, text
 * fields as name=value lines in fields.txt and each uploaded file as <field>/<file name>, and the
 * answer is a JSON summary of what was received. Anything else gets an error status.
 *
 * Run: java stubs/analysis-server/AnalysisServer.java <port, 0 for a free one> <folder>
 * It listens on 127.0.0.1 only and prints "listening on 127.0.0.1:<port>".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalysisServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[1]);
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder, requests);
            } catch (RuntimeException | IOException e) {
                answer(exchange, 500, quote(String.valueOf(e)));
            }
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange, Path folder, AtomicInteger requests) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(type);
        if (!exchange.getRequestURI().getPath().equals("/post/analysis")) {
            answer(exchange, 404, quote("not found"));
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, quote("POST only"));
            return;
        }
        if (!type.startsWith("multipart/form-data") || !boundary.find()) {
            answer(exchange, 400, quote("multipart/form-data only"));
            return;
        }
        int request = requests.incrementAndGet();
        Path dir = folder.resolve(String.valueOf(request));
        // ISO-8859-1 maps each byte to one char, so file contents survive the split unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        StringBuilder fields = new StringBuilder();
        StringBuilder fieldsJson = new StringBuilder();
        StringBuilder filesJson = new StringBuilder();
        Files.createDirectories(dir);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            byte[] content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2))
                    .getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILE_NAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (fileName.find()) {
                Path file = dir.resolve(Paths.get(name.group(1)).getFileName())
                        .resolve(Paths.get(fileName.group(1)).getFileName());
                Files.createDirectories(file.getParent());
                Files.write(file, content);
                filesJson.append(filesJson.length() == 0 ? "" : ",").append(quote(name.group(1)))
                        .append(":{\"name\":").append(quote(fileName.group(1)))
                        .append(",\"size\":").append(content.length).append('}');
            } else {
                String value = new String(content, StandardCharsets.UTF_8);
                fields.append(name.group(1)).append('=').append(value).append('\n');
                fieldsJson.append(fieldsJson.length() == 0 ? "" : ",").append(quote(name.group(1)))
                        .append(':').append(quote(value));
            }
        }
        Files.write(dir.resolve("fields.txt"), fields.toString().getBytes(StandardCharsets.UTF_8));
        answer(exchange, 200, "{\"request\":" + request + ",\"fields\":{" + fieldsJson
                + "},\"files\":{" + filesJson + "}}");
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
