package melvotra.util;

/**
 * Windows calls the program needs. The natives are served by a Windows library that the application
 * loads; where it is not loaded they throw UnsatisfiedLinkError, which callers catch.
 */
public class Win32Native {
    /** The current user's Internet Explorer/WinHTTP proxy settings. */
    public static class ProxyConfig {
        /** e.g. "host:port" or "http=host:port;https=host:port" */
        public String proxy;
        /** e.g. "*.local;<local>" */
        public String proxyBypass;
    }

    public static native ProxyConfig getProxyConfig();

    /**
     * Make the JVM's HTTP(S) connections use the given proxy settings.
     * @param cfg may be null (no proxy settings).
     */
    public static void setJVMDefaultProxyProps(ProxyConfig cfg) {
        if (cfg == null || cfg.proxy == null || cfg.proxy.trim().isEmpty()) {
            return;
        }
        for (String entry : cfg.proxy.trim().split("[;\\s]+")) {
            int eq = entry.indexOf('=');
            String scheme = eq < 0 ? null : entry.substring(0, eq).toLowerCase();
            String hostPort = eq < 0 ? entry : entry.substring(eq + 1);
            if (scheme == null || scheme.equals("http")) {
                setHostPort("http", hostPort);
            }
            if (scheme == null || scheme.equals("https")) {
                setHostPort("https", hostPort);
            }
        }
        if (cfg.proxyBypass != null && !cfg.proxyBypass.trim().isEmpty()) {
            String hosts = cfg.proxyBypass.trim().replace("<local>", "localhost|127.*|[::1]")
                .replaceAll("[;\\s]+", "|");
            System.setProperty("http.nonProxyHosts", hosts);
        }
    }

    private static void setHostPort(String scheme, String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        System.setProperty(scheme + ".proxyHost", colon < 0 ? hostPort : hostPort.substring(0, colon));
        if (colon >= 0) {
            System.setProperty(scheme + ".proxyPort", hostPort.substring(colon + 1));
        }
    }
}
