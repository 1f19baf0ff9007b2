/*
 * Exposes GM commands over HTTP under one context path and answers with JSON text or HTML pages.
 * The constructor maps "module/cmd" keys to command metadata accepted by the predicate and builds
 * a formatter that turns each result kind into a ret_code/err_msg JSON object. handle wraps
 * doHandle, which strips the context, refuses everything unless Gm.isTest(), serves the page
 * prefixes, and otherwise parses GET query or POST body parameters, binds them to the command's
 * parameters and runs a GmProcedure inside a session. initHtml fills the page texts before they
 * are served; two of them are static and shared by all instances.
 */
package com.gallenia.serverex.gmbase.server;

import com.gallenia.serverex.common.Log;
import com.gallenia.serverex.gmbase.Gm;
import com.gallenia.serverex.gmbase.GmCmdCommonError;
import com.gallenia.serverex.gmbase.GmCmdResult;
import com.gallenia.serverex.gmbase.GmCmdResultFormatter;
import com.gallenia.serverex.gmbase.GmCmdResultVistor;
import com.gallenia.serverex.gmbase.GmCmdResultVistorR;
import com.gallenia.serverex.gmbase.GmProcedure;
import com.gallenia.serverex.gmbase.GmSession;
import com.gallenia.serverex.gmbase.Meta;
import com.gallenia.serverex.gmbase.Metas;
import com.gallenia.serverex.gmbase.Util;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

public class GmHttpServer implements HttpHandler {

	/**
	 * Matched with startsWith after the context is stripped, so both "INDEXHTML" and "INDEXHTMLx"
	 * serve the index page.
	 */
	private static final String INDEXHTML = "INDEXHTML";
	private static final String LEFTHTML = "LEFTHTML";
	private static final String RIGHTHTML = "RIGHTHTML";

	/**
	 * Static, so every instance's initHtml overwrites the same values read by the static getters.
	 */
	private static String rightHtml;
	private static String rightGmModuleHtml;
	private final String ip;
	private final int port;
	private final String context;
	/**
	 * Keys are module name, "/", command name, exactly as the metadata gives them; doHandle looks
	 * them up case-sensitively.
	 */
	private final Map<String, Meta.Cmd> cmdMap;
	private final GmCmdResultFormatter formatter;

	private String indexHtml;
	private String leftHtml;

	/**
	 * The context is normalized to start and end with "/", so "gm" becomes "/gm/", and null uses a
	 * built-in default path. When two commands produce the same key, the later one in the stream
	 * replaces the earlier.
	 */
	public GmHttpServer(String ip, int port, String context, Predicate<Meta.Cmd> predicate) {
		context = context == null ? "com/examplecorp/project/gs.gmbase" : context;
		if (!context.startsWith("/"))
			context = "/" + context;
		if (!context.endsWith("/"))
			context = context + "/";
		Map<String, Meta.Cmd> cmdMap = new HashMap<String, Meta.Cmd>();
		Metas.INSTANCE.allModules().stream().flatMap(module -> module.getCmds().stream()).filter(predicate)
				.forEach(cmd -> cmdMap.put(cmd.getModule().getName() + "/" + cmd.getName(), cmd));
		this.ip = ip;
		this.port = port;
		this.context = context;
		this.cmdMap = cmdMap;
		// LOGGER runs first, then the JSON builder: Exit reports the SUCCESS code with its
		// message, Exception reports UNKNOWN with the stack trace, and Ok adds "result" only when
		// non-null. Module-specific formatters are handed to this object through
		// registerFormatterImpl.
		this.formatter = new GmCmdResultFormatter(
				GmCmdResultVistor.LOGGER.andThen(new GmCmdResultVistorR<String>() {
					@Override
					public String visit(GmCmdResult.Exit r) {
						Map<String, Object> ret = new LinkedHashMap<String, Object>();
						ret.put("ret_code", GmCmdCommonError.SUCCESS.code);
						ret.put("err_msg", r.msg);
						return Util.toJson(ret, true, false);
					}

					@Override
					public String visit(GmCmdResult.Error r) {
						Map<String, Object> ret = new LinkedHashMap<String, Object>();
						ret.put("ret_code", r.code);
						ret.put("err_msg", r.msg);
						return Util.toJson(ret, true, false);
					}

					@Override
					public String visit(GmCmdResult.CommonError r) {
						Map<String, Object> ret = new LinkedHashMap<String, Object>();
						ret.put("ret_code", r.err.code);
						ret.put("err_msg", r.msg != null ? r.msg : r.err.msg);
						return Util.toJson(ret, true, false);
					}

					@Override
					public String visit(GmCmdResult.Exception r) {
						Map<String, Object> ret = new LinkedHashMap<String, Object>();
						ret.put("ret_code", GmCmdCommonError.UNKNOWN.code);
						ret.put("err_msg", Util.getExceptionStackTrace(r.exception));
						return Util.toJson(ret, true, false);
					}

					@Override
					public String visit(GmCmdResult.Ok r) {
						Map<String, Object> ret = new LinkedHashMap<String, Object>();
						ret.put("ret_code", GmCmdCommonError.SUCCESS.code);
						if (r.result != null)
							ret.put("result", r.result);
						return Util.toJson(ret, true, false);
					}
				}));
	}

