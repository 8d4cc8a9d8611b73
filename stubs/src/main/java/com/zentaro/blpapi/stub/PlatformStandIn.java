// The platform's stand-in (a replacement for a server this project cannot have): entry point.
package com.zentaro.blpapi.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.Level;

/**
 * A small server on 127.0.0.1 that speaks what the library's sessions expect: it serves the
 * definitions of stubs/definitions, routes requests and subscriptions between consumers and the
 * providers that registered a service, and issues tokens and authorizations for the users of
 * stubs/users.properties. Blocking sockets, one reader thread per connection.
 * <p>
 * {@code main [port]}: port 8194 unless given.
 * Tests use {@code start(port)} (0 picks a free port, returned) and {@code stop()}.
 */
public final class PlatformStandIn {
    public static final int DEFAULT_PORT = 8194;

    private final Router router;
    private ServerSocket server;
    private Thread acceptor;

    /** Reads the definitions and users from the stubs folder (./stubs or ../stubs). */
    public PlatformStandIn() throws IOException {
        File stubsFolder = new File("stubs").isDirectory() ? new File("stubs") : new File("../stubs");
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(stubsFolder, "users.properties"))) {
            users.load(in);
        }
        Defs defs = new Defs(new File(stubsFolder, "definitions"));
        this.router = new Router(defs, new Auth(defs, users));
    }

    /** Binds to 127.0.0.1:port and accepts in a daemon thread; returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final ServerSocket s = server;
        acceptor = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket socket = s.accept();
                    socket.setTcpNoDelay(true);
                    Conn c = new Conn(socket, router);
                    Thread t = new Thread(c, "standin-" + socket.getPort());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!s.isClosed()) {
                        Conn.LOG.log(Level.WARNING, "accept failed", e);
                    }
                }
            }
        }, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /** Closes the listening socket and every open connection; then the port is free for start again. */
    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
                acceptor.join(); // the socket is released once the blocked accept has returned
            }
        } catch (IOException e) {
            // already closed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        router.closeAll();
    }

    public static void main(String[] args) throws Exception {
        PlatformStandIn standIn = new PlatformStandIn();
        int bound = standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Platform stand-in listening on 127.0.0.1:" + bound);
        standIn.acceptor.join();
    }
}
