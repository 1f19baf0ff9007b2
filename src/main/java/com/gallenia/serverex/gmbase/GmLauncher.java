/*
 * Builds a one-shot launcher for the GM command service. Fluent setters record ports, script
 * paths, a package to scan and logging predicates. start then pushes the script settings into Gm,
 * registers the built-in and scanned command modules in the shared Metas registry, and opens a
 * telnet listener, a custom-service listener and an HTTP server for each positive port. An
 * AtomicBoolean shared by most setters and start fixes the order: configuration comes first, and
 * start may run once. Each socket listener runs on its own AcceptThread, which hands every
 * accepted connection to a new per-connection server object.
 */
package com.gallenia.serverex.gmbase;

import com.gallenia.serverex.common.Log;
import com.gallenia.serverex.dbtool.DbTool;
import com.gallenia.serverex.gmbase.common.Admin;
import com.gallenia.serverex.gmbase.common.Db;
import com.gallenia.serverex.gmbase.common.Redefiner;
import com.gallenia.serverex.gmbase.common.Script;
import com.gallenia.serverex.gmbase.server.CustomServiceServer;
import com.gallenia.serverex.gmbase.server.GmHttpServer;
import com.gallenia.serverex.gmbase.server.TelnetServer;
import com.gallenia.serverex.hotfix.ClassRedefiner;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import pcore.db.DbConf;
import pcore.io.Protocol;

public class GmLauncher {

	private boolean isTest;
	private int gmport;
	private int csport;

	private int httpport;
	private ExecutorService httpExecutor;
	private String httpContext;

	private String autoScanGmPackage;
	private String protocolPackagePrefixName;
	private Predicate<String> showProtocolPredicate;
	private Predicate<Protocol> protocolLogPredicate;

	/**
	 * Set once by start; setters that call checkNotStart fail with IllegalStateException after
	 * that.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);

	private String scriptReloadPath = "reload";
	private String scriptRunPath = "script";
	private String scriptCodePath = "script";
	private String scriptCompileClassPath = "gsd.jar";

    /**
     * Standalone entry point that prepares a database whose storage type is "pdb" and installs
     * class redefinition. It adds a fixed "admin" account when the gm.admin system property is
     * set. Ports come from gm.gmport, gm.csport and gm.httpport, with defaults 8801, 8802 and
     * 8803.
     */
    public static void main(String [] args) throws Exception {
        JsonObject storage = new JsonObject();
        storage.addProperty("type", "pdb");
        DbTool.getInstance().start(new DbConf(storage, 1));
        ClassRedefiner.install();
        if (System.getProperty("gm.admin") != null) {
            Admin.addFixedAccount("admin", System.getProperty("gm.admin"));
        }
        new GmLauncher().test(Boolean.getBoolean("gm.test"))
                .gmport(Integer.getInteger("gm.gmport", 8801))
                .csport(Integer.getInteger("gm.csport", 8802))
                .httpport(Integer.getInteger("gm.httpport", 8803))
                .autoScanGmPackage(System.getProperty("gm.scan"))
                .httpContext("gs.gmbase")
                .start();
        // After start the main thread only waits 30 minutes and then returns.
        TimeUnit.MINUTES.sleep(30);
	}

	private void checkNotStart() {
		if (started.get()) {
			throw new IllegalStateException("Gm has started...");
		}
	}

	public GmLauncher test(boolean isTest) {
		checkNotStart();
		this.isTest = isTest;
		return this;
	}

	public GmLauncher gmport(int gmport) {
		checkNotStart();
		this.gmport = gmport;
		return this;
	}

	public GmLauncher csport(int csport) {
		checkNotStart();
		this.csport = csport;
		return this;
	}

	public GmLauncher httpport(int httpport) {
		checkNotStart();
		this.httpport = httpport;
		return this;
	}

	public GmLauncher httpExecutor(ExecutorService executor) {
		checkNotStart();
		this.httpExecutor = executor;
		return this;
	}

	public GmLauncher httpContext(String httpContext) {
		checkNotStart();
		this.httpContext = httpContext;
		return this;
	}

	public GmLauncher autoScanGmPackage(String autoScanGmPackage) {
		checkNotStart();
		this.autoScanGmPackage = autoScanGmPackage;
		return this;
	}

	/**
	 * Has no started check, because it writes straight into the shared Metas registry; it works
	 * before or after start.
	 */
	public GmLauncher registerModule(Class<?> clazz) {
		Metas.INSTANCE.registerModule(clazz);
		return this;
	}

	public GmLauncher protocolPackagePrefixName(String protocolPackagePrefixName) {
		checkNotStart();
		this.protocolPackagePrefixName = protocolPackagePrefixName;
		return this;
	}

	public GmLauncher showProtocolPredicate(Predicate<String> showProtocolPredicate) {
		checkNotStart();
		this.showProtocolPredicate = showProtocolPredicate;
		return this;
	}

	public GmLauncher protocolLogPredicate(Predicate<Protocol> protocolLogPredicate) {
		checkNotStart();
		this.protocolLogPredicate = protocolLogPredicate;
		return this;
	}

