/*
 * Holds reflective metadata for GM commands. A Module wraps a class carrying the Module annotation
 * and owns its Cmds; each Cmd pairs an annotated method with the instance it belongs to and an
 * ordered list of Params. Names come from the annotations and fall back to the Java names through
 * Metas.getName. Metas builds these objects during registration, and the HTML methods render a
 * module's menu entry and a command's input form for the HTTP console.
 */
package com.gallenia.serverex.gmbase;

import com.gallenia.serverex.gmbase.server.GmHttpServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Meta {

	public static class Param {
		private final com.gallenia.serverex.gmbase.annotation.Param annotation;
		private final String name;
		private final Class<?> type;

		public Param(com.gallenia.serverex.gmbase.annotation.Param annotation, String name, Class<?> type) {
			this.annotation = annotation;
			// An empty annotation name falls back to the reflected parameter name, which is arg0,
			// arg1 and so on unless the classes were compiled with -parameters.
			this.name = Metas.getName(annotation.name(), name);
			this.type = type;
		}

		public boolean isArray() {
			return type.isArray();
		}

		public com.gallenia.serverex.gmbase.annotation.Param getAnnotation() {
			return annotation;
		}

		public String getName() {
			return name;
		}

		public String getComment() {
			return annotation.comment();
		}

		public Class<?> getType() {
			return type;
		}
	}

	public static class Cmd {
		private final Module module;
		private final com.gallenia.serverex.gmbase.annotation.Cmd annotation;
		private final String fullName;
		private final String name;
		private final List<Param> params = new ArrayList<>();
		/**
		 * The module instance created once during registration, shared by every Cmd of that
		 * module.
		 */
		private final Object obj;
		private final Method method;

		public Cmd(Module module, com.gallenia.serverex.gmbase.annotation.Cmd annotation, Object obj, Method method) {
			this.module = module;
			this.annotation = annotation;
			String name = Metas.getName(annotation.name(), method.getName());
			// Example: method addMoney with no annotation name in module "role" gives name
			// "addMoney" and full name "role.addMoney". Metas lowercases it only for its lookup
			// keys.
			this.fullName = module.getName() + "." + name;
			this.name = name;
			this.obj = obj;
			this.method = method;
		}

		public void addParam(Param param) {
			this.params.add(param);
		}

		public Module getModule() {
			return module;
		}

		public com.gallenia.serverex.gmbase.annotation.Cmd getAnnotation() {
			return annotation;
		}

		public String getFullName() {
			return fullName;
		}

		public String getName() {
			return name;
		}

		public boolean isAutoTransaction() {
			return annotation.autoTransaction();
		}

		/**
		 * Inherit on the command means the module annotation's level is used, and any other value
		 * overrides it. The module's value is returned as is, even when that is Inherit.
		 */
		public AuthLevel getAuthLevel() {
			return annotation.authlevel() == AuthLevel.Inherit ? module.annotation.authlevel()
					: annotation.authlevel();
		}

		public final boolean disableShowInClient() {
			return annotation.disableShowInClient();
		}

		public String getComment() {
			return annotation.comment();
		}

		public List<Param> getParams() {
			return params;
		}

		public Object getObj() {
			return obj;
		}

		public Method getMethod() {
			return method;
		}

		@SuppressWarnings("unused")
		private boolean verifyParam() {
			return true;
		}

		/**
		 * Builds a POST form whose action is /gs.gmbase/<module>/<cmd>, with one text input named
		 * after each parameter. It then puts that form in place of the BODYBODY placeholder in the
		 * template from GmHttpServer.
		 */
		public String getRightHtml() {
			boolean isrolelogin = false;

			StringBuilder sb = new StringBuilder();
			// Heading and subheading are left out when the annotation's name or comment is empty;
			// the menu instead falls back to the comment.
			if (!annotation.name().isEmpty()) {
				sb.append("<h3>").append(annotation.name()).append("</h3>").append("\n");
			}
			if (!annotation.comment().isEmpty()) {
				sb.append("<h5>").append(annotation.comment()).append("</h5>").append("\n");
			}
			sb.append("<form id=\"myForm\" action=\"/gs.gmbase/" + module.getName() + "/" + name + "\"")
					.append(" method=\"post\" name=\"" + name + "\">").append("\n");
			sb.append("<p class=\"text\">\n");

			if (isrolelogin) {
				sb.append("<strong> roleid: </strong>").append("<input type=\"text\" value=\"\" name=\"roleid\">")
						.append("<span>(comment:角色ID)</span>").append("<br/>\n");
			}

			for (Param param : params) {
				sb.append("<strong>").append(param.getName()).append(":").append("</strong>\n");
				String combobox = "";
				if (combobox.isEmpty()) {
					sb.append("<input type=\"text\" value=\"\" name=\"" + param.getName() + "\">").append(" ");
					if (!param.annotation.comment().isEmpty()) {
						sb.append("<span>(comment:" + param.annotation.comment() + ")</span>");
					}
				} else {
					sb.append("<select  name=\"" + param.getName() + "\" onchange=\"document.getElementById('"
							+ param.getName() + "').value=this.value\">").append("\n");
					String[] kvs = combobox.split(";");
					for (String kv : kvs) {
						String[] s = kv.split(",");
						sb.append("<option value=\"" + s[1].trim() + "\">" + s[0].trim() + "</option>").append("\n");
					}
					sb.append("</select>");
					if (!param.annotation.comment().isEmpty()) {
						sb.append("<span>(comment:" + param.annotation.comment() + ")</span>");
					}
				}

				sb.append("<br/>\n");
			}
			sb.append("</p>");
			return GmHttpServer.getRightGmModuleHtml().replace("BODYBODY", sb.toString());
		}
	}

	public static class Module {
		private final Class<?> type;
		private final com.gallenia.serverex.gmbase.annotation.Module annotation;
		private final String name;
		private final List<Cmd> cmds = new ArrayList<>();

		/**
		 * For a type without the Module annotation, getModuleName throws NullPointerException, so
		 * no Module is built.
		 */
		public Module(Class<?> type) {
			this.type = type;
			this.annotation = type.getAnnotation(com.gallenia.serverex.gmbase.annotation.Module.class);
			this.name = Metas.getModuleName(type);
		}

		public void addCmd(Cmd cmd) {
			this.cmds.add(cmd);
		}

		public Class<?> getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		public AuthLevel getAuthLevel() {
			return annotation.authlevel();
		}

		public String getComment() {
			return annotation.comment();
		}

		/**
		 * Returns the live list that Metas appends to, in the order getMethods reported the
		 * methods.
		 */
		public List<Cmd> getCmds() {
			return cmds;
		}

		public final boolean showInClient() {
			return annotation.showInClient();
		}

		/**
		 * i only makes each module's checkbox id unique, e.g. folder0 and folder1, so each label
		 * toggles its own list.
		 */
		public String getLeftHtml(int i) {
			StringBuilder sb = new StringBuilder();
			sb.append("     <li>").append("\n");
			String title = annotation.name();
			if (title.isEmpty()) {
				title = annotation.comment();
			}
			sb.append("         <label for=\"folder" + i + "\">").append(title)
					.append("</label> <input type=\"checkbox\"  id=\"folder" + i + "\"/>").append("\n");
			sb.append("             <ol>").append("\n");
			// The TreeMap sorts the menu by command name, because getMethods has no fixed order.
			// Two commands with the same name keep only the later one here.
			Map<String, Cmd> sortedCmds = new TreeMap<>();
			for (Cmd cmd : cmds) {
				sortedCmds.put(cmd.getName(), cmd);
			}
			for (Cmd cmd : sortedCmds.values()) {
				String cmdtitle = cmd.getAnnotation().name();
				if (cmdtitle.isEmpty()) {
					cmdtitle = cmd.getAnnotation().comment();
				}
				sb.append("             <li class=\"file\"><a href=\"RIGHTHTML/").append(name).append("/")
						.append(cmd.getName()).append("\" target=\"right\">").append(cmdtitle).append("</a></li>")
						.append("\n");
			}
			sb.append("             </ol>").append("\n");
			sb.append("     </li>").append("\n");
			return sb.toString();
		}

	}

}
