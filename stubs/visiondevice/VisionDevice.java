/*
 * Stand-in for a vision device, not a real one: it serves on port 80 of one address the three
 * requests that GalreRel sends (/status, /Offline and /IsOnline), computed from the model number,
 * software version and security given to it and from its own online state.
 * Start: java stubs/visiondevice/VisionDevice.java ADDRESS MODEL VERSION SECURITY
 * e.g.   java stubs/visiondevice/VisionDevice.java 127.0.0.2 12 2.1.0-RC false
 */
package visiondevice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VisionDevice
{
    private final HttpServer server;
    private volatile boolean online = true;

    public VisionDevice (String address, String model, String version, String security) throws IOException
    {
        server = HttpServer.create (new InetSocketAddress (address, 80), 0);
        String page = "<HTML><BODY>\n"
                    + "<B> Vision Device Model Number: " + model + " </B>\n"
                    + "<B> Vision Device Software Version: " + version + " </B>\n"
                    + "<B> Security enabled: " + security + " </B>\n"
                    + "</BODY></HTML>\n";
        server.createContext ("/status", exchange -> reply (exchange, page));
        server.createContext ("/Offline", exchange ->
        {
            // The device stays offline from now on.
            online = false;
            reply (exchange, "System Offline!\n");
        });
        server.createContext ("/IsOnline", exchange -> reply (exchange, online + "\n"));
        server.start();
    }

    public void stop ()
    {
        server.stop (0);
    }

    private static void reply (HttpExchange exchange, String body) throws IOException
    {
        byte[] bytes = body.getBytes (StandardCharsets.UTF_8);
        exchange.sendResponseHeaders (200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write (bytes);
        }
    }

    public static void main (String[] args) throws IOException
    {
        if (args.length != 4)
        {
            System.out.println ("Usage 'VisionDevice address model version security' ");
            return;
        }
        new VisionDevice (args[0], args[1], args[2], args[3]);
        System.out.println ("Vision device " + args[1] + " on " + args[0] + ":80");
    }
}
