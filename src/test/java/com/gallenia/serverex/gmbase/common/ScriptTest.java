/*
 * Checks that script run loads a compiled class by name from the script folder and runs it as a
 * Runnable. A system property set by the probe shows that it ran, and an unknown class name must
 * fail.
 */
package com.gallenia.serverex.gmbase.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.gallenia.serverex.gmbase.GmCmd;
import com.gallenia.serverex.gmbase.GmCmdResult;
import com.gallenia.serverex.gmbase.GmLauncher;
import com.gallenia.serverex.gmbase.GmSession;
import com.gallenia.serverex.gmbase.GmTestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScriptTest {

    @AfterEach
    void tearDown() {
        GmSession.destroy();
    }

    @Test
    void runLoadsRunnableFromScriptFolder() throws Exception {
        Path dir = Files.createTempDirectory("script");
        // The probe has no package, so its class file sits at the root of the script folder.
        GmTestServer.compile(dir, "ScriptProbe.java", "public class ScriptProbe implements Runnable {"
                + " public void run() { System.setProperty(\"script.probe\", \"ran\"); } }");
        new GmLauncher().test(true).scriptRunPath(dir.toString()).start();
        GmSession.init();

        GmCmdResult r = GmCmd.exec("script run ScriptProbe");
        assertEquals("succ", ((GmCmdResult.Ok) r).result);
        assertEquals("ran", System.getProperty("script.probe"));

        GmCmdResult missing = GmCmd.exec("script run NoSuchScript");
        // An unknown class gives an Exception result carrying ClassNotFoundException.
        assertInstanceOf(ClassNotFoundException.class, ((GmCmdResult.Exception) missing).exception);
    }
}
