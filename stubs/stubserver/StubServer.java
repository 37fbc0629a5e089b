/*
 * Stand-in for the app's servers, which cannot be had: the catalogue and its files, the cdn images,
 * the remote config, the cross-promo offers and the feedback endpoint. One small HTTP server on this
 * machine computes each answer from the data files in stubs/data.
 *
 * Run: java stubs/stubserver/StubServer.java [port] [data folder], then start the app with
 * -Dapp.server=http://127.0.0.1:<port>.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class StubServer {
    /** Each feedback received, as its query string, in order. */
    public static final List<String> FEEDBACK = Collections.synchronizedList(new ArrayList<>());

    private static final String[] FEEDBACK_REQUIRED = {"platform", "os", "app", "app_version",
            "device_manufacturer", "device_model", "category", "content_id", "error_code", "subscribed"};

    record Item(int id, int tags, int paid, int likes, String title, String description, String seed) {}

    record Group(int type, String name, String[] tags, String fileType, List<Item> items) {}

    private final Path data;

    private StubServer(Path data) {
        this.data = data;
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one); its address is server.getAddress(). */
    public static HttpServer start(int port, Path data) throws IOException {
        StubServer stub = new StubServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                stub.answer(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = start(port, data);
        System.out.println("Stub server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/mcmultiapp/api")) {
            send(exchange, 200, "application/octet-stream", encode(catalogue(), host), null);
        } else if (path.equals("/mcmultiapp/feedback") && exchange.getRequestMethod().equals("POST")) {
            feedback(exchange);
        } else if (path.equals("/cross-promo/api/app")) {
            send(exchange, 200, "application/json", Files.readAllBytes(data.resolve("config.json")), null);
        } else if (path.equals("/cross-promo/api/offers")) {
            String offers = Files.readString(data.resolve("offers.json")).replace("{host}", host);
            send(exchange, 200, "application/json", offers.getBytes(StandardCharsets.UTF_8), null);
        } else if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", image(path), null);
        } else if (path.startsWith("/files/")) {
            file(exchange, path);
        } else {
            send(exchange, 404, "text/plain", new byte[0], null);
        }
    }

    /** An item's file, named by the catalogue's id at the end of the group's url pattern. */
    private void file(HttpExchange exchange, String path) throws IOException {
        String id = path.substring(path.lastIndexOf('/') + 1);
        for (Group group : catalogue()) {
            for (Item item : group.items()) {
                if (String.valueOf(item.id()).equals(id) && !group.fileType().isEmpty()) {
                    String name = item.title().toLowerCase().replace(' ', '_') + "." + group.fileType();
                    byte[] body = group.fileType().equals("png") ? image(path)
                            : (item.title() + "\n" + item.description() + "\n").repeat(40 + item.id())
                                    .getBytes(StandardCharsets.UTF_8);
                    send(exchange, 200, "application/octet-stream", body, name);
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", new byte[0], null);
    }

    private void feedback(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        for (String required : FEEDBACK_REQUIRED) {
            if (!fields.containsKey(required)) {
                send(exchange, 400, "text/plain", ("missing " + required).getBytes(StandardCharsets.UTF_8), null);
                return;
            }
        }
        System.out.println("Feedback received: " + fields);
        FEEDBACK.add(query);
        send(exchange, 200, "application/json", new byte[0], null);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String fileName)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (status == 200) exchange.getResponseHeaders().set("X-Content-Size", String.valueOf(body.length));
        if (fileName != null) {
            exchange.getResponseHeaders().set("Content-disposition", "attachment; filename=\"" + fileName + "\"");
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A plain solid PNG, its colour taken from the path, so each image differs. */
    private static byte[] image(String path) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.85f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private List<Group> catalogue() throws IOException {
        List<Group> groups = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve("catalogue.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            if (f[0].equals("group")) {
                String[] tags = f[3].isEmpty() ? new String[0] : f[3].split(",");
                groups.add(new Group(Integer.parseInt(f[1]), f[2], tags, f[4], new ArrayList<>()));
            } else {
                groups.get(groups.size() - 1).items().add(new Item(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[5], f[6], f[7]));
            }
        }
        return groups;
    }

    /**
     * ApiParser's layout: a group-count byte, then per group its type byte, a tag-count byte, the
     * tags, the url and prev_url patterns, a short item count and the items (title, description,
     * short tag mask, the seed for seeds only, short id, paid byte, unsigned short likes). Strings
     * are UTF-8 ending in a zero byte; shorts are big-endian.
     */
    private static byte[] encode(List<Group> groups, String host) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(groups.size());
        for (Group group : groups) {
            out.write(group.type());
            out.write(group.tags().length);
            for (String tag : group.tags()) string(out, tag);
            string(out, host + "/files/" + group.name() + "/%d");
            string(out, host + "/images/" + group.name() + "/%d.png");
            number(out, group.items().size());
            for (Item item : group.items()) {
                string(out, item.title());
                string(out, item.description());
                number(out, item.tags());
                if (group.type() == 1) string(out, item.seed());
                number(out, item.id());
                out.write(item.paid());
                number(out, item.likes());
            }
        }
        return out.toByteArray();
    }

    private static void string(ByteArrayOutputStream out, String value) {
        out.writeBytes(value.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }

    private static void number(ByteArrayOutputStream out, int value) {
        out.write(value >> 8 & 0xFF);
        out.write(value & 0xFF);
    }
}
