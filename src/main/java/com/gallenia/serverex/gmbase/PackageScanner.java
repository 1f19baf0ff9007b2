/*
 * Collects the classes of a package by asking the context class loader for every resource that
 * matches the package path, then walking each match either as a directory tree or as jar entries.
 * Both branches hand dotted class names to addClass. It loads them without initialization into one
 * insertion-ordered set and drops any that fail to load or link. The recursive flag decides
 * whether classes in subpackages are included.
 */
package com.gallenia.serverex.gmbase;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package on the class path, in directories and in jars.
 */
public class PackageScanner {

    /**
     * @param recursive 是否包含子包
     */
    public static Set<Class<?>> scan(String pkg, boolean recursive) throws IOException {
        Set<Class<?>> classes = new LinkedHashSet<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Resource names use slashes, so com.a.b becomes com/a/b; getResources returns every class
        // path root holding that path, and each is scanned.
        String path = pkg.replace('.', '/');
        Enumeration<URL> urls = loader.getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                // File URLs percent-encode characters such as spaces, so the path is decoded
                // before it is opened as a directory.
                scanDir(new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8)), pkg, recursive, loader, classes);
            } else if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                // Without this the JarFile could come from the URL cache, and closing it in the
                // try below would close it for other users of that cache.
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        // The trailing slash keeps a sibling such as com/a/bc from matching
                        // package com/a/b.
                        if (!name.endsWith(".class") || !name.startsWith(path + "/")) {
                            continue;
                        }
                        String rest = name.substring(path.length() + 1);
                        // Without recursion only entries with no further slash after the package
                        // prefix count; for example org/x/T.class is kept and org/x/sub/Y.class is
                        // not.
                        if (recursive || rest.indexOf('/') < 0) {
                            addClass(name.substring(0, name.length() - ".class".length()).replace('/', '.'), loader, classes);
                        }
                    }
                }
            }
        }
        return classes;
    }

    private static void scanDir(File dir, String pkg, boolean recursive, ClassLoader loader, Set<Class<?>> classes) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir cannot be listed, which ends this branch with no classes
        // added.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                if (recursive) {
                    // Each subdirectory name extends the dotted package name, so nested classes
                    // get their full name.
                    scanDir(file, pkg + "." + name, true, loader, classes);
                }
            } else if (name.endsWith(".class")) {
                addClass(pkg + "." + name.substring(0, name.length() - ".class".length()), loader, classes);
            }
        }
    }

    private static void addClass(String className, ClassLoader loader, Set<Class<?>> classes) {
        try {
            // Passing false for initialize keeps the scan from running the static initializers of
            // the classes it finds.
            classes.add(Class.forName(className, false, loader));
        } catch (ClassNotFoundException | LinkageError e) {
            // a class whose dependencies are missing is not a GM module: skipped
        }
    }
}
