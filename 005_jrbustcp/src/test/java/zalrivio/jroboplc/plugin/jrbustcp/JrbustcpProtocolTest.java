/*
 * Round-trip tests of the JrbustcpProtocol encodings. They cover the byte size of each value form
 * after writing and reading back, and index and string encodings with their length limits. They
 * also cover the canWrite bound, frame header and footer with CRC rejection, and the read and
 * write sides of a TagRW.
 */
package zalrivio.jroboplc.plugin.jrbustcp;

import static org.junit.jupiter.api.Assertions.*;
import static zalrivio.jroboplc.plugin.jrbustcp.JrbustcpProtocol.*;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

import zalrivio.jroboplc.core.api.Tag;
import zalrivio.jroboplc.core.tags.TagPlain;
import zalrivio.jroboplc.core.tags.TagRW;

class JrbustcpProtocolTest {
	private final JrbustcpProtocol protocol = new JrbustcpProtocol();

	/**
	 * Writes the tag's value, reads it back into a fresh tag of the same type to check the round
	 * trip, and returns the encoded length in bytes.
	 */
	private int size(Tag tag) {
		ByteBuf buf = Unpooled.buffer();
		protocol.writeValue(buf, tag);
		TagPlain back = new TagPlain("b", tag.getType(), "");
		protocol.readTag(buf, back);
		assertEquals(tag.getString(), back.getString());
		return buf.writerIndex();
	}

	@Test
	void valueForms() {
		TagPlain i = new TagPlain("i", Tag.Type.INT, "");
		// Pairs of value and expected size. 0 and 1 fit in a single byte, 255 takes 2 bytes and
		// 300 takes 3. 65536 and the negative -1 both take the widest int form of 5 bytes.
		int[][] cases = {{0, 1}, {1, 1}, {255, 2}, {300, 3}, {65536, 5}, {-1, 5}};
		for (int[] c : cases) {
			i.setInt(c[0]);
			assertEquals(c[1], size(i), "value " + c[0]);
		}
		TagPlain ll = new TagPlain("ll", Tag.Type.LONG, "");
		// A LONG beyond 32 bits takes 9 bytes, while a small one such as 300 takes the same 3
		// bytes as an INT.
		ll.setLong(1L << 40);
		assertEquals(9, size(ll));
		ll.setLong(300);
		assertEquals(3, size(ll));
		TagPlain d = new TagPlain("d", Tag.Type.DOUBLE, "");
		d.setDouble(2.5);
		assertEquals(9, size(d));
		TagPlain b = new TagPlain("b", Tag.Type.BOOL, "");
		b.setBool(true);
		assertEquals(1, size(b));
		TagPlain s = new TagPlain("s", Tag.Type.STRING, "");
		s.setString("abc");
		// "abc" takes 6 bytes: a type byte, a two-byte length and three characters, the same
		// layout the TagRW test writes by hand.
		assertEquals(6, size(s));
		// A buffer holding only the byte 1 cannot be read into a STRING tag, and readTag throws.
		assertThrows(IllegalArgumentException.class, () -> protocol.readTag(Unpooled.wrappedBuffer(new byte[] {1}), s));
	}

	@Test
	void indexesAndLimits() {
		ByteBuf buf = Unpooled.buffer();
		protocol.writeIndex(buf, 70000);
		protocol.writeIndex(buf, 3);
		buf.writeByte(VAL_ZERO);
		assertEquals(8, buf.readableBytes());
		assertEquals(70000, protocol.readIndex(buf, 0));
		assertEquals(3, protocol.readIndex(buf, 0));
		// On a byte that is not an index, readIndex returns the given default and leaves the byte
		// unread, hence one readable byte remains. UPDATE and WRITE rely on this to omit indexes
		// for consecutive tags.
		assertEquals(8, protocol.readIndex(buf, 8));
		assertEquals(1, buf.readableBytes());

		buf = Unpooled.buffer();
		// writeShortString cuts a 300-character string to 254 characters.
		protocol.writeShortString(buf, "x".repeat(300));
		assertEquals(254, protocol.readShortString(buf).length());
		TagPlain s = new TagPlain("s", Tag.Type.STRING, "");
		// A STRING value longer than STR_LEN_MAX comes back cut to exactly STR_LEN_MAX characters.
		s.setString("y".repeat(STR_LEN_MAX + 10));
		buf = Unpooled.buffer();
		protocol.writeValue(buf, s);
		protocol.readTag(buf, s);
		assertEquals(STR_LEN_MAX, s.getString().length());
		buf = Unpooled.buffer(20000);
		// canWrite holds one byte below WRITE_UPPER_BOUND and turns false at it; ServerSession's
		// loops stop filling an answer at this point.
		buf.writerIndex(WRITE_UPPER_BOUND - 1);
		assertTrue(protocol.canWrite(buf));
		buf.writeByte(0);
		assertFalse(protocol.canWrite(buf));
	}

	@Test
	void framesAndCrc() {
		ByteBuf buf = Unpooled.buffer();
		protocol.writeHeader(buf, 7, CMD_READ);
		buf.writeByte(42);
		protocol.writeFooter(buf);
		// Parsing a copy keeps buf's reader index at 0 for the second parse of the corrupted frame
		// below.
		Message msg = protocol.getMessage(buf.copy());
		assertEquals(7, msg.reqid);
		assertEquals(CMD_READ, msg.cmd);
		// size counts only the data between header and footer, here the single byte 42.
		assertEquals(1, msg.size);
		assertEquals(42, msg.data.readByte());
		// Changing one byte after the footer was written makes getMessage return null.
		buf.setByte(7, 43);
		assertNull(protocol.getMessage(buf));
		assertNull(protocol.getMessage(Unpooled.wrappedBuffer(new byte[8])));
	}

	@Test
	void tagRWSides() {
		TagRW tag = new TagRW("t", Tag.Type.INT, "");
		tag.setInt(300);
		ByteBuf buf = Unpooled.buffer();
		protocol.writeValueRW(buf, tag);
		assertEquals(3, buf.readableBytes());
		protocol.readTagRW(buf, tag);
		assertEquals(300, tag.getInt());
		// A string value "17" read into an INT TagRW sets its read side to 17, while the write
		// side keeps 300.
		buf.writeByte(VAL_STRING).writeShort(2).writeBytes("17".getBytes());
		protocol.readTagRW(buf, tag);
		assertEquals(17, tag.getInt());
		assertEquals(300, tag.getWriteValInt());
		assertEquals(Tag.Type.INT, protocol.convertByteToTagType(protocol.convertTagTypeToByte(tag)));
	}
}
