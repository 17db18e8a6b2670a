/*
 * Call start before stop, because stop closes the server socket that start creates. Start runs one
 * accept thread, and each accepted client gets two pump threads, one per direction; either one
 * closes both sockets when its side ends. Every open socket is kept in a shared concurrent set, so
 * stop can close connections still in flight, while the byte counters keep their totals.
 */
package libv2ray;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the V2Ray core, a native engine that can't be had here. From the config JSON it
 * relays TCP from the first inbound's port on 127.0.0.1 to the first outbound server, counting
 * the bytes each way, and measures delay as the TCP connect time to that server (-1 when it
 * can't connect).
 */
public class V2rayCore {
    private final int inboundPort;
    private final InetSocketAddress server;
    private final AtomicLong uploadBytes = new AtomicLong();
    private final AtomicLong downloadBytes = new AtomicLong();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;

    public V2rayCore(String config) throws JSONException {
        JSONObject json = new JSONObject(config);
        inboundPort = json.getJSONArray("inbounds").getJSONObject(0).getInt("port");
        JSONObject settings = json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings");
        JSONObject outbound = settings.has("vnext") ? settings.getJSONArray("vnext").getJSONObject(0) : settings.getJSONArray("servers").getJSONObject(0);
        server = new InetSocketAddress(outbound.getString("address"), outbound.getInt("port"));
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", inboundPort));
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = serverSocket.accept();
                    Socket remote = new Socket();
                    sockets.add(client);
                    sockets.add(remote);
                    try {
                        remote.connect(server, 3000);
                        pump(client, remote, uploadBytes);
                        pump(remote, client, downloadBytes);
                    } catch (IOException e) {
                        close(client, remote);
                    }
                }
            } catch (IOException stopped) {
                //server socket closed
            }
        }).start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        sockets.forEach(this::close);
    }

    public long measureDelay() {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(server, 3000);
            return (System.nanoTime() - start) / 1_000_000;
        } catch (IOException e) {
            return -1;
        }
    }

    public long getUploadBytes() {
        return uploadBytes.get();
    }

    public long getDownloadBytes() {
        return downloadBytes.get();
    }

    private void pump(Socket from, Socket to, AtomicLong counter) {
        new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                    counter.addAndGet(read);
                }
            } catch (IOException ignored) {
            }
            close(from, to);
        }).start();
    }

    private void close(Socket... toClose) {
        for (Socket socket : toClose) {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
