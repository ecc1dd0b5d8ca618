/*
 * Starts the server: it reads NWS_HOME, sets up console and rotating file logging under its logs
 * directory, takes an optional port and document root from the arguments, then accepts connections
 * forever and hands each one to a new thread running an NWSRequestHandler. The port, document
 * root, logger and access-log writer are static state that handlers read through the getters, so
 * they must be set before the first handler is created.
 */
package in.symeza.http.server;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * A {@link Main} class which starts the Nano Web Server process.
 */
public class Main {

    public static void main(String[] args) {
        try {

            // Without NWS_HOME there is nowhere to put the logs directory, so the process exits
            // with status 1 before any logging exists.
            String nwsHome = System.getenv("NWS_HOME");
            if (nwsHome == null) {
                System.out.println("NWS_HOME environemnt variable is not set");
                System.exit(1);
            }

            logDir = new File(nwsHome + File.separator + "logs");
            // Handlers are created before the arguments are checked, so argument messages and any
            // startup failure caught below reach the console and the log file.
            createHandlers();
            validateArgs(args);
            startNWSDaemon();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.toString(), e);
            System.exit(1);
        }
    }

    private static void createHandlers() throws Exception {

        // Records go only to the two handlers added here, not also to the root logger's console
        // output.
        logger.setUseParentHandlers(false);
        // The logger passes FINER records, but the console shows only INFO and above and the file
        // only FINE and above, so FINER request dumps reach neither.
        logger.setLevel(Level.FINER);

        consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.INFO);
        consoleHandler.setFormatter(new Formatter() {
            public String format(LogRecord record) {
                return record.getLevel() + " - " + record.getMessage() + newline;
            }
        });

        logger.addHandler(consoleHandler);
        
        if(!logDir.exists()){
            logDir.mkdir();
        }

        // %g is the rotation generation: each file holds up to 512000 bytes, ten files are kept,
        // and nws_0.log is the current one.
        fileHandler = new FileHandler(logDir +File.separator+ "nws_%g.log", MAX_BYTES, MAX_FILES);
        String message = "Log dir - " +logDir.getPath();
        logger.info(message);

        fileHandler.setLevel(Level.FINE);
        fileHandler.setFormatter(new SimpleFormatter());

        logger.addHandler(fileHandler);

    }

    private static void startNWSDaemon() throws Exception {

        ServerSocket serverSocket = new ServerSocket(port);
        String serverAddress = serverSocket.getLocalSocketAddress().toString();
        logger.log(Level.INFO, "Nano Web Server listening on ... " + serverAddress);
        logger.log(Level.INFO, "Document root - " + documentRoot);

        // The writer is opened in append mode with auto-flush, so each println lands at once and
        // survives restarts. It must exist before the first accept because NWSRequestHandler
        // copies it once, when its class loads.
        accLogOut = new PrintWriter(new FileWriter(logDir.getPath()+File.separator+"nws_access.log", true), true); //create an access log

        while (true) {
            Socket clientSocket = serverSocket.accept();

            Runnable r = new NWSRequestHandler(clientSocket);
            Thread t = new Thread(r);
            t.start();
        } //while

    }

    private static void validateArgs(String[] args) {

        if (args.length == 0) {
            logger.info("Using default port 6781");
            return;
        }

        // A non-numeric port throws NumberFormatException, which main logs before exiting with
        // status 1.
        port = Integer.parseInt(args[0]);

        // A port alone is rejected: either both the port and the document root are given, or
        // neither.
        if (args.length > 1) {
            documentRoot = new File(args[1]).getAbsolutePath();
        } else {
            logger.severe("Supply an integer argument between 1 - 65535");
            System.exit(1);
        }
    }

    public static String getDocumentRoot() {
        return documentRoot;
    }

    public static PrintWriter getAccessLogWriter() {
        return accLogOut;
    }

    public static Logger getLogger() {
        return logger;
    }

    private static String newline = System.getProperty("line.separator");
    private static final int MAX_BYTES = 5120 * 100;
    private static final int MAX_FILES = 10;
    private static ConsoleHandler consoleHandler;
    private static FileHandler fileHandler;
    private static int port;
    private static String documentRoot;
    private final static Logger logger = Logger.getLogger("in.symeza.http.server");
    private static PrintWriter accLogOut;

    private static File logDir;

    //Initialize static attributes with default values
    static {
        port = 6781;
        documentRoot = new File(".").getAbsolutePath();
    }

} // Main ends
