package com.calnelor.stubs;

import com.calnelor.feign.global.resource.ServiceApiFeignClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the action-trail server (and the tenant service's API-resource list), on the JDK's
 * HttpServer at 127.0.0.1. Every request is printed as one line "METHOD PATH BODY" and kept for
 * tests; the GET of ServiceApiFeignClient is answered with the JSON file named at start, any other
 * request (trail records, or a gateway route's backend) with 200 and a Response JSON.
 * Start: java -cp stubs/target/classes com.calnelor.stubs.TrailServerStandIn PORT [RESOURCES.json]
 */
public class TrailServerStandIn {
    private static final byte[] OK = "{\"code\":\"1\",\"message\":\"success\"}".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;
    private final byte[] resources;
    private final List<String> received = new CopyOnWriteArrayList<>();

    private TrailServerStandIn(int port, Path resourcesFile) throws IOException {
        this.resources = resourcesFile == null ? "{\"result\":[]}".getBytes(StandardCharsets.UTF_8)
                : Files.readAllBytes(resourcesFile);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(Executors.newCachedThreadPool());
    }

    public static TrailServerStandIn start(int port, Path resourcesFile) throws IOException {
        TrailServerStandIn standIn = new TrailServerStandIn(port, resourcesFile);
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        TrailServerStandIn standIn = start(port, args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("trail server stand-in listening on http://localhost:" + standIn.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                + body.replaceAll("[\\r\\n]+", " ");
        received.add(line);
        System.out.println(line);
        boolean resourceList = "GET".equals(exchange.getRequestMethod())
                && ServiceApiFeignClient.CHECKED_PATH.equals(exchange.getRequestURI().getPath());
        byte[] reply = resourceList ? resources : OK;
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port();
    }

    /**
     * The lines received so far, oldest first.
     */
    public List<String> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }
}
