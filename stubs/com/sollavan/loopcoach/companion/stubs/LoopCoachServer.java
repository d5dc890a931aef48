// Stand-in for the LoopCoach server (JDK only). It issues one-time pairing codes, pairs a code once
// for a token, checks that token on pings and status reports, and stores uploaded files, answering
// from what it received. It serves HTTPS on port 443 of this machine with the certificate the build
// makes (target/stub-tls.p12); runs and tests point loopcoach.example and companion-server.example
// here through the hosts file target/stub-hosts.
//   java stubs/com/sollavan/loopcoach/companion/stubs/LoopCoachServer.java PATIENT_ID "DISPLAY NAME"
package com.sollavan.loopcoach.companion.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LoopCoachServer {
    public static final String KEYSTORE = "target/stub-tls.p12";
    public static final String PASSWORD = "loopcoach";

    public record Patient(String id, String displayName) {}

    public record Upload(String patientId, String fileName, String contentType, String runMode, byte[] body, String sha256) {}

    private final Map<String, Patient> codes = new ConcurrentHashMap<>();
    private final Map<String, Patient> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** What was received, one line a call, e.g. "ping setup patient-1" or "status background failed patient-1". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;

    public static LoopCoachServer start(String keystore) throws Exception {
        LoopCoachServer stub = new LoopCoachServer();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        stub.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        stub.server.createContext("/api/companion/", stub::handle);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** A fresh one-time code such as ABCD-EFGH-JK. */
    public String issueCode(String patientId, String displayName) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            if (i == 4 || i == 8) code.append('-');
            code.append(letters.charAt(random.nextInt(letters.length())));
        }
        codes.put(code.toString(), new Patient(patientId, displayName));
        return code.toString();
    }

    /** A companion token as LoopCoach Settings makes one, for setup links. */
    public String issueToken(String patientId, String displayName) {
        String token = HexFormat.of().formatHex(random.generateSeed(24));
        tokens.put(token, new Patient(patientId, displayName));
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring("/api/companion/".length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, error("Use POST."));
                return;
            }
            if (path.equals("pair")) {
                Patient patient = codes.remove(field(body, "code").trim().toUpperCase());
                if (patient == null) {
                    reply(exchange, 404, error("This pairing code is unknown or was already used. Create a new code in LoopCoach."));
                    return;
                }
                String token = issueToken(patient.id(), patient.displayName());
                received.add("pair " + patient.id());
                reply(exchange, 200, "{\"patientId\":" + quote(patient.id()) + ",\"patientDisplayName\":" + quote(patient.displayName())
                    + ",\"token\":" + quote(token) + "}");
                return;
            }
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Patient patient = tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (patient == null || !patient.id().equals(exchange.getRequestHeaders().getFirst("X-Patient-Id"))) {
                reply(exchange, 401, error("Companion token is not valid for this patient. Pair the companion again."));
                return;
            }
            switch (path) {
                case "ping" -> {
                    received.add("ping " + field(body, "mode") + " " + patient.id());
                    reply(exchange, 200, "{\"message\":" + quote("LoopCoach reached for " + patient.displayName() + ".") + "}");
                }
                case "status" -> {
                    received.add("status " + field(body, "runMode") + " " + field(body, "status") + " " + patient.id());
                    reply(exchange, 200, "{\"message\":\"Status recorded.\"}");
                }
                case "uploads" -> {
                    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                    String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
                    if (!sha256.equals(exchange.getRequestHeaders().getFirst("X-File-Sha256"))) {
                        reply(exchange, 400, error("The file hash does not match what was received."));
                        return;
                    }
                    Upload upload = new Upload(patient.id(), query.get("fileName"), exchange.getRequestHeaders().getFirst("Content-Type"),
                        query.get("runMode"), body, sha256);
                    uploads.add(upload);
                    received.add("upload " + upload.fileName() + " " + patient.id());
                    reply(exchange, 200, "{\"message\":" + quote("LoopCoach stored " + body.length + " bytes, sha256 " + sha256.substring(0, 12) + ".")
                        + ",\"bytes\":" + body.length + ",\"sha256\":" + quote(sha256) + "}");
                }
                default -> reply(exchange, 404, error("Unknown endpoint."));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String field(byte[] json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(new String(json, StandardCharsets.UTF_8));
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : String.valueOf(raw).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) out.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        LoopCoachServer stub = start(KEYSTORE);
        String patientId = args.length > 0 ? args[0] : "patient-1";
        String name = args.length > 1 ? args[1] : "Alex";
        System.out.println("LoopCoach server stand-in on https://loopcoach.example (port 443).");
        System.out.println("One-time pairing code for " + name + " (" + patientId + "): " + stub.issueCode(patientId, name));
    }
}
