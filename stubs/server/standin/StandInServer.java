/*
 * Stand-in server: replaces, on this machine, the servers the app talks to and that can't be had
 * here: its app server (register, contact message, clear data, push feedback), the playlist
 * server, the report server, and the pages and streams the media items point at.
 *
 * Run: java stubs/server/standin/StandInServer.java [stateDir] [port]
 * It listens on 127.0.0.1 (port 8089, the one the app's strings name), keeps its state in files
 * under stateDir (default target/standin-state), reads its settings, playlists and pages from
 * stubs/server/files, and prints one line a request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    public static final int PORT = 8089;
    private static final String VERSION = "/v1";
    private static final int SAMPLE_RATE = 8000;
    private static final int TONE_HZ = 440;
    private static final int ICY_METAINT = 4000;

    private final File stateDir;
    private final File filesDir;
    private final String base;
    private HttpServer server;

    public StandInServer(File stateDir, File filesDir, int port) {
        this.stateDir = stateDir;
        this.filesDir = filesDir;
        this.base = "http://127.0.0.1:" + port + "/";
    }

    public static void main(String[] args) throws IOException {
        File state = new File(args.length > 0 ? args[0] : "target/standin-state");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new StandInServer(state, new File("stubs/server/files"), port).start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/, state in " + state);
    }

    public void start(int port) throws IOException {
        new File(stateDir, "devices").mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", bytes("error"));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        log(exchange, path);
        if (path.equals(VERSION + "/register.php")) {
            sendText(exchange, register(form));
        } else if (path.equals(VERSION + "/mesajbirak.php")) {
            Properties device = knownDevice(form);
            if (device == null) {
                sendText(exchange, "error: unknown device");
            } else {
                append(new File(stateDir, "messages-" + form.get("DeviceNo") + ".txt"), form.get("Email") + "\t" + form.get("Message").replace("\n", " "));
                sendText(exchange, "ok");
            }
        } else if (path.equals(VERSION + "/cleardata.php")) {
            Properties device = knownDevice(form);
            if (device == null) {
                sendText(exchange, "error: unknown device");
            } else {
                new File(stateDir, "devices/" + form.get("DeviceNo") + ".properties").delete();
                new File(stateDir, "messages-" + form.get("DeviceNo") + ".txt").delete();
                sendText(exchange, "ok");
            }
        } else if (path.equals(VERSION + "/feedback.php")) {
            append(new File(stateDir, "feedback.log"), form.get("Action") + "\t" + form.get("NotificationID") + "\t" + form.get("Token"));
            sendText(exchange, "ok");
        } else if (path.equals("/report")) {
            append(new File(stateDir, "reports.log"), query.get("mediano") + "\t" + query.get("status") + "\t" + query.get("message") + "\t" + form.get("DeviceNo") + "\t" + form.get("UserID"));
            sendText(exchange, "ok");
        } else if (path.equals("/media/tone.wav")) {
            send(exchange, 200, "audio/wav", wav(2));
        } else if (path.equals("/media/tone.mp4")) {
            send(exchange, 200, "audio/mp4", fmp4(2));
        } else if (path.equals("/media/radio")) {
            icyStream(exchange);
        } else if (path.equals("/callback")) {
            // The posted page holds the media item as a JSON object in its "item" script variable.
            Matcher item = Pattern.compile("var item = (\\{.*?\\});", Pattern.DOTALL).matcher(form.containsKey("source") ? form.get("source") : "");
            if (item.find())
                send(exchange, 200, "application/json", bytes(item.group(1)));
            else
                send(exchange, 404, "text/plain", bytes("notfound"));
        } else {
            File file = new File(filesDir, path.substring(1));
            if (path.contains("..") || !file.isFile()) {
                send(exchange, 404, "text/plain", bytes("notfound"));
            } else if (path.endsWith(".png")) {
                send(exchange, 200, "image/png", readAll(new FileInputStream(file)));
            } else {
                // The files name this server as {base}, so they follow the port it listens on.
                String text = new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8).replace("{base}", base);
                send(exchange, 200, contentType(path), bytes(text));
            }
        }
    }

    /**
     * A device it doesn't know (number 0, or a hash that doesn't match) gets the next number and
     * a new hash; the answer is the device's identity and the settings file's settings.
     */
    private String register(Map<String, String> form) throws IOException {
        Properties device = knownDevice(form);
        String deviceNo = form.get("DeviceNo");
        if (device == null) {
            device = new Properties();
            deviceNo = String.valueOf(nextDeviceNo());
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            device.setProperty("DeviceHash", md5(deviceNo + ":" + hex(salt)));
        }
        for (String key : new String[]{"Token", "Locale", "TimeZone", "UserID", "Time"})
            if (form.containsKey(key))
                device.setProperty(key, form.get(key));
        try (OutputStream out = new FileOutputStream(new File(stateDir, "devices/" + deviceNo + ".properties"))) {
            device.store(out, null);
        }
        String settings = new String(readAll(new FileInputStream(new File(filesDir, "settings.json"))), StandardCharsets.UTF_8).replace("{base}", base).trim();
        return "{\"DeviceNo\":" + deviceNo + ",\"DeviceHash\":\"" + device.getProperty("DeviceHash") + "\"," + settings.substring(1);
    }

    private Properties knownDevice(Map<String, String> form) throws IOException {
        String deviceNo = form.get("DeviceNo");
        if (deviceNo == null || !deviceNo.matches("[1-9][0-9]*"))
            return null;
        File file = new File(stateDir, "devices/" + deviceNo + ".properties");
        if (!file.isFile())
            return null;
        Properties device = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            device.load(in);
        }
        return device.getProperty("DeviceHash").equals(form.get("DeviceHash")) ? device : null;
    }

    private synchronized long nextDeviceNo() throws IOException {
        File counter = new File(stateDir, "next-device");
        long next = counter.isFile() ? Long.parseLong(new String(readAll(new FileInputStream(counter)), StandardCharsets.UTF_8).trim()) : 1;
        try (OutputStream out = new FileOutputStream(counter)) {
            out.write(bytes(String.valueOf(next + 1)));
        }
        return next;
    }

    /**
     * A mono 16-bit PCM WAV file of a sine tone.
     */
    static byte[] wav(int seconds) {
        int samples = SAMPLE_RATE * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, SAMPLE_RATE);
        writeInt(out, SAMPLE_RATE * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, samples * 2);
        byte[] pcm = pcm(seconds);
        out.write(pcm, 0, pcm.length);
        return out.toByteArray();
    }

    /**
     * The sine tone's samples, mono 16-bit little-endian PCM.
     */
    private static byte[] pcm(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < SAMPLE_RATE * seconds; i++)
            writeShort(out, (int) (Math.sin(2 * Math.PI * TONE_HZ * i / SAMPLE_RATE) * 8000));
        return out.toByteArray();
    }

    /**
     * The tone as an HLS segment: a fragmented MP4 whose one track is the PCM samples ("sowt"),
     * the init part (ftyp, moov) and one fragment (moof, mdat) of tenth-of-a-second samples.
     */
    static byte[] fmp4(int seconds) {
        int frames = SAMPLE_RATE / 10;
        byte[] none = new byte[8];
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] sowt = box("sowt", new byte[6], shorts(1), none, shorts(1, 16, 0, 0), ints(SAMPLE_RATE << 16));
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), sowt), box("stts", none), box("stsc", none), box("stsz", ints(0, 0, 0)), box("stco", none));
        byte[] minf = box("minf", box("smhd", none), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, SAMPLE_RATE, 0), shorts(0x55c4, 0)), box("hdlr", ints(0, 0), ascii("soun"), new byte[13]), minf);
        byte[] trak = box("trak", box("tkhd", ints(7, 0, 0, 1, 0, 0, 0, 0), shorts(0, 0, 0x100, 0), matrix, ints(0, 0)), mdia);
        byte[] mvhd = box("mvhd", ints(0, 0, 0, SAMPLE_RATE, 0, 0x10000), shorts(0x100), new byte[10], matrix, new byte[24], ints(2));
        byte[] moov = box("moov", mvhd, trak, box("mvex", box("trex", ints(0, 1, 1, frames, frames * 2, 0))));
        byte[] samples = pcm(seconds);
        byte[] traf = box("traf", box("tfhd", ints(0x20000, 1)), box("tfdt", ints(0, 0)), box("trun", ints(1, samples.length / (frames * 2), 0)));
        byte[] moof = box("moof", box("mfhd", ints(0, 1)), traf);
        // The run's data offset: from the start of moof to the samples, past mdat's header.
        byte[] offset = ints(moof.length + 8);
        System.arraycopy(offset, 0, moof, moof.length - 4, 4);
        return concat(box("ftyp", ascii("iso6"), ints(0), ascii("iso6")), moov, moof, box("mdat", samples));
    }

    /**
     * The tone as a radio stream; a client that asks with Icy-MetaData: 1 gets a metadata block
     * with the stream title after every ICY_METAINT audio bytes.
     */
    private void icyStream(HttpExchange exchange) throws IOException {
        // The radio is a two-second recording sent as one body with its length declared up front,
        // so unlike a live Icecast or SHOUTcast stream the response ends and the connection closes
        // once it is sent.
        byte[] audio = wav(2);
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        if (!icy) {
            send(exchange, 200, "audio/wav", audio);
            return;
        }
        String title = "StreamTitle='Stand-in radio: " + TONE_HZ + " Hz tone, " + SAMPLE_RATE + " Hz';";
        byte[] meta = title.getBytes(StandardCharsets.ISO_8859_1);
        int blocks = (meta.length + 15) / 16;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each metadata block repeats the whole title; this server never sends the single zero
        // length byte that an ICY server may send when the title has not changed.
        for (int offset = 0; offset < audio.length; offset += ICY_METAINT) {
            out.write(audio, offset, Math.min(ICY_METAINT, audio.length - offset));
            if (offset + ICY_METAINT <= audio.length) {
                out.write(blocks);
                out.write(meta, 0, meta.length);
                out.write(new byte[blocks * 16 - meta.length], 0, blocks * 16 - meta.length);
            }
        }
        exchange.getResponseHeaders().set("icy-metaint", String.valueOf(ICY_METAINT));
        exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
        send(exchange, 200, "audio/wav", out.toByteArray());
    }

    private void log(HttpExchange exchange, String path) throws IOException {
        StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey();
            if (!name.matches("(?i)host|connection|accept|accept-encoding|content-length|content-type"))
                line.append(" | ").append(name).append(": ").append(String.join(",", header.getValue()));
        }
        System.out.println(line);
        append(new File(stateDir, "requests.log"), line.toString());
    }

    private static synchronized void append(File file, String line) throws IOException {
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes(line + "\n"));
        }
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty())
            return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static String contentType(String path) {
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".xml")) return "text/xml";
        if (path.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (path.endsWith(".html")) return "text/html";
        return "text/plain";
    }

    private static void sendText(HttpExchange exchange, String text) throws IOException {
        send(exchange, 200, "text/plain", bytes(text));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType + (contentType.startsWith("audio") || contentType.startsWith("image") ? "" : "; charset=utf-8"));
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes(text)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** An MP4 box: its size, its type, then its parts. */
    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(8 + body.length), ascii(type), body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** Big-endian 32-bit values. */
    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int value : values)
            buffer.putInt(value);
        return buffer.array();
    }

    /** Big-endian 16-bit values. */
    private static byte[] shorts(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2);
        for (int value : values)
            buffer.putShort((short) value);
        return buffer.array();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] data = ascii(text);
        out.write(data, 0, data.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xffff);
        writeShort(out, (value >>> 16) & 0xffff);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }
}
