/*
 * Stand-in for the NFC card-reading server, which checks the app's licence before it reads any
 * card. It listens on loopback only, on the port given (0 takes a free one), reads what the native
 * library stand-in sends (licence data, then device id, each behind a 4-byte big-endian length) and,
 * as a licence check that stays in force, always answers -1000: licence refused.
 */
package idcard.com.readidcard.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class NfcLicenceServer implements AutoCloseable {

    public static final int LICENCE_REFUSED = -1000;

    private final ServerSocket serverSocket;
    private volatile byte[] lastLicence;
    private volatile String lastDeviceId;

    public NfcLicenceServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "nfc-licence-server");
        thread.setDaemon(true);
        thread.start();
    }

    public String getHost() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The licence data of the last request, or null before any. */
    public byte[] getLastLicence() {
        return lastLicence;
    }

    public String getLastDeviceId() {
        return lastDeviceId;
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] licence = readBlock(in);
                String deviceId = new String(readBlock(in), StandardCharsets.UTF_8);
                lastLicence = licence;
                lastDeviceId = deviceId;
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(LICENCE_REFUSED);
                out.flush();
            } catch (IOException e) {
                // a broken request gets no answer; the next one is served
            }
        }
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > 65536) {
            throw new IOException("bad length " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
