// Stand-in for the ad server and asset host: serves ad responses (VAST/XML) and asset files
// from a local folder over HTTP on 127.0.0.1, and records every request for tests to inspect.
package com.calrefen.android.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubAdServer
{
    public static final class Request
    {
        public final String method;
        public final String path;   // path plus "?query" when present
        public final String body;
        public final String range;  // Range header or null

        public Request(String method, String path, String body, String range)
        {
            this.method = method;
            this.path = path;
            this.body = body;
            this.range = range;
        }
    }

    private static final String[] TEXT_SUFFIXES = { ".xml", ".vast2xml", ".txt", ".json", ".html" };

    private final File root;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile int delayMillis;
    private volatile boolean chunked;
    private HttpServer server;
    private ExecutorService executor;

    public StubAdServer(File root)
    {
        this.root = root.getAbsoluteFile();
    }

    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop()
    {
        if (server != null)
        {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setDelayMillis(int delayMillis)
    {
        this.delayMillis = delayMillis;
    }

    /** Sends bodies chunked, with no Content-Length. */
    public void setChunked(boolean chunked)
    {
        this.chunked = chunked;
    }

    public List<Request> getRequests()
    {
        synchronized (requests)
        {
            return new ArrayList<>(requests);
        }
    }

    public List<Request> waitForRequests(String pathPart, int count, long timeoutMillis)
    {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true)
        {
            List<Request> matching = new ArrayList<>();
            for (Request request : getRequests())
            {
                if (request.path.contains(pathPart))
                {
                    matching.add(request);
                }
            }
            if (matching.size() >= count || System.currentTimeMillis() >= deadline)
            {
                return matching;
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return matching;
            }
        }
    }

    private void handle(HttpExchange exchange)
    {
        try
        {
            String method = exchange.getRequestMethod();
            String query = exchange.getRequestURI().getRawQuery();
            String path = exchange.getRequestURI().getPath();
            String fullPath = query == null ? path : path + "?" + query;
            byte[] bodyBytes = exchange.getRequestBody().readAllBytes();
            String body = bodyBytes.length == 0 ? null : new String(bodyBytes, StandardCharsets.UTF_8);
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(new Request(method, fullPath, body, range));
            System.out.println("[server] " + method + " " + fullPath + (body == null ? "" : " body: " + body));

            File file = new File(root, path).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(root.getCanonicalPath() + File.separator);
            // Missing files and other methods get 204 with no body here, where an ordinary HTTP
            // server answers 404 or 405.
            if (!found || !(method.equals("GET") || method.equals("HEAD") || method.equals("POST")))
            {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            byte[] data = load(file);
            if (method.equals("HEAD"))
            {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            if (method.equals("POST"))
            {
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
                // A POST is answered with the file at its path whatever the request body holds.
                send(exchange, 200, data, 0, false);
                return;
            }
            int start = 0;
            int status = 200;
            if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
            {
                // A start past the end of the file still gets 206 and an empty body here, where
                // HTTP calls for 416; a start that is not a number throws, so the client gets no
                // response at all.
                start = Integer.parseInt(range.substring(6, range.length() - 1).trim());
                status = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            }
            send(exchange, status, data, start, true);
        }
        catch (IOException e)
        {
            // client went away (e.g. aborted download)
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        finally
        {
            exchange.close();
        }
    }

    private byte[] load(File file) throws IOException
    {
        byte[] data = Files.readAllBytes(file.toPath());
        String name = file.getName().toLowerCase();
        for (String suffix : TEXT_SUFFIXES)
        {
            if (name.endsWith(suffix))
            {
                String text = new String(data, StandardCharsets.UTF_8).replace("@SERVER@", getBaseUrl());
                return text.getBytes(StandardCharsets.UTF_8);
            }
        }
        return data;
    }

    private void send(HttpExchange exchange, int status, byte[] data, int start, boolean delay) throws IOException
    {
        int length = Math.max(0, data.length - start);
        exchange.sendResponseHeaders(status, length == 0 ? -1 : chunked ? 0 : length);
        if (length == 0)
        {
            return;
        }
        OutputStream out = exchange.getResponseBody();
        int half = length / 2;
        out.write(data, start, half);
        out.flush();
        if (delay && delayMillis > 0)
        {
            try
            {
                Thread.sleep(delayMillis);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        out.write(data, start + half, length - half);
        out.close();
    }
}
