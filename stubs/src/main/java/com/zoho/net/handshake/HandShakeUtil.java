/*
 * Stand-in for the server framework's handshake utility (own code, not the framework's): whether
 * the server answers on its port on this machine.
 */
package com.zoho.net.handshake;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HandShakeUtil
{
    private static final int DEFAULT_PORT = 8080;
    private static final int CONNECT_TIMEOUT_MS = 1000;

    /** True when 127.0.0.1 accepts a connection on the port of system property webserver.port (default 8080). */
    public static boolean isServerListening()
    {
        int port = Integer.getInteger("webserver.port", DEFAULT_PORT);
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress("127.0.0.1", port), CONNECT_TIMEOUT_MS);
            return true;
        }
        catch (IOException | IllegalArgumentException exp)
        {
            return false;
        }
    }
}
