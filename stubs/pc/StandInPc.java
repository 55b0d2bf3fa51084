/*
 * StandInPc: a plain stand-in for the PC-side server program that this app
 * (com.renbeno.lazymouse2) remote-controls. It is NOT that program and does not rebuild it: it only
 * answers the app the way the app's own code expects (UDP "type:value" messages on port 19998,
 * replies to <phone>:19998, TCP connect-backs to the phone on 19998, 3998 and 1398), so the app's
 * jobs can run end to end on this machine. It moves no mouse, presses no key, kills no process and
 * powers nothing off: such commands are printed. Files are real, inside the one folder given at
 * start. Pictures are generated JPEG frames, audio is a generated tone.
 *
 * Run (JDK 17, no build): java stubs/pc/StandInPc.java --folder DIR [options]
 * or through stubs/pc/run.sh, which gives it a network namespace of its own.
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public class StandInPc {
    static final int PORT = 19998, SHARE_PORT = 3998, AUDIO_PORT = 1398;
    static final String VERSION = "2.0.0.0", MIN_APP_VERSION = "0";
    static final byte[] BEFORE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    static final byte[] AFTER = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    static final String[] SOURCES = {"Stand-in microphone", "Stand-in line in"};

    static InetAddress phone;
    static Path root;
    static String name = "StandInPC", pin, clipboard, screen = "1920x1080", dpi = "96x96";
    static boolean ask;
    static Boolean approved; // ask mode: null until the console answers
    static DatagramSocket udp;
    static final Set<String> connecting = ConcurrentHashMap.newKeySet();
    static String folderIcon, fileIcon, taskIcon;
    static final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

    interface Job {
        void run(Socket socket) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        String phoneArg = "10.77.0.1", folder = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--ask")) ask = true;
            else if (i + 1 < args.length && a.startsWith("--")) {
                String v = args[++i];
                switch (a) {
                    case "--phone" -> phoneArg = v;
                    case "--folder" -> folder = v;
                    case "--name" -> name = v;
                    case "--pin" -> pin = v;
                    case "--clipboard" -> clipboard = v;
                    case "--screen" -> screen = v;
                    case "--dpi" -> dpi = v;
                    default -> usage("unknown option " + a);
                }
            } else usage("bad argument " + a);
        }
        if (folder == null || !Files.isDirectory(Paths.get(folder))) usage("--folder must name an existing folder");
        phone = InetAddress.getByName(phoneArg);
        root = Paths.get(folder).toAbsolutePath().normalize();
        folderIcon = icon(new Color(240, 190, 40));
        fileIcon = icon(new Color(60, 120, 220));
        taskIcon = icon(new Color(60, 170, 90));
        udp = new DatagramSocket(PORT);
        System.out.println("Stand-in PC '" + name + "' at " + ownAddresses() + ", UDP " + PORT
                + ", answering only " + phone.getHostAddress() + "; folder " + root + "; "
                + (pin != null ? "PIN " + pin : ask ? "asks before connecting" : "open"));
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            if (!p.getAddress().equals(phone)) {
                System.out.println("ignored from " + p.getAddress().getHostAddress() + ": " + msg);
                continue;
            }
            int colon = msg.indexOf(':');
            try {
                handle(Integer.parseInt(msg.substring(0, colon)), msg.substring(colon + 1));
            } catch (RuntimeException e) {
                System.out.println("bad message " + msg + ": " + e);
            }
        }
    }

    static void usage(String problem) {
        System.err.println(problem + "\nusage: java StandInPc.java --folder DIR [--phone 10.77.0.1]"
                + " [--name NAME] [--pin NNNN | --ask] [--clipboard TEXT] [--screen WxH] [--dpi XxY]");
        System.exit(2);
    }

    static String ownAddresses() throws IOException {
        List<String> ips = new ArrayList<>();
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(n.getInetAddresses()))
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) ips.add(a.getHostAddress());
        return String.join(",", ips);
    }

    static void reply(int type, String value) {
        byte[] b = (type + ":" + value).getBytes(StandardCharsets.UTF_8);
        try {
            udp.send(new DatagramPacket(b, b.length, phone, PORT));
            System.out.println("  -> " + type + ":" + value);
        } catch (IOException e) {
            System.out.println("  reply failed: " + e);
        }
    }

    static void handle(int type, String v) {
        String key = type + ":" + v;
        System.out.println("<- " + (key.length() > 120 ? key.substring(0, 120) + "..." : key));
        switch (type) {
            case 0 -> {
                try {
                    reply(1, name + "?" + ownAddresses() + "?" + VERSION + "?" + MIN_APP_VERSION);
                } catch (IOException e) {
                    System.out.println("  no addresses: " + e);
                }
            }
            case 2 -> pair(v);
            case 3 -> {
                String given = v.split(",")[0];
                if (pin == null || pin.equals(given)) approve();
                else {
                    say("wrong PIN " + given);
                    reply(2, "3");
                }
            }
            case 4 -> say("move the mouse by " + v);
            case 30 -> say("move the mouse (air mouse) by " + v);
            case 5 -> say(pick(v, "left click", "right click", "double click", "press the left button",
                    "release the left button"));
            case 8 -> say("scroll by " + v);
            case 7 -> say("press key " + v);
            case 22 -> say("type text: " + v);
            case 43 -> say("remote desktop: press the left button at " + pixels(v));
            case 44 -> say("remote desktop: release the left button");
            case 45 -> say("remote desktop: drag to " + pixels(v));
            case 46 -> say("remote desktop: move the mouse by " + v + " (fractions of the screen)");
            case 47 -> say("remote desktop: click at " + pixels(v));
            case 48 -> say("remote desktop: right click at " + pixels(v));
            case 49 -> say("remote desktop: double click at " + pixels(v));
            case 50, 51 -> say("remote desktop: zoom " + (type == 50 ? "in" : "out"));
            case 52 -> say("show the desktop");
            case 53 -> say("open " + v);
            case 19 -> say("end process " + v + " (" + ProcessHandle.of(Long.parseLong(v)).map(StandInPc::title)
                    .orElse("not running") + "); not done by the stand-in");
            case 20 -> say("media key " + Map.of("b3", "play/pause", "b2", "stop", "ad", "mute",
                    "b0", "next track", "b1", "previous track", "af", "volume up", "ae", "volume down")
                    .getOrDefault(v, v));
            case 21 -> say("browser key " + Map.of("a6", "back", "a7", "forward", "a8", "refresh",
                    "a9", "stop", "ab", "favourites", "ac", "home").getOrDefault(v, v));
            case 25 -> say(pick(v, "shut down", "restart", "sleep") + " the PC (not done by the stand-in)");
            case 26 -> say("slides: " + pick(v, "next slide", "previous slide", "start the slide show"));
            case 38 -> say("update request: the stand-in has nothing to update");
            case 14, 15 -> copyOrMove(v, type == 15);
            case 16 -> delete(v);
            case 17 -> rename(v);
            case 10 -> back(PORT, key, s -> listing(v, s));
            case 54, 55 -> back(PORT, key, s -> properties(v, s));
            case 18 -> back(PORT, key, s -> tasks(v.equals("1"), s));
            case 27 -> back(PORT, key, s -> {
                if (clipboard != null) lines(s, "text", clipboard);
            });
            case 56 -> back(PORT, key, StandInPc::fullKeyboard);
            case 9 -> back(PORT, key, s -> image(v, s));
            case 12 -> back(SHARE_PORT, key, s -> sendFile(v, s));
            case 39 -> back(SHARE_PORT, key, s -> folderFiles(v, s));
            case 23 -> back(SHARE_PORT, key, s -> receiveFile(v, s));
            case 31 -> back(AUDIO_PORT, key, s -> lines(s, SOURCES));
            case 42 -> back(AUDIO_PORT, key, s -> tone(Integer.parseInt(v), s));
            default -> say("message type " + type + " is not handled by the stand-in");
        }
    }

    static void say(String what) {
        System.out.println("  PC would: " + what);
    }

    static String pick(String v, String... names) {
        int i = Integer.parseInt(v);
        return i >= 0 && i < names.length ? names[i] : "action " + v;
    }

    static String pixels(String v) {
        String[] xy = v.split(","), wh = screen.split("x");
        return Math.round(Double.parseDouble(xy[0]) * Double.parseDouble(wh[0])) + ","
                + Math.round(Double.parseDouble(xy[1]) * Double.parseDouble(wh[1])) + " px";
    }

    // ---- pairing: 2:0<model>[,<app version>] and 3:<pin>[,<app version>]

    static synchronized void pair(String v) {
        String model = v.contains(",") ? v.substring(1, v.lastIndexOf(',')) : v.substring(1);
        if (pin != null) {
            reply(2, "4");
        } else if (!ask || Boolean.TRUE.equals(approved)) {
            approve();
        } else if (approved == null) {
            approved = false;
            reply(2, "6");
            new Thread(() -> {
                System.out.println("  " + model + " asks to connect. Approve? [Y/n]");
                String answer = null;
                try {
                    answer = console.readLine();
                } catch (IOException ignored) {
                }
                synchronized (StandInPc.class) {
                    if (answer != null && answer.trim().toLowerCase().startsWith("n")) {
                        approved = null;
                        reply(2, "3");
                    } else {
                        approved = true;
                        approve();
                    }
                }
            }).start();
        }
    }

    static void approve() {
        reply(2, "1?" + name + "<>" + VERSION + "<>" + MIN_APP_VERSION + "<><>" + screen + "<>" + dpi);
    }

    // ---- connect-back: one TCP connection to the phone per request, retried for a few seconds

    static void back(int port, String key, Job job) {
        if (!connecting.add(port + key)) return; // the same request is still connecting
        new Thread(() -> {
            Socket s = null;
            long end = System.currentTimeMillis() + 4000;
            try {
                while (s == null) {
                    try {
                        s = new Socket();
                        s.connect(new InetSocketAddress(phone, port), 1000);
                    } catch (ConnectException e) {
                        s = null;
                        if (System.currentTimeMillis() > end) throw e;
                        Thread.sleep(100);
                    }
                }
                connecting.remove(port + key);
                try (Socket socket = s) {
                    job.run(socket);
                }
                System.out.println("  done: " + key);
            } catch (Exception e) {
                System.out.println("  " + key + " ended: " + e);
            } finally {
                connecting.remove(port + key);
            }
        }).start();
    }

    static void lines(Socket s, String... lines) throws IOException {
        PrintWriter w = new PrintWriter(s.getOutputStream(), false, StandardCharsets.UTF_8);
        for (String line : lines) w.print(line + "\n");
        w.flush();
    }

    static void fullKeyboard(Socket s) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        for (String key; (key = r.readLine()) != null; ) say("full keyboard key " + key);
    }

    // ---- files, all inside the folder given at start

    static Path resolve(String wire) {
        if (wire.equals("DRIVERS")) throw new IllegalArgumentException("the drive list is not a folder");
        Path p = Paths.get(wire.replace('\\', '/')).toAbsolutePath().normalize();
        if (!p.startsWith(root)) throw new IllegalArgumentException(wire + " is outside " + root);
        return p;
    }

    static String wire(Path p) {
        return Files.isDirectory(p) ? p + "/" : p.toString();
    }

    static String pcFile(Path p) throws IOException {
        boolean file = !Files.isDirectory(p);
        String n = p.equals(root) ? root.getFileName() == null ? "/" : root.getFileName().toString()
                : p.getFileName().toString();
        return wire(p) + "<>" + n + "<>" + (file ? fileIcon : folderIcon) + "<>" + file + "<>false<>"
                + (file ? Files.size(p) : 0);
    }

    static void listing(String v, Socket s) throws IOException {
        List<String> out = new ArrayList<>();
        if (v.equals("DRIVERS")) out.add(pcFile(root));
        else try (Stream<Path> list = Files.list(resolve(v))) {
            for (Path p : list.sorted((a, b) -> Boolean.compare(!Files.isDirectory(a), !Files.isDirectory(b)) * 2
                    + Integer.signum(a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString()))).toList())
                out.add(pcFile(p));
        }
        lines(s, out.toArray(new String[0]));
    }

    static void properties(String v, Socket s) throws IOException {
        Path p = resolve(v);
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String created = f.format(new Date(a.creationTime().toMillis())),
                modified = f.format(new Date(a.lastModifiedTime().toMillis())),
                accessed = f.format(new Date(a.lastAccessTime().toMillis()));
        if (!a.isDirectory()) {
            lines(s, created, modified, accessed);
            return;
        }
        List<Path> files = files(p);
        long size = 0;
        for (Path file : files) size += Files.size(file);
        lines(s, "" + size, "" + files.size(), created, modified, accessed);
    }

    static List<Path> files(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    static void sendFile(String v, Socket s) throws IOException {
        Path p = resolve(v);
        long n = Files.copy(p, s.getOutputStream());
        System.out.println("  sent " + n + " bytes of " + p);
    }

    static void folderFiles(String v, Socket s) throws IOException {
        Path folder = resolve(v);
        List<Path> files = files(folder);
        long total = 0;
        for (Path file : files) total += Files.size(file);
        List<String> out = new ArrayList<>();
        for (Path file : files) {
            Path parent = folder.relativize(file.getParent());
            out.add(file + "<>" + parent.toString().replace('/', '\\') + "<>" + file.getFileName() + "<>" + total);
        }
        lines(s, out.toArray(new String[0]));
    }

    static void receiveFile(String v, Socket s) throws IOException {
        int q = v.indexOf('?');
        Path folder = resolve(v.substring(q + 1)), target = resolve(folder + "/" + v.substring(0, q));
        Files.createDirectories(folder);
        try (InputStream in = s.getInputStream()) {
            long n = Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("  received " + n + " bytes into " + target);
        }
    }

    static void copyOrMove(String v, boolean move) {
        int q = v.lastIndexOf('?');
        try {
            Path dest = resolve(v.substring(q + 1));
            for (String src : v.substring(0, q).split("\\*")) {
                if (src.isEmpty()) continue;
                Path from = resolve(src), to = dest.resolve(from.getFileName());
                if (Files.exists(to) || to.startsWith(from)) {
                    System.out.println("  skipped " + from + ": " + to + " exists or is inside it");
                } else if (move) {
                    Files.move(from, to);
                    System.out.println("  moved " + from + " to " + to);
                } else {
                    try (Stream<Path> walk = Files.walk(from)) {
                        for (Path p : walk.toList()) Files.copy(p, to.resolve(from.relativize(p).toString()));
                    }
                    System.out.println("  copied " + from + " to " + to);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("  " + (move ? "move" : "copy") + " failed: " + e);
        }
    }

    static void delete(String v) {
        int q = v.lastIndexOf('?');
        System.out.println("  delete option " + v.substring(q + 1) + " (the stand-in deletes for good)");
        for (String src : v.substring(0, q).split("\\*")) {
            if (src.isEmpty()) continue;
            try (Stream<Path> walk = Files.walk(resolve(src))) {
                for (Path p : walk.sorted(Collections.reverseOrder()).toList()) Files.delete(p);
                System.out.println("  deleted " + src);
            } catch (IOException | RuntimeException e) {
                System.out.println("  delete failed: " + e);
            }
        }
    }

    static void rename(String v) {
        int q = v.lastIndexOf('?');
        try {
            Path from = resolve(v.substring(0, q)), to = resolve(from.getParent() + "/" + v.substring(q + 1));
            Files.move(from, to);
            System.out.println("  renamed " + from + " to " + to);
        } catch (IOException | RuntimeException e) {
            System.out.println("  rename failed: " + e);
        }
    }

    // ---- task list from the machine's real processes: pid<>title<>icon

    static void tasks(boolean all, Socket s) throws IOException {
        List<String> out = new ArrayList<>();
        for (ProcessHandle h : ProcessHandle.allProcesses().toList())
            if (all || h.info().command().isPresent()) out.add(h.pid() + "<>" + title(h) + "<>" + taskIcon);
        lines(s, out.toArray(new String[0]));
    }

    static String title(ProcessHandle h) {
        try {
            return Files.readString(Paths.get("/proc/" + h.pid() + "/comm")).trim();
        } catch (IOException e) {
            return h.info().command().map(c -> Paths.get(c).getFileName().toString()).orElse("process " + h.pid());
        }
    }

    // ---- pictures: 9:9 camera list; 9:<req>:<W>x<H>[:<camera>]:<interval> framed JPEG images

    static void image(String v, Socket s) throws Exception {
        String[] parts = v.split(":");
        String req = parts[0];
        if (req.equals("9")) {
            lines(s, "Stand-in camera");
            return;
        }
        String[] wh = parts[1].split("x");
        int w = Math.min(4096, Integer.parseInt(wh[0])), h = Math.min(4096, Integer.parseInt(wh[1]));
        boolean live = req.equals("4") || req.equals("5") || req.equals("8");
        long interval = Math.max(40, Long.parseLong(parts[parts.length - 1]));
        String what = switch (req) {
            case "2", "5" -> "screen";
            case "3", "4" -> "camera " + parts[2];
            case "6" -> "clipboard image";
            case "8" -> "remote desktop";
            case "10" -> "wallpaper";
            default -> "picture " + req;
        };
        OutputStream out = s.getOutputStream();
        for (int frame = 1; ; frame++) {
            byte[] jpeg = frame(w, h, what, frame);
            out.write(BEFORE);
            out.write(String.valueOf(jpeg.length).getBytes(StandardCharsets.US_ASCII));
            out.write(AFTER);
            out.write(jpeg);
            out.flush();
            if (!live) return;
            Thread.sleep(interval);
        }
    }

    static byte[] frame(int w, int h, String what, int frame) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(what.startsWith("camera") ? new Color(20, 90, 50) : new Color(20, 40, 110));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(250, 200, 60));
        g.fillRect((frame * 8) % Math.max(1, w - h / 10), h - h / 10, h / 10, h / 10);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 12)));
        g.drawString("Stand-in PC " + what, w / 20, h / 4);
        g.drawString(w + "x" + h + "  frame " + frame, w / 20, h / 2);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", b);
        return b.toByteArray();
    }

    // ---- audio: 42:<source> streams a tone as 44.1 kHz mono 16-bit little-endian PCM

    static void tone(int source, Socket s) throws Exception {
        double hz = source < 0 ? 440 : 660 + 220 * source;
        OutputStream out = s.getOutputStream();
        long start = System.nanoTime(), sent = 0;
        byte[] chunk = new byte[882 * 2];
        while (true) {
            for (int i = 0; i < chunk.length / 2; i++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * hz * (sent + i) / 44100));
                chunk[2 * i] = (byte) v;
                chunk[2 * i + 1] = (byte) (v >> 8);
            }
            out.write(chunk);
            sent += chunk.length / 2;
            long ahead = sent * 1000 / 44100 - (System.nanoTime() - start) / 1_000_000;
            if (ahead > 0) Thread.sleep(ahead);
        }
    }

    // ---- icons: a solid PNG as the comma-separated signed bytes the app decodes

    static String icon(Color c) throws IOException {
        BufferedImage im = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b.toByteArray()) sb.append(sb.length() == 0 ? "" : ",").append(x);
        return sb.toString();
    }
}
