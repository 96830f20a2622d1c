/*
 * Stand-in for the radio station's own servers (live stream with ICY metadata, playlist, gateway,
 * panel ads, schedule and podcast feeds, media files, web pages, remote config), written for this
 * project. JDK only. Tests and the start example run it in-process; alone, from the repo root:
 *   java stubs/server/station/StationServer.java [port]      (port 8737 by default)
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer {

    public static final int PORT = 8737;
    private static final int METAINT = 8192;
    private static final int BYTES_PER_SECOND = 16384;
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /** One silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz): header, then zeros. */
    private static final byte[] FRAME = new byte[417];
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }
    private static final byte[] EPISODE1 = frames(3);
    private static final byte[] EPISODE2 = frames(5);

    private static final AtomicInteger openStreams = new AtomicInteger();
    private static final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private static boolean ensured;

    private final String base;

    private StationServer(int port) throws IOException {
        base = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StationServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StationServer start(int port) {
        try {
            return new StationServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the server on 8737 once per JVM; a port already taken (e.g. by a stand-in started alone) is fine. */
    public static synchronized void ensureRunning() {
        if (ensured) {
            return;
        }
        ensured = true;
        try {
            start(PORT);
        } catch (UncheckedIOException e) {
            if (!(e.getCause() instanceof BindException)) {
                throw e;
            }
        }
    }

    /** Number of /stream connections open now. */
    public static int openStreams() {
        return openStreams.get();
    }

    /** How many times a path (e.g. "/config.xml") was requested. */
    public static int requests(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Station stand-in on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        try {
            switch (path) {
                case "/stream", "/stream/1", "/stream/2", "/stream/3" -> stream(ex);
                case "/playlist.xml" -> send(ex, "application/xspf+xml", text(PLAYLIST));
                case "/gateway.xml" -> send(ex, "text/xml", text("<gateway><video></video><link></link></gateway>"));
                case "/gateway-video.xml" -> send(ex, "text/xml", text(
                        "<gateway><video>{base}/ad.mp4</video><link>{base}/sponsor.html</link></gateway>"));
                case "/panels.xml" -> send(ex, "text/xml", text(PANELS));
                case "/schedule.xml" -> send(ex, "application/rss+xml", text(SCHEDULE));
                case "/schedule-nested.xml" -> send(ex, "application/rss+xml", text(SCHEDULE_NESTED));
                case "/podcast.xml" -> send(ex, "application/rss+xml", text(PODCAST));
                case "/episode1.mp3" -> send(ex, "audio/mpeg", EPISODE1);
                case "/episode2.mp3" -> send(ex, "audio/mpeg", EPISODE2);
                case "/ad.mp4" -> send(ex, "video/mp4", mp4());
                case "/panel1.png" -> send(ex, "image/png", png(0xE8731A));
                case "/panel2.png" -> send(ex, "image/png", png(0x1A5BE8));
                case "/web.html" -> page(ex, "KCEZ on the web", "<a href=\"{base}/web2.html\">More from KCEZ</a>");
                case "/web2.html" -> page(ex, "More from KCEZ", "Second web page.");
                case "/banner.html" -> page(ex, "Sponsor banner", "<a href=\"{base}/sponsor.html\">Our sponsor</a>");
                case "/sponsor.html" -> page(ex, "Our sponsor", "Thanks to our sponsor.");
                case "/show.html" -> page(ex, "Morning Drive", "Weekdays 6 to 10 with the KCEZ morning crew.");
                case "/config.xml" -> config(ex);
                default -> ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    /** Paced silent MP3 audio; with Icy-MetaData: 1, a metadata block after every METAINT bytes. */
    private void stream(HttpExchange ex) throws IOException {
        boolean meta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", "KCEZ 102.1 FM");
        if (meta) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        ex.sendResponseHeaders(200, 0);
        // Titles come from the time since this connection opened, not from anything that is
        // playing: a block sent 7 s in uses index 7000 / 3000 % 4 = 2, "Mira Vale - Northbound".
        // Each listener therefore runs through their own cycle of these four titles (one is an ad
        // entry that points at the banner page), unlike a real broadcast, where every listener
        // hears the same programme.
        String[] titles = {"The Lanterns - Harbour Lights", "ad|main - Sponsor - " + base + "/banner.html",
                "Mira Vale - Northbound", "Okafor Trio - Slow Rain"};
        OutputStream out = ex.getResponseBody();
        byte[] chunk = new byte[2048];
        long start = System.currentTimeMillis();
        long sent = 0;
        String last = null;
        openStreams.incrementAndGet();
        try {
            while (true) {
                for (int n = 0; n < METAINT; n += chunk.length) {
                    for (int i = 0; i < chunk.length; i++) {
                        chunk[i] = FRAME[(int) ((sent + i) % FRAME.length)];
                    }
                    out.write(chunk);
                    out.flush();
                    sent += chunk.length;
                    Thread.sleep(Math.max(0, start + sent * 1000 / BYTES_PER_SECOND - System.currentTimeMillis()));
                }
                if (meta) {
                    // The title changes every 3 s; an unchanged title is sent as an empty block.
                    String title = titles[(int) ((System.currentTimeMillis() - start) / 3000 % titles.length)];
                    out.write(metadata(title.equals(last) ? "" : "StreamTitle='" + title + "';StreamUrl='" + base + "/';"));
                    last = title;
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the stream, or the server stopped.
        } finally {
            openStreams.decrementAndGet();
        }
    }

    /** Length byte (x16), then the text padded with NULs. */
    private static byte[] metadata(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (bytes.length + 15) / 16 * 16];
        block[0] = (byte) ((bytes.length + 15) / 16);
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    private void config(HttpExchange ex) throws IOException {
        File file = new File("stubs/server/remote-config.xml");
        if (!file.exists()) {
            // Compiled into target/test-classes: the repo root is two levels up.
            file = new File(StationServer.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
                    "../../stubs/server/remote-config.xml");
        }
        ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(file.lastModified())));
        send(ex, "text/xml; charset=utf-8", Files.readAllBytes(file.toPath()));
    }

    private void page(HttpExchange ex, String title, String body) throws IOException {
        send(ex, "text/html; charset=utf-8", text("<html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + body + "</p></body></html>"));
    }

    private byte[] text(String s) {
        return s.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /** About the given number of seconds of silent MP3 frames. */
    private static byte[] frames(int seconds) {
        int count = seconds * 44100 / 1152;
        byte[] bytes = new byte[count * FRAME.length];
        for (int i = 0; i < count; i++) {
            System.arraycopy(FRAME, 0, bytes, i * FRAME.length, FRAME.length);
        }
        return bytes;
    }

    /** An MP4 file's boxes (ftyp, then an mdat of zeros); nothing in it decodes as video. */
    private static byte[] mp4() {
        ByteBuffer buffer = ByteBuffer.allocate(20 + 8 + 4096);
        buffer.putInt(20).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isom".getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(8 + 4096).put("mdat".getBytes(StandardCharsets.US_ASCII));
        return buffer.array();
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static final String PLAYLIST = """
            <?xml version="1.0" encoding="UTF-8"?>
            <playlist version="1" xmlns="http://xspf.org/ns/0/">
              <trackList>
                <track><location>{base}/stream/1</location></track>
                <track><location>{base}/stream/2</location></track>
                <track><location>{base}/stream/3</location></track>
              </trackList>
            </playlist>
            """;

    private static final String PANELS = """
            <?xml version="1.0" encoding="UTF-8"?>
            <panels>
              <panel><item>{base}/panel1.png</item><link>{base}/sponsor.html</link></panel>
              <panel><item>{base}/panel2.png</item><link>{base}/show.html</link></panel>
            </panels>
            """;

    private static final String SCHEDULE = rss(
            item("Morning Drive", "{base}/show.html", "Wake up with the KCEZ morning crew.", "Mon, 06 Jan 2014 06:00:00 GMT", ""),
            item("Midday Mix", null, "Two hours of requests.", "Mon, 06 Jan 2014 12:00:00 GMT", ""),
            item("Weekend Shows", "{base}/schedule-nested.xml", "What is on at the weekend.", "Sat, 11 Jan 2014 09:00:00 GMT", ""),
            item("Afternoon Drive", "https://www.kcez.example/afternoon.html", "Home with KCEZ.", "Mon, 06 Jan 2014 16:00:00 GMT", ""));

    private static final String SCHEDULE_NESTED = rss(
            item("Saturday Countdown", "{base}/show.html", "The week's top 20.", "Sat, 11 Jan 2014 09:00:00 GMT", ""),
            item("Sunday Gospel Hour", "{base}/show.html", "Gospel and soul.", "Sun, 12 Jan 2014 08:00:00 GMT", ""));

    private static final String PODCAST = rss(
            item("Studio Session 1", null, "Live from the KCEZ studio.", "Fri, 03 Jan 2014 18:00:00 GMT",
                    "<enclosure url=\"{base}/episode1.mp3\" length=\"" + EPISODE1.length + "\" type=\"audio/mpeg\"/>"),
            item("Studio Session 2", null, "More from the KCEZ studio.", "Fri, 10 Jan 2014 18:00:00 GMT",
                    "<enclosure url=\"{base}/episode2.mp3\" length=\"" + EPISODE2.length + "\" type=\"audio/mpeg\"/>"));

    /** An RSS 2.0 feed of the given items. */
    private static String rss(String... items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n"
                + String.join("", items) + "</channel>\n</rss>\n";
    }

    /** An RSS item; a null link leaves out the link element. */
    private static String item(String title, String link, String description, String pubDate, String extra) {
        return "<item><title>" + title + "</title>" + (link == null ? "" : "<link>" + link + "</link>")
                + "<description>" + description + "</description><pubDate>" + pubDate + "</pubDate>" + extra + "</item>\n";
    }
}
