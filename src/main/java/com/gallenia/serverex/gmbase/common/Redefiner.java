/*
 * Two GM commands that hot-redefine already loaded classes from compiled class files through
 * `ClassRedefiner.reload`. Each returns the reload results joined by newlines. `reloadClasses`
 * scans every file in the reload directory. `reloadClassesByIndex` reads an "index" file in that
 * directory that maps class names to file paths.
 */
package com.gallenia.serverex.gmbase.common;

import com.gallenia.serverex.common.Log;
import com.gallenia.serverex.gmbase.Gm;
import com.gallenia.serverex.gmbase.annotation.Cmd;
import com.gallenia.serverex.hotfix.ClassRedefiner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@com.gallenia.serverex.gmbase.annotation.Module(showInClient = true, comment = "类重定义")
public class Redefiner {

	@Cmd(comment = "reloadClasses")
	public Object reloadClasses() throws ClassNotFoundException, UnmodifiableClassException, IOException {
		StringBuilder sb = new StringBuilder();
		// `listFiles` returns null when the reload path is not a readable directory, so
		// `requireNonNull` turns that case into a `NullPointerException`.
		for (File file : Objects.requireNonNull((new File(Gm.getScriptReloadPath()).listFiles()))) {
			String name = file.getName();
			if (name.endsWith(".class")) {
				Log.info("gm reload {} begin", name);

				// The file name minus ".class" is used as the binary class name, so
				// "com.a.Foo.class" must be named with its full package to resolve to `com.a.Foo`.
				Class<?> clazz = Class.forName(name.substring(0, name.length() - ".class".length()));
				if (clazz != null) {
					String result = ClassRedefiner.reload(clazz, file);
					sb.append(result).append("\n");
				} else {
					Log.error("gm reload {} not define", name);
				}
			}
		}
		return sb.toString();
	}

	@Cmd(comment = "reloadClassesByIndex")
	public Object reloadClassesByIndex() throws ClassNotFoundException, UnmodifiableClassException, IOException {
		StringBuilder sb = new StringBuilder();
		// Keyed by class name, so a class listed twice keeps its last path, and reload order
		// follows the map, not the file.
		HashMap<String, String> cName2fName = new HashMap<>();
		File file = new File(Gm.getScriptReloadPath(), "index");
		if (!file.exists()) {
			// A missing index file is reported as the reply text rather than thrown.
			return "File " + file.getPath() + " not exist";
		}

		try (FileReader fileReader = new FileReader(file);
				BufferedReader bufferedReader = new BufferedReader(fileReader);) {
			// 按行读取字符串
			String str = null;
			while ((str = bufferedReader.readLine()) != null) {
				// 每行格式为 类名=文件路径
				String[] strings = str.split("=");
				// Lines without exactly one '=' are skipped silently; e.g.
				// "com.a.Foo=/tmp/Foo.class" is kept, while a path containing '=' is dropped.
				if (strings.length == 2) {
					cName2fName.put(strings[0], strings[1]);
				}
			}

			for (Map.Entry<String, String> entry : cName2fName.entrySet()) {
				String className = entry.getKey();
				String fileName = entry.getValue();
				// A relative path resolves against the process working directory, not against the
				// reload path.
				File f = new File(fileName);
				Log.info("gm reload {} begin", className);

				Class<?> clazz = Class.forName(className);
				if (clazz != null) {
					String result = ClassRedefiner.reload(clazz, f);
					sb.append(result).append("\n");
				} else {
					Log.error("gm reload {} not define", className);
				}
			}
		} catch (Exception e) {
			// Any failure stops the remaining reloads and returns the exception text; classes
			// already redefined in this call stay redefined.
			e.printStackTrace();
			return e.toString();
		}

		return sb.toString();
	}
}
