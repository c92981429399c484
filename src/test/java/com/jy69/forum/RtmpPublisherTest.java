/*
 * Exercises RtmpPublisher three ways: publishing to a local nginx with the RTMP module and
 * searching the FLV it records, talking to a scripted peer that answers in small and compressed
 * chunks, and connecting to a closed port. Before every test a fresh nginx starts on a free port
 * from a config written into a temp directory, and after it nginx is stopped, so each test needs
 * the nginx binary and module on the host.
 */
package com.jy69.forum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Publishes to Debian's nginx with the RTMP module, which records the stream as FLV. */
@RunWith(RobolectricTestRunner.class)
public class RtmpPublisherTest {
    private Path dir;
    private Process nginx;
    private int port;

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed again so another process
     * can take it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void startNginx() throws Exception {
        dir = Files.createTempDirectory("rtmp");
        Files.createDirectory(dir.resolve("rec"));
        // nginx's worker runs as nobody and writes the recording.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        Files.setPosixFilePermissions(dir.resolve("rec"), PosixFilePermissions.fromString("rwxrwxrwx"));
        port = freePort();
        // daemon off keeps nginx in the foreground, so the Process handle is nginx itself and
        // destroy() stops it; record all writes the stream under its name in rec, here
        // rec/test.flv.
        Files.writeString(dir.resolve("nginx.conf"), "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off;\npid " + dir + "/nginx.pid;\nerror_log " + dir + "/error.log debug;\nevents {}\n"
                + "rtmp { server { listen 127.0.0.1:" + port + "; chunk_size 128; application live { live on; record all; "
                + "record_path " + dir + "/rec; } } }\n");
        nginx = new ProcessBuilder("nginx", "-p", dir.toString(), "-c", dir + "/nginx.conf", "-e", dir + "/error.log")
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
        // Waits until nginx accepts a connection, trying every 100 ms and rethrowing the failure
        // after the 101st attempt, about ten seconds.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                if (i == 100) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopNginx() throws Exception {
        nginx.destroy();
        nginx.waitFor();
    }

