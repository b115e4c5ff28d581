/*
 * End-to-end test of the jrbustcp server module, run in a TestEngine beside an io module with two
 * tags. It talks to the server over a plain socket, prefixing each frame with a two-byte length.
 * It checks the answers to INIT, LIST, WRITE, READ, UPDATE and an unknown command, and that a
 * frame with a bad CRC gets no answer. It also checks that a filtered INIT narrows the tag list
 * and that an idle connection is closed after the configured timeout.
 */
package zalrivio.jroboplc.plugin.jrbustcp;

import static org.junit.jupiter.api.Assertions.*;
import static zalrivio.jroboplc.plugin.jrbustcp.JrbustcpProtocol.*;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalrivio.jroboplc.core.TestEngine;
import zalrivio.jroboplc.core.api.EnvironmentInst;

class JrbustcpServerTest {
	@TempDir
	Path dir;

	private final JrbustcpProtocol protocol = new JrbustcpProtocol();
	/**
	 * Raised by each send so that call can match the answer's request number.
	 */
	private int reqid;

	private static byte[] bytes(ByteBuf buf) {
		byte[] b = new byte[buf.readableBytes()];
		buf.readBytes(b);
		return b;
	}

	/**
	 * Builds a header, the data written by the consumer and a footer. When badCrc is set, it flips
	 * the lowest bit of the last byte to spoil the check value. It then writes the two-byte length
	 * before the frame.
	 */
	private void send(DataOutputStream os, int cmd, Consumer<ByteBuf> data, boolean badCrc) throws Exception {
		ByteBuf buf = Unpooled.buffer();
		protocol.writeHeader(buf, ++reqid, cmd);
		data.accept(buf);
		protocol.writeFooter(buf);
		if (badCrc)
			buf.setByte(buf.writerIndex() - 1, buf.getByte(buf.writerIndex() - 1) ^ 1);
		os.writeShort(buf.readableBytes());
		os.write(bytes(buf));
	}

	/**
	 * Sends one request and reads one length-prefixed answer. It asserts the request number and
	 * the command, expecting commands 6 and above to come back as CMD_UNKNOWN.
	 */
	private ByteBuf call(Socket s, int cmd, Consumer<ByteBuf> data) throws Exception {
		send(new DataOutputStream(s.getOutputStream()), cmd, data, false);
		DataInputStream is = new DataInputStream(s.getInputStream());
		byte[] frame = new byte[is.readUnsignedShort()];
		is.readFully(frame);
		Message msg = protocol.getMessage(Unpooled.wrappedBuffer(frame));
		assertEquals(reqid, msg.reqid);
		assertEquals(cmd < 6 ? cmd : CMD_UNKNOWN, msg.cmd);
		return msg.data;
	}

	@Test
	void serverAnswersCommands() throws Exception {
		int port;
		// Opening and closing a socket on port 0 yields a free port number for the server's
		// configuration.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		try (TestEngine te = new TestEngine(dir, "period: 10\nmodules:\n  io: {plugin: io, tags: [256, 257]}\n"
				+ "  tcp: {plugin: jrbustcp, port: " + port + ", timeout: 1}\n")) {
			assertTrue(te.engine.start());
			try (Socket s = new Socket("localhost", port)) {
				// Before te.run the server closes a new connection at once, so read reports end of
				// stream.
				assertEquals(-1, s.getInputStream().read());
			}
			te.run().command("list", "tcp [jrbustcp]");
			try (Socket s = new Socket("localhost", port)) {
				// An empty filter matches both io tags, and the description flag makes LIST send
				// type byte, name, then description.
				assertEquals(2, call(s, CMD_INIT, b -> { b.writeByte(INITFLAG_TAGDESCR); protocol.writeShortString(b, ""); }).readInt());
				// LIST from index 1 returns only io.257, with type byte 2 and an empty
				// description, and nothing after it.
				ByteBuf list = call(s, CMD_LIST, b -> protocol.writeIndex(b, 1));
				assertEquals(2, list.readByte());
				assertEquals("io.257", protocol.readShortString(list));
				assertEquals("", protocol.readShortString(list));
				assertFalse(list.isReadable());

				// WRITE to index 1 gets an empty body and sets io.257 to 5.
				assertFalse(call(s, CMD_WRITE, b -> { protocol.writeIndex(b, 1); b.writeByte(VAL_BYTE); b.writeByte(5); }).isReadable());
				assertEquals(5, EnvironmentInst.get().getModuleManager().searchTag("io.257").getInt());
				// READ from 0 repeats index 0 in short form (3 bytes), then VAL_ZERO for io.256
				// and VAL_BYTE 5 for io.257.
				assertArrayEquals(new byte[] {(byte) VAL_INDEX_SHORT, 0, 0, (byte) VAL_ZERO, (byte) VAL_BYTE, 5},
						bytes(call(s, CMD_READ, b -> protocol.writeIndex(b, 0))));
				// The first UPDATE sends both values without indexes since they sit at 0 and 1;
				// the next one is empty because nothing changed.
				assertArrayEquals(new byte[] {(byte) VAL_ZERO, (byte) VAL_BYTE, 5}, bytes(call(s, CMD_UPDATE, b -> {})));
				assertFalse(call(s, CMD_UPDATE, b -> {}).isReadable());
				EnvironmentInst.get().getModuleManager().searchTag("io.257").setInt(1);
				// Only io.257 changed, so index 1 precedes its value, and 1 is sent in the
				// one-byte VAL_ONE form.
				assertArrayEquals(new byte[] {(byte) VAL_INDEX_SHORT, 0, 1, (byte) VAL_ONE}, bytes(call(s, CMD_UPDATE, b -> {})));

				// The spoiled frame gets no answer, so the next answer read is the one for command
				// 99, with an empty body, and the client stays connected.
				send(new DataOutputStream(s.getOutputStream()), CMD_UPDATE, b -> {}, true);
				assertFalse(call(s, 99, b -> {}).isReadable());
				assertTrue(te.command("list", "tcp [jrbustcp]").contains("clients=1"));

				// A new INIT replaces the list: the pattern matches io.257 only, which now sits at
				// index 0. Without the flag, LIST sends no description.
				assertEquals(1, call(s, CMD_INIT, b -> { b.writeByte(0); protocol.writeShortString(b, "io\\.25[7]"); }).readInt());
				list = call(s, CMD_LIST, b -> protocol.writeIndex(b, 0));
				assertEquals(2, list.readByte());
				assertEquals("io.257", protocol.readShortString(list));
				assertFalse(list.isReadable());

				// With no further request, the server closes the connection after the configured
				// timeout, checked here as taking more than 500 ms.
				long t = System.currentTimeMillis();
				assertEquals(-1, s.getInputStream().read());
				assertTrue(System.currentTimeMillis() - t > 500);
			}
		}
	}
}
