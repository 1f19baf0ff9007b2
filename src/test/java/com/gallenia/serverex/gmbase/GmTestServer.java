package com.gallenia.serverex.gmbase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Assertions;

/**
 * Starts the GM program once per test run the way its users do, through GmLauncher.main, in test
 * mode on free loopback ports, with the fixed account admin/secret and the game's modules scanned.
 */
public class GmTestServer {
    public static int gmport;
    public static int csport;
    public static int httpport;
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        gmport = freePort();
        csport = freePort();
        httpport = freePort();
        System.setProperty("gm.test", "true");
        System.setProperty("gm.admin", "secret");
        System.setProperty("gm.scan", "game.gm");
        System.setProperty("gm.gmport", String.valueOf(gmport));
        System.setProperty("gm.csport", String.valueOf(csport));
        System.setProperty("gm.httpport", String.valueOf(httpport));
        Thread main = new Thread(() -> {
            try {
                GmLauncher.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "gm-main");
        main.setDaemon(true);
        main.start();
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", httpport)) {
                started = true;
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("GM program did not start");
    }

    public static int freePort() throws IOException {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    /** Runs a command line that must succeed, and gives its result. */
    public static Object ok(String cmdline) {
        GmCmdResult r = GmCmd.exec(cmdline);
        Assertions.assertInstanceOf(GmCmdResult.Ok.class, r, cmdline);
        return ((GmCmdResult.Ok) r).result;
    }

    /** Runs a command line that must answer an error, and gives its message. */
    public static String error(String cmdline) {
        GmCmdResult r = GmCmd.exec(cmdline);
        Assertions.assertInstanceOf(GmCmdResult.Error.class, r, cmdline);
        return ((GmCmdResult.Error) r).msg;
    }

    /** Compiles one source file into outDir, against the test class path. */
    public static void compile(Path outDir, String fileName, String source) throws IOException {
        Path src = Files.createTempDirectory("src").resolve(fileName);
        Files.writeString(src, source);
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", outDir.toString(), src.toString());
        if (rc != 0) {
            throw new IllegalStateException("javac failed: " + fileName);
        }
    }

    /** Reads one telnet reply, up to the closing line of its frame. */
    public static String readReply(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String text = "";
        while (!text.endsWith(">>>\r\n\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            out.write(b);
            text = out.toString(charset);
        }
        return text;
    }
}
