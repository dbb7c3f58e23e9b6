/*
 * Exercises the "tcpsocket" module against a real ServerSocket on the loopback address, opened
 * fresh for each test and closed afterwards. connect() issues the call, waits for its first answer
 * to get the socketID, and the test then accepts the matching peer socket. Later answers under the
 * connect call's completion ID carry the data received (the second answer) and an empty object
 * once the socket ends (the third). Data is written and reported in the encoding chosen per socket
 * or per write: utf8, hex or binary.
 */
package com.zallelix.xcahost.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallelix.xcahost.Page;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpSocketTest {

    private final Page page = new Page();
    private final ServerSocket server;

    public TcpSocketTest() throws Exception {
        // Port 0 picks a free port; the backlog of 1 is what the timeout case in
        // failuresAnswerErrorsOrTimeout relies on.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept() gives up after 10 s, so a connection that never arrives fails the test instead
        // of hanging it.
        server.setSoTimeout(10000);
    }

    @After
    public void closeServer() throws Exception {
        server.close();
    }

    private String connect(int completionID, String encoding) throws Exception {
        page.call("tcpsocket", "connect", "{\"host\": \"127.0.0.1\", \"port\": " + server.getLocalPort() + ", \"encoding\": \"" + encoding + "\"}", completionID);
        // The first answer under the connect's ID carries the socketID used by the later calls.
        return page.await(completionID, 1).getString("socketID");
    }

    private static byte[] read(Socket peer, int count) throws Exception {
        peer.setSoTimeout(10000);
        byte[] data = new byte[count];
        InputStream in = peer.getInputStream();
        // read can return fewer bytes than asked, so the loop continues until count bytes arrive;
        // for 3 bytes, reads of 1 and 2 end with n = 3.
        for (int n = 0; n < count; ) n += in.read(data, n, count - n);
        return data;
    }

    @Test
    public void connectWriteReceiveAndEnd() throws Exception {
        String socketID = connect(1, "utf8");
        Socket peer = server.accept();

        page.call("tcpsocket", "write", "{\"socketID\": \"" + socketID + "\", \"msg\": \"hé\"}", 2);
        // "hé" takes 3 bytes in UTF-8: one for 'h' and two for 'é'.
        assertArrayEquals("hé".getBytes(StandardCharsets.UTF_8), read(peer, 3));
        // socketID is sent here as a bare JSON number instead of a string, and the write still
        // reaches the same socket.
        page.call("tcpsocket", "write", "{\"socketID\": " + socketID + ", \"msg\": \"00ff7f\", \"encoding\": \"hex\"}", 3);
        // Hex "00ff7f" decodes to the bytes 0, 255 and 127.
        assertArrayEquals(new byte[] {0, (byte) 0xff, 0x7f}, read(peer, 3));
        // A binary message is a JSON array of byte values; 200 arrives as the byte 0xC8.
        page.call("tcpsocket", "write", "{\"socketID\": \"" + socketID + "\", \"msg\": [1, 200], \"encoding\": \"binary\"}", 4);
        assertArrayEquals(new byte[] {1, (byte) 200}, read(peer, 2));

        peer.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
        // Incoming data comes as the second answer to the connect call, decoded as utf8.
        assertEquals("hello", page.await(1, 2).getString("msg"));

        page.call("tcpsocket", "end", "{\"socketID\": \"" + socketID + "\"}", 5);
        // end makes the module send an empty object as the third answer, and the peer then reads
        // end of stream.
        assertEquals("{}", page.await(1, 3).toString());
        assertEquals(-1, peer.getInputStream().read());
    }

    @Test
    public void receivedBytesComeInTheSocketsEncoding() throws Exception {
        connect(1, "hex");
        Socket hexPeer = server.accept();
        hexPeer.getOutputStream().write(new byte[] {0x0a, (byte) 0xbc});
        // The bytes 0x0a and 0xbc are reported as the lowercase hex string "0abc".
        assertEquals("0abc", page.await(1, 2).getString("msg"));

        connect(2, "binary");
        Socket binaryPeer = server.accept();
        binaryPeer.getOutputStream().write(new byte[] {7, (byte) 255});
        // The byte 0xFF is reported as the unsigned value 255, not as -1.
        assertEquals("[7,255]", page.await(2, 2).getJSONArray("msg").toString());

        binaryPeer.close();
        // The peer closing also produces the empty third answer.
        assertEquals("{}", page.await(2, 3).toString());
    }

    @Test
    public void destroyingTheAppEndsEverySocket() throws Exception {
        connect(1, "utf8");
        Socket first = server.accept();
        connect(2, "utf8");
        Socket second = server.accept();
        // Taking the activity through destroy should close both open sockets, so each peer reads
        // end of stream.
        page.controller.pause().stop().destroy();
        first.setSoTimeout(10000);
        second.setSoTimeout(10000);
        assertEquals(-1, first.getInputStream().read());
        assertEquals(-1, second.getInputStream().read());
    }

    @Test
    public void failuresAnswerErrorsOrTimeout() throws Exception {
        // Bad input is answered right away, so answer() is used here instead of await().
        page.call("tcpsocket", "connect", "{\"host\": \"\", \"port\": 80}", 1);
        assertEquals("host is empty", page.answer(1).getString("error"));
        page.call("tcpsocket", "connect", "{\"host\": \"127.0.0.1\", \"port\": 0}", 2);
        assertEquals("port invalid", page.answer(2).getString("error"));
        page.call("tcpsocket", "write", "{\"socketID\": \"99\", \"msg\": \"x\"}", 3);
        assertEquals("no tcpsocket with id 99", page.answer(3).getString("error"));

        // the server's backlog of 1 fills with two connections; the next connect gets no answer
        Socket[] queued = {new Socket(), new Socket()};
        for (Socket socket : queued) socket.connect(server.getLocalSocketAddress(), 2000);
        page.call("tcpsocket", "connect", "{\"host\": \"127.0.0.1\", \"port\": " + server.getLocalPort() + ", \"timeout\": 300}", 4);
        // With the queue full, the 300 ms timeout expires and the answer carries timeout as the
        // string "true".
        assertEquals("true", page.await(4, 1).getString("timeout"));
        for (Socket socket : queued) socket.close();

        // Once the server is closed nothing listens on the port, so the connect is refused;
        // closing it again in closeServer has no effect.
        int closedPort = server.getLocalPort();
        server.close();
        page.call("tcpsocket", "connect", "{\"host\": \"127.0.0.1\", \"port\": " + closedPort + "}", 5);
        JSONObject refused = page.await(5, 1);
        assertTrue(refused.toString(), refused.getString("error").contains("refused"));
    }
}
