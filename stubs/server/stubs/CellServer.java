// Stand-in for the servers the app reaches over the network, which cannot be reached from here:
// the cell-location lookup (a POST to /glm/mmap in the app's binary form), the address echo (any
// GET answers the caller's own address) and the ping target (any HEAD answers 200). It looks cells
// up in a CSV table it is given (mcc,mnc,lac,cid,latitude,longitude,accuracy; for CDMA the sid
// stands in the mnc column, the nid in lac and the bid in cid) and takes requests in proxy form
// too, so the app's http: URLs can reach it through http.proxyHost/http.proxyPort.
//
// Command line: java -cp target/test-classes stubs.CellServer PORT TABLE.csv
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class CellServer {
    private final HttpServer server;
    private final Map<String, int[]> cells = new HashMap<>();

    /** Serves on the loopback address; port 0 takes a free one. */
    public CellServer(int port, Path table) throws IOException {
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] f = line.split(",");
            try {
                cells.put(key(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                                Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim())),
                        new int[]{(int) Math.round(Double.parseDouble(f[4].trim()) * 1E6),
                                (int) Math.round(Double.parseDouble(f[5].trim()) * 1E6),
                                Integer.parseInt(f[6].trim())});
            } catch (RuntimeException ex) {
                // a header or a short line holds no cell
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String key(int mcc, int mnc, int lac, int cid) {
        return mcc + ":" + mnc + ":" + lac + ":" + cid;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        byte[] body;
        if ("POST".equals(method) && exchange.getRequestURI().getPath().equals("/glm/mmap")) {
            body = lookup(exchange.getRequestBody().readAllBytes());
        } else if ("HEAD".equals(method)) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        } else if ("GET".equals(method)) {
            body = (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n")
                    .getBytes(StandardCharsets.US_ASCII);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads a request laid out as the app's writeMmapData writes it and answers as readMmapData reads. */
    private byte[] lookup(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request));
        int n1 = in.readShort();
        in.readLong();
        for (int i = 0; i < 4; i++) {
            in.readUTF();              // country, device, version, platform
        }
        int n2 = in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();                  // n3: 0 for GSM and LTE, 4 for CDMA
        in.readUTF();                  // wifi MAC address
        int cid = in.readInt();
        int lac = in.readInt();
        int mnc = in.readInt();
        int mcc = in.readInt();
        int[] cell = cells.get(key(mcc, mnc, lac, cid));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(n1);
        out.writeByte(n2);
        if (cell == null) {
            out.writeInt(1);           // not found
        } else {
            out.writeInt(0);
            out.writeInt(cell[0]);
            out.writeInt(cell[1]);
            out.writeInt(cell[2]);
            out.writeInt(0);
            out.writeUTF("");
        }
        out.flush();
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        CellServer server = new CellServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("CellServer listening on 127.0.0.1:" + server.getPort());
    }
}
