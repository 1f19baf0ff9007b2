/*
 * Drives GmCmd.exec with command lines against a small calc module registered in setUp. It checks
 * how a line is split, matched to a module and method, checked for parameter count, converted and
 * permission-checked. It also checks how a return value or a thrown exception becomes a
 * GmCmdResult. Test mode is switched on in setUp so commands need no login, and each test runs
 * inside a GM session opened in setUp and closed in tearDown.
 */
package com.gallenia.serverex.gmbase;

import static com.gallenia.serverex.gmbase.GmTestServer.error;
import static com.gallenia.serverex.gmbase.GmTestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenia.serverex.gmbase.annotation.Cmd;
import com.gallenia.serverex.gmbase.annotation.Module;
import com.gallenia.serverex.gmbase.annotation.Param;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GmCmdTest {

    @Module(name = "calc", comment = "测试模块")
    public static class Calc {
        @Cmd(autoTransaction = false, comment = "加法")
        public Object add(@Param(name = "a") int a, @Param(name = "b") long b) {
            // An int plus a long is a long, which is why the result below is 5L.
            return a + b;
        }

        @Cmd(comment = "拼接")
        public Object join(@Param(name = "sep") String sep, @Param(name = "words") String[] words) {
            return String.join(sep, words);
        }

        @Cmd(comment = "抛出异常")
        public Object boom() {
            throw new GmException("boom");
        }

        @Cmd(comment = "返回错误")
        public Object refuse() {
            // Returned, not thrown: GmProcedure passes a GmCmdResult returned by the method
            // through as the command's result.
            return GmCmdResult.error(7, "refused");
        }
    }

    @BeforeEach
    void setUp() {
        // Registers the test module and the built-in meta module so that help and meta getModules
        // can list them.
        new GmLauncher().registerModule(Calc.class).registerModule(com.gallenia.serverex.gmbase.common.Meta.class);
        Gm.setTest(true);
        GmSession.init();
    }

    @AfterEach
    void tearDown() {
        GmSession.destroy();
        Gm.setTest(true);
    }

    @Test
    void commandLineForms() {
        // A blank line is a success with a null result.
        assertNull(ok("   "));
        // quit and exit end the session in any letter case.
        assertInstanceOf(GmCmdResult.Exit.class, GmCmd.exec("quit"));
        assertInstanceOf(GmCmdResult.Exit.class, GmCmd.exec("EXIT"));
        assertTrue(((String) ok("help")).contains("执行GM命令"));
        assertTrue(((String) ok("help -all")).contains("calc\t测试模块"));
        assertTrue(((String) ok("help calc")).contains("calc add\t\t加法"));
        assertTrue(((String) ok("help calc add")).contains("\ta\tint\t"));
        assertTrue(((String) ok("calc")).contains("calc join"));
        assertEquals("模块nosuch没有找到", error("help nosuch"));
        assertEquals("模块nosuch没有找到", error("nosuch"));
        assertEquals("模块calc方法nosuch没有找到", error("calc nosuch"));

        // Module names match regardless of case, and the words 2 and 3 are converted to int and
        // long.
        assertEquals(5L, ok("Calc add 2 3"));
        // Both too few and too many words fail the parameter count check.
        assertTrue(error("calc add 2").startsWith("模块calc方法add参数个数错误"));
        assertTrue(error("calc add 1 2 3").contains("参数个数错误"));
        // "x" fails int conversion, and the exception's name shows up in the error message.
        assertTrue(error("calc add x 3").contains("NumberFormatException"));

        assertEquals("a-b-c", ok("calc join - a b c"));
        // With only the separator given, the array is empty and the joined text is empty.
        assertEquals("", ok("calc join -"));
        assertTrue(error("calc join").contains("参数个数错误"));

        Gm.setTest(false);
        // Outside test mode, a command from a session with no login is refused.
        assertEquals("权限不足", error("calc add 1 2"));
    }

    @Test
    void procedureResults() {
        // A GmException thrown by the method comes back unwrapped from reflection as an Exception
        // result with the same message, tied to the command's meta.
        GmCmdResult thrown = GmCmd.exec("calc boom");
        assertInstanceOf(GmCmdResult.Exception.class, thrown);
        assertEquals("boom", ((GmCmdResult.Exception) thrown).exception.getMessage());
        assertSame(Metas.INSTANCE.getCmd("calc.boom"), thrown.getCmd());

        GmCmdResult refused = GmCmd.exec("calc refuse");
        // An error returned by the method keeps its own code, here 7.
        assertEquals(7, ((GmCmdResult.Error) refused).code);
        assertSame(Metas.INSTANCE.getCmd("calc.refuse"), refused.getCmd());
    }

    @Test
    @SuppressWarnings("unchecked")
    void metaGetModules() {
        List<Map<String, Object>> modules = (List<Map<String, Object>>) ok("meta getModules");
        Map<String, Object> calc = modules.stream().filter(m -> "calc".equals(m.get("name"))).findAny().orElseThrow();
        List<Map<String, Object>> cmds = (List<Map<String, Object>>) calc.get("cmds");
        Map<String, Object> add = cmds.stream().filter(c -> "add".equals(c.get("name"))).findAny().orElseThrow();
        // Each parameter is described by name, an empty comment and its type name, in declaration
        // order.
        assertEquals("[{name=a, comment=, type=int}, {name=b, comment=, type=long}]", add.get("params").toString());
    }
}
