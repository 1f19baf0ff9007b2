/*
 * Checks that the redefiner module replaces the bytecode of an already loaded class at run time.
 * ReloadProbe is recompiled with a different return value, and the test calls the loaded class
 * directly to see the new value. It covers reloading from a .class file in the reload folder and
 * reloading through an index file that maps class names to jars.
 */
package com.gallenia.serverex.gmbase.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallenia.serverex.gmbase.GmCmd;
import com.gallenia.serverex.gmbase.GmCmdResult;
import com.gallenia.serverex.gmbase.GmLauncher;
import com.gallenia.serverex.gmbase.GmSession;
import com.gallenia.serverex.gmbase.GmTestServer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RedefinerTest {

    private static final String NAME = ReloadProbe.class.getName();

    @AfterEach
    void tearDown() {
        GmSession.destroy();
    }

    /**
     * Compiles ReloadProbe returning the given text into a fresh folder and gives the path of its
     * class file under the package directories.
     */
    private static Path compileProbe(String version) throws Exception {
        Path out = Files.createTempDirectory("probe");
        GmTestServer.compile(out, "ReloadProbe.java", "package com.gallenia.serverex.gmbase.common;"
                + " public class ReloadProbe { public static String version() { return \"" + version + "\"; } }");
        return out.resolve(NAME.replace('.', '/') + ".class");
    }

    private static Object exec(String cmdline) {
        return ((GmCmdResult.Ok) GmCmd.exec(cmdline)).result;
    }

    @Test
    void reloads() throws Exception {
        GmTestServer.start(); // GmLauncher.main installs the ClassRedefiner
        Path reload = Files.createTempDirectory("reload");
        new GmLauncher().test(true).scriptReloadPath(reload.toString()).start();
        GmSession.init();

        // With no index file yet, the command answers with the missing path instead of failing.
        assertEquals("File " + reload.resolve("index") + " not exist", exec("redefiner reloadClassesByIndex"));

        // In the reload folder the file is named by the dotted class name plus .class, not placed
        // under package directories.
        Files.copy(compileProbe("v2"), reload.resolve(NAME + ".class"));
        assertEquals("class : " + NAME + " reload success\n", exec("redefiner reloadClasses"));
        // The running class now answers v2, so its body was replaced in place.
        assertEquals("v2", ReloadProbe.version());

        Path jar = reload.resolve("probe.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // Inside the jar the entry uses the usual slash-separated path.
            out.putNextEntry(new JarEntry(NAME.replace('.', '/') + ".class"));
            out.write(Files.readAllBytes(compileProbe("v3")));
        }
        try (OutputStream index = Files.newOutputStream(reload.resolve("index"))) {
            // Each index line maps a class name to the jar holding its new bytecode.
            index.write((NAME + "=" + jar + "\n").getBytes());
        }
        assertEquals("class : " + NAME + " reload success\n", exec("redefiner reloadClassesByIndex"));
        assertEquals("v3", ReloadProbe.version());
    }
}
