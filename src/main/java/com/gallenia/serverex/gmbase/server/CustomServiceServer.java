/*
 * Serves one socket client on its own thread, reading length-prefixed XML command messages and
 * answering each with a length-prefixed XML reply. run keeps received bytes in a growable direct
 * buffer, cuts out complete frames, parses each into a DOM and hands the root element to execute.
 * execute looks up command metadata by the "cmd_data" attribute, takes the parameters from
 * attributes of the same names, runs the command and folds the outcome into an attribute map,
 * which is serialized as a cmd_command element and sent through write. The whole connection runs
 * inside one session set to account "cs" at Auth level, created before reading and destroyed when
 * the loop ends.
 */
package com.gallenia.serverex.gmbase.server;

import com.gallenia.serverex.common.Log;
import com.gallenia.serverex.gmbase.AuthLevel;
import com.gallenia.serverex.gmbase.GmCmd;
import com.gallenia.serverex.gmbase.GmCmdResult;
import com.gallenia.serverex.gmbase.GmCmdResultVistor;
import com.gallenia.serverex.gmbase.GmSession;
import com.gallenia.serverex.gmbase.Meta;
import com.gallenia.serverex.gmbase.Metas;
import com.gallenia.serverex.gmbase.ThreadHelper;
import com.gallenia.serverex.gmbase.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CustomServiceServer extends ThreadHelper {

	private Socket client;
	/**
	 * Holds received bytes that do not yet form a complete frame; between reads it stays in write
	 * mode, so a partial message survives until the rest arrives.
	 */
	private ByteBuffer buffer;

	public CustomServiceServer(Socket client) {
		super("GmConsole#" + client.toString());
		buffer = ByteBuffer.allocateDirect(1024);
		this.client = client;
	}

	/**
	 * Encodes the value as 4 big-endian bytes, matching the length header read by getInt; for
	 * example 300 (0x012C) becomes {0, 0, 1, 44}.
	 */
	private static byte[] toInt(int i) {
		byte[] bb = new byte[4];
		bb[0] = int3(i);
		bb[1] = int2(i);
		bb[2] = int1(i);
		bb[3] = int0(i);
		return bb;
	}

	/**
	 * The byte cast keeps only the low 8 bits, so each shift picks out one byte of the int.
	 */
	private static byte int3(int x) {
		return (byte) (x >> 24);
	}

	private static byte int2(int x) {
		return (byte) (x >> 16);
	}

	private static byte int1(int x) {
		return (byte) (x >> 8);
	}

	private static byte int0(int x) {
		return (byte) (x);
	}

	@Override
	public void run() {
		// A fresh session is set up for this connection and destroyed in the finally block,
		// however the loop ends.
		GmSession.init();
		GmSession.current().setGmAccount("cs");
		GmSession.current().setAuthLevel(AuthLevel.Auth);
		try (BufferedInputStream bin = new BufferedInputStream(client.getInputStream());) {
			byte[] bytes = new byte[1024];
			int length = 0;

			// 每条消息：4 字节大端长度 + UTF-8 编码的 XML
			while ((length = bin.read(bytes)) != -1) {
				// Grows the buffer when the new chunk does not fit: with capacity 1024 holding 900
				// bytes and 200 arriving, 124 < 200, so a 2248-byte buffer is allocated and the
				// 900 stored bytes are copied in first.
				if (buffer.remaining() < length) {
					ByteBuffer bigger = ByteBuffer.allocateDirect(buffer.capacity() * 2 + length);
					buffer.flip();
					buffer = bigger.put(buffer);
				}
				buffer.put(bytes, 0, length);
				// Switches to read mode, so framing starts at the oldest unconsumed byte.
				buffer.flip();
				// Consumes as many complete frames as are buffered; the loop runs only while more
				// than the 4-byte header is available.
				while (buffer.remaining() > 4) {
					// If the body is incomplete, reset rewinds to this mark, so the header is read
					// again once more bytes arrive.
					buffer.mark();
					int protocolLength = buffer.getInt();
					if (buffer.remaining() < protocolLength) {
						buffer.reset();
						break;
					} else {
						byte[] message = new byte[protocolLength];
						buffer.get(message);
						Log.info("GM input : " + new String(message, StandardCharsets.UTF_8));
						ByteArrayInputStream in = new ByteArrayInputStream(message);
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						// The parser rejects documents that contain a DOCTYPE declaration; that
						// failure, or any other parse error, leaves the read loop through the
						// outer catch.
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						Document doc = factory.newDocumentBuilder().parse(in, "UTF-8");
						execute(doc.getDocumentElement());
					}
				}

				// Moves any unread partial frame to the front and returns the buffer to write mode
				// for the next read.
				buffer.compact();
			}
		} catch (Exception e) {
			Log.error("GMError", e);
		} finally {
			GmSession.destroy();
		}
	}

	/**
	 * Frames the reply the same way as input: a 4-byte big-endian length of the UTF-8 bytes, then
	 * the bytes. IO failures are logged, not thrown.
	 */
	private void write(String msg) {
		try {
			byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
			this.client.getOutputStream().write(toInt(bytes.length));
			this.client.getOutputStream().write(bytes);
			Log.info(msg);
		} catch (IOException e) {
			Log.error("GMError", e);
		}
	}

	/**
	 * Parameters are filled in metadata order from attributes with the parameter names; a missing
	 * attribute gives the DOM's empty attribute value.
	 */
	public void execute(Element element) {
		Map<String, Object> resultmap = new HashMap<>();

		String cmdName = element.getAttribute("cmd_data");

		resultmap.put("cmd_data", cmdName);

		Meta.Cmd cmdMeta = Metas.INSTANCE.getCsi(cmdName);
		String[] params = new String[cmdMeta.getParams().size()];

		for (int i = 0; i < params.length; i++) {
			Meta.Param paramMeta = cmdMeta.getParams().get(i);
			String paramName = paramMeta.getName();
			params[i] = element.getAttribute(paramName);
		}

		GmCmdResult result = GmCmd.execute(cmdMeta, params, true);

		// LOGGER runs first, then this visitor sets "return" and "desc"; an Exit result adds
		// nothing, so that reply carries only cmd_data. An Ok result whose value is a Map merges
		// all its entries, which can replace cmd_data or return.
		result.accept(GmCmdResultVistor.LOGGER.andThen(new GmCmdResultVistor() {

			@Override
			public void visit(GmCmdResult.Exit r) {
			}

			@Override
			public void visit(GmCmdResult.Error r) {
				resultmap.put("return", false);
				resultmap.put("desc", r.msg);
			}

			@Override
			public void visit(GmCmdResult.CommonError r) {
				resultmap.put("return", false);
				resultmap.put("desc", r.msg != null ? r.msg : r.err.msg);
			}

			@Override
			public void visit(GmCmdResult.Exception r) {
				resultmap.put("return", false);
				resultmap.put("desc", Util.getExceptionStackTrace(r.exception));
			}

			@Override
			public void visit(GmCmdResult.Ok r) {
				resultmap.put("return", true);
				if (r.result instanceof Map<?, ?>) {
					resultmap.putAll((Map<? extends String, ? extends Object>) r.result);
				}
			}
		}));

		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = builder.newDocument();
			Element resultElement = document.createElement("cmd_command");
			// Every map entry becomes an attribute via String.valueOf; for example Ok with
			// {count=3} yields attributes cmd_data, return="true" and count="3".
			resultmap.forEach((k, v) -> resultElement.setAttribute(k, String.valueOf(v)));
			StringWriter sw = new StringWriter();
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty("encoding", "UTF-8");
			// No XML declaration is written, so the reply body is the bare element.
			transformer.setOutputProperty("omit-xml-declaration", "yes");
			transformer.transform(new DOMSource(resultElement), new StreamResult(sw));
			write(sw.toString());
		} catch (Exception e) {
			Log.error("CustomServiceServer", e);
		}
	}

}
