// Part of the stand-in backend: the file server. Uploads are kept in memory and served back over
// HTTP on 127.0.0.1 (POST /upload?name=x answers the file's URL; GET that URL, any query such as
// ?thumb=WxH ignored, gives the bytes). Paths under /log/ are the log server's (LogService).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class FileServer {

    private static final Map<String, byte[]> files = new HashMap<>();
    private static HttpServer server;
    private static int count;

    private FileServer() {
    }

    /** "http://127.0.0.1:port", starting the server on first use. */
    public static synchronized String baseUrl() {
        if (server == null) {
            start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stores the bytes and answers their URL. */
    public static String upload(byte[] data, String name) {
        String base = baseUrl();
        synchronized (FileServer.class) {
            String path;
            try {
                path = "/files/" + (++count) + "/" + URLEncoder.encode(name == null ? "file" : name, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            files.put(path, data.clone());
            return base + path;
        }
    }

    static synchronized void reset() {
        files.clear();
    }

    private static void start() {
        // Threads take the daemon flag of the thread that creates them, so the server starts on a daemon thread.
        Thread starter = new Thread(() -> {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "FileServer");
                    t.setDaemon(true);
                    return t;
                }));
                s.createContext("/", FileServer::serve);
                s.start();
                server = s;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (server == null) {
            throw new IllegalStateException("file server did not start");
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        byte[] body;
        int status = 200;
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(LogService.PATH)) {
            String answer = LogService.http(path.substring(LogService.PATH.length()), ex.getRequestBody().readAllBytes());
            body = answer == null ? null : answer.getBytes("UTF-8");
        } else if ("POST".equals(ex.getRequestMethod()) && "/upload".equals(path)) {
            String query = ex.getRequestURI().getQuery();
            String name = query != null && query.startsWith("name=") ? query.substring(5) : null;
            body = upload(ex.getRequestBody().readAllBytes(), name).getBytes("UTF-8");
        } else {
            synchronized (FileServer.class) {
                body = files.get(ex.getRequestURI().getRawPath());
            }
        }
        if (body == null) {
            status = 404;
            body = new byte[0];
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
