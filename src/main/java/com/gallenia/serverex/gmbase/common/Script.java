/*
 * Runs an operations script: it loads the named class from the script run directory, creates it
 * with its no-argument constructor and runs it as a `Runnable` on the calling thread. The reply is
 * "succ" once `run` returns.
 */
package com.gallenia.serverex.gmbase.common;

import com.gallenia.serverex.common.Log;
import com.gallenia.serverex.gmbase.Gm;
import com.gallenia.serverex.gmbase.annotation.Cmd;
import com.gallenia.serverex.gmbase.annotation.Param;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

@com.gallenia.serverex.gmbase.annotation.Module(comment = "script")
// 运营脚本
public class Script {
	@Cmd(comment = "run script")
	public Object run(@Param(name = "clazzName", comment = "执行脚本") String clazzName) throws Exception {
		Log.info("script.run {} begin", clazzName);

		// A new class loader is made on each call, so a changed class file is picked up on the
		// next run; parent-first delegation still prefers any class of that name already visible
		// to the parent loader.
		Class<?> clazz = Class.forName(clazzName, true,
				URLClassLoader.newInstance(new URL[] { new File(Gm.getScriptRunPath()).toURI().toURL() }));
		// The class must implement `Runnable`, or this cast throws `ClassCastException`.
		Runnable task = (Runnable) clazz.getDeclaredConstructor().newInstance();
		task.run();

		Log.info("script.run {} succ", clazzName);
		return "succ";
	}
}