	/**
	 * Cached pool whose threads are named gmhttp-thread-1, gmhttp-thread-2 and so on; the counter
	 * belongs to each returned executor.
	 */
	public static ExecutorService defaultExecutor() {
		AtomicInteger threadCount = new AtomicInteger();
		ThreadFactory tf = Executors.defaultThreadFactory();
		return Executors.newCachedThreadPool(r -> {
			Thread t = tf.newThread(r);
			t.setName("gmhttp-thread-" + threadCount.incrementAndGet());
			return t;
		});
	}
	
	public static String getRighthtml() {
		return rightHtml;
	}
	
	public static String getRightGmModuleHtml() {
		return rightGmModuleHtml;
	}

	/**
	 * A null ip binds the wildcard address, and backlog 0 lets the system pick its default. A null
	 * executor is replaced by defaultExecutor().
	 */
	public void start(ExecutorService executor) throws IOException {
		InetSocketAddress sa = ip == null ? new InetSocketAddress(port) : new InetSocketAddress(ip, port);
		HttpServer server = HttpServer.create(sa, 0);
		server.createContext(this.context, this);
		if (executor == null) {
			executor = defaultExecutor();
		}
		server.setExecutor(executor);
		server.start();
	}

	public String getContext() {
		return context;
	}

	/**
	 * Both parts are lowercased, so only keys stored in lowercase can be found this way.
	 */
	public Meta.Cmd getCmd(String module, String cmd) {
		return this.cmdMap.get(module.toLowerCase() + "/" + cmd.toLowerCase());
	}

