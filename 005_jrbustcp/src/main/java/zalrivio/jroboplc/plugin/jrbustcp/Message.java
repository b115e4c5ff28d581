package zalrivio.jroboplc.plugin.jrbustcp;

import io.netty.buffer.ByteBuf;

/**
 * Request taken from a frame: command code, request number and data
 */
public class Message {
	public final int cmd;
	public final int reqid;
	public final int size;
	public final ByteBuf data;

	public Message(int cmd, int reqid, int size, ByteBuf data) {
		this.cmd = cmd;
		this.reqid = reqid;
		this.size = size;
		this.data = data;
	}
}
