/*
 * Wraps one TCP socket that exchanges newline-terminated UTF-8 lines. The socket is either dialled
 * out by the public constructor with a five-second timeout or accepted by TcpServer. Sending is
 * synchronized and appends the newline. Reading is left to a TcpServer.ClientThread, which uses
 * the package-visible reader and passes each line, with the id and peer address, to the listener.
 * A failed connect or stream setup leaves the writer null, which hasError reports.
 */
package r1;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One TCP connection that exchanges newline-terminated UTF-8 lines.
 * Incoming lines are read by a {@link TcpServer.ClientThread}.
 */
public class TcpClient {

    public interface MessageListener {
        void onMessage(int id, String message, String serverIp);
    }

    private static final String TAG = "TcpClient";

    final String serverIp;
    BufferedReader in;
    private Socket socket;
    private Writer out;
    /**
     * Volatile because the reading thread reads these fields while other threads set them.
     */
    volatile MessageListener listener;
    volatile int id;
    private volatile boolean closed;

    public TcpClient(String ip, int port) {
        serverIp = ip;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), 5000);
            // If the connect fails, the socket is closed and out stays null, so sends are ignored
            // and hasError returns true.
            open();
        } catch (IOException e) {
            Log.e(TAG, "cannot connect to " + ip + ":" + port, e);
            close();
        }
    }

    // a connection accepted by a TcpServer
    TcpClient(Socket socket) {
        // For an accepted socket, serverIp holds the remote peer's address.
        serverIp = socket.getInetAddress().getHostAddress();
        this.socket = socket;
        try {
            open();
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + serverIp, e);
            close();
        }
    }

    private void open() throws IOException {
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    public boolean hasError() {
        return out == null;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    public synchronized void send(String message) {
        if (out == null) {
            return;
        }
        try {
            // The newline is added here, so a message that contains its own newlines arrives as
            // several lines at the other end.
            out.write(message + "\n");
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "send failed", e);
            close();
        }
    }

    boolean isClosed() {
        return closed;
    }

    public void close() {
        // The flag is set before the socket closes, so a reader woken out of readLine by the close
        // sees the flag and does not log the close as an error.
        closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
