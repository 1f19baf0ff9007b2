/*
 * Runs a line-oriented text console over one socket on its own thread: the constructor sends a
 * welcome text, and run reads characters, assembles a line until '\n' and executes it with
 * GmCmd.exec. Results pass through resultVistor, LOGGER first and then a visitor that turns each
 * result kind into text for write, which frames it between marker lines. Exit writes "bye" and
 * closes the socket, which ends the read loop. The text charset is the current session's
 * CHARSET_KEY value, else a shared static default.
 */
package com.gallenia.serverex.gmbase.server;

import com.gallenia.serverex.common.Log;
import com.gallenia.serverex.gmbase.GmCmd;
import com.gallenia.serverex.gmbase.GmCmdResult;
import com.gallenia.serverex.gmbase.GmCmdResultVistor;
import com.gallenia.serverex.gmbase.GmSession;
import com.gallenia.serverex.gmbase.Manual;
import com.gallenia.serverex.gmbase.ThreadHelper;
import com.gallenia.serverex.gmbase.Util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Objects;

public class TelnetServer extends ThreadHelper {

	/**
	 * Shared by every connection; the setter rejects null.
	 */
	private static volatile Charset defaultCharset = Charset.forName("GBK");

	private final Socket client;
	private final GmCmdResultVistor resultVistor;

	public TelnetServer(Socket client) {
		super("TelnetServer#" + client.toString());

		this.client = client;
		// Ok text is the result itself for a String, else its JSON form; a null or empty text
		// falls back to a fixed success message.
		this.resultVistor = GmCmdResultVistor.LOGGER.andThen(new GmCmdResultVistor() {
			@Override
			public void visit(GmCmdResult.Ok r) {
				String msg = null;
				if (r.result != null) {
					if (r.result instanceof String) {
						msg = (String) r.result;
					} else {
						msg = Util.toJson(r.result, false);
					}
				}
				if (msg == null || msg.isEmpty()) {
					msg = "执行成功";
				}
				TelnetServer.this.write(msg);
			}

			@Override
			public void visit(GmCmdResult.Exception r) {
				TelnetServer.this.write(Util.getExceptionStackTrace(r.exception));
			}

			@Override
			public void visit(GmCmdResult.Error r) {
				TelnetServer.this.write(r.msg);
			}

			@Override
			public void visit(GmCmdResult.CommonError r) {
				TelnetServer.this.write(r.msg != null ? r.msg : r.err.msg);
			}

			@Override
			public void visit(GmCmdResult.Exit r) {
				TelnetServer.this.write("bye");
				TelnetServer.this.close();
			}
		});
		// Sent from the constructor, so the welcome goes out on the creating thread before run
		// starts.
		write(Manual.welcome());
	}
	
	public static Charset getDefaultCharset()
	{
		return defaultCharset;
	}

	public static void setDefaultCharset(Charset charset) {
		TelnetServer.defaultCharset = Objects.requireNonNull(charset);
	}
	
	/**
	 * Uses the current session's charset when a session exists and holds one, otherwise the static
	 * default.
	 */
	public static Charset charset() {
		
		Charset selfCharset = null;
    	GmSession session = GmSession.current();
    	if (session != null) {
    		selfCharset = session.getData(GmSession.CHARSET_KEY);
    	}
    	
		return selfCharset == null ? defaultCharset : selfCharset;
	}

	@Override
	public void run() {
		GmSession.init();
		try {
			StringBuilder sb = new StringBuilder();
			int ch = -1;
			// The input charset is fixed once per connection; a later session charset change
			// affects only output.
			InputStreamReader isr = new InputStreamReader(client.getInputStream(), charset());
			while ((ch = isr.read()) != -1) {
				switch (ch) {
				
				// The line is trimmed and the builder cleared before executing; blank lines run
				// nothing.
				case '\n': {
					String cmdline = sb.toString().trim();
					sb.setLength(0);
					if (!cmdline.isEmpty()) {
						GmCmdResult result = GmCmd.exec(cmdline);
						result.accept(this.resultVistor);
					}
					break;
				}
				
				// Dropping '\r' makes CRLF line endings behave like '\n'.
				case '\r':
					break;
					
				// Removes the last buffered character, then writes a space and another backspace
				// so a terminal whose cursor has already stepped back blanks the erased character.
				case '\b':
					if(sb.length()>0){
						sb.deleteCharAt(sb.length()-1);
						client.getOutputStream().write(" \b".getBytes(charset()));
						client.getOutputStream().flush();
						
					}
					break;
				default:
					sb.append((char) ch);
				}
			}
		} catch (IOException e) {
			Log.error("GMError", e);
		} finally {
			// On end of stream or an IO error the session is destroyed and the socket closed.
			GmSession.destroy();
			close();
		}
	}

	/**
	 * Null or empty messages are dropped; others are wrapped in marker lines with CRLF endings and
	 * encoded with the current charset.
	 */
	private void write(String msg) {
		if (msg == null || msg.isEmpty()) 
			return;
		try {
			
		    msg = "<<<-------------------------------------------------------------\r\n"
		            + msg + "\r\n"
		            +"------------------------------------------------------------>>>\r\n\r\n\r\n";
			
			client.getOutputStream().write(msg.getBytes(charset()));
		} catch (IOException e) {
			Log.error("GMError", e);
		}
	}

	private void close() {
		try {
			this.client.close();
		} catch (Exception e) {
			Log.error("Telnet", e);
		}
	}
}
