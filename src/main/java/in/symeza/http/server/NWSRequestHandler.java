/*
 * Serves one accepted connection: it reads the request header lines, answers GET with a file from
 * the document root and any other method with 403, writes one access-log line, then closes the
 * socket. readResource sets statusCode, contentType and either responseContent or
 * binaryResponseContent, and run picks the sender from those fields, so readResource must run
 * first. File contents are kept in static maps that every handler thread shares. The document
 * root, logger and access-log writer are copied from Main once, when this class first loads.
 */
package in.symeza.http.server;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link NWSRequestHandler} class which serves an HTTP Request.
 */
public class NWSRequestHandler implements Runnable {

    private Socket clientSocket;
    private String timestamp;
    private String responseContent;
    private String contentType;
    private byte[] binaryResponseContent;
    private boolean binaryResponse;
    private int statusCode;

    private static final String HTTPResponse200StatusLine = "HTTP/1.1 200 OK";
    private static final String HTTPResponse403StatusLine = "HTTP/1.1 403 Forbidden";
    private static final String HTTPResponse404StatusLine = "HTTP/1.1 404 Not Found";
    private static final String HTTPResponse500StatusLine = "HTTP/1.1 500 Internal Server Error";
    private static final String HTTPResponseServerLineHeader = "Nano Web Server";

    public NWSRequestHandler(Socket clientSocket) {
        this.clientSocket = clientSocket;
        // The timestamp is taken when the connection is accepted, not when the response is sent,
        // and it appears in the access log.
        this.timestamp = new SimpleDateFormat("dd:MMM:yyyy HH:mm:ss").format(new Date());

    }

    @Override
    public void run() {
        try {

            try {

                InputStream inStream = clientSocket.getInputStream();
                OutputStream outStream = clientSocket.getOutputStream();
                String clientAddress = clientSocket.getRemoteSocketAddress().toString().substring(1);

                Scanner in = new Scanner(inStream);
                PrintWriter out = new PrintWriter(outStream, false);
                // Both writers wrap the same socket stream with their own buffers; each sender
                // uses only one of them and flushes it, so their output does not interleave.
                PrintStream sout = new PrintStream(outStream, false); //for binary content

                String httpRequestLine;
                StringBuilder httpRequest = new StringBuilder();

                // Reads headers until the blank line that ends them, and any request body is left
                // unread. If the client closes first, nextLine throws, the outer catch logs the
                // error, and finally still closes the socket.
                while (true) {
                    httpRequestLine = in.nextLine();
                    if (httpRequestLine.length() == 0) {
                        break;
                    }
                    httpRequest.append(httpRequestLine).append(newline);
                } //while

                logger.finer(httpRequest.toString());

                // The lines were joined with the platform separator, so splitting on the same
                // separator recovers them.
                String[] httpRequestLines = httpRequest.toString().split(newline);

                /*
                 * * Content of an HTTP Request is as follows
                 *
                 * 0th line - GET /index.html HTTP/1.1
                 * 1st line - Host: localhost:8080
                 * 2nd line - Connection: keep-alive 
                 * 3rd line - Cache-Control: max-age=0 
                 * 4th line - Upgrade-Insecure-Requests: 1
                 * 5th line - User-Agent: Mozilla/5.0 
                 * 6th line - Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*...\/*;q=0.8 
                 * 7th line- Accept-Encoding: gzip, deflate, sdch, br
                 * 8th line- Accept-Language: en-US,en;q=0.8
                 * 9th line- Cookie: INGRESSCOOKIE=12830182102.5146.0000
                 * 10th line - <empty>
                 */
                String[] firstLineTokens = httpRequestLines[0].split(" "); // Split the 0th line using " " as the delimiter
                // For "GET /a.css HTTP/1.1" this gives method GET and resource /a.css; a first
                // line without a space throws here, and that request gets no response.
                String method = firstLineTokens[0];
                String resource = firstLineTokens[1];

                if (method.equals("GET")) {

                    readResource(resource);

                    // readResource leaves only 200, 404 or 500 here, so the default branch is the
                    // 500 page sent after a read error.
                    switch (statusCode) {
                        case 200:
                            if (binaryResponse) {
                                sendBinaryResponse(binaryResponseContent, sout);
                            } else {
                                sendResponse(responseContent, out);
                            }
                            break;
                        case 404:
                            send404Response(resource, out);
                            break;

                        default:
                            send500Response(resource, out);
                    }

                } else {
                    // statusCode is set here only so that the access-log line records 403.
                    statusCode = 403;
                    send403Response(out);// If any HTTP method other than GET is sent
                }

                // Logged after the response is flushed, for 403 and 404 too, and skipped if
                // anything above throws.
                accLogOut.println("@ " + timestamp + " request from " + clientAddress + " for " + resource + " served " + statusCode);

            } finally {
                clientSocket.close();
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.toString(), e);
        }
    }
    
