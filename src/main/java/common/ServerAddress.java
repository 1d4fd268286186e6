package common;

/**
 * The Studio servers' addresses. When the system property "studio.server" is set
 * (for example http://127.0.0.1:8080), it takes the place of each address's scheme and host.
 */
public final class ServerAddress {

    public static String of(String url) {
        String server = System.getProperty("studio.server");
        if (server == null) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return server + (path < 0 ? "/" : url.substring(path));
    }
}
