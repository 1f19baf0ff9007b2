/*
 * Exercises the admin module with test mode off, where commands need a login. It covers logging in
 * with the fixed admin account, adding, listing and removing temporary accounts, and switching the
 * global and per-session charsets. setUp starts the shared GM program and opens a session;
 * tearDown closes the session and turns test mode back on for the other tests.
 */
package com.gallenia.serverex.gmbase.common;

import static com.gallenia.serverex.gmbase.GmTestServer.error;
import static com.gallenia.serverex.gmbase.GmTestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.gallenia.serverex.gmbase.Gm;
import com.gallenia.serverex.gmbase.GmCmd;
import com.gallenia.serverex.gmbase.GmCmdResult;
import com.gallenia.serverex.gmbase.GmSession;
import com.gallenia.serverex.gmbase.GmTestServer;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminTest {

    @BeforeEach
    void setUp() throws Exception {
        GmTestServer.start(); // fixed account admin/secret
        Gm.setTest(false);
        GmSession.init();
    }

    @AfterEach
    void tearDown() {
        GmSession.destroy();
        Gm.setTest(true);
    }

    @Test
    void accountsOutsideTestMode() {
        // Before any login, even showing the current account is refused.
        assertEquals("权限不足", error("admin show"));
        // An unknown account and a wrong password give different errors.
        assertEquals("账号不存在...", error("admin login nobody x"));
        assertEquals("密码错误", error("admin login admin wrong"));
        assertEquals("登陆成功, account = admin", ok("admin login admin secret"));
        assertEquals("admin", ok("admin show"));

        assertEquals("账号创建成功, account = gm1", ok("admin addTempAccount gm1 pw1"));
        assertEquals("账号已存在", error("admin addTempAccount gm1 other"));
        // The fixed admin name also counts as existing, so it cannot be added again as a temporary
        // account.
        assertEquals("账号已存在", error("admin addTempAccount admin other"));
        assertEquals(Set.of("gm1"), ok("admin showTempAccount"));
        // Only accounts added through addTempAccount can be removed this way.
        assertEquals("不是临时账号", error("admin removeTempAccount admin"));

        // a temporary account logs in at Auth level: the Admin commands stay closed to it
        assertEquals("登陆成功, account = gm1", ok("admin login gm1 pw1"));
        assertEquals("权限不足", error("admin showTempAccount"));
        // Logging out leaves the session with no account, so admin show is refused again.
        assertEquals("登出成功, account = gm1", ok("admin logout"));
        assertEquals("权限不足", error("admin show"));

        ok("admin login admin secret");
        assertEquals("删除成功, account = gm1", ok("admin removeTempAccount gm1"));
        // Once removed, the temporary account can no longer log in.
        assertEquals("账号不存在...", error("admin login gm1 pw1"));

        Gm.setTest(true);
        // In test mode, login is refused as unnecessary.
        assertEquals("测试阶段，无需登录", error("admin login admin secret"));
    }

    @Test
    void charsets() {
        // Starts with GBK as the global charset and no session charset, shown as -.
        assertEquals("Global_Charset = GBK,    Self_Charset = -", ok("admin showCharset"));
        // Setting the session's own charset needs no login; the old value is empty, hence the
        // leading space.
        assertEquals(" --> UTF-8", ok("admin setSelfCharset UTF-8"));
        // Changing the global charset does need an admin login.
        assertEquals("权限不足", error("admin setGlobalCharset UTF-8"));
        ok("admin login admin secret");
        assertEquals("GBK --> UTF-8", ok("admin setGlobalCharset UTF-8"));
        // The session charset set earlier stays in effect alongside the new global one.
        assertEquals("Global_Charset = UTF-8,    Self_Charset = UTF-8", ok("admin showCharset"));
        assertEquals("UTF-8 --> GBK", ok("admin setGlobalCharset GBK"));
        // An unknown charset name throws, giving an Exception result rather than an Error result.
        assertInstanceOf(GmCmdResult.Exception.class, GmCmd.exec("admin setSelfCharset nosuch"));
    }
}
