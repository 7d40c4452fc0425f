/*
 * Stand-in for an APRS-IS server, for running the app on this machine, where the real network
 * can't be reached. Run with the JDK, no build step:
 *
 *     java stubs/AprsIsStub.java [port]        (port 14580 by default)
 *
 * It listens on the loopback address, reads each client's login line
 * ("user CALL pass N vers APP VER filter b/CALL1/CALL2"), answers with a "#" line, and then sends
 * every packet line read from standard input to each logged-in client whose b/ filter names the
 * packet's source callsign (a filter entry ending in '*' matches any ending). A "#" keepalive
 * goes to every client each 20 seconds.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AprsIsStub {
    /** Logged-in clients and the callsign patterns of their b/ filter. */
    private static final Map<PrintWriter, List<String>> clients = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14580;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.err.println("# APRS-IS stand-in listening on localhost:" + server.getLocalPort());

        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();

        Thread keepalive = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    return;
                }
                for (PrintWriter out : clients.keySet()) out.println("# aprsis-stub keepalive");
            }
        });
        keepalive.setDaemon(true);
        keepalive.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            int gt = line.indexOf('>');
            if (gt <= 0) continue;
            String source = line.substring(0, gt).trim().toUpperCase();
            int sent = 0;
            for (Map.Entry<PrintWriter, List<String>> c : clients.entrySet()) {
                if (matches(c.getValue(), source)) {
                    c.getKey().println(line);
                    sent++;
                }
            }
            System.err.println("# " + source + " sent to " + sent + " client(s)");
        }
        server.close();
    }

    private static void serve(Socket s) {
        PrintWriter out = null;
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(s.getOutputStream(), true);
            String login = in.readLine();
            if (login == null) return;
            String[] words = login.trim().split("\\s+");
            String call = words.length > 1 ? words[1] : "?";
            List<String> filter = new ArrayList<>();
            for (int i = 0; i < words.length; i++) {
                if (words[i].equalsIgnoreCase("filter")) {
                    for (int j = i + 1; j < words.length; j++) {
                        String[] parts = words[j].split("/");
                        if (!parts[0].equals("b")) continue;
                        for (int k = 1; k < parts.length; k++) filter.add(parts[k].toUpperCase());
                    }
                }
            }
            out.println("# logresp " + call + " unverified, server aprsis-stub");
            clients.put(out, filter);
            System.err.println("# " + call + " logged in, filter b/" + String.join("/", filter));
            // Anything else the client sends is read and dropped until it disconnects.
            while (in.readLine() != null) { }
        } catch (Exception e) {
            // The client went away.
        } finally {
            if (out != null) clients.remove(out);
        }
    }

    private static boolean matches(List<String> filter, String source) {
        for (String f : filter) {
            if (f.endsWith("*") ? source.startsWith(f.substring(0, f.length() - 1)) : source.equals(f)) return true;
        }
        return false;
    }
}
