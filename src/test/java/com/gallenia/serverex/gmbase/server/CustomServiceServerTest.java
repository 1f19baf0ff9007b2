package com.gallenia.serverex.gmbase.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenia.serverex.gmbase.GmTestServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CustomServiceServerTest {

    private static String send(DataOutputStream out, DataInputStream in, String xml) throws Exception {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
        byte[] answer = new byte[in.readInt()];
        in.readFully(answer);
        return new String(answer, StandardCharsets.UTF_8);
    }

    @Test
    void roundTrip() throws Exception {
        GmTestServer.start();
        try (Socket s = new Socket("127.0.0.1", GmTestServer.csport)) {
            s.setSoTimeout(5000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            assertEquals("<cmd_command cmd_data=\"addmoney\" money=\"7\" return=\"true\" roleId=\"4001\"/>",
                    send(out, in, "<cmd cmd_data=\"addmoney\" roleId=\"4001\" money=\"7\"/>"));
            // a missing attribute reads as the type's default
            assertTrue(send(out, in, "<cmd cmd_data=\"addmoney\" roleId=\"4001\"/>").contains("money=\"7\" return=\"true\""));
            String bad = send(out, in, "<cmd cmd_data=\"addmoney\" roleId=\"x\" money=\"1\"/>");
            assertTrue(bad.contains("return=\"false\"") && bad.contains("NumberFormatException"));
        }
    }
}
