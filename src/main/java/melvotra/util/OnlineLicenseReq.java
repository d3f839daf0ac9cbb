package melvotra.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import melvotra.Intl;

/**
 * Online licence activation: posts an activation key and this computer's host ids to the activation
 * server and returns its answer. The server is the URL in the system property {@link #PROP_SERVER}.
 * The server answers with its error code (0 = success) on the first line and then the licence text,
 * or an error text when the code is not 0.
 */
public class OnlineLicenseReq {
    public static final String PROP_SERVER = "melvotra.activationURL";
    private static final String DEFAULT_SERVER = "http://localhost:8085/license/activate";

    private static final int ERR_CONNECT = -10;

    public static class Response {
        /** 0 on success, else the server's error code or one of ours (e.g. ERR_CONNECT) */
        public int err;
        /** the licence on success, else an explanation if there is one */
        public String license;

        public boolean isError() {
            return err != 0;
        }

        public String getLicenseString() {
            return license;
        }

        public String getErrorString() {
            String s;
            if (err == ERR_CONNECT) {
                s = Intl.intl("Unable to contact the activation server.");
            } else {
                s = String.format(Intl.intl("Activation failed (error %d)."), err);
            }
            if (license != null && !license.isEmpty()) {
                s += "\n" + license;
            }
            return s;
        }
    }

    /**
     * @param key the activation key.
     * @param hostId the licensing host id of this computer.
     * @param eth0 the ethernet address of this computer.
     * @throws java.net.ConnectException when the server cannot be reached.
     */
    public static Response getAuth(String key, String hostId, String eth0) throws Exception {
        URL url = new URL(System.getProperty(PROP_SERVER, DEFAULT_SERVER));
        String form = "key=" + URLEncoder.encode(key, "UTF-8") +
            "&hostid=" + URLEncoder.encode(hostId, "UTF-8") +
            "&eth0=" + URLEncoder.encode(eth0, "UTF-8");

        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream os = con.getOutputStream();
        try {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        } finally {
            os.close();
        }

        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(String.format("%s: HTTP %d %s", url, con.getResponseCode(),
                con.getResponseMessage()));
        }
        String text = read(con.getInputStream()).trim();
        int eol = text.indexOf('\n');
        Response r = new Response();
        try {
            r.err = Integer.parseInt((eol < 0 ? text : text.substring(0, eol)).trim());
        } catch (NumberFormatException e) {
            throw new IOException(Intl.intl("Unexpected answer from the activation server."));
        }
        r.license = eol < 0 ? "" : text.substring(eol + 1);
        return r;
    }

    private static String read(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
