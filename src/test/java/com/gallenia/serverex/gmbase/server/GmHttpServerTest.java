/*
 * Checks the GM HTTP front end end-to-end over real connections: command replies as JSON with
 * ret_code values, error codes for missing, unparsable or unknown input, the browsable frame
 * pages, a reply formatter set per module, and refusal when test mode is off. The request helper
 * is shared by both tests, which call the commands of the role module.
 */
package com.gallenia.serverex.gmbase.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenia.serverex.gmbase.Gm;
import com.gallenia.serverex.gmbase.GmCmdResult;
import com.gallenia.serverex.gmbase.GmCmdResultVistorR;
import com.gallenia.serverex.gmbase.GmTestServer;
import com.gallenia.serverex.gmbase.Metas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GmHttpServerTest {

    /**
     * commandsAndPages switches test mode off near its end, so this turns it back on to keep the
     * next test from getting forbid replies.
     */
    @AfterEach
    void tearDown() {
        Gm.setTest(true);
    }

    /**
     * A null body sends a GET with the query in the path; a body turns it into a POST form. An
     * error HTTP status would make getInputStream throw, so even error replies are expected with a
     * success status.
     */
    private static String request(int port, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/gs.gmbase/" + path).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void commandsAndPages() throws Exception {
        GmTestServer.start();
        int port = GmTestServer.httpport;
        assertEquals("{\"ret_code\":0,\"result\":{\"roleId\":3001,\"money\":5}}", request(port, "role/addmoney?roleId=3001&money=5", null));
        // The role record from the line above persists, so the posted 7 adds to the earlier 5,
        // giving 12.
        assertEquals("{\"ret_code\":0,\"result\":{\"roleId\":3001,\"money\":12}}", request(port, "role/addmoney", "roleId=3001&money=7"));
        assertEquals("{\"ret_code\":3,\"err_msg\":\"role.addmoney[money] param required!!!\"}", request(port, "role/addmoney?roleId=3001", null));
        // Only the prefix is fixed here, since the text after it reports why "x" failed to parse
        // as the roleId.
        assertTrue(request(port, "role/addmoney?roleId=x&money=1", null).startsWith("{\"ret_code\":3,\"err_msg\":\"role.addmoney[roleId] "));
        assertEquals("{\"ret_code\":2,\"err_msg\":\"invalid cmd\"}", request(port, "role/nosuch", null));

        // The pages chain together: the index frames LEFTHTML, which links each command to
        // RIGHTHTML/module/cmd, whose form posts to the command path.
        assertTrue(request(port, "INDEXHTML", null).contains("src=\"LEFTHTML\""));
        assertTrue(request(port, "LEFTHTML", null).contains("<a href=\"RIGHTHTML/role/addmoney\" target=\"right\">"));
        String form = request(port, "RIGHTHTML/role/addmoney", null);
        assertTrue(form.contains("<form id=\"myForm\" action=\"/gs.gmbase/role/addmoney\" method=\"post\""));
        assertTrue(form.contains("name=\"money\"") && form.contains("type=\"submit\""));

        Gm.setTest(false);
        assertEquals("{\"ret_code\":4,\"err_msg\":\"forbid\"}", request(port, "role/addmoney?roleId=3001&money=5", null));
    }

    @Test
    void moduleFormatter() throws Exception {
        GmTestServer.start();
        int port = GmTestServer.freePort();
        // A second server on its own free port; its last argument returns true for every command.
        GmHttpServer server = new GmHttpServer("127.0.0.1", port, "gs.gmbase", cmd -> true);
        server.registerFormatterImpl(Metas.INSTANCE.getModule("role"), new GmCmdResultVistorR<String>() {
            public String visit(GmCmdResult.Ok r) {
                return "ok:" + r.result;
            }

            public String visit(GmCmdResult.Exception r) {
                return "exception";
            }

            public String visit(GmCmdResult.Error r) {
                return "error";
            }

            public String visit(GmCmdResult.CommonError r) {
                return "common";
            }

            public String visit(GmCmdResult.Exit r) {
                return "exit";
            }
        });
        server.start(null);
        // roleId 3002 is untouched by the other test, so money starts from 0 and reads 1. The text
        // is the toString of the map addmoney returns.
        assertEquals("ok:{roleId=3002, money=1}", request(port, "role/addmoney?roleId=3002&money=1", null));
        // Tables are listed by id order: _sys_ has id 0 and role has id 1.
        assertEquals("{\"ret_code\":0,\"result\":[\"_sys_\",\"role\"]}", request(port, "Db/getTables", null));
    }
}
