/*
 * Parses and runs GM command lines. exec logs the input with the current session's account and
 * role, splits it on whitespace, and answers quit/exit, help and module-only lookups from Manual.
 * Otherwise it resolves "module.cmd" in Metas, checks the session's AuthLevel unless the server is
 * in test mode, checks the argument count, and passes the remaining words to execute. execute
 * converts each word to its declared parameter type, packing trailing words into an array when the
 * last parameter is an array. It then runs the command through GmProcedure or a caller-supplied
 * function and returns each failure as a GmCmdResult rather than throwing it.
 */
package com.gallenia.serverex.gmbase;

import com.gallenia.serverex.common.Log;

import java.lang.reflect.Array;
import java.util.function.BiFunction;

public class GmCmd {

    public static GmCmdResult exec(String cmdline) {
        // A null line is treated as empty, and it then ends in the blank-input check below.
        if (cmdline == null) {
            cmdline = "";
        }
        Log.info("GM input(gmAccount=" + GmSession.current().getGmAccount() + ", roleId=" + GmSession.current().tryGetRoleid() +"):" + cmdline);

        // Trimming first keeps a leading space from producing an empty first word; an empty line
        // splits into one empty word, which the next check catches.
        String[] args = cmdline.trim().split("\\s+");
        if (args.length == 0) {
            return GmCmdResult.success(null);
        }
        if (args.length == 1 && (args[0] == null || args[0].isEmpty())) {
            return GmCmdResult.success(null);
        }
        // Only the module word is lowercased, so module lookups use lower case while command and
        // parameter words keep their case.
        args[0] = args[0].toLowerCase();
        if ("quit".equalsIgnoreCase(args[0]) || "exit".equalsIgnoreCase(args[0])) {
            return GmCmdResult.exit();
        }
        if ("help".equalsIgnoreCase(args[0])) {
            // "help" alone returns the general manual, "help -all" lists all modules, "help m"
            // describes module m, and "help m c" describes m.c; words after the third are ignored.
            if (args.length == 1) {
                return GmCmdResult.success (Manual.getHelp());
            }

            String moduleName = args[1];
            if ("-all".equalsIgnoreCase(moduleName)) {
                return GmCmdResult.success(Manual.getAllModule());
            }

            if (args.length == 2) {
                String result = Manual.getModule(moduleName);
                if (result != null) {
                    return GmCmdResult.success(result);
                } else {
                    return GmCmdResult.error("模块" + moduleName + "没有找到");
                }
            }

            String cmdName = args[2];
            cmdName = moduleName + "." + cmdName;
            String result = Manual.getCmd (cmdName);
            if (result != null) {
                return GmCmdResult.success(result);
            } else {
                return GmCmdResult.error("模块" + moduleName + "方法" + cmdName + "没有找到");
            }
        }

        String moduleName = args[0];
        // A bare module name shows that module's manual instead of running anything.
        if (args.length == 1) {
            String result = Manual.getModule(moduleName);
            if (result != null) {
                return GmCmdResult.success(result);
            } else {
                return GmCmdResult.error("模块" + moduleName + "没有找到");
            }
        }

        String cmdName = args[1];
        String fullCmdName = moduleName + "." + cmdName;
        Meta.Cmd cmdMeta = Metas.INSTANCE.getCmd(fullCmdName);
        if (cmdMeta == null) {
            return GmCmdResult.error("模块" + moduleName + "方法" + cmdName + "没有找到");
        }
        // Test servers skip this check; otherwise a session whose level ranks below the command's
        // declared level is refused.
        if (!Gm.isTest() && GmSession.current().getAuthLevel().lessThan (cmdMeta.getAuthLevel())) {
            return GmCmdResult.error("权限不足");
        }
        // The counts leave out the module and command words.
        int standardParamsLength = cmdMeta.getParams().size();
        int realParamLength = args.length - 2;
        if (realParamLength != standardParamsLength) {
            // A count mismatch is allowed only when the last parameter is an array and all the
            // other parameters are given. Example: for (int, String[]), "m c 5" gives 1 argument
            // and passes because 1 >= 2 - 1, while "m c" gives 0 and fails.
            if (standardParamsLength == 0 || !cmdMeta.getParams().get(standardParamsLength - 1).isArray() || realParamLength < standardParamsLength - 1) {
                String ret = "模块" + moduleName + "方法" + cmdName + "参数个数错误\r\n";
                ret += Manual.getCmd (fullCmdName);
                return GmCmdResult.error(ret);
            }
        }
        String[] params = new String[args.length - 2];
        System.arraycopy(args, 2, params, 0, params.length);
        return execute(cmdMeta, params, false);
    }

