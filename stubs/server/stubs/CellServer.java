// Stand-in for the servers the app reaches over the network, which cannot be reached from here:
// the cell-location lookup (a POST to /glm/mmap in the app's binary form), the address echo (any
// GET answers the caller's own address) and the ping target (any HEAD answers 200). It looks cells
// up in a CSV table it is given (mcc,mnc,lac,cid,latitude,longitude,accuracy; for CDMA the sid
// stands in the mnc column, the nid in lac and the bid in cid) and takes requests in proxy form
// too, so the app's http: URLs can reach it through http.proxyHost/http.proxyPort.
//
// Command line: java -cp target/test-classes stubs.CellServer PORT TABLE.csv
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CellServer {
    private final ServerSocket socket;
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
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    handle(client);
                } catch (IOException ex) {
                    // a broken request or the socket closing: go on with the next
                }
            }
        }, "CellServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private static String key(int mcc, int mnc, int lac, int cid) {
        return mcc + ":" + mnc + ":" + lac + ":" + cid;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("end of request");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** One request, in origin or proxy form, with a body of a given length or in chunks. */
    private void handle(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String[] request = readLine(in).split(" ");
        String method = request[0];
        String path = request[1].replaceFirst("^[a-z]+://[^/]*", "");
        int length = 0;
        boolean chunked = false;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            String h = header.toLowerCase(Locale.US);
            if (h.startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            if (h.startsWith("transfer-encoding:") && h.contains("chunked")) chunked = true;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (chunked) {
            for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0;
                 n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                body.write(in.readNBytes(n));
                readLine(in);
            }
        } else {
            body.write(in.readNBytes(length));
        }
        int status = 200;
        byte[] reply = new byte[0];
        if ("POST".equals(method) && path.equals("/glm/mmap")) {
            reply = lookup(body.toByteArray());
        } else if ("GET".equals(method)) {
            reply = (client.getInetAddress().getHostAddress() + "\n").getBytes(StandardCharsets.US_ASCII);
        } else if (!"HEAD".equals(method)) {
            status = 404;
        }
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Length: "
                + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (!"HEAD".equals(method)) out.write(reply);
        out.flush();
    }

    /** Reads a request laid out as the app's writeMmapData writes it and answers as readMmapData reads. */
    private byte[] lookup(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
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

    public static void main(String[] args) throws IOException, InterruptedException {
        CellServer server = new CellServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("CellServer listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();   // serves until the process is stopped
    }
}
