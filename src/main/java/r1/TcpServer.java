/*
 * Accepts TCP clients on one port and relays lines between them and the app. listen starts an
 * accept loop on its own thread. Each accepted socket becomes a TcpClient stored under its
 * "ip:port" key and read by a ClientThread, whose lines reach the server listener tagged with that
 * key. send writes to one client or to all of them after dropping closed ones; close shuts the
 * listening socket, which ends the accept loop, and then every client.
 */
package r1;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on a port; every connected client exchanges newline-terminated UTF-8 lines.
 * Clients are known by "ip:port".
 */
public class TcpServer {

    public interface MessageListener {
        void onMessage(String message, String clientId);
    }

    private static final String TAG = "TcpServer";

    /**
     * A concurrent map, because the accept thread adds entries while send and close iterate over
     * it from other threads.
     */
    private final Map<String, TcpClient> clients = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;
    private volatile MessageListener listener;
    private int id;

    /**
     * If binding fails, serverSocket stays null; check hasError before calling listen or close,
     * since both use it.
     */
    public TcpServer(int port) {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            Log.e(TAG, "cannot listen on port " + port, e);
        }
    }

    public boolean hasError() {
        return serverSocket == null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    /** Starts accepting clients on a thread of its own and returns. */
    public void listen() {
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    String clientId = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
                    TcpClient client = new TcpClient(socket);
                    if (client.hasError()) {
                        continue;
                    }
                    // The client's own id and address arguments are ignored; the captured clientId
                    // is passed on instead.
                    client.setMessageListener((cid, message, ip) -> {
                        MessageListener l = listener;
                        if (l != null) {
                            l.onMessage(message, clientId);
                        }
                    });
                    // The client is stored before reading starts, so a reply sent from the first
                    // message callback can find it.
                    clients.put(clientId, client);
                    new ClientThread(client).start();
                }
            } catch (IOException e) {
                // Closing the server socket makes accept throw; that expected exit is not logged.
                if (!serverSocket.isClosed()) {
                    Log.e(TAG, "accept failed", e);
                }
            }
        }).start();
    }

    /** Sends a line to the client targetId, or to every client when targetId is null or empty. */
    public void send(String message, String senderId, String targetId) {
        // Closed clients leave the map only here, on the next send, not when their reading thread
        // ends.
        clients.values().removeIf(TcpClient::isClosed);
        if (targetId == null || targetId.isEmpty()) {
            for (TcpClient client : clients.values()) {
                client.send(message);
            }
        } else {
            TcpClient client = clients.get(targetId);
            if (client != null) {
                client.send(message);
            }
        }
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
        for (TcpClient client : clients.values()) {
            client.close();
        }
        clients.clear();
    }

    /** Reads a client's lines and hands each to the client's listener; closes the client at the end. */
    public static class ClientThread extends Thread {
        private final TcpClient client;

        public ClientThread(TcpClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            try {
                String line;
                // Stops at end of stream or once the client is closed; each client's lines are
                // delivered in order on this one thread.
                while ((line = client.in.readLine()) != null && !client.isClosed()) {
                    TcpClient.MessageListener l = client.listener;
                    if (l != null) {
                        l.onMessage(client.id, line, client.serverIp);
                    }
                }
            } catch (IOException e) {
                if (!client.isClosed()) {
                    Log.e(TAG, "read failed", e);
                }
            }
            // Closing sets the client's closed flag, so the server's next send removes it from the
            // map.
            client.close();
        }
    }
}