	/**
	 * Applies selfConsumer to this launcher only when condition is true, so a conditional step
	 * stays inside the setter chain, e.g. optional(() -> port > 0, l -> l.gmport(port)).
	 */
	public <T> GmLauncher optional(BooleanSupplier condition, Consumer<GmLauncher> selfConsumer) {
		if (condition.getAsBoolean())
			selfConsumer.accept(this);
		return this;
	}

	/**
	 * The four script path setters skip the started check; start reads their values once and hands
	 * them to Gm.
	 */
	public GmLauncher scriptReloadPath(String scriptReloadPath) {
		this.scriptReloadPath = scriptReloadPath;
		return this;
	}

	public GmLauncher scriptRunPath(String scriptRunPath) {
		this.scriptRunPath = scriptRunPath;
		return this;
	}

	public GmLauncher scriptCodePath(String scriptCodePath) {
		this.scriptCodePath = scriptCodePath;
		return this;
	}

	public GmLauncher compileClassPath(String path){
	    this.scriptCompileClassPath = path;
	    return this;
    }

	public void start() throws IOException {
		// compareAndSet makes a second or concurrent call fail here, so modules are not registered
		// and ports are not bound twice.
		if (!started.compareAndSet(false, true)) {
			throw new IllegalStateException();
		}

		Gm.setTest(isTest);
		Gm.setScriptReloadPath(scriptReloadPath);
		Gm.setScriptRunPath(scriptRunPath);
		Gm.setScriptCodePath(scriptCodePath);
        Gm.setComplileClassPath(scriptCompileClassPath);

		// Built-in modules are registered before the package scan. common.Meta is written fully
		// qualified because this package has its own class named Meta.
		registerModule(com.gallenia.serverex.gmbase.common.Meta.class);
		registerModule(Script.class);
		registerModule(Redefiner.class);
		registerModule(Db.class);
		registerModule(Admin.class);

		if (autoScanGmPackage != null && !autoScanGmPackage.isEmpty()) {
			boolean recursive = false;
			String gmpackage = autoScanGmPackage;
			// a trailing ".*" means sub packages are scanned too
			if (gmpackage.endsWith(".*")) {
				recursive = true;
				gmpackage = gmpackage.substring(0, gmpackage.length() - ".*".length());
			}
			// Example: gm.scan "a.b.gm.*" scans package "a.b.gm" with recursive true, while
			// "a.b.gm" alone scans just that package. Scanned classes without the Module
			// annotation are skipped, because registerModule requires it.
			Set<Class<?>> classSet = PackageScanner.scan(gmpackage, recursive);
			for (Class<?> clazz : classSet) {
				com.gallenia.serverex.gmbase.annotation.Module module = clazz.getAnnotation(com.gallenia.serverex.gmbase.annotation.Module.class);
				if (module == null)
					continue;
				this.registerModule(clazz);
			}
		}

		// A zero or negative port turns that listener off. The port fields default to 0, so only
		// ports that were set open anything.
		if (gmport > 0) {
			// The server socket is bound on the calling thread. A port in use therefore makes
			// start throw IOException while started is already true and any earlier listener is
			// already running.
			AcceptThread.startWithPort(gmport, clientSocket -> {
				new TelnetServer(clientSocket).start();
			});
		}

		if (csport > 0) {
			AcceptThread.startWithPort(csport, clientSocket -> {
				new CustomServiceServer(clientSocket).start();
			});
		}

		if (httpport > 0) {
			// The HTTP server receives a predicate that returns true for every command, plus
			// httpExecutor exactly as set, which is null if httpExecutor was never called.
			GmHttpServer httpServer = new GmHttpServer(null, httpport, httpContext, cmd -> true);
			httpServer.initHtml();
			httpServer.start(httpExecutor);
		}

	}

	/**
	 * Listener thread that owns one ServerSocket and passes each accepted connection to the
	 * acceptor callback.
	 */
	public static class AcceptThread extends ThreadHelper {
		private final ServerSocket ss;
		private final Consumer<Socket> acceptor;

		private AcceptThread(ServerSocket ss, Consumer<Socket> acceptor) {
			super("GmAcceptor");
			this.ss = Objects.requireNonNull(ss);
			this.acceptor = acceptor;
		}

		public static void startWithPort(int port, Consumer<Socket> acceptor) throws IOException {
			ServerSocket ss = new ServerSocket(port);
			new AcceptThread(ss, acceptor).start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					Socket s = ss.accept();
					// A failing acceptor only closes that client's socket; the loop keeps
					// accepting.
					try {
						acceptor.accept(s);
					} catch (Throwable e) {
						Log.error("Gm Acceptor error", e);
						s.close();
					}
				}
			} catch (Throwable t) {
				// Reached when accept itself fails or anything escapes the inner handler. The
				// server socket is closed and the thread ends, so that port stops listening.
				Log.error("Gm Acceptor error", t);
				try {
					ss.close();
				} catch (Exception e) {
					Log.error("Gm Acceptor close", e);
				}
			}
		}
	}

}
