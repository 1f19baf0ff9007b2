/*
 * Redefines an already loaded class in the running JVM with new bytecode, using an Instrumentation
 * handle obtained by attaching an agent at runtime through Byte Buddy. install must run before
 * either reload overload, and until it does both return an advisory string instead of redefining.
 * The bytecode comes either from an array the caller supplies or from a .class file or jar entry,
 * chosen by the file's extension in getBytes.
 */
package com.gallenia.serverex.hotfix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.bytebuddy.agent.ByteBuddyAgent;

public class ClassRedefiner {

    /**
     * Set only by install and shared by every static call; while it is null, reload treats the
     * agent as unavailable.
     */
    private static Instrumentation inst;

    public static void install() {
        // ByteBuddyAgent.install attaches an agent to the current VM and returns that agent's
        // Instrumentation.
        inst = ByteBuddyAgent.install();
    }

    /**
     * 热加载class文件 可冗余
     *
     * @param clazz 需要热加载的Class对象
     * @param file  可以是.jar也可以是.class文件
     * @return 热加载结果描述
     * @throws IOException                 指定文件储存失败
     * @throws ClassNotFoundException      文件中无clazz类文件
     * @throws UnmodifiableClassException  clazz为常数
     * @throws ClassFormatError            class文件加载失败
     * @throws UnsupportedOperationException 热加载当前VM不支持修改的内容
     */
    public static String reload(Class<?> clazz, File file) throws UnmodifiableClassException, ClassNotFoundException, IOException {

        // A missing agent is reported through the returned message rather than an exception, so
        // callers must inspect the string.
        if(inst == null) {
            return "check JVM start up parameter : javaagent";
        }

        byte[] codeBytes = getBytes(clazz, file);//获取字节数组
        // getBytes yields null only when the name ends neither in .jar nor .class, so this reports
        // an existing file with an unsupported suffix as not found.
        if(codeBytes==null) {
            throw new FileNotFoundException(file.getName());
        }
        // Replaces the definition of the already loaded clazz in place; the JVM throws instead if
        // the new bytes make changes it cannot apply.
        inst.redefineClasses(new ClassDefinition(clazz, codeBytes));
        return  "class : " + clazz.getName() + " reload success";
    }
    /**
     * 热加载class文件 可冗余
     *
     * @param clazz 需要热加载的Class对象
     * @return 热加载结果描述
     * @throws UnmodifiableClassException  clazz为常数
     * @throws ClassFormatError            class文件加载失败
     * @throws UnsupportedOperationException 热加载当前VM不支持修改的内容
     */
    public static String reload(Class<?> clazz, byte[] codeBytes) throws UnmodifiableClassException, ClassNotFoundException, IOException {

        if(inst == null) {
            return "check JVM start up parameter : javaagent";
        }

        // Unlike the File overload, a null array comes back as a message, not an exception.
        if(codeBytes==null) {
            return "check codeBytes";
        }
        inst.redefineClasses(new ClassDefinition(clazz, codeBytes));
        return  "class : " + clazz.getName() + " reload success";
    }

    public static byte[] getBytes(Class<?> cls,  File file) throws IOException, ClassNotFoundException {

        String name = file.getName();
        // The suffix test is case-sensitive: "lib.jar" reads the class entry for cls, "Foo.class"
        // reads the whole file, and "LIB.JAR" yields null.
        return  name.endsWith(".jar") ? bytesFromJarFile(cls, file):
                name.endsWith(".class") ? bytesFromClassFile(file):null;
    }
    private static byte[] bytesFromClassFile(File classFile) throws IOException {

        // The buffer is sized to the whole file so the class file is taken as a single byte array.
        byte[] ret = new byte[(int) classFile.length()];
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(classFile));
        try {
            bis.read(ret);
        } finally {
            try {
                bis.close();
            } catch (Exception e) {
                // A close failure is only printed, so it cannot replace the read's result or
                // exception.
                e.printStackTrace();
            }
        }
        return ret;
    }

    private static byte[] bytesFromJarFile(Class<?> cls, File file) throws IOException, ClassNotFoundException{
        JarFile jarFile = new JarFile(file);
        try {
            String name = cls.getName();
            // Turns the binary name into an entry path, e.g. com.a.B becomes com/a/B.class and
            // nested com.a.B$C becomes com/a/B$C.class.
            name = name.replaceAll("\\.", "/")+".class";
            JarEntry en = jarFile.getJarEntry(name);
            if(en==null) {
                // A jar without the entry is reported with the entry path, not the dotted class
                // name.
                throw new ClassNotFoundException(name);
            }
            // Sized from the uncompressed length recorded for the entry.
            byte[] ret = new byte[(int) en.getSize()];
            BufferedInputStream bis = new BufferedInputStream(jarFile.getInputStream(en));
            try {
                bis.read(ret);
            } finally {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ret;
        } finally {
            // In a finally block, so the jar is closed on ClassNotFoundException and read errors
            // as well.
            jarFile.close();
        }
    }
}
