/*
 * Serves one client connection of the jrbustcp server. Each received frame is parsed into a
 * Message and answered in a fresh buffer. The answer starts with a header that echoes the request
 * number, ends with a footer, and is flushed back on the same channel. INIT fills the tags and
 * names lists, and LIST, UPDATE, READ and WRITE then address tags by their position in those
 * lists; until INIT runs the lists are empty. The sent array is sized by INIT and keeps, per
 * position, the string value last sent, which lets UPDATE answer only changes.
 */
package zalrivio.jroboplc.plugin.jrbustcp;

import static zalrivio.jroboplc.plugin.jrbustcp.JrbustcpProtocol.*;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import zalrivio.jroboplc.core.api.EnvironmentInst;
import zalrivio.jroboplc.core.api.Module;
import zalrivio.jroboplc.core.api.Tag;

/**
 * One client's session: its tag list, chosen by INIT, and the values last sent to it
 */
public class ServerSession {
	private final JrbustcpServerModule module;
	private final JrbustcpProtocol protocol = new JrbustcpProtocol();
	private final List<Tag> tags = new ArrayList<>();
	private final List<String> names = new ArrayList<>();
	private String[] sent = new String[0];
	private boolean descr;

	public ServerSession(JrbustcpServerModule module) {
		this.module = module;
	}

	public void onConnected(Channel channel) {
	}

	public void onDisconnected(Channel channel) {
		tags.clear();
	}

	/**
	 * A frame that getMessage rejects (the server test shows one with a bad CRC) gets no answer at
	 * all. A command outside the five known ones is answered as CMD_UNKNOWN, and the switch has no
	 * case for it, so its body is empty.
	 */
	public void onMessageReceived(Channel channel, ByteBuf buf) {
		Message msg = protocol.getMessage(buf);
		if (msg == null)
			return;
		ByteBuf out = channel.alloc().buffer();
		int cmd = msg.cmd == CMD_INIT || msg.cmd == CMD_LIST || msg.cmd == CMD_UPDATE
				|| msg.cmd == CMD_READ || msg.cmd == CMD_WRITE ? msg.cmd : CMD_UNKNOWN;
		protocol.writeHeader(out, msg.reqid, cmd);
		switch (cmd) {
			case CMD_INIT: init(msg.data, out); break;
			case CMD_LIST: list(msg.data, out); break;
			case CMD_UPDATE: update(out); break;
			case CMD_READ: read(msg.data, out); break;
			case CMD_WRITE: write(msg.data); break;
		}
		protocol.writeFooter(out);
		channel.writeAndFlush(out);
	}

	/**
	 * Flags byte and filter (a regex on module.tag, empty for all); answers the number of tags
	 */
	private void init(ByteBuf data, ByteBuf out) {
		// The INITFLAG_TAGDESCR bit of the flags byte makes later LIST answers carry each tag's
		// description after its name.
		descr = (data.readUnsignedByte() & INITFLAG_TAGDESCR) > 0;
		String filter = protocol.readShortString(data);
		Pattern p = Pattern.compile(filter.isEmpty() ? ".*" : filter);
		tags.clear();
		names.clear();
		for (Module m : EnvironmentInst.get().getModuleManager().getModules())
			for (Tag tag : m.getTagTable().values()) {
				String name = m.getName() + '.' + tag.getName();
				if (p.matcher(name).matches()) {
					tags.add(tag);
					names.add(name);
				}
			}
		// A fresh array of nulls makes the first UPDATE after INIT send every tag, since no string
		// value equals null.
		sent = new String[tags.size()];
		out.writeInt(tags.size());
	}

	private void list(ByteBuf data, ByteBuf out) {
		// Starts at the index the request gives and stops early once canWrite reports the answer
		// buffer full, so a long list needs further LIST requests from a later index.
		for (int i = protocol.readIndex(data, 0); i < tags.size() && protocol.canWrite(out); i++) {
			out.writeByte(protocol.convertTagTypeToByte(tags.get(i)));
			protocol.writeShortString(out, names.get(i));
			if (descr)
				protocol.writeShortString(out, tags.get(i).getDescr());
		}
	}

	/**
	 * Values changed since last sent; the index goes before a value only where it is not the
	 * previous one + 1
	 */
	private void update(ByteBuf out) {
		// prev is the last index written, and an index is written only on a gap. After a full
		// update, if only tag 1 changes, prev is -1 and 1 != 0, so index 1 goes first. If tags 0
		// and 1 both change, neither gets an index.
		int prev = -1;
		for (int i = 0; i < tags.size() && protocol.canWrite(out); i++) {
			String value = tags.get(i).getString();
			// Comparison is on getString, so only a change in the string form is sent. sent[i] is
			// updated only for values actually written, so tags cut off by a full buffer stay
			// pending for the next UPDATE.
			if (!value.equals(sent[i])) {
				if (i != prev + 1)
					protocol.writeIndex(out, i);
				protocol.writeValue(out, tags.get(i));
				sent[i] = value;
				prev = i;
			}
		}
	}

	private void read(ByteBuf data, ByteBuf out) {
		// The reply repeats the start index, then values of consecutive tags from there until the
		// list ends or the buffer fills.
		int i = protocol.readIndex(data, 0);
		protocol.writeIndex(out, i);
		for (; i < tags.size() && protocol.canWrite(out); i++)
			protocol.writeValue(out, tags.get(i));
	}

	private void write(ByteBuf data) {
		// Same form as UPDATE. When no index marker precedes a value, readIndex gives back its
		// default without consuming anything, so starting at -1 makes the first value go to tag 0
		// and each later one to the next tag. The reply body stays empty.
		for (int i = -1; data.isReadable(); ) {
			i = protocol.readIndex(data, i + 1);
			protocol.readTag(data, tags.get(i));
		}
	}
}
