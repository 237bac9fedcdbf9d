/*
 * Stand-in for clickPrint's servers, which can't be had here: the order backend (backend.orderhub.example)
 * and the hosts that take the push token and pushRead (live.orderhub.example, kundenapp.orderhub.example).
 * The app reaches it through the JVM's proxy settings (http.proxyHost/Port and https.proxyHost/Port): plain
 * http requests arrive in absolute form, https ones through a CONNECT tunnel that it answers with its own
 * certificate for those hosts, kept in the key store that javax.net.ssl.trustStore names (made with the
 * JDK's keytool when missing), which the run trusts.
 * It keeps the orders per customer number ("id;field;field…"), lists those not yet printed with success,
 * renders a plain PNG receipt from an order's fields, and records every request and every status it gets.
 */
package orderhub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class OrderBackend implements Closeable {
    private static final String HOSTS = "dns:live.orderhub.example,dns:kundenapp.orderhub.example";

    private final Map<String, List<String>> orders;
    private final Map<String, List<String>> statuses = new ConcurrentHashMap<>();
    /** Every URL that reached the stand-in, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final SSLSocketFactory tls;

    /** Serves the given orders (customer number to its orders) on the proxy port of the JVM's settings. */
    public OrderBackend(Map<String, List<String>> orders) throws Exception {
        this.orders = orders;
        tls = serverContext().getSocketFactory();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress("localhost", Integer.getInteger("http.proxyPort")));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread handler = new Thread(() -> handle(socket));
                    handler.setDaemon(true);
                    handler.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The statuses that set-status-bestellungen got for the order, oldest first. */
    public List<String> statuses(String id) {
        return statuses.getOrDefault(id, List.of());
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static SSLContext serverContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (!new File(path).exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", path, "-storetype", "PKCS12", "-storepass", password, "-alias", "orderhub",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=orderhub.example",
                    "-ext", "SAN=" + HOSTS).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] request = readHead(in).split(" ");
            String url = request[1];
            if (request[0].equals("CONNECT")) {
                String host = url.substring(0, url.indexOf(':'));
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket tunnel = (SSLSocket) tls.createSocket(s, host, s.getPort(), true);
                tunnel.setUseClientMode(false);
                in = tunnel.getInputStream();
                out = tunnel.getOutputStream();
                url = "https://" + host + readHead(in).split(" ")[1];
            }
            answer(url, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // reads the request up to its empty line and returns its first line
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char) c);
            if (head.toString().endsWith("\r\n\r\n")) break;
        }
        return head.substring(0, Math.max(0, head.indexOf("\r\n")));
    }

    private void answer(String url, OutputStream out) throws IOException {
        requests.add(url);
        URI uri = URI.create(url);
        Map<String, String> query = query(uri.getRawQuery());
        int code = 200;
        String type = "text/plain";
        byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
        switch (uri.getHost() + uri.getPath()) {
            case "backend.orderhub.example/site/get-new-bestellungen":
                List<String> list = orders.get(query.get("kundenNr"));
                if (list == null) {
                    code = 404;
                    break;
                }
                List<String> open = new ArrayList<>();
                for (String order : list) {
                    if (!statuses(id(order)).contains("success")) open.add(order);
                }
                body = String.join("|", open).getBytes(StandardCharsets.UTF_8);
                break;
            case "backend.orderhub.example/site/show-bestellung-pdf":
                String order = find(query.get("id"));
                if (order == null) {
                    code = 404;
                    break;
                }
                type = "image/png";
                body = receipt(order);
                break;
            case "backend.orderhub.example/site/set-status-bestellungen":
                statuses.computeIfAbsent(query.get("bestellId"), id -> new CopyOnWriteArrayList<>()).add(query.get("status"));
                break;
            default:
                // token registration and pushRead: recorded in requests
        }
        if (code != 200) body = "not found".getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String id(String order) {
        return order.split(";")[0];
    }

    private String find(String id) {
        for (List<String> list : orders.values()) {
            for (String order : list) {
                if (id(order).equals(id)) return order;
            }
        }
        return null;
    }

    // a plain receipt: the order's fields, one a line, black on white
    private static byte[] receipt(String order) throws IOException {
        String[] fields = order.split(";");
        BufferedImage image = new BufferedImage(384, 20 + 20 * fields.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < fields.length; i++) {
            g.drawString(fields[i], 10, 25 + 20 * i);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
