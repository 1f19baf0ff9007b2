/*
 * Builds a nested list of maps describing each module returned by `Metas.INSTANCE.allModules()`,
 * with its commands and each command's parameters, as plain name/comment/type entries. The result
 * is returned to the caller as the command's reply.
 */
package com.gallenia.serverex.gmbase.common;

import com.gallenia.serverex.gmbase.Metas;
import com.gallenia.serverex.gmbase.annotation.Cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@com.gallenia.serverex.gmbase.annotation.Module(showInClient = false, comment = "meta")
public class Meta {

	@Cmd(comment = "getmodules", autoTransaction = false)
	public Object getModules() {
		// Nesting is module → "cmds" → "params", and each level is a fresh `HashMap`, so key order
		// in the reply is not fixed.
		List<Object> modules = new ArrayList<Object>();
		Metas.INSTANCE.allModules().forEach(m -> {
			Map<String, Object> module = new HashMap<String, Object>();
			module.put("name", m.getName());
			module.put("comment", m.getComment());
			List<Object> cmds = new ArrayList<Object>();
			m.getCmds().forEach(c -> {
				Map<String, Object> cmd = new HashMap<String, Object>();
				cmd.put("name", c.getName());
				cmd.put("comment", c.getComment());
				List<Object> params = new ArrayList<Object>();
				c.getParams().forEach(p -> {
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("name", p.getName());
					param.put("comment", p.getComment());
					// Only the simple class name is sent, e.g. "String" or "long", so two
					// parameter types that share a simple name look the same.
					param.put("type", p.getType().getSimpleName());
					params.add(param);
				});
				cmd.put("params", params);
				cmds.add(cmd);
			});
			module.put("cmds", cmds);
			modules.add(module);
		});
		return modules;
	}

}
