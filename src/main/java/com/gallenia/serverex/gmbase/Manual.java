/*
 * Builds the plain-text help pages for GM clients from module and command metadata in Metas. Lines
 * end with CRLF and columns are separated by tabs.
 */
package com.gallenia.serverex.gmbase;

public class Manual {

	public static String welcome() {
		return "welcome! If the following message is unreadable. \r\n"
				+ "\tUse [admin setselfcharset XXX] XXX is GBK or UTF-8 \r\n" + "help [moduleName] [cmdName]  查看某个模块的某条命令的详细信息\r\n"
				+ "\tmoduleName 模块名称\r\n" + "\tcmdName 命令名称\r\n" + "--------------\r\n"
				+ "help -all   列出所有模块\r\n";
	}

	/**
	 * Embeds the help for role.addmoney as its worked example. If that command is not registered,
	 * getCmd returns null and string concatenation inserts the text "null".
	 */
	static String getHelp() {
		return "[moduleName] [cmdName] [arg1] [arg2] ... 执行GM命令\r\n" + "\tmoduleName 模块名称\r\n" + "\targ1 arg2 ... "
				+ " 参数列表\r\n" + "\t示例如下：\r\n" + "\t\trole addmoney 123456 100\r\n" + "\t<<------------\r\n"
				+ getCmd("role.addmoney") + "\r\n" + "\t------------>>>\r\n";
	}

	static String getAllModule() {
		StringBuilder sb = new StringBuilder();
		sb.append("模块名称" + "\t说明").append("\r\n");
		Metas.INSTANCE.allModules().forEach((moduleMeta) -> {
			sb.append(moduleMeta.getName() + "\t" + moduleMeta.getComment()).append("\r\n");
		});
		return sb.toString();
	}

	/**
	 * The lookup is case-insensitive through Metas, but each row prints the module name as the
	 * caller typed it. Returns null for an unknown module.
	 */
	static String getModule(String module) {
		Meta.Module moduleMeta = Metas.INSTANCE.getModule(module);
		if (moduleMeta == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("GM命令" + "\t\t\t说明").append("\r\n");
		moduleMeta.getCmds().forEach((cmdMeta) -> {
			sb.append(module + " " + cmdMeta.getName() + "\t\t" + cmdMeta.getComment()).append("\r\n");
		});
		return sb.toString();
	}

	/**
	 * The key has the form "module.cmd" and matches a command's full name in any case. The table
	 * lists each parameter's name, simple type name and comment.
	 */
	static String getCmd(String cmd) {
		Meta.Cmd cmdMeta = Metas.INSTANCE.getCmd(cmd);
		if (cmdMeta == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(cmdMeta.getModule().getName()).append(" ").append(cmdMeta.getName()).append("\t")
				.append(cmdMeta.getComment()).append("\r\n\r\n");

		sb.append("\t").append("参数").append("\t").append("类型").append("\t").append("说明").append("\r\n");
		cmdMeta.getParams().forEach((paramMeta) -> {
			sb.append("\t").append(paramMeta.getName()).append("\t").append(paramMeta.getType().getSimpleName())
					.append("\t").append(paramMeta.getComment()).append("\r\n");
		});

		return sb.toString();
	}

}
