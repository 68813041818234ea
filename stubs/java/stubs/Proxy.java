/*
 * Stand-in for the HTTP proxy that MMParser goes through (ProxyUtils.getProxy("LH")): asks for Basic
 * proxy credentials (407) and checks them against the proxy settings file, forwards plain requests
 * to the stand-in's port 80 and tunnels CONNECT to its port 443.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

class Proxy {
    private final ServerSocket server;
    private final String credentials;

    /** @param setting user:password@host:port */
    Proxy(String setting) throws IOException {
        credentials = Base64.getEncoder().encodeToString(setting.split("@")[0].getBytes(StandardCharsets.UTF_8));
        String[] address = setting.split("@")[1].split(":");
        server = new ServerSocket(Integer.parseInt(address[1]), 50, InetAddress.getByName(address[0]));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    void stop() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String head = readHead(in);
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            StringBuilder headers = new StringBuilder();
            boolean authorized = false;
            int length = 0;
            for (int i = 1; i < lines.length; i++) {
                String name = lines[i].substring(0, lines[i].indexOf(':')).trim().toLowerCase();
                String value = lines[i].substring(lines[i].indexOf(':') + 1).trim();
                if (name.equals("proxy-authorization"))
                    authorized = value.equals("Basic " + credentials);
                else if (name.equals("content-length"))
                    length = Integer.parseInt(value);
                if (!name.startsWith("proxy-") && !name.equals("connection"))
                    headers.append(lines[i]).append("\r\n");
            }
            if (!authorized) {
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (request[0].equals("CONNECT")) {
                try (Socket target = new Socket(InetAddress.getByName("127.0.0.1"), 443)) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread up = new Thread(() -> pipe(in, target));
                    up.start();
                    pipe(target.getInputStream(), c);
                }
                return;
            }
            // A plain request: sent on with its path only, and answered on a connection that closes.
            String path = request[1].replaceFirst("^http://[^/]+", "");
            try (Socket target = new Socket(InetAddress.getByName("127.0.0.1"), 80)) {
                OutputStream to = target.getOutputStream();
                to.write((request[0] + " " + (path.isEmpty() ? "/" : path) + " " + request[2] + "\r\n" + headers + "Connection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                // The request body is read only by its Content-Length. A real proxy also passes on
                // a chunked body, but here such a body is not read and is left unsent.
                byte[] body = new byte[length];
                for (int n = 0; n < length; )
                    n += in.read(body, n, length - n);
                to.write(body);
                to.flush();
                InputStream from = target.getInputStream();
                String responseHead = readHead(from).replaceAll("(?im)^connection:.*\r\n", "");
                out.write((responseHead + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                pipe(from, c);
            }
        } catch (IOException e) {
            // the client or the site closed the connection
        }
    }

    /** The request or status line and headers, up to the blank line, without it. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            head.write(b);
            String text = head.toString("ISO-8859-1");
            if (text.endsWith("\r\n\r\n"))
                return text.substring(0, text.length() - 2);
        }
        throw new IOException("connection closed");
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) != -1; )
                to.getOutputStream().write(buffer, 0, n);
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }
}
