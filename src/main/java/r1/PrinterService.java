/*
 * Keeps a list of network printers and sends text to one of them by id. getPrinters returns the
 * live list itself, so callers add printers through it. print writes the text as UTF-8 over a
 * fresh TCP socket on a background thread, so the caller never blocks and failures show only in
 * the log.
 */
package r1;

import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The raw (network) printers; text is sent to them as-is over TCP.
 */
public class PrinterService {

    private static final String TAG = "PrinterService";

    private final ArrayList<Printer> printers = new ArrayList<>();

    public ArrayList<Printer> getPrinters() {
        return printers;
    }

    public void print(String id, String content) {
        for (Printer printer : printers) {
            // The first printer with a matching id is used; an unknown id does nothing.
            if (printer.getId().equals(id)) {
                // Each job gets its own thread and connection, so two jobs sent to one printer may
                // arrive in either order.
                new Thread(() -> printer.send(content)).start();
                return;
            }
        }
    }

    public static class Printer {
        private final String id, name, description, host;
        private final int port;
        private final boolean enabled;

        public Printer(String id, String name, String description, String host, int port, boolean enabled) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.host = host;
            this.port = port;
            this.enabled = enabled;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public boolean isEnabled() { return enabled; }

        /** This printer's settings as base64 JSON. */
        public String getEncodedConfig() {
            try {
                // org.json drops a key whose value is null, so a null description is simply
                // missing from the JSON.
                JSONObject json = new JSONObject()
                        .put("id", id)
                        .put("name", name)
                        .put("description", description)
                        .put("host", host)
                        .put("port", port)
                        .put("enabled", enabled);
                // NO_WRAP keeps the base64 text on a single line with no line breaks.
                return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            } catch (JSONException e) {
                Log.e(TAG, "config failed", e);
                return null;
            }
        }

        private void send(String content) {
            try (Socket socket = new Socket()) {
                // Five-second connect timeout. No newline or terminator is added, so the content
                // has to carry whatever line endings the printer needs.
                socket.connect(new InetSocketAddress(host, port), 5000);
                OutputStream out = socket.getOutputStream();
                out.write(content.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                Log.e(TAG, "print to " + host + ":" + port + " failed", e);
            }
        }
    }
}