    /**
     * @param cmdMeta: command meta
     * @param args: param
     * @param defaultValueIfNull: 为null是否设置为默认值
     */
    public static GmCmdResult execute(Meta.Cmd cmdMeta, String[] args, boolean defaultValueIfNull) {
        // Builds one value per declared parameter. A conversion failure returns an error holding
        // the stack trace and the command's manual, and any other exception, including one thrown
        // by the procedure, becomes an exception result.
        Object[] params = new Object[cmdMeta.getParams().size()];

        try {
            for (int i = 0; i < cmdMeta.getParams().size(); ++i) {
                Class<?> clz = cmdMeta.getParams().get(i).getType();
                String arg = null;
                // When args is shorter than the parameter list, arg stays null and is then passed
                // to convertOrDefault or convert, as defaultValueIfNull selects.
                if (args.length > i) {
                    arg = args[i];
                }

                try {
                    // Only the last parameter gets this packing; an array-typed parameter in any
                    // other position takes a single word.
                    if (clz.isArray() && i == params.length - 1) {
                        Class<?> componentType = clz.getComponentType();
                        // The array takes every word from position i on. With 2 parameters and 4
                        // words, length is 4 - 2 + 1 = 3 (words 1 to 3); with 2 parameters and 1
                        // word it is 0, an empty array.
                        int length = args.length - params.length + 1;
                        Object array = Array.newInstance(componentType, length);
                        for (int j = 0; j < length; ++j) {
                            String arrayArg = args[i + j];
                            if (defaultValueIfNull) {
                                Array.set(array, j, Util.convertOrDefault(arrayArg, componentType));
                            } else {
                                Array.set(array, j, Util.convert(arrayArg, componentType));
                            }
                        }
                        params[i] = array;
                    } else {
                        if (defaultValueIfNull) {
                            params[i] = Util.convertOrDefault(arg, clz);
                        } else {
                            params[i] = Util.convert(arg, clz);
                        }
                    }
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(Util.getExceptionStackTrace(e));
                    sb.append("\r\n");
                    sb.append(Manual.getCmd(cmdMeta.getFullName()));
                    return GmCmdResult.error(sb.toString());
                }
            }
            GmProcedure p = new GmProcedure (cmdMeta, params);
            // Auto-transaction commands go through call() and others through process(); in both
            // cases the result is read back from the procedure.
            if (cmdMeta.isAutoTransaction()) {
                p.call();
            } else {
                p.process();
            }
            return p.getResult();
        } catch (Exception e) {
            return GmCmdResult.exception(e);
        }
    }

    /**
     * Same conversion as the overload above, but the converted parameters go to func instead of a
     * GmProcedure, and func's result is returned as it is; an exception from func becomes an
     * exception result.
     */
    public static GmCmdResult execute(Meta.Cmd cmdMeta, String[] args, boolean defaultValueIfNull, BiFunction<Meta.Cmd, Object[], GmCmdResult> func) {
        Object[] params = new Object[cmdMeta.getParams().size()];

        try {
            for (int i = 0; i < cmdMeta.getParams().size(); ++i) {
                Class<?> clz = cmdMeta.getParams().get(i).getType();
                String arg = null;
                if (args.length > i) {
                    arg = args[i];
                }

                try {
                    if (clz.isArray() && i == params.length - 1) {
                        Class<?> componentType = clz.getComponentType();
                        int length = args.length - params.length + 1;
                        Object array = Array.newInstance(componentType, length);
                        for (int j = 0; j < length; ++j) {
                            String arrayArg = args[i + j];
                            if (defaultValueIfNull) {
                                Array.set(array, j, Util.convertOrDefault(arrayArg, componentType));
                            } else {
                                Array.set(array, j, Util.convert(arrayArg, componentType));
                            }
                        }
                        params[i] = array;
                    } else {
                        if (defaultValueIfNull) {
                            params[i] = Util.convertOrDefault(arg, clz);
                        } else {
                            params[i] = Util.convert(arg, clz);
                        }
                    }
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(Util.getExceptionStackTrace(e));
                    sb.append("\r\n");
                    sb.append(Manual.getCmd(cmdMeta.getFullName()));
                    return GmCmdResult.error(sb.toString());
                }
            }
            return func.apply(cmdMeta, params);
        } catch (Exception e) {
            return GmCmdResult.exception(e);
        }
    }
}
