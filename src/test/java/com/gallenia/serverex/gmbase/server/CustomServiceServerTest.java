/*
 * Talks to the customer service port of the running GM program using framed XML. Each message is a
 * four-byte big-endian length followed by UTF-8 bytes, and each answer comes back framed the same
 * way. The test checks the answer's attributes, default values, a conversion error, two frames in
 * one write and a frame larger than 1KB.
 */
package com.gallenia.serverex.gmbase.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenia.serverex.gmbase.GmTestServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CustomServiceServerTest {

    private static byte[] frame(String xml) {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        // putInt writes big-endian, matching readInt on the reply side; for "<a/>" the frame is
        // 0,0,0,4 followed by the four bytes.
        return ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array();
    }

    private static String send(DataOutputStream out, DataInputStream in, String xml) throws Exception {
        out.write(frame(xml));
        out.flush();
        return read(in);
    }

    private static String read(DataInputStream in) throws Exception {
        // Reads the length first and then exactly that many bytes; readFully keeps reading until
        // all of them have arrived or the socket timeout fires.
        byte[] answer = new byte[in.readInt()];
        in.readFully(answer);
        return new String(answer, StandardCharsets.UTF_8);
    }

    @Test
    void roundTrip() throws Exception {
        GmTestServer.start();
        try (Socket s = new Socket("127.0.0.1", GmTestServer.csport)) {
            // Makes a missing answer fail the test after 5 seconds instead of hanging it.
            s.setSoTimeout(5000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The expected answer renames the tag to cmd_command, lists attributes alphabetically
            // and adds return="true".
            assertEquals("<cmd_command cmd_data=\"addmoney\" money=\"7\" return=\"true\" roleId=\"4001\"/>",
                    send(out, in, "<cmd cmd_data=\"addmoney\" roleId=\"4001\" money=\"7\"/>"));
            // a missing attribute reads as the type's default
            assertTrue(send(out, in, "<cmd cmd_data=\"addmoney\" roleId=\"4001\"/>").contains("money=\"7\" return=\"true\""));
            String bad = send(out, in, "<cmd cmd_data=\"addmoney\" roleId=\"x\" money=\"1\"/>");
            // A roleId that is not a number gives return="false", with the exception named in the
            // answer.
            assertTrue(bad.contains("return=\"false\"") && bad.contains("NumberFormatException"));

            // two messages in one write are both answered; a message over 1KB is read whole
            ByteArrayOutputStream both = new ByteArrayOutputStream();
            both.write(frame("<cmd cmd_data=\"addmoney\" roleId=\"4002\" money=\"1\"/>"));
            both.write(frame("<cmd cmd_data=\"addmoney\" roleId=\"4002\" money=\"2\"/>"));
            out.write(both.toByteArray());
            assertTrue(read(in).contains("money=\"1\""));
            // Money adds up per role: 1, then 1+2=3, and the padded frame below adds 4 to give 7.
            assertTrue(read(in).contains("money=\"3\""));
            assertTrue(send(out, in, "<cmd cmd_data=\"addmoney\" roleId=\"4002\" money=\"4\" pad=\"" + "x".repeat(2000) + "\"/>")
                    .contains("money=\"7\""));
        }
    }
}
