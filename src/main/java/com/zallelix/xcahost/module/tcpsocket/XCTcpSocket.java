/*
 * TCP client that reports its events to a listener, in order, on the main thread. connect opens
 * the socket on an executor the caller gives and keeps reading there until the stream ends, fails
 * or end() closes it. write queues byte arrays on a single writer thread. Every event goes through
 * tell, which posts to the main looper.
 */
package com.zallelix.xcahost.module.tcpsocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A TCP client. Connecting and reading run on the given executor, writes on a thread of the
 * socket's own; the listener is told on the main thread, where the handler keeps its socket map.
 */
public class XCTcpSocket {

    public interface XCTcpSocketListener {
        void onOpen(XCTcpSocket tcpSocket) throws Exception;

        void onData(XCTcpSocket tcpSocket, byte[] data) throws Exception;

        void onError(XCTcpSocket tcpSocket, Throwable error) throws Exception;

        void onClose(XCTcpSocket tcpSocket) throws Exception;

        void onTimeout(XCTcpSocket tcpSocket) throws Exception;
    }

    private final String host;
    private final int port;
    private final Socket socket = new Socket();
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * callbackID, socketID and encoding are kept for the owner; this class reads only socketID, in
     * log lines.
     */
    private int callbackID;
    private String socketID;
    private String encoding;
    /**
     * Connect timeout in milliseconds; the default 0 waits without limit.
     */
    private int timeout;
    /**
     * Set before connect: every event is delivered to it.
     */
    private XCTcpSocketListener listener;

    public XCTcpSocket(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public int getCallbackID() {
        return callbackID;
    }

    public void setCallbackID(int callbackID) {
        this.callbackID = callbackID;
    }

    public String getSocketID() {
        return socketID;
    }

    public void setSocketID(String socketID) {
        this.socketID = socketID;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setListener(XCTcpSocketListener listener) {
        this.listener = listener;
    }

    public void connect(Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed connect ends the socket and tells timeout or error, with no open or
                    // close event.
                    socket.connect(new InetSocketAddress(host, port), timeout);
                } catch (SocketTimeoutException e) {
                    tell("timeout", null, null);
                    end();
                    return;
                } catch (Exception e) {
                    tell("error", null, e);
                    end();
                    return;
                }
                tell("open", null, null);
                // The buffer is reused, so each read is copied to its exact count: a 100-byte read
                // posts a 100-byte array.
                byte[] buffer = new byte[4096];
                try {
                    InputStream in = socket.getInputStream();
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        tell("data", Arrays.copyOf(buffer, count), null);
                    }
                } catch (IOException e) {
                    // a read ended by end() is a close, not an error
                    if (!socket.isClosed()) tell("error", null, e);
                }
                // Reached on end of stream, on a read error or after a close by end(); the close
                // event then follows the data of a connected socket.
                end();
                tell("close", null, null);
            }
        });
    }

    public void write(final byte[] data) {
        // One writer thread keeps writes in call order and off the reading thread.
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.getOutputStream().write(data);
                } catch (IOException e) {
                    tell("error", null, e);
                }
            }
        });
    }

    public void end() {
        // shutdown stops the writer taking new tasks; closing the socket also makes a blocked read
        // in connect throw, ending its loop.
        writer.shutdown();
        try {
            socket.close();
        } catch (IOException e) {
            Log.d("XCAHost", "close socket " + socketID, e);
        }
    }

    private void tell(final String event, final byte[] data, final Throwable error) {
        // The main-looper handler runs posted events in the order they were told.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (event) {
                        case "open": listener.onOpen(XCTcpSocket.this); break;
                        case "data": listener.onData(XCTcpSocket.this, data); break;
                        case "error": listener.onError(XCTcpSocket.this, error); break;
                        case "close": listener.onClose(XCTcpSocket.this); break;
                        // Of the events told here, only timeout reaches this branch.
                        default: listener.onTimeout(XCTcpSocket.this); break;
                    }
                } catch (Exception e) {
                    // A failing listener is logged so later events still arrive.
                    Log.e("XCAHost", "socket " + socketID + " listener failed on " + event, e);
                }
            }
        });
    }
}
