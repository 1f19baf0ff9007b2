/*
 * Turns a result into text with the visitor registered for its command's module. It falls back to
 * the default visitor when the result has no command or when nothing is registered for its module.
 */
package com.gallenia.serverex.gmbase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GmCmdResultFormatter {
    private final GmCmdResultVistorR<String> defaultFormatterImpl;
    /**
     * A concurrent map, so modules can be registered while other threads format; a later
     * registration for the same module replaces the earlier one.
     */
    private final Map<Meta.Module, GmCmdResultVistorR<String>> formatterImplMap = new ConcurrentHashMap<>();

    public GmCmdResultFormatter(GmCmdResultVistorR<String> defaultImpl) {
        defaultFormatterImpl = defaultImpl;
    }

    public void registerFormatterImpl(Meta.Module module, GmCmdResultVistorR<String> formatterImpl) {
        formatterImplMap.put(module, formatterImpl);
    }

    public String format(GmCmdResult r) {
        GmCmdResultVistorR<String> impl = null;
        Meta.Cmd cmd = r.getCmd();
        if (cmd != null) {
            impl = formatterImplMap.get(cmd.getModule());
        }
        if (impl == null) {
            impl = defaultFormatterImpl;
        }
        return r.accept(impl);
    }
}