	/**
	 * Any exception from doHandle is answered as an Exception result and logged; the exchange is
	 * closed in every case.
	 */
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			doHandle(exchange);
		} catch (Exception e) {
			response(exchange, new GmCmdResult.Exception(e));
			Log.error("Http", e);
		} finally {
			exchange.close();
		}
	}

	private void doHandle(HttpExchange exchange) throws Exception {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		// Removes the context prefix, then one trailing slash: "/gm/role/info/" under context
		// "/gm/" becomes "role/info".
		path = path.substring(this.context.length());

		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		// Outside test mode every request, including the pages, gets FORBID.
		if (!Gm.isTest()) {
			response(exchange, new GmCmdResult.CommonError(GmCmdCommonError.FORBID));
			return;
		}

		if (path.startsWith(GmHttpServer.INDEXHTML)) {
			responseHtml(exchange, indexHtml);
			return;
		}
		if (path.startsWith(GmHttpServer.LEFTHTML)) {
			responseHtml(exchange, leftHtml);
			return;
		}
		if (path.startsWith(GmHttpServer.RIGHTHTML)) {
			responseRightHtml(exchange, path);
			return;
		}

		Meta.Cmd cmd = cmdMap.get(path);
		if (cmd == null) {
			response(exchange, new GmCmdResult.CommonError(GmCmdCommonError.INVALID_CMD));
			return;
		}

		Map<String, String> httpparams = new HashMap<>();
		String method = exchange.getRequestMethod();
		// Each pair is split at its first "=", so "a=b=c" maps a to "b=c"; a pair without "=" is
		// logged and skipped, and a repeated name keeps its last value.
		if ("get".equalsIgnoreCase(method)) {
			String query = uri.getQuery();
			if (query != null) {
				String[] pairs = query.split("&");
				for (String pair : pairs) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2) {
						httpparams.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
					} else {
						Log.warn("http request query error. pair = " + pair + ", cmd = " + cmd.getFullName() + ", query = " + query);
					}
				}
			}
		} else if ("post".equalsIgnoreCase(method)) {
			InputStream in = exchange.getRequestBody();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String temp = null;
			while ((temp = reader.readLine()) != null) {
				String[] pairs = temp.split("&");
				for (String pair : pairs) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2) {
						httpparams.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
					} else {
						Log.warn("http request body error. pair = " + pair + ", cmd = " + cmd.getFullName() + ", httpparams = " + httpparams.toString());
					}
				}
			}
		}

		List<Meta.Param> paramlist = cmd.getParams();
		Object[] args = new Object[cmd.getParams().size()];

		// A Map-assignable parameter named "httpparams" receives the whole map, and an
		// HttpExchange-assignable one receives the exchange; any other parameter is looked up by
		// name and converted with Util.convert. A missing or unconvertible value answers
		// PARAM_ERROR naming the command and parameter, and nothing runs.
		for (int i = 0; i < args.length; i++) {
			Meta.Param param = paramlist.get(i);
			if (param.getType().isAssignableFrom(Map.class)) {
				if (param.getName().equals("httpparams")) {
					args[i] = httpparams;
					continue;
				}
			} else if (param.getType().isAssignableFrom(HttpExchange.class)) {
				args[i] = exchange;
				continue;
			}

			String value = httpparams.get(param.getName());
			if (value == null) {
				response(exchange, new GmCmdResult.CommonError(GmCmdCommonError.PARAM_ERROR,
						cmd.getFullName() + "[" + param.getName() + "] param required!!!"));
				return;
			}

			try {
				args[i] = Util.convert(value, param.getType());
			} catch (Exception e) {
				response(exchange, new GmCmdResult.CommonError(GmCmdCommonError.PARAM_ERROR,
						cmd.getFullName() + "[" + param.getName() + "] " + e.getMessage()));
				return;
			}
		}

		GmCmdResult result = null;
		// The session covers only the procedure run. A non-blank "roleid" is parsed with
		// Long.decode, so "0x10" gives 16; a bad value throws and becomes an exception result
		// through the catch.
		GmSession.init();
		try {
			String roleidstr = httpparams.get("roleid");
			if (roleidstr != null && !roleidstr.trim().isEmpty()) {
				GmSession.current().setRoleId(Long.decode(roleidstr.trim()));
			}

			GmProcedure p = new GmProcedure(cmd, args);
			// Commands flagged auto-transaction go through call(), others through process(); both
			// leave the outcome in getResult().
			if (cmd.isAutoTransaction()) {
				p.call();
			} else {
				p.process();
			}
			result = p.getResult();
		} catch (Throwable e) {
			result = GmCmdResult.exception(e);
		} finally {
			GmSession.destroy();
		}

		// Commands whose key starts with "exporthtml/" are answered as text/html from the result's
		// HTML form instead of JSON.
		if (path.startsWith("exporthtml/")) {
			responseHtml(exchange, result.getHtmlResult());
		} else {
			response(exchange, result);
		}
	}

	public void registerFormatterImpl(Meta.Module module, GmCmdResultVistorR<String> formatterImpl) {
		this.formatter.registerFormatterImpl(module, formatterImpl);
	}

	/**
	 * Status is always 200, so success or failure is carried only by ret_code in the body; send
	 * failures are logged.
	 */
	protected void response(HttpExchange exchange, GmCmdResult result) {
		String resultMsg = this.formatter.format(result);
		try {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/plain;charset=UTF-8");

			// 允许跨域访问
			responseHeaders.set("Access-Control-Allow-Origin", "*");

			exchange.sendResponseHeaders(200, 0); // 0 表示使用分块传输
			exchange.getResponseBody().write(resultMsg.getBytes(Charset.forName("UTF-8")));
		} catch (Throwable t) {
			Log.error("Http", t);
		}
	}

	/**
	 * Tries a file relative to the working directory first, then a classpath resource under the
	 * root by prefixing "/". Lines are rejoined with "\n", so every result ends in a newline; any
	 * failure prints the stack trace and returns an empty string.
	 */
	private String readHtml(String htmlFile) {
		try {
			BufferedReader br = null;

			File file = new File(htmlFile);
			if (file.exists()) {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			} else {
				htmlFile = "/" + htmlFile;
				br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(htmlFile), "UTF-8"));
			}

			StringBuilder sb = new StringBuilder();
			String line;
			System.out.println("GmHttpServer readHtml:" + htmlFile);
			try (BufferedReader in = br) {
				while ((line = in.readLine()) != null) {
					sb.append(line).append("\n");
				}
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The left page's REPLACELEFTHTML placeholder is replaced with the metadata's menu HTML;
	 * replaceAll treats "$" and "\" in that replacement text as special characters.
	 */
	public void initHtml() {
		this.indexHtml = readHtml("index.html");

		this.leftHtml = readHtml("left.html");
		this.leftHtml = this.leftHtml.replaceAll("REPLACELEFTHTML", Metas.INSTANCE.getLeftHtml());
		
		rightHtml = readHtml("right.html");
		rightGmModuleHtml = readHtml("rightGmModule.html");
	}

	/**
	 * Formats the result the same way response does but sends it as text/html.
	 */
	protected void responseHtml(HttpExchange exchange, GmCmdResult result) {
		String resultMsg = this.formatter.format(result);
		try {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/html;charset=UTF-8");

			// 允许跨域访问
			responseHeaders.set("Access-Control-Allow-Origin", "*");

			exchange.sendResponseHeaders(200, 0); // 0 表示使用分块传输
			exchange.getResponseBody().write(resultMsg.getBytes(Charset.forName("UTF-8")));
		} catch (Throwable t) {
			Log.error("Http", t);
		}
	}

	protected void responseHtml(HttpExchange exchange, String resultMsg) {
		try {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/html;charset=UTF-8");

			// 允许跨域访问
			responseHeaders.set("Access-Control-Allow-Origin", "*");

			exchange.sendResponseHeaders(200, 0); // 0 表示使用分块传输
			exchange.getResponseBody().write(resultMsg.getBytes(Charset.forName("UTF-8")));
		} catch (Throwable t) {
			Log.error("Http", t);
		}
	}

	/**
	 * Skips "RIGHTHTML" and one separator character, so "RIGHTHTML/role/info" looks up "role/info"
	 * and serves that command's right-hand page.
	 */
	private void responseRightHtml(HttpExchange exchange, String path) {
		path = path.substring(RIGHTHTML.length() + 1);
		Meta.Cmd cmd = cmdMap.get(path);
		if (cmd == null) {
			response(exchange, new GmCmdResult.CommonError(GmCmdCommonError.INVALID_CMD));
			return;
		}
		String resultMsg = cmd.getRightHtml();
		try {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/html;charset=UTF-8");

			// 允许跨域访问
			responseHeaders.set("Access-Control-Allow-Origin", "*");

			exchange.sendResponseHeaders(200, 0); // 0 表示使用分块传输
			exchange.getResponseBody().write(resultMsg.getBytes(Charset.forName("UTF-8")));
		} catch (Throwable t) {
			Log.error("Http", t);
		}
	}

}
