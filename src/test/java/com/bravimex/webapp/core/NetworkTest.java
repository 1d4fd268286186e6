package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravimex.apps.xylophone.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** TCP sockets, the LAN scan, printing, and the ads, games, chat and Facebook services as the page uses them. */
@Config(shadows = {NetworkTest.LoadingWebView.class, NetworkTest.RecordingPrintManager.class})
public class NetworkTest extends AppTest {

    // Written by both shadows and emptied only by the print test; a CopyOnWriteArrayList lets it
    // be appended and read from different threads without extra locking.
    static final List<String> printed = new CopyOnWriteArrayList<>();

    /** Finishes loading the HTML given to a WebView, as a device would, so onPageFinished runs. */
    @Implements(WebView.class)
    public static class LoadingWebView extends RecordingWebView {
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Recording the HTML before firing the load callbacks keeps it ahead of any print job
            // name that onPageFinished leads to, the order the print test asserts.
            printed.add(data);
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the job name is kept; the adapter is never asked to lay out or write, and the
            // caller gets null rather than a PrintJob.
            printed.add(name);
            return null;
        }
    }

    private static ServerSocket loopbackServer() throws Exception {
        return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    private static int freePort() throws Exception {
        // The socket closes on leaving the try, so the port is free again for the page's own
        // server to bind.
        try (ServerSocket s = loopbackServer()) {
            return s.getLocalPort();
        }
    }

    private static List<String> sent(String text) {
        // Every matching script is kept in order, so size() counts how often a call was sent,
        // including zero to show that one never was.
        await("the looper", () -> true);
        return RecordingWebView.scripts.stream().filter(s -> s.contains(text)).toList();
    }

    private static String toastText() {
        await("the looper", () -> true);
        // When the latest toast has no view, or its view lacks the app's wac_custom_toast_text,
        // the text comes from ShadowToast.getTextOfLatestToast instead.
        TextView custom = ShadowToast.getLatestToast().getView() == null ? null
                : ShadowToast.getLatestToast().getView().findViewById(R.id.wac_custom_toast_text);
        return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void tcpServerAndClientExchangeLines() throws Exception {
        int port = freePort();
        page.createTcpSocket(port);
        assertEquals("wacTcpSocketCreated(1);", awaitScript("wacTcpSocketCreated"));
        // The server took id 1, so this client is 2, and 77 comes back as the second argument of
        // the connected call.
        page.connectToTcpServer("127.0.0.1", port, 77);
        assertEquals("wacTcpSocketConnected(2,77);", awaitScript("wacTcpSocketConnected"));

        page.sendTcpSocketMessage(2, "it's me", null);
        String atServer = awaitScript("wacRecieveSocketMessage(1,");
        assertTrue(atServer, atServer.startsWith("wacRecieveSocketMessage(1,'it\\'s me','127.0.0.1:"));
        String clientId = atServer.substring(atServer.indexOf(",'127.") + 2, atServer.lastIndexOf('\''));
        page.sendTcpSocketMessage(1, "you're in", clientId);
        // The client sees the sender as the bare host, without a port.
        assertEquals("wacRecieveSocketMessage(2,'you\\'re in','127.0.0.1');", awaitScript("wacRecieveSocketMessage(2,"));
        page.closeTcpSocket(2);
        page.closeTcpSocket(1);
    }

    @Test
    public void tcpServerSendsToEveryOpenClientWithoutATarget() throws Exception {
        int port = freePort();
        page.createTcpSocket(port);
        page.connectToTcpServer("127.0.0.1", port, 0);
        page.connectToTcpServer("127.0.0.1", port, 0);
        page.sendTcpSocketMessage(2, "two", null); // a line from each shows the server has taken both on
        page.sendTcpSocketMessage(3, "three", null);
        awaitScript("'two'");
        awaitScript("'three'");
        // An empty target, like the null one below, reaches every client the server still holds.
        page.sendTcpSocketMessage(1, "all", "");
        awaitScript("wacRecieveSocketMessage(2,'all'");
        awaitScript("wacRecieveSocketMessage(3,'all'");
        page.closeTcpSocket(2);
        page.sendTcpSocketMessage(1, "rest", null);
        awaitScript("wacRecieveSocketMessage(3,'rest'");
        // sent counts all scripts so far, so zero shows closed client 2 got nothing after closing.
        assertEquals(0, sent("wacRecieveSocketMessage(2,'rest'").size());
        page.closeTcpSocket(3);
        page.closeTcpSocket(1);
    }

    @Test
    public void aClosedTcpClientSendsNothing() throws Exception {
        try (ServerSocket listener = loopbackServer()) {
            listener.setSoTimeout(5000);
            page.connectToTcpServer("127.0.0.1", listener.getLocalPort(), 9);
            assertEquals("wacTcpSocketConnected(1,9);", awaitScript("wacTcpSocketConnected"));
            try (Socket peer = listener.accept()) {
                // The five-second timeouts make a missing line fail with an exception instead of
                // hanging.
                peer.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), "UTF-8"));
                page.sendTcpSocketMessage(1, "first", null);
                assertEquals("first", in.readLine());
                page.closeTcpSocket(1);
                page.sendTcpSocketMessage(1, "late", null);
                // null is end of stream: closing socket 1 shut the connection, and the late
                // message wrote nothing more.
                assertNull(in.readLine());
            }
        }
    }

    @Test
    public void socketsThatCannotOpenAreNotReported() throws Exception {
        try (Socket holder = new Socket()) {
            holder.bind(new InetSocketAddress("127.0.0.1", 0)); // holds a port that nobody listens on
            // Bound but not listening, the port refuses the connection, so no connected call is
            // sent and no id is used.
            page.connectToTcpServer("127.0.0.1", holder.getLocalPort(), 5);
        }
        int port = freePort();
        page.createTcpSocket(port);
        page.createTcpSocket(port);
        // The second server cannot bind the port in use, and this single created call, with id 1,
        // shows neither failure was reported or took an id.
        assertEquals(List.of("wacTcpSocketCreated(1);"), sent("wacTcpSocket"));
        page.closeTcpSocket(1);
    }

    @Test
    public void closingATcpServerHangsUpOnItsClients() throws Exception {
        int port = freePort();
        page.createTcpSocket(port);
        try (Socket peer = new Socket("127.0.0.1", port)) {
            peer.setSoTimeout(5000);
            // The newline ends the line, so the page reports it as a message at server socket 1.
            peer.getOutputStream().write("hi\n".getBytes("UTF-8"));
            awaitScript("wacRecieveSocketMessage(1,'hi'");
            page.closeTcpSocket(1);
            // read() gives -1 only at end of stream, so closing the server also closed this
            // accepted connection.
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void lanScanFindsTheLoopbackListener() throws Exception {
        assertEquals("127.0.0.1", page.getLocalIp());
        try (ServerSocket listener = loopbackServer()) {
            // The listener stays open in the try, so the scan can reach it at the loopback address
            // getLocalIp reported.
            page.scanLanForPorts(listener.getLocalPort());
            awaitScript("wacAllPortsScanDone()");
            assertEquals("[\"127.0.0.1\"]", page.returnAllPorts());
        }
    }

    @Test
    public void printingWithoutRawPrintersUsesTheSystemPrinting() {
        assertFalse(page.supportsRawPrinting());
        assertNull(page.getEncodedPrinterConfig());
        // With no raw printer the content goes to the page's printContent instead, its apostrophe
        // escaped.
        page.printRaw("raw", true, "<p>it's</p>", "Notes");
        assertEquals("printContent('<p>it\\'s</p>','Notes')", awaitScript("printContent("));
        page.printRaw("raw", true, null, null);
        // A null content sends nothing, so the count stays at the one call above.
        assertEquals(1, sent("printContent(").size());

        // Emptied so the list holds only what printDocument causes: its HTML, then the job name.
        printed.clear();
        page.printDocument("<p>song</p>");
        await("the print job", () -> printed.size() == 2);
        assertEquals(List.of("<p>song</p>", "Xylophone Document"), printed);
    }

    @Test
    public void adsWithoutInventoryLeaveItToThePage() {
        assertFalse(page.isRewardedReady());
        page.showRewardedVideo();
        assertEquals("No video available.", toastText());
        assertEquals(0, sent("wacRewardDone").size());
        page.popInterstitial(false);
        // An unforced interstitial with no ad loaded is handed to a page script.
        assertEquals("showApeMarketInterstitial()", awaitScript("Interstitial"));
    }

    @Test
    public void interstitialSparesPremiumUnlessForcedAndAlwaysKidGloves() {
        // commit writes at once, so the page sees premium_upgrade on its next call.
        activity.getSharedPreferences("prefs", 0).edit().putBoolean("premium_upgrade", true).commit();
        page.popInterstitial(false);
        assertEquals(0, sent("Interstitial").size());
        page.popInterstitial(true);
        assertEquals(1, sent("Interstitial").size());
        page.saveVar("kid_gloves", "true");
        page.popInterstitial(true);
        // The count stays 1: with kid_gloves saved, even a forced interstitial is not sent.
        assertEquals(1, sent("Interstitial").size());
    }

    @Test
    public void gamesWithoutPlayGamesKeepScoresOnTheDevice() {
        page.checkForPlayGamesButtion();
        page.doPlayGamesSignIn();
        assertEquals("Play Games sign-in is not available", toastText());
        page.submitAchievement("first-song", 50);
        page.viewAchievements();
        assertEquals("Play Games is not available", toastText());
        page.submitHighScore("songs", "42");
        page.viewHighScores("songs");
        assertEquals("High score: 42", toastText());
        // Achievements are kept in prefs under achievement_ plus their id, the value as a string.
        assertEquals("50", activity.getSharedPreferences("prefs", 0).getString("achievement_first-song", null));
    }

    @Test
    public void chatGetsTheSignedInSession() throws Exception {
        restartSignedIn("alice", "secret");
        page.loadChat("avatar.png", "7", true);
        assertFalse(page.isChatOpen());
        page.sendChatMessage("hello");
        page.closeChat();
        page.postMessage("xfercred", null);
        String sida = activity.getSharedPreferences("aaah_prefs", 0).getString("sida", null);
        // The first argument is the sida held in aaah_prefs.
        assertTrue(awaitScript("androidCredXferForChat(").startsWith("androidCredXferForChat('" + sida + "','"));
        page.postMessage("newmessage", "it's me");
        assertEquals("onChatMessageReciever('it\\'s me')", awaitScript("onChatMessageReciever"));
    }

    @Test
    public void chatSendsNoCredentialsOrMessagesWhenSignedOut() {
        page.postMessage("xfercred", null);
        page.postMessage("newmessage", "hi");
        page.postMessage(null, "hi");
        // The name arrives as JSON text and goes to the page unquoted.
        page.postMessage("loadprofile", "\"bob\"");
        assertEquals("wacChatLoadProfile('bob')", awaitScript("wacChatLoadProfile"));
        // Signed out, neither credentials nor a chat message were sent, whatever the type.
        assertEquals(0, sent("androidCredXferForChat").size() + sent("onChatMessageReciever").size());
    }

    @Test
    public void facebookIsNeverSignedIn() {
        assertFalse(page.getFacebookLogged());
        page.requestFacebookLogin();
        assertEquals("Facebook sign-in is not available", toastText());
        assertNull(page.getFacebookLoggedId());
        assertNull(page.getFacebookLoggedName());
        assertNull(page.getFacebookAccessToken());
    }
}
