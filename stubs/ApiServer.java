// Stand-in for the app's API server, which can't be had here. Run it with
//   java stubs/ApiServer.java <media folder> [port, 9000 by default]
// It listens on 127.0.0.1 only. POST /api/igtv takes {"url": "<post link>"}, finds the post code in
// the link (the path segment after /p/, /tv/ or /reel/) and answers the folder's files whose names
// start with that code as {"media": [{"mediaId", "isVideo", "imagePath", "videoPath"}]}, 404 when
// none match; GET /media/<file> serves a file's bytes.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final Pattern URL = Pattern.compile("\"url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern POST_CODE = Pattern.compile("/(?:p|tv|reel)/([^/?#]+)");

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]).getCanonicalFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/igtv", exchange -> {
            Matcher url = URL.matcher(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            Matcher code = POST_CODE.matcher(url.find() ? url.group(1).replace("\\/", "/") : "");
            StringBuilder media = new StringBuilder();
            File[] files = folder.listFiles();
            if (code.find() && files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    String name = file.getName();
                    if (!file.isFile() || !name.startsWith(code.group(1))) continue;
                    String type = URLConnection.guessContentTypeFromName(name);
                    String link = "http://127.0.0.1:" + port + "/media/" + URLEncoder.encode(name, UTF_8).replace("+", "%20");
                    String mediaId = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                    media.append(media.length() == 0 ? "" : ",").append(String.format(
                            "{\"mediaId\":\"%s\",\"isVideo\":%b,\"imagePath\":\"%s\",\"videoPath\":\"%s\"}",
                            mediaId.replace("\\", "\\\\").replace("\"", "\\\""),
                            type != null && type.startsWith("video"), link, link));
                }
            }
            send(exchange, media.length() == 0 ? 404 : 200, ("{\"media\":[" + media + "]}").getBytes(UTF_8));
        });
        server.createContext("/media/", exchange -> {
            File file = new File(folder, URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(7), UTF_8));
            boolean served = file.isFile() && folder.equals(file.getCanonicalFile().getParentFile());
            send(exchange, served ? 200 : 404, served ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.start();
        System.out.println("API stand-in: http://127.0.0.1:" + port + "/api/ serving " + folder);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
