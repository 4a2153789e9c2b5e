/*
 * Runs the game's reward flow against a local gateway server that is started as a separate Java
 * process on a free port. Class setup points the wap.gateway property at that server and restarts
 * the emulated MIDlet so that HttpLoader reads the setting. One test drives a won hand into the
 * payment dialog and checks both the unpaid and the paid branch. The other runs HttpLoader's
 * request cycle directly, then kills the server to reach the failure state. Both tests share that
 * process and the static game state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The picture reward and HttpLoader's request cycle, against the gateway stand-in in stubs/. */
public class RewardTest {
    static Process gateway;
    static int port;

    static void launchGateway() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        gateway = new ProcessBuilder(java, "stubs/GatewayStub.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the server prints its startup line, so requests sent afterwards find the
        // port listening.
        new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine();
    }

    @BeforeClass
    public static void startGateway() throws Exception {
        // Binding port 0 gets a free port from the system, and the socket closes at once so the
        // server process can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        launchGateway();
        System.setProperty("wap.gateway", "http://127.0.0.1:" + port + "/");
        // the table's HttpLoader reads the setting when the MIDlet starts
        Emulator.menu();
        Emulator.restart();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.destroy();
    }

    static MahjongTable paymentDialog() throws Exception {
        MahjongTable table = PlayThroughTest.winSelfDrawn();
        Emulator.keys(Emulator.FIRE, Emulator.FIRE);
        assertEquals(9, table.state);
        // the send fails in MicroEmulator: Connector.open("sms://...") gives no connection
        for (int i = 0; i < 100 && GameView.smsSent; i++) {
            Thread.sleep(20);
        }
        Emulator.frames(1);
        return table;
    }

    @Test
    public void unpaidDialogLeadsToTheNextHandAndPaidShowsPictureAndFetchesTheNext() throws Exception {
        GameData.picNumber = 1;
        MahjongTable table = paymentDialog();
        assertFalse(GameView.smsSent);
        Emulator.keys(Emulator.FIRE);
        assertEquals(15, table.state);
        assertEquals(1, GameData.picNumber);

        table = paymentDialog();
        // Forces the paid branch, since the emulator's send never succeeds.
        GameView.smsSent = true;
        Emulator.keys(Emulator.FIRE);
        assertEquals(11, table.state);
        Emulator.frames(1);
        assertEquals(2, GameData.picNumber);
        // The picture loads asynchronously, so this polls for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && HttpLoader.image == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(HttpLoader.image);
        assertEquals(240, HttpLoader.image.getWidth());
        Emulator.keys(Emulator.SOFT1);
        assertEquals(15, table.state);
    }

    @Test
    public void requestLandsInResultOrFailsOnceRetriesRunOut() throws Exception {
        HttpLoader loader = new HttpLoader();
        HttpLoader.requestPath = "service/echo";
        // a reply longer than one read of the connection
        StringBuffer data = new StringBuffer("score=120&pad=");
        // Starts from 14 characters and adds 10 per loop until reaching at least 200000, which
        // ends at 200004.
        while (data.length() < 200000) {
            data.append("0123456789");
        }
        loader.postData = data.toString();
        loader.state = 1;
        for (int i = 0; i < 100 && loader.state == 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, loader.state);
        assertEquals(data.toString(), loader.result);

        gateway.destroy();
        gateway.waitFor();
        loader.errorCode = -1;
        loader.state = 1;
        for (int i = 0; i < 100 && loader.state == 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, loader.state);
        assertEquals("null", loader.result);
        // Restarts the server on the same port so that later tests still reach it.
        launchGateway();
    }
}
