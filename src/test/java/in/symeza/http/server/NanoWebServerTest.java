/*
 * Integration tests that build a temporary document root and server home, launch the real Main in
 * a separate JVM on a free port, and exchange raw HTTP/1.1 requests with it over sockets.
 * startServer prepares the files, starts the process and waits for its log to report listening.
 * Every test then shares that one process through the static fields, and stopServer ends it.
 * request expects header lines ended by a bare newline, a blank line before the body, and the
 * connection closed after one reply.
 */
package in.symeza.http.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the real {@link Main} in a child JVM, as a user would, and talks HTTP to it over a plain socket on 127.0.0.1.
 */
public class NanoWebServerTest {

    @BeforeAll
    static void startServer() throws Exception {
        // Creating www/sub and taking its parent yields the root with its subdirectory already in
        // place.
        root = Files.createDirectories(tmp.resolve("www/sub")).getParent();
        home = Files.createDirectory(tmp.resolve("home"));
        // Seeding the access log with a marker line lets writesAnAccessLogLinePerRequest check
        // that the server appends to it rather than replacing it.
        Files.writeString(Files.createDirectory(home.resolve("logs")).resolve("nws_access.log"), "@ earlier run\n");
        // outside.txt sits beside www, so it is reachable only by climbing out of the root with
        // "..".
        Files.writeString(tmp.resolve("outside.txt"), "outside\n");
        Files.writeString(root.resolve("index.html"), "<html><body>home</body></html>\n");
        Files.writeString(root.resolve("a.txt"), "plain text\n");
        Files.writeString(root.resolve("notes"), "no extension\n");
        Files.writeString(root.resolve("sub/app.min.css"), "body { margin: 0; }\n");
        Files.writeString(root.resolve("hindi.html"), "<p>नमस्ते दुनिया</p>\n");
        // servesFromCacheOnceServed overwrites cached.txt and cached.png, and no other test reads
        // them.
        Files.writeString(root.resolve("cached.txt"), "first\n");
        Files.writeString(root.resolve("logged.txt"), "logged\n");
        // binary appends every byte value 0 to 255 after the signature, so the body check covers
        // bytes that no text decoding would keep intact.
        Files.write(root.resolve("image.png"), binary("\u0089PNG\r\n\u001a\n"));
        Files.write(root.resolve("cached.png"), binary("\u0089PNG\r\n\u001a\n"));
        Files.write(root.resolve("doc.pdf"), binary("%PDF-1.4\n"));

        // Binding port 0 makes the OS choose a free port, and closing the socket releases it for
        // the server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = nws(home, String.valueOf(port), root.toString()).start();
        Path log = home.resolve("logs/nws_0.log");
        // Polls every 100 ms for up to 300 rounds, about 30 seconds, and fails at once if the
        // process has exited.
        for (int i = 0; !(Files.exists(log) && Files.readString(log).contains("listening")); i++) { // once the port is bound
            assertTrue(i < 300 && server.isAlive(), "server did not start");
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    void startWritesLogsAndNeedsHomeAndDocumentRoot() throws Exception {
        assertTrue(Files.exists(home.resolve("logs/nws_0.log")));
        assertEquals(200, request("GET", "/").status);
        // A null home removes NWS_HOME from the child's environment, and the server must then exit
        // with status 1.
        assertEquals(1, exitStatus(null, "0", root.toString()), "without NWS_HOME");
        assertEquals(1, exitStatus(Files.createDirectory(tmp.resolve("home2")), "0"), "port without document root");
    }

    @Test
    void servesTextFilesWithTheirContentType() throws Exception {
        assertServed("/", "text/html", "index.html");
        assertServed("/a.txt", "text/plain", "a.txt");
        assertServed("/sub/app.min.css", "text/css", "sub/app.min.css");
        assertServed("/hindi.html", "text/html", "hindi.html");
    }

    @Test
    void servesImagesAndDocumentsAsBytes() throws Exception {
        assertServed("/image.png", "image/png", "image.png");
        assertServed("/doc.pdf", "application/pdf", "doc.pdf");
    }

    @Test
    void servesFromCacheOnceServed() throws Exception {
        for (String file : List.of("cached.txt", "cached.png")) {
            byte[] original = Files.readAllBytes(root.resolve(file));
            // The second request, made after the file has changed on disk, must still return the
            // first bytes.
            assertArrayEquals(original, request("GET", "/" + file).body, file);
            Files.writeString(root.resolve(file), "changed\n");
            assertArrayEquals(original, request("GET", "/" + file).body, file);
        }
    }

    @Test
    void answers404ForMissingWithoutExtensionAndOutsideRoot() throws Exception {
        // "/notes" exists but has no extension, and "/क.txt" is sent as UTF-8 bytes in the request
        // line.
        for (String resource : List.of("/missing.txt", "/notes", "/../outside.txt", "/क.txt")) {
            assertEquals(404, request("GET", resource).status, resource);
        }
        // The 404 page must echo the path with & escaped as &amp;.
        String page = new String(request("GET", "/salt&pepper.txt").body, StandardCharsets.US_ASCII);
        assertTrue(page.contains("<i>/salt&amp;pepper.txt</i>"), page);
    }

    @Test
    void answers403ForOtherMethods() throws Exception {
        assertEquals(403, request("POST", "/a.txt").status);
    }

    @Test
    void writesAnAccessLogLinePerRequest() throws Exception {
        request("GET", "/logged.txt");
        request("GET", "/unlogged.txt");
        request("POST", "/logged.txt");
        String log = Files.readString(home.resolve("logs/nws_access.log"));
        assertTrue(log.startsWith("@ earlier run\n"), log);
        for (String line : List.of("/logged.txt served 200", "/unlogged.txt served 404", "/logged.txt served 403")) {
            assertTrue(log.contains(" for " + line + "\n"), line + " in " + log);
        }
    }

    private static void assertServed(String resource, String contentType, String file) throws IOException {
        Response response = request("GET", resource);
        assertEquals(200, response.status, resource);
        // headers keeps the newline that ends its last line, so the surrounding newlines match any
        // header after the status line.
        assertTrue(response.headers.contains("\nContent-Type: " + contentType + "\n"), response.headers);
        assertArrayEquals(Files.readAllBytes(root.resolve(file)), response.body, resource);
    }

    private static Response request(String method, String resource) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            String request = method + " " + resource + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            // readAllBytes returns only once the server closes the connection.
            byte[] answer = socket.getInputStream().readAllBytes();
            // ISO_8859_1 maps each byte to one char, so string indices equal offsets into answer.
            // For "HTTP/1.1 200 OK\nContent-Length: 3\n\nabc", "\n\n" is at 33, so bodyStart is 35
            // and the body is the last 3 of 38 bytes.
            String text = new String(answer, StandardCharsets.ISO_8859_1);
            int bodyStart = text.indexOf("\n\n") + 2;
            String headers = text.substring(0, bodyStart - 1);
            // If no Content-Length line exists, replaceAll returns the whole text unchanged and
            // parseInt throws.
            int length = Integer.parseInt(headers.replaceAll("(?s).*\nContent-Length: (\\d+)\n.*", "$1"));
            assertEquals(length, answer.length - bodyStart, "Content-Length of " + resource);
            // The status is the second space-separated token of the status line.
            return new Response(Integer.parseInt(headers.split(" ")[1]), headers, Arrays.copyOfRange(answer, bodyStart, answer.length));
        }
    }

    private static int exitStatus(Path nwsHome, String... args) throws Exception {
        Process process = nws(nwsHome, args).start();
        try {
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), "still running");
            return process.exitValue();
        } finally {
            // Runs even when the wait assertion fails, so a hung child is still killed.
            process.destroyForcibly();
        }
    }

    private static ProcessBuilder nws(Path nwsHome, String... args) {
        // Runs the same java executable and class path as the test JVM, with UTF-8 as the default
        // encoding.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        // Clearing NWS_HOME first means the test JVM's own value never reaches the child.
        builder.environment().remove("NWS_HOME");
        if (nwsHome != null) {
            builder.environment().put("NWS_HOME", nwsHome.toString());
        }
        return builder;
    }

    private static byte[] binary(String signature) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ISO_8859_1 encodes each char below 256 as the single byte of the same value.
        bytes.writeBytes(signature.getBytes(StandardCharsets.ISO_8859_1));
        for (int b = 0; b < 256; b++) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    private record Response(int status, String headers, byte[] body) {
    }

    /**
     * JUnit creates this one directory before startServer and deletes it after all tests.
     */
    @TempDir
    static Path tmp;
    private static Path root;
    private static Path home;
    private static int port;
    private static Process server;
}