    /**
     * Plain sliding search; an empty needle matches at once, and a needle longer than the haystack
     * never does.
     */
    private static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /**
     * ByteArrayOutputStream.write keeps only each value's low eight bits, so values up to 0xff
     * become one byte each.
     */
    private static byte[] bytes(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : values) out.write(v);
        return out.toByteArray();
    }

    @Test
    public void publishedStreamIsRecorded() throws Exception {
        byte[] sps = bytes(0x67, 0x42, 0xc0, 0x1e, 0xda, 0x02, 0x80, 0xbf, 0xe5);
        byte[] pps = bytes(0x68, 0xce, 0x3c, 0x80);
        byte[] keyFrame = new byte[200 * 1024];
        // Seed 1 gives the same 200 KiB every run; finding it whole in the recording shows the
        // large frame arrived intact.
        new Random(1).nextBytes(keyFrame);
        keyFrame[0] = 0x65;

        RtmpPublisher rtmp = new RtmpPublisher("rtmp://127.0.0.1:" + port + "/live/test");
        assertTrue(rtmp.connect());
        assertTrue(rtmp.isConnected());
        rtmp.sendVideoConfig(sps, pps);
        rtmp.sendAudioConfig(bytes(0x12, 0x10));
        rtmp.sendVideoFrame(keyFrame, true, 1_000_000);
        for (int i = 1; i <= 5; i++) {
            rtmp.sendAudioFrame(new byte[]{0x21, (byte) i, 0x40}, 1_000_000 + i * 23_000);
            rtmp.sendVideoFrame(new byte[]{0x41, (byte) i, 0x22}, false, 1_000_000 + i * 33_000);
        }

        // Expected bytes around the fifth and last non-key frame, ending with that frame's own
        // three bytes; the loop below waits for them to reach the file.
        byte[] lastFrame = bytes(0x27, 0x01, 0, 0, 0, 0, 0, 0, 3, 0x41, 5, 0x22);
        File flv = dir.resolve("rec/test.flv").toFile();
        byte[] recorded = new byte[0];
        for (int i = 0; i < 100 && !contains(recorded, lastFrame); i++) {
            Thread.sleep(100);
            // Keeps the previous bytes while nginx has not yet created the file.
            recorded = flv.exists() ? Files.readAllBytes(flv.toPath()) : recorded;
        }
        rtmp.close();
        assertFalse(rtmp.isConnected());

        ByteArrayOutputStream avcHeader = new ByteArrayOutputStream();
        // Expected video config: a fixed prefix, bytes 1 to 3 of sps copied, then sps and pps each
        // after its length.
        avcHeader.write(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0xc0, 0x1e, 0xff, 0xe1, 0, sps.length));
        avcHeader.write(sps);
        avcHeader.write(bytes(1, 0, pps.length));
        avcHeader.write(pps);
        assertTrue(contains(recorded, avcHeader.toByteArray()));
        assertTrue(contains(recorded, keyFrame));
        assertTrue(contains(recorded, lastFrame));
    }

    /**
     * A peer that replies in 64-byte chunks, with a compressed header and a fourth control message,
     * gives stream 5, and then drops the connection once it sees a frame on that stream.
     */
    @Test(timeout = 30000)
    public void repliesInSmallChunksAndLostConnection() throws Exception {
        // 78 bytes, more than the 64-byte chunk size the peer sets below, so it goes out in two
        // chunks.
        byte[] connectResult = ("\2\0\7_result\0\77\360\0\0\0\0\0\0\5\3\0\5level\2\0\6status"
                + "\0\4code\2\0\35NetConnection.Connect.Success\0\0\11").getBytes("ISO-8859-1");
        byte[] frameHeader = bytes(6, 0, 0, 0, 0, 0, 12, 9, 5, 0, 0, 0);
        try (ServerSocket server = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    // RTMP handshake: reads the client's 1 + 1536 opening bytes, answers 1 + 2 ×
                    // 1536, then reads its final 1536.
                    in.readFully(new byte[1537]);
                    out.write(new byte[1 + 2 * 1536]);
                    in.readFully(new byte[1536]);
                    out.write(bytes(2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0, 64)); // Set Chunk Size
                    out.write(bytes(2, 0, 0, 0, 0, 0, 4, 5, 0, 0, 0, 0, 0, 0x4c, 0x4b, 0x40));
                    // Format 1 omits the message stream id, so the publisher has to reuse the one
                    // from the previous message on this chunk stream.
                    out.write(bytes(0x42, 0, 0, 0, 0, 0, 5, 6, 0, 0x4c, 0x4b, 0x40, 2)); // format 1
                    out.write(bytes(2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
                    out.write(bytes(3, 0, 0, 0, 0, 0, connectResult.length, 20, 0, 0, 0, 0));
                    // The reply is split: 64 bytes, the one-byte header 0xc3 continuing the same
                    // chunk stream, then the remaining 14.
                    out.write(connectResult, 0, 64);
                    out.write(0xc3);
                    out.write(connectResult, 64, connectResult.length - 64);
                    out.write(bytes(0x43, 0, 0, 0, 0, 0, 29, 20, 2, 0, 7));
                    out.write("_result\0\100\0\0\0\0\0\0\0\5\0\100\24\0\0\0\0\0\0".getBytes("ISO-8859-1"));
                    out.write(bytes(5, 0, 0, 0, 0, 0, 1, 20, 5, 0, 0, 0, 5));
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    while (!contains(received.toByteArray(), frameHeader)) received.write(in.read());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            peer.start();
            RtmpPublisher rtmp = new RtmpPublisher("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/test");
            assertTrue(rtmp.connect());
            // Sends until the publisher notices the peer has closed; the 30 s timeout fails the
            // test if isConnected never turns false.
            while (rtmp.isConnected()) {
                rtmp.sendVideoFrame(bytes(0x41, 1, 0x22), false, 0);
                Thread.sleep(20);
            }
            peer.join();
            rtmp.close();
        }
    }

    @Test
    public void connectToClosedPortFails() throws Exception {
        // The port was just released and nothing listens there, so connect() is expected to report
        // false rather than throw.
        assertFalse(new RtmpPublisher("rtmp://127.0.0.1:" + freePort() + "/live/test").connect());
    }
}
