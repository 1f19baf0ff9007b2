/*
 * Drives the telnet GM console over a socket. It checks the banner, line editing with a backspace,
 * a help listing, and switching the session charset from GBK to UTF-8 before quitting.
 */
package com.gallenia.serverex.gmbase.server;

import static com.gallenia.serverex.gmbase.GmTestServer.readReply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenia.serverex.gmbase.GmTestServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TelnetServerTest {

    @Test
    void console() throws Exception {
        GmTestServer.start();
        Charset gbk = Charset.forName("GBK");
        try (Socket s = new Socket("127.0.0.1", GmTestServer.gmport)) {
            // A reply that never comes then fails the test after 5 seconds instead of hanging.
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            assertTrue(readReply(in, gbk).contains("help -all   列出所有模块"));

            // The backspace erases the typed x, so the command run is "help -all".
            out.write("helx\bp -all\r\n".getBytes(gbk));
            String all = readReply(in, gbk);
            assertTrue(all.startsWith(" \b"));
            assertTrue(all.contains("模块名称\t说明"));

            // After this, replies are decoded as UTF-8. The commands are still written as GBK,
            // which encodes these ASCII bytes the same way.
            out.write("admin setSelfCharset UTF-8\r\n".getBytes(gbk));
            assertTrue(readReply(in, StandardCharsets.UTF_8).contains(" --> UTF-8"));
            out.write("help\r\n".getBytes(gbk));
            assertTrue(readReply(in, StandardCharsets.UTF_8).contains("执行GM命令"));

            out.write("quit\r\n".getBytes(gbk));
            assertTrue(readReply(in, StandardCharsets.UTF_8).contains("bye"));
            // -1 shows that the server closed the connection after quit.
            assertEquals(-1, in.read());
        }
    }
}
