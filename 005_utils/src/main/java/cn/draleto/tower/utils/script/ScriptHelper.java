/*
 * Runs a script as a child process in directory pwd, optionally through an interpreter, passing
 * parameters as command-line arguments, and lets ScriptOutputHandler wait for it and collect its
 * output. The generic overloads send the whole params object as one JSON argument, while the
 * List<Object> overloads send one argument per element. The shorter overloads supply a null
 * interpreter and a 30-second timeout.
 */
package cn.draleto.tower.utils.script;

import cn.draleto.tower.utils.common.JsonHelper;
import cn.draleto.tower.utils.exception.ScriptException;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ScriptHelper {

	public static <T> ScriptResult command(String pwd, String script, T params) throws ScriptException {
		return command(pwd, null, script, params);
	}

	public static <T> ScriptResult command(String pwd, String interpreter, String script, T params) throws ScriptException {
		return command(pwd, interpreter, script, params, 30);
	}

	/**
	 * With a null interpreter the script path itself is the program that runs, followed by one
	 * argument such as {"a":1}.
	 */
	public static <T> ScriptResult command(String pwd, String interpreter, String script, T params, int timeout) throws ScriptException {
		ProcessBuilder builder = new ProcessBuilder().directory(new File(pwd));
		List<String> command = Lists.newArrayList();
		if (interpreter != null) {
			command.add(interpreter);
		}
		command.add(script);
		String paramStr = JsonHelper.writeValueAsString(params);
		command.add(paramStr);
		builder.command(command);
		// On any OS whose name does not start with Linux, SHELL and PATH are set only in the
		// child's environment, not in this JVM's.
		if (!isLinux()) {
			builder.environment().put("SHELL", "/bin/bash");
			builder.environment().put("PATH", "/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin");
		}
		builder.redirectErrorStream(true);

		return ScriptOutputHandler.process(builder, timeout);
	}

	/**
	 * Java chooses this overload only when the argument's static type is List<Object>; a
	 * List<String> resolves to the generic overload and is passed as a single JSON array.
	 */
	public static ScriptResult command(String pwd, String script, List<Object> params) throws ScriptException {
		return command(pwd, null, script, params);
	}

	public static ScriptResult command(String pwd, String interpreter, String script, List<Object> params)
			throws ScriptException {
		return command(pwd, interpreter, script, params, 30);
	}

	public static ScriptResult command(String pwd, String interpreter, String script, List<Object> params, int timeout)
			throws ScriptException {
		ProcessBuilder builder = new ProcessBuilder().directory(new File(pwd));
		List<String> command = Lists.newArrayList();
		if (interpreter != null) {
			command.add(interpreter);
		}
		command.add(script);
		for (Object param : params) {
			String paramStr = JsonHelper.writeValueAsString(param);
			// objects and arrays are passed as JSON, everything else as plain text
			if (paramStr.startsWith("{") || paramStr.startsWith("[")) {
				command.add(paramStr);
			} else {
				// Scalars skip JSON quoting: test.mp3 serializes to "test.mp3", so the plain text
				// test.mp3 is passed instead.
				command.add(param.toString());
			}
		}

		builder.command(command);
		builder.redirectErrorStream(true);
		if (!isLinux()) {
			builder.environment().put("SHELL", "/bin/bash");
			builder.environment().put("PATH", "/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin");
		}

		return ScriptOutputHandler.process(builder, timeout);
	}

	public static boolean isLinux() {
		String os = System.getProperty("os.name");
		if (!os.startsWith("Linux")) {
			return false;
		}
		return true;
	}

	/**
	 * Sample call that passes a file name as plain text and a list of maps as a JSON array
	 * argument.
	 */
	public static void main(String[] args) throws ScriptException {
		Map<String, Object> objMap = Maps.newHashMap();
		objMap.put("name", "/opt/tmp/2.mp3");
		objMap.put("start", 2000);
		objMap.put("end", 6000);

		List<Object> params = Lists.newArrayList();
		params.add("test.mp3");
		params.add(Lists.newArrayList(objMap));
		ScriptResult result = ScriptHelper.command("/opt/tmp", "/usr/local/bin/python3", "CutBySeek.py", params);

		System.out.println(result);
	}
}