    private void readResource(String resourceName) {

        if (resourceName.equals("/")) {
            resourceName = "/index.html";
        }
        
        // A name with no dot, such as "/docs", has no extension to give it a type, so it is
        // answered 404 without touching the disk.
        if(!resourceName.contains(".")){
            statusCode = 404;
            return; //Invalid resource
        }

        // Only the text after the last dot counts, and matching is case-sensitive: "/a/photo.JPG"
        // gives "JPG", which is no ResourceType name, so the file is typed text/html and read as
        // text.
        String resourceExtension = resourceName.substring(resourceName.lastIndexOf('.') + 1);
        setContentType(resourceExtension);
        // gz files count as binary too, because "application/x-gzip" contains "zip".
        binaryResponse = contentType.contains("image") || contentType.contains("zip") || contentType.contains("pdf");
        // The resource is appended to the root as it is, e.g. root /srv/www and /a.css give
        // /srv/www/a.css.
        String resourcePath = documentRoot + resourceName;

        // The check runs before the cache lookup, so a path that escapes the root is refused and
        // never cached.
        if (!isInsideDocumentRoot(resourcePath)) {
            statusCode = 404;
            return; //Resource outside of the document root
        }

        // A cache hit returns at once with status 200; contentType was already set above, so the
        // header still matches.
        if (binaryResponse) {
            if (binaryCacheMap.containsKey(resourcePath)) {
                binaryResponseContent = binaryCacheMap.get(resourcePath); // Serve binary resource from cache
                statusCode = 200;
                return;
            }
        } else {
            if (nonBinaryCacheMap.containsKey(resourcePath)) {
                responseContent = nonBinaryCacheMap.get(resourcePath); // Serve non-binary resource from cache
                statusCode = 200;
                return;
            }
        } // Not in "Cache"

        try {
            BufferedReader br = null;
            BufferedInputStream bis = null;

            try {

                if (binaryResponse) {

                    File f = new File(resourcePath);
                    bis = new BufferedInputStream(new FileInputStream(f));
                    // The whole file goes into one array sized from its length and filled by a
                    // single read call.
                    int fileSize = (int) f.length();

                    binaryResponseContent = new byte[fileSize];
                    bis.read(binaryResponseContent);

                    // The same array is cached and sent, so later hits share it.
                    binaryCacheMap.put(resourcePath, binaryResponseContent); // Update cache

                } else {
                    StringBuilder temp = new StringBuilder();

                    // FileReader decodes with the platform charset and readLine strips line
                    // endings, so every line, including the last, is rejoined with the platform
                    // separator.
                    br = new BufferedReader(new FileReader(resourcePath));
                    String resourceLine;
                    while (true) {
                        resourceLine = br.readLine();
                        if (resourceLine == null) {
                            break;
                        }
                        temp.append(resourceLine).append(newline);
                    }

                    responseContent = temp.toString();
                    nonBinaryCacheMap.put(resourcePath, responseContent); // Update cache
                }

                statusCode = 200;

            } finally {
                if (br != null) {
                    br.close();
                }
                if (bis != null) {
                    bis.close();
                }
            }

        } catch (FileNotFoundException fnf) {
            logger.log(Level.FINE, fnf.toString(), fnf);
            statusCode = 404;
        } catch (IOException ioe) {
            logger.log(Level.FINE, ioe.toString(), ioe);
            statusCode = 500;
        }

    }

    private static boolean isInsideDocumentRoot(String resourcePath) {
        try {
            Path root = Paths.get(documentRoot).toAbsolutePath().normalize();
            Path target = Paths.get(resourcePath).toAbsolutePath().normalize();
            return target.startsWith(root);
        } catch (InvalidPathException ipe) {
            logger.log(Level.FINE, ipe.toString(), ipe);
            return false;
        }
    }

    /**
     * Escapes the request target before it goes into an error page, so its markup shows as text; &
     * is replaced first so the entities added afterwards are not escaped again.
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Send back an HTTP response to the client
     * <p>
     * These two new-line characters (HTTP Line Break) indicate the end of the HTTP response headers and the start of the requested resource content
     * Serve non-binary response
     *
     * @param responseContent
     * @param out
     * @throws Exception
     */
    private void sendResponse(String responseContent, PrintWriter out) throws Exception {

        // Content-Length counts bytes in the platform charset, the same charset the PrintWriter
        // encodes with, so it matches what is sent; println ends each header with the platform
        // line separator.
        int contentLength = responseContent.getBytes().length;
        out.println(HTTPResponse200StatusLine);
        out.println("Content-Type: " + contentType);
        out.println("Content-Length: " + contentLength);
        out.println("Server: " + HTTPResponseServerLineHeader);
        out.println();

        out.print(responseContent);

        out.flush();
    }

