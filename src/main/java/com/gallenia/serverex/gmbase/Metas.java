/*
 * Singleton registry that maps lower-cased module names, full command names (module.cmd) and Csi
 * method names to their metadata, giving case-insensitive lookup. registerModule instantiates an
 * annotated class and scans its public methods through resolveCmd and resolveParam. The
 * LinkedHashMaps keep registration order for listings and for the HTML menu.
 */
package com.gallenia.serverex.gmbase;

import com.gallenia.serverex.gmbase.annotation.Cmd;
import com.gallenia.serverex.gmbase.annotation.Csi;
import com.gallenia.serverex.gmbase.annotation.Param;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public enum Metas {

    INSTANCE;

    private Map<String, Meta.Module> name2moduleMap = new LinkedHashMap<>();
    private Map<String, Meta.Cmd> name2cmdMap = new LinkedHashMap<>();
    private Map<String, Meta.Cmd> name2csiMap = new LinkedHashMap<>();

    public static String getModuleName(Class<?> moduleClazz) {
        com.gallenia.serverex.gmbase.annotation.Module module = moduleClazz.getAnnotation(com.gallenia.serverex.gmbase.annotation.Module.class);
        Objects.requireNonNull(module, "Module Annotation is Null");
        return getName(module.name(), moduleClazz.getSimpleName());
    }

    /**
     * A null or empty name gives the default, e.g. ("", "Role") returns "Role".
     */
    static String getName(String name, String defaultName) {
        if (name == null || name.isEmpty())
            return defaultName;
        return name;
    }

    public Collection<Meta.Module> allModules() {
        return name2moduleMap.values();
    }

    public Meta.Module getModule(Class<?> moduleClazz) {
        return this.getModule(getModuleName(moduleClazz));
    }

    /**
     * Any case works: "Role" and "ROLE" both find key "role". A null name throws
     * NullPointerException.
     */
    public Meta.Module getModule(String name) {
        return name2moduleMap.get(name.toLowerCase());
    }

    public Meta.Cmd getCmd(String name) {
        return name2cmdMap.get(name.toLowerCase());
    }

    public Meta.Cmd getCsi(String name) {
        return name2csiMap.get(name.toLowerCase());
    }

    public void registerModule(Class<?> clazz) {
        Meta.Module moduleMeta = new Meta.Module(clazz);
        // The module is stored before the class is instantiated, so a failure below leaves it
        // listed. Registering the same name again replaces the module, but older command keys that
        // are not redefined stay in the maps.
        name2moduleMap.put(moduleMeta.getName().toLowerCase(), moduleMeta);

        try {
            Csi csi = clazz.getAnnotation(Csi.class);
            // Needs an accessible no-argument constructor; this one instance serves every command
            // of the module.
            Object obj = clazz.getDeclaredConstructor().newInstance();
            // getMethods returns public methods, inherited ones included, in no fixed order; only
            // those with the Cmd annotation become commands.
            Method[] methods = clazz.getMethods();
            for (Method method : methods) {
                final Meta.Cmd cmdMeta = resolveCmd(method, obj, moduleMeta);
                if (cmdMeta != null) {
                    moduleMeta.addCmd(cmdMeta);
                    name2cmdMap.put(cmdMeta.getFullName().toLowerCase(), cmdMeta);
                    // The key is the Java method name, not the command name. Method addMoney with
                    // command name "add" in module "role" is found as "role.add" by getCmd but as
                    // "addmoney" by getCsi.
                    if (csi != null)
                        name2csiMap.put(method.getName().toLowerCase(), cmdMeta);
                }

            }
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            // Only reflection failures are wrapped. Exceptions from resolveCmd pass through
            // unchanged, after any earlier commands are already registered.
            throw new RuntimeException("注册的GM class错误:" + clazz.getName(), e);
        }
    }

    public Meta.Cmd resolveCmd(Method method, Object obj, Meta.Module moduleMeta) {
        Cmd cmd = method.getAnnotation(Cmd.class);
        if (cmd == null)
            return null;

        final Meta.Cmd cmdMeta = new Meta.Cmd(moduleMeta, cmd, obj, method);
        Parameter[] parameters = method.getParameters();
        // The last-index flag lets resolveParam accept an array only in the final position, like
        // varargs.
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];

            cmdMeta.addParam(resolveParam(parameter, i == parameters.length - 1));
        }

        return cmdMeta;
    }

    private Meta.Param resolveParam(Parameter parameter, boolean endOfParams) {
        if (parameter.getType().isArray() && !endOfParams)
            throw new IllegalStateException("Only the last params can be array");
        Param param = parameter.getAnnotation(Param.class);
        // Every parameter of a command method needs the Param annotation; otherwise registration
        // fails here.
        Objects.requireNonNull(param, "Param Annotation is Null");
        return new Meta.Param(param, parameter.getName(), parameter.getType());
    }

    public String getLeftHtml() {
        int i = 0;
        StringBuilder sb = new StringBuilder();
        // Counter i gives each module's menu block its own checkbox id, in registration order.
        for (Meta.Module module : INSTANCE.name2moduleMap.values()) {
            sb.append(module.getLeftHtml(i));
            i++;
        }
        return sb.toString();
    }

}
