/*
 * Manages TCP sockets through string-named actions. callHostFunc uses reflection to find a method
 * declared here with (String, int) parameters, so the reachable actions are connect, write and
 * end. connect checks the JSON arguments, gives the socket a new numeric ID and starts it on a
 * shared cached thread pool. The socket reports back through the listener methods; onOpen adds it
 * to mSocketMap, where write and end look it up, and onClose removes it. Each event is answered to
 * the callback ID captured at connect time, with data encoded by the socket's encoding: utf8, hex
 * or binary.
 */
package com.zallelix.xcahost.module.tcpsocket;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Util;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XCTcpSocketHandler implements Module, XCTcpSocket.XCTcpSocketListener {

    /**
     * Set by init; getInstance throws IllegalAccessException until then.
     */
    private static XCTcpSocketHandler instance = null;
    private WeakReference<ModuleCallback> callback;

    /**
     * Maps a socket ID string to its socket. An entry exists only from onOpen until onClose or
     * destroyAll.
     */
    private Map<String, XCTcpSocket> mSocketMap;
    /**
     * Next ID to hand out, incremented on each connect that passes validation. IDs run "0", "1"
     * and so on and are never reused, even for sockets that never open.
     */
    private int socket_id = 0;

    /**
     * Shared by every socket and handed over in XCTcpSocket.connect; a cached pool creates threads
     * on demand and reuses idle ones.
     */
    private Executor executor;

    private XCTcpSocketHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
        mSocketMap = new HashMap<>();
        executor = Executors.newCachedThreadPool();
    }

    public static XCTcpSocketHandler getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCTcpSocketHandler did not initialized yet");
        }
        return instance;
    }

    public static XCTcpSocketHandler init(ModuleCallback callback) {
        instance = new XCTcpSocketHandler(callback);
        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String action, String args, int callbackID) throws Exception {
        // The Activity is not passed on. A name without a matching (String, int) method throws
        // NoSuchMethodException.
        getClass().getDeclaredMethod(action, String.class, int.class).invoke(this, args, callbackID);
    }

    @SuppressWarnings("unused")
    public void connect(String args, int callbackID) throws Exception {
        Log.d("XCAHost", "connect");
        JSONTokener jsonTokener = new JSONTokener(args);
        JSONObject jsonObject = new JSONObject(jsonTokener);

        // Defaults are no host, port 0, timeout 5000 and encoding utf8. The first two then fail
        // validation, so a host and a positive port are required. Example: a host with port 8080
        // and nothing else connects with timeout 5000 and utf8.
        String host = jsonObject.has("host") ? jsonObject.getString("host") : null;
        int port = jsonObject.has("port") ? jsonObject.getInt("port") : 0;
        int timeout = jsonObject.has("timeout") ? jsonObject.getInt("timeout") : 5000;
        String encoding = jsonObject.has("encoding") ? jsonObject.getString("encoding") : "utf8";

        if (host == null || host.length() == 0) {
            throw new IllegalArgumentException("host is empty");
        }

        if (port <= 0) {
            throw new IllegalArgumentException("port invalid");
        }

        // The ID is used up before the socket opens; the caller learns it only from the onOpen
        // reply.
        String socketID = String.valueOf(socket_id++);
        XCTcpSocket xcTcpSocket = new XCTcpSocket(host, port);
        // The callback ID stays with the socket, so each later event for it (open, data, error,
        // close, timeout) answers the same JS callback.
        xcTcpSocket.setCallbackID(callbackID);
        xcTcpSocket.setListener(this);
        xcTcpSocket.setSocketID(socketID);
        xcTcpSocket.setTimeout(timeout);
        xcTcpSocket.setEncoding(encoding);
        xcTcpSocket.connect(executor);
    }

    @SuppressWarnings("unused")
    public void write(String args, int callbackID) throws Exception {
        Log.d("XCAHost", "write");
        JSONTokener jsonTokener = new JSONTokener(args);
        JSONObject jsonObject = new JSONObject(jsonTokener);

        //socketID
        String socketID = null;
        // socketID may arrive as a string or a number, since IDs are numeric strings; the catch
        // converts a non-string value with toString.
        if (jsonObject.has("socketID") && !jsonObject.isNull("socketID")) {
            try {
                socketID = jsonObject.getString("socketID");
            } catch (JSONException e) {
                Log.e("XCTcpSocketHandler", "[write] \"socketID\" is not a String. " + e.getMessage());
                socketID = jsonObject.get("socketID").toString();
            }
        }
        //encoding
        String encoding = jsonObject.has("encoding") ? jsonObject.getString("encoding") : "utf8";
        //message
        Object msg = null;
        // utf8 and hex need a string msg, while binary accepts an array of byte values or a
        // string. Any other encoding leaves msg null, which fails below as an empty msg.
        if (jsonObject.has("msg")) {
            if (encoding.equalsIgnoreCase("utf8")) {
                msg = jsonObject.getString("msg");
            } else if (encoding.equalsIgnoreCase("hex")) {
                msg = jsonObject.getString("msg");
            } else if (encoding.equalsIgnoreCase("binary")) {
                JSONArray arr = jsonObject.optJSONArray("msg");
                if (arr == null) {
                    msg = jsonObject.optString("msg");
                } else {
                    msg = arr;
                }
            }
        }
        // Checks run after parsing, so a missing socketID is reported before a missing msg.
        if (socketID == null || socketID.length() == 0) {
            throw new IllegalArgumentException("socketID is empty");
        }
        if (msg == null) {
            throw new IllegalArgumentException("msg is empty");
        }
        // Only opened sockets are in the map, so a write before onOpen throws
        // NoSuchElementException.
        XCTcpSocket xcTcpSocket = mSocketMap.get(socketID);
        if (xcTcpSocket == null) {
            throw new NoSuchElementException("no tcpsocket with id " + socketID);
        }
        byte[] data = null;
        if (encoding.equalsIgnoreCase("utf8")) {
            data = ((String) msg).getBytes(StandardCharsets.UTF_8);
        } else if (encoding.equalsIgnoreCase("hex")) {
            data = Util.toByte((String) msg);
        } else if (encoding.equalsIgnoreCase("binary")) {
            if (msg instanceof JSONArray) {
                JSONArray arr = (JSONArray) msg;
                data = new byte[arr.length()];
                for (int i = 0; i < arr.length(); ++i) {
                    // Each element keeps only its low 8 bits, so 255 and -1 both become 0xFF and
                    // 256 becomes 0.
                    data[i] = (byte) arr.getInt(i);
                }
            } else if (msg instanceof String) {
                // A binary msg given as a string is sent as its UTF-8 bytes.
                data = ((String) msg).getBytes(StandardCharsets.UTF_8);
            }
        }
        xcTcpSocket.write(data);
    }

    @SuppressWarnings("unused")
    public void end(String args, int callbackID) throws Exception {
        Log.d("XCAHost", "end");
        JSONTokener jsonTokener = new JSONTokener(args);
        JSONObject jsonObject = new JSONObject(jsonTokener);

        String socketID = null;
        if (jsonObject.has("socketID") && !jsonObject.isNull("socketID")) {
            try {
                socketID = jsonObject.getString("socketID");
            } catch (JSONException e) {
                Log.e("XCTcpSocketHandler", "[end] \"socketID\" is not a String. " + e.getMessage());
                socketID = jsonObject.get("socketID").toString();
            }
        }

        if (socketID == null || socketID.length() == 0) {
            throw new IllegalArgumentException("socketID is empty");
        }

        // As with write, only opened sockets can be ended. The entry is not removed here; onClose
        // removes it.
        XCTcpSocket xcTcpSocket = mSocketMap.get(socketID);
        if (xcTcpSocket == null) {
            throw new NoSuchElementException("no tcpsocket with id " + socketID);
        }
        xcTcpSocket.end();
    }

    /**
     * Ends every tracked socket and empties the map at once, without waiting for each onClose.
     */
    public void destroyAll() {
        Log.d("XCAHost", "destroy all binded tcp socket");
        for(XCTcpSocket socket: mSocketMap.values()) {
            if (socket != null) socket.end();
        }
        mSocketMap.clear();
    }

    @Override
    public void onOpen(XCTcpSocket tcpSocket) throws Exception {
        int callbackID = tcpSocket.getCallbackID();
        String socketID = tcpSocket.getSocketID();
        Log.d("XCAHost", "socket open: socketID " + socketID
                + " to callbackID " + callbackID);
        // Adding the socket here rather than in connect means write and end can reach it only
        // after it has opened.
        mSocketMap.put(socketID, tcpSocket);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("socketID", socketID);
        // Example reply: {"socketID":"3"} for the socket from the fourth connect call that passed
        // validation.
        callback.get().callJsFunc(callbackID, jsonObject.toString());
    }

    @Override
    public void onData(XCTcpSocket tcpSocket, byte[] data) throws Exception {
        int callbackID = tcpSocket.getCallbackID();
        String encoding = tcpSocket.getEncoding();
        JSONObject jsonObject = new JSONObject();
        String msg;
        // utf8 decodes the bytes as text, hex uses Util.toHex, and binary lists unsigned byte
        // values. Any other encoding sends {} with no msg.
        if (encoding.equalsIgnoreCase("utf8")) {
            msg = new String(data, StandardCharsets.UTF_8);
            Log.d("XCAHost", "get data:" + msg
                    + " to callbackID " + callbackID);
            jsonObject.put("msg", msg);
        } else if (encoding.equalsIgnoreCase("hex")) {
            msg = Util.toHex(data);
            Log.d("XCAHost", "get data:" + msg
                    + " to callbackID " + callbackID);
            jsonObject.put("msg", msg);
        } else if (encoding.equalsIgnoreCase("binary")) {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < data.length; ++i) {
                // Masking with 0xff turns Java's signed bytes into 0..255, so byte -1 is sent as
                // 255.
                arr.put(i, data[i] & 0xff);
            }
            jsonObject.put("msg", arr);
        }
        callback.get().callJsFunc(callbackID, jsonObject.toString());
    }

    @Override
    public void onError(XCTcpSocket tcpSocket, Throwable error) throws Exception {
        int callbackID = tcpSocket.getCallbackID();
        Log.d("XCAHost", "get error " + tcpSocket.getSocketID()
                + " : to callbackID " + callbackID, error);
        JSONObject jsonObject = new JSONObject();
        // Uses toString when the error has no message, so the error field is always set.
        jsonObject.put("error", error.getMessage() != null ? error.getMessage() : error.toString());
        callback.get().callJsFunc(callbackID, jsonObject.toString());
    }

    @Override
    public void onClose(XCTcpSocket tcpSocket) throws Exception {
        String socketID = tcpSocket.getSocketID();
        // The entry is removed before the reply is sent, so write and end already reject the ID
        // when JS learns of the close. The reply is an empty object.
        mSocketMap.remove(socketID);
        int callbackID = tcpSocket.getCallbackID();
        Log.d("XCAHost", "socket " + socketID + " close"
                + ": to callbackID " + callbackID);
        JSONObject jsonObject = new JSONObject();
        callback.get().callJsFunc(callbackID, jsonObject.toString());
    }

    @Override
    public void onTimeout(XCTcpSocket tcpSocket) throws Exception {
        int callbackID = tcpSocket.getCallbackID();
        Log.d("XCAHost", "get timeout " +
                tcpSocket.getSocketID() + " : to callbackID " + callbackID);
        JSONObject jsonObject = new JSONObject();
        // timeout is sent as the string "true", not as a JSON boolean.
        jsonObject.put("timeout", "true");
        callback.get().callJsFunc(callbackID, jsonObject.toString());
    }

}