    /**
     * Serve binary response, jpeg, png, bmp, zip, gif...
     *
     * @param binaryData
     * @param sout
     * @throws java.lang.Exception
     *
     */
    private void sendBinaryResponse(byte[] binaryData, PrintStream sout) throws Exception {

        int binaryContentLength = binaryData.length;

        sout.println(HTTPResponse200StatusLine);
        sout.println("Content-Type: " + contentType);
        sout.println("Content-Length: " + binaryContentLength);
        sout.println("Server: " + HTTPResponseServerLineHeader);
        sout.println();

        // Headers were printed as text, while the body bytes are written raw with no charset
        // conversion.
        sout.write(binaryData, 0, binaryContentLength); //Send binary content to output stream

        sout.flush();
    }

    private void send404Response(String resource, PrintWriter out) throws Exception {
        // The page is built first so its byte length can be sent in Content-Length ahead of it.
        String responseContent404 = "<html><head><title>404 - Page Not Found</title></head><body>Requested resource <i>" + escapeHtml(resource) + "</i> could not be found</body></html>";
        int contentLength = responseContent404.getBytes().length;
        out.println(HTTPResponse404StatusLine);
        out.println("Content-Type: text/html");
        out.println("Content-Length: " + contentLength);
        out.println("Server: " + HTTPResponseServerLineHeader);
        out.println();

        out.print(responseContent404);

        out.flush();
    }

    private void send500Response(String resource, PrintWriter out) throws Exception {
        String responseContent500 = "<html><head><title>500 - Internal Server Error</title></head><body>Error while processing the request<i>" + escapeHtml(resource) + "</i></body></html>";
        int contentLength = responseContent500.getBytes().length;
        out.println(HTTPResponse500StatusLine);
        out.println("Content-Type: text/html");
        out.println("Content-Length: " + contentLength);
        out.println("Server: " + HTTPResponseServerLineHeader);
        out.println();

        out.print(responseContent500);

        out.flush();
    }

    private void send403Response(PrintWriter out) throws Exception {
        String responseContent403 = "<html><head><title>403 - Forbidden</title></head><body>Nano Web Server supports only <i>GET</i> requests</body></html>";
        int contentLength = responseContent403.getBytes().length;
        out.println(HTTPResponse403StatusLine);
        out.println("Content-Type: text/html");
        out.println("Content-Length: " + contentLength);
        out.println("Server: " + HTTPResponseServerLineHeader);
        out.println();

        out.print(responseContent403);

        out.flush();
    }

    private void setContentType(String resourceExtension) {
        // Unknown extensions map to none and fall to the default, so they are served as text/html.
        switch (ResourceType.toResourceType(resourceExtension)) {
            case htm:
            case html:
                contentType = "text/html";
                break;
            case js:
                contentType = "application/x-javascript";
                break;
            case css:
                contentType = "text/css";
                break;
            case txt:
                contentType = "text/plain";
                break;
            case xml:
                contentType = "application/atom+xml";
                break;
            case pdf:
                contentType = "application/pdf";
                break;
            case jpeg:
            case jpg:
                contentType = "image/jpeg";
                break;
            case png:
                contentType = "image/png";
                break;
            case gif:
                contentType = "image/gif";
                break;
            case bmp:
                contentType = "image/bmp";
                break;
            case zip:
                contentType = "application/zip";
                break;
            case gz:
                contentType = "application/x-gzip";
                break;
            default:
                contentType = "text/html";
                break;
        }
    }

    private static String documentRoot;
    private static final Logger logger;
    private static PrintWriter accLogOut;
    private static String newline;
    public static Map<String, String> nonBinaryCacheMap;
    public static Map<String, byte[]> binaryCacheMap;

    //Initialize static attributes
    static {
        // This block runs when the first handler is created, after Main has parsed the arguments
        // and opened the access log, so these copies hold the final values; later changes to
        // Main's fields are not seen here.
        documentRoot = Main.getDocumentRoot();
        logger = Main.getLogger();
        accLogOut = Main.getAccessLogWriter();

        newline = System.getProperty("line.separator");

        nonBinaryCacheMap = ResourceCache.getNonBinaryCacheMap();
        binaryCacheMap = ResourceCache.getBinaryCacheMap();
    }

}
