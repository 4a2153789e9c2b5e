/*
 * Runs a background polling thread that sends form-encoded POST requests and downloads images over
 * MIDP HTTP. When useLocal is set, requests go through a gateway host, and the real host travels
 * in an X-Online-Host header. Callers set requestPath and postData, then set state to 1. Every 100
 * ms, run sees that, calls post, and moves state to 2 with the body in result, or retries and then
 * moves to 3. download fetches requestPath on its own thread and leaves the decoded picture, or
 * null, in the static image, sharing the connection field with post.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class HttpLoader extends Thread {
    private HttpConnection connection;
    private String publicHost = "http://service.example/";
    private String localHost = "http://10.0.0.172/";
    /**
     * Chooses the base for every request and download; while true, URLs are built on localHost
     * instead of publicHost.
     */
    private static boolean useLocal = true;
    private static boolean debugEnabled = false;
    public StringBuffer responseBuffer = null;
    /**
     * Request status polled by run: 1 means a POST is pending, 2 success and 3 failure, while 4
     * only counts errorCode up before failing.
     */
    public byte state = 0;
    public static String requestPath = "";
    public String postData = "";
    public String result = "";
    /**
     * A negative value is a retry budget counted up once per tick; post sets 4 when the platform
     * refuses network permission.
     */
    public int errorCode = 0;
    public String onlineHost = "";
    public String downloadUrl = "";
    public DataInputStream downloadStream;
    public static Image image = null;

    public HttpLoader() {
        // The gateway address may be set with -Dwap.gateway=http://host:port/ ; without it the
        // operator's address above stays.
        String gateway = System.getProperty("wap.gateway");
        if (gateway != null) {
            this.localHost = gateway;
        }
        // The polling thread starts here, so the loader is live as soon as it is built.
        this.start();
    }

    public final void run() {
        while (true) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.state == 1) {
                this.result = this.post(requestPath, this.postData);
                // post reports every failure as the literal string "null", not as a null
                // reference.
                if (this.result.equals("null")) {
                    // With errorCode at -3, three failed posts raise it to 0 while state stays 1,
                    // so the request repeats; the fourth failure sets state 3, four attempts in
                    // all. Any non-negative value, including the 4 post may set, is cleared here.
                    if (this.errorCode < 0) ++this.errorCode;
                    else {
                        this.errorCode = 0;
                        this.state = 3;
                    }
                } else {
                    this.state = 2;
                }
            } else if (this.state == 4) {
                if (this.errorCode < 0) ++this.errorCode;
                else {
                    this.errorCode = 0;
                    this.state = 3;
                }
            }
            System.gc();
        }
    }

    private String post(String path, String body) {
        DataInputStream is = null;
        try {
            StringBuffer url = useLocal ? new StringBuffer(localHost) : new StringBuffer(publicHost);
            url.append(path);
            log(url.toString());
            // Mode 3 is Connector.READ_WRITE, needed to write the body and then read the reply;
            // true asks for timeout exceptions.
            this.connection = (HttpConnection) Connector.open(url.toString(), 3, true);
            if (useLocal) {
                // going through the gateway proxy, so the real host travels in a header
                this.connection.setRequestProperty("X-Online-Host", this.publicHost.substring(7, this.publicHost.length() - 1));
            }
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            this.connection.setRequestProperty("Content-Language", "en-US");
            this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            this.connection.setRequestProperty("Content-Lenght", String.valueOf(body.getBytes("UTF-8").length));
            this.connection.setRequestProperty("charset", "UTF-8");
            // The body is written and the stream closed before getResponseCode, which completes
            // the request and waits for the reply.
            DataOutputStream os = new DataOutputStream(this.connection.openOutputStream());
            os.write(body.getBytes("UTF-8"));
            os.flush();
            os.close();
            if (this.connection.getResponseCode() == 200) {
                is = new DataInputStream(this.connection.openInputStream());
                this.responseBuffer = new StringBuffer();
                int length = (int) this.connection.getLength();
                int ch;
                // Without a usable length, the reply is read to end of stream, each byte appended
                // as one char with no UTF-8 decoding; with a length, exactly that many bytes are
                // read and decoded as UTF-8.
                if (length <= 0) {
                    while ((ch = is.read()) != -1) {
                        this.responseBuffer.append((char) ch);
                    }
                } else {
                    byte[] reply = new byte[length];
                    is.readFully(reply);
                    this.responseBuffer.append(new String(reply, "UTF-8"));
                }
                log(this.responseBuffer.toString());
                return this.responseBuffer.toString();
            }
        } catch (Exception e) {
            // Only the permission refusal is recorded; other exceptions fall through to the "null"
            // result.
            if ("Application not authorized to access the restricted API".equals(e.getMessage())) {
                this.errorCode = 4;
            }
        } finally {
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.connection = null;
        }
        return "null";
    }

    public final void download() {
        if (useLocal) {
            // For a requestPath whose host part has n characters, slash is n, so onlineHost takes
            // the first n+8 characters (scheme, host and slash), and the rest of the path is
            // appended to localHost.
            int slash = requestPath.substring(7).indexOf("/");
            this.onlineHost = requestPath.substring(0, slash + 8);
            this.downloadUrl = this.localHost + requestPath.substring(this.onlineHost.length());
        } else {
            this.downloadUrl = requestPath;
        }

        new Thread() {
            public final void run() {
                try {
                    log("Download: " + downloadUrl);
                    connection = (HttpConnection) Connector.open(downloadUrl, 3, true);
                    if (useLocal) {
                        connection.setRequestProperty("X-Online-Host", onlineHost.substring(7, onlineHost.length() - 1));
                    }
                    if (connection.getResponseCode() == 200) {
                        log("OK");
                        downloadStream = connection.openDataInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[2048];
                        int len = 0;
                        // Bytes gather in memory until end of stream, because createImage needs
                        // the whole encoded file at once.
                        while ((len = downloadStream.read(buffer)) > 0) {
                            bos.write(buffer, 0, len);
                        }
                        try {
                            image = Image.createImage(bos.toByteArray(), 0, bos.size());
                            return;
                        } catch (Exception e) {
                            image = null;
                            return;
                        }
                    }
                    // Non-200 replies end here; decode errors and exceptions also leave image
                    // null, so null alone does not tell these cases apart.
                    image = null;
                } catch (Exception e) {
                    if ("Application not authorized to access the restricted API".equals(e.getMessage())) {
                        errorCode = 4;
                    }
                    image = null;
                } finally {
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                        if (downloadStream != null) {
                            downloadStream.close();
                        }
                    } catch (IOException e){
                    }
                    // These fields are cleared after every download, so download must be called
                    // again, with requestPath set, for each fetch.
                    connection = null;
                    onlineHost = null;
                    downloadUrl = null;
                    downloadStream = null;
                }
            }
        }.start();
    }
    private static void log(String s) {
        if (debugEnabled) {
            System.out.println(s);
        }
    }
}
