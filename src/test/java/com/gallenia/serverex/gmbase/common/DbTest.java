/*
 * Exercises the db module's path commands against a single role row. setUp rebuilds role 1001 with
 * money 100, items 3 and 4 and friends 2001 and 2002, so each test starts from the same data.
 * Paths are written table.field.key, and list positions are given as numbers.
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

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xtable._Tables_;

class DbTest {

    @BeforeEach
    void setUp() throws Exception {
        GmTestServer.start();
        GmSession.init();
        // Deleting first lets the insert succeed even when an earlier test left the row behind.
        _Tables_.role.delete(1001);
        _Tables_.Role role = new _Tables_.Role();
        role.setMoney(100);
        for (long id = 3; id <= 4; id++) {
            _Tables_.Item item = new _Tables_.Item();
            // Each item's count equals its key, so item 3 has count 3 and item 4 has count 4.
            item.setCount((int) id);
            role.getItems().put(id, item);
        }
        role.getFriends().addAll(List.of(2001L, 2002L));
        _Tables_.role.insert(1001, role);
    }

    @AfterEach
    void tearDown() {
        GmSession.destroy();
        Gm.setTest(true);
    }

    private static String failure(String cmdline) {
        GmCmdResult r = GmCmd.exec(cmdline);
        assertInstanceOf(GmCmdResult.Exception.class, r, cmdline);
        return ((GmCmdResult.Exception) r).exception.getMessage();
    }

    @Test
    void commands() {
        assertEquals(List.of("_sys_", "role"), ok("db getTables"));
        assertEquals("100", ok("db get 1001 role.money"));
        // set answers with the previous value, 100, as a long.
        assertEquals(100L, ok("db set 1001 role.money 500"));
        assertEquals("500", ok("db get 1001 role.money"));
        assertEquals("Item{count=3}", ok("db get 1001 role.items.3"));
        assertEquals(2, ok("db size 1001 role.friends"));
        ok("db remove 1001 role.items.3");
        // Removing from a list by index answers with the element removed, here the first friend.
        assertEquals(2001L, ok("db remove 1001 role.friends.0"));
        // The new item at key 7 starts with default fields, so its count is 0.
        ok("db insertSonBean 1001 role.items.7");
        // After removing item 3 and friend 2001, the row holds items 4 and 7 and friend 2002.
        assertEquals("Role{money=500, items={4=Item{count=4}, 7=Item{count=0}}, friends=[2002]}", ok("db get 1001 role"));
        assertEquals("succ. old value:[2002]", ok("db clear 1001 role.friends"));
        assertEquals(0, ok("db size 1001 role.friends"));
        assertEquals("succ", ok("db del 1001 role"));
        // A deleted row reads back as the text null.
        assertEquals("null", ok("db get 1001 role"));
    }

    @Test
    void errors() {
        // Bad paths surface as Exception results read through failure, not as Error results.
        assertEquals("数据表[x]未找到", failure("db get 1001 x.money"));
        assertEquals("List 下标必须是数值", failure("db get 1001 role.friends.x"));
        // An empty segment between two dots makes the path malformed.
        assertEquals("el格式不正确", failure("db get 1001 role..money"));
        assertEquals("数据表[x]未找到", failure("db del 1001 x"));

        Gm.setTest(false);
        // Outside test mode, db commands also need a login.
        assertEquals("权限不足", error("db getTables"));
    }
}
