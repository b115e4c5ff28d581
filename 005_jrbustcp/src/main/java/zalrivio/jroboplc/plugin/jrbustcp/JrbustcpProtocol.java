package zalrivio.jroboplc.plugin.jrbustcp;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

import zalrivio.jroboplc.core.api.Tag;
import zalrivio.jroboplc.core.tags.TagRW;

/**
 * Класс, описывающий расположение и смысл данных во фреймах протокола jrbus/tcp
 * <h3>Описание протокола</h3>
 * Передача данных происходит в фреймах одинаковой структуры:
 * <table>
 *  <tr>
 *      <td>2 байта</td>
 *      <td>4 байта</td>
 *      <td>1 байт</td>
 *      <td>0..N байт</td>
 *      <td>4 байта</td>
 *  </tr>
 *  <tr>
 *      <td>Заголовок 0xABCD</td>
 *      <td>Номер запроса</td>
 *      <td>Код команды</td>
 *      <td>Данные</td>
 *      <td>CRC32 (без заголовка)</td>
 *  </tr>
 * </table>
 * <p>
 * Значения тегов передаются в формате MSB
 */

public class JrbustcpProtocol {
    /**
     * Кодировка строк при их передаче.
     */
    public static final Charset charset = Charset.forName("UTF-8");

    /**
     * Максимальный размер фрейма
     */
    public static final int FRAME_SIZE_MAX = 16384;
    /**
     * Граница заполнения буфера записи, см. canWrite.
     */
    public static final int WRITE_UPPER_BOUND = 8192;
    /**
     * Максимальная длина передаваемых строк
     */
    public static final int STR_LEN_MAX = 4096;

    /**
     * Магическое число, с которого начинается пакет.
     */
    public static final int MAGIC_HEADER = 0xABCD;

    /**
     * Обозначения кодов команд
     */
    public static final int
            CMD_INIT = 1,
            CMD_LIST = 2,
            CMD_UPDATE = 3,
            CMD_READ = 4,
            CMD_WRITE = 5,
            CMD_UNKNOWN = 255;

    /**
     * Коды значений
     */
    public static final int
            VAL_ZERO = 240,
            VAL_ONE = 241,
            VAL_BYTE = 242,
            VAL_WORD = 243,
            VAL_INT = 248,
            VAL_LONG = 249,
            VAL_DOUBLE = 250,
            VAL_STRING = 251,
            VAL_INDEX_SHORT = 254,
            VAL_INDEX_MEDIUM = 255; 
    
    /**
     * Флаги команды инициализации
     */
    public static final int
            INITFLAG_TAGDESCR = 1;

    /**
     * One CRC32 object is shared by all calcCrc calls, so a single protocol instance must not
     * compute checksums from two threads at once.
     */
    private CRC32 crc = new CRC32();

    /**
     * Проверить наличие в буфере целого корректного сообщения.
     * @param buf Буфер
     * @return Сообщение для дальнейшей обработки,
     * если в буфере есть корректное сообщение, или null, если нет.
     */
    public Message getMessage(ByteBuf buf) {
        //подразумевается, что в сообщении 2 байта заголовка,
        //4 байта номера запроса,
        // 1 байт команды и 4 байта контрольных данных

        if(buf.readableBytes() < 9) return null;

        // Offsets are absolute, counted from index 0, and the reader index is not moved.
        int header = buf.getUnsignedShort(0);

        // The last 4 bytes hold the CRC, which covers bytes 2 up to that trailer: request id,
        // command and data, but not the magic header. Example: a 12-byte frame with one data byte
        // checks bytes 2..7 against bytes 8..11.
        long crc1 = buf.getUnsignedInt(buf.readableBytes() - 4);
        long crc2 = calcCrc(buf, 2, buf.readableBytes() - 4);

        if(header == MAGIC_HEADER && crc1 == crc2) {
            int reqid = buf.getInt(2);
            int cmd = buf.getUnsignedByte(6);

            buf = buf.slice(7, buf.readableBytes() - 11);

            // The slice shares memory with buf and is not retained, so this Message is usable only
            // until buf is released.
            return new Message(cmd, reqid, buf.readableBytes(), buf);
        } else {
            return null;
        }
    }

    /**
     * Подсчитать CRC32 для данных в буфере
     * @param buf Массив данных
     * @param begin Номер первого байта
     * @param end Номер байта, следующего за последним
     * @return Контрольная сумма.
     */
    private long calcCrc(ByteBuf buf, int begin, int end) {
        // Reset is required because the object is reused; without it the bytes of the previous
        // frame would be folded into this checksum.
        crc.reset();
        for(int i = begin; i < end; ++i) crc.update(buf.getUnsignedByte(i));
        return crc.getValue();
    }

    /**
     * Записать заголовок сообщения
     * @param buf Буфер
     * @param reqId Номер запроса
     * @param cmd Код команды
     */
    public void writeHeader(ByteBuf buf, int reqId, int cmd) {
        // clear resets both indexes, so anything already in the buffer is dropped and the frame
        // starts at index 0, which the fixed offset 2 in writeFooter depends on.
        buf.clear();
        buf.writeShort(MAGIC_HEADER);
        buf.writeInt(reqId);
        buf.writeByte(cmd);
    }

    /**
     * Добавить в буфер контрольные данные сообщения.
     * @param buf Буфер с заголовком и данными сообщения
     */
    public void writeFooter(ByteBuf buf) {
        //весь кадр, кроме заголовка
        long crc2 = calcCrc(buf, 2, buf.writerIndex());
        // A CRC32 value fits in 32 bits, so the cast keeps all of it; values above
        // Integer.MAX_VALUE produce the same bytes that getMessage reads back with getUnsignedInt.
        buf.writeInt((int) crc2);
    }

    /**
     * Получить код, используемый сервером для обозначения переданного типа тега.
     * @param tag Описание тега
     * @return Код типа тега
     */
    public int convertTagTypeToByte(Tag tag) {
        // These codes must match convertByteToTagType; a type not listed here is sent as 0, which
        // convertByteToTagType rejects with an exception.
        switch(tag.getType()) {
            case BOOL:
                return 1;
            case INT:
                return 2;
            case LONG:
                return 3;
            case DOUBLE:
                return 4;
            case STRING:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Узнать тип тега по переданному коду тега.
     * @param value Код типа по которому получить тип.
     * @return Тип тега
     */
    public Tag.Type convertByteToTagType(int value) {
        switch(value) {
            case 1: return Tag.Type.BOOL;
            case 2: return Tag.Type.INT;
            case 3: return Tag.Type.LONG;
            case 4: return Tag.Type.DOUBLE;
            case 5: return Tag.Type.STRING;
            default: throw new IllegalArgumentException("Unknown tag type value: " + value);
        }
    }

    /**
     * Получить значение индекса передаваемое путём последовательностей типа <code>[VAL_INDEX_SHORT][2 байта]</code> и
     * <code>[VAL_INDEX_MEDIUM][3 байта]</code>.
     * @param buf Данные
     * @param index Значение, возвращаемое, если в буфере нет кода индекса
     * @return Значение индекса
     */
     public int readIndex(ByteBuf buf, int index) {
        // Only peeks at the next byte. If it is not an index code, nothing is consumed and the
        // passed-in index is returned unchanged.
        int valcode = buf.getUnsignedByte(buf.readerIndex());
        switch (valcode) {
            case VAL_INDEX_SHORT:
                buf.skipBytes(1);
                index = buf.readUnsignedShort();
                break;
            case VAL_INDEX_MEDIUM:
                buf.skipBytes(1);
                index = buf.readUnsignedMedium();
                break;
        }
        return index;
    }

    /**
     * Записать в буфер значение индекса, используя соответствие формату указанному в readIndex
     * @param buf Буфер
     * @param index Значение индекса
     */
    public void writeIndex(ByteBuf buf, int index) {
        // Indexes up to 65535 take 3 bytes and larger ones take 4. The reader uses
        // readUnsignedMedium, which caps them at 16777215. Example: 70000 is written as
        // VAL_INDEX_MEDIUM followed by 3 bytes.
        if(index < 65536) {
            buf.writeByte(VAL_INDEX_SHORT);
            buf.writeShort(index);
        } else {
            buf.writeByte(VAL_INDEX_MEDIUM);
            buf.writeMedium(index);
        }
    }
    /**
     * Получить значение тега из буфера в соответствии с форматом протокола jrbus/tcp.
     * @param buf Буфер, содержащий значение тега, начиная с указателя чтения
     * @param tag Тег, для которого нужно получить значение
     * @throws IllegalArgumentException Если был получен неизвестный код значения.
     */
    public void readTag(ByteBuf buf, Tag tag) {
        // The value code decides how many bytes follow, not the tag's type. Each branch must
        // consume exactly its payload so the next read starts on the next code. An unknown code
        // throws after the code byte has already been consumed.
        int valcode = buf.readUnsignedByte();
        switch (valcode) {
            case VAL_ZERO:
                tag.setInt(0);
                break;
            case VAL_ONE:
                tag.setInt(1);
                break;
            case VAL_BYTE:
                tag.setInt(buf.readUnsignedByte());
                break;
            case VAL_WORD:
                tag.setInt(buf.readUnsignedShort());
                break;
            case VAL_INT:
                tag.setInt(buf.readInt());
                break;
            case VAL_LONG:
                tag.setLong(buf.readLong());
                break;
            case VAL_DOUBLE:
                tag.setDouble(buf.readDouble());
                break;
            case VAL_STRING:
                // A string is a 2-byte unsigned length followed by that many UTF-8 bytes.
                tag.setString(buf.readCharSequence(buf.readUnsignedShort(), charset).toString());
                break;
            default:
                throw new IllegalArgumentException("Unknown value code: " + valcode);
        }
    }

    /**
     * Получить значение тега из буфера в соответствии с форматом протокола jrbus/tcp.
     * Отличие от readTag в том, что в этом случае определяется именно readVal-значение переданного тега.
     * @param buf Буфер, содержащий значение тега, начиная с указателя чтения
     * @param tag Тег, для которого нужно получить значение
     * @throws IllegalArgumentException Если был получен неизвестный код значения.
     */
    public void readTagRW(ByteBuf buf, TagRW tag) {
        // Same decoding as readTag, but the result goes to the tag's read-side value.
        int valcode = buf.readUnsignedByte();
        switch (valcode) {
            case VAL_ZERO:
                tag.setReadValInt(0);
                break;
            case VAL_ONE:
                tag.setReadValInt(1);
                break;
            case VAL_BYTE:
                tag.setReadValInt(buf.readUnsignedByte());
                break;
            case VAL_WORD:
                tag.setReadValInt(buf.readUnsignedShort());
                break;
            case VAL_INT:
                tag.setReadValInt(buf.readInt());
                break;
            case VAL_LONG:
                tag.setReadValLong(buf.readLong());
                break;
            case VAL_DOUBLE:
                tag.setReadValDouble(buf.readDouble());
                break;
            case VAL_STRING:
                tag.setReadValString(buf.readCharSequence(buf.readUnsignedShort(), charset).toString());
                break;
            default:
                throw new IllegalArgumentException("Unknown value code: " + valcode);
        }
    }

    /**
     * Записать значение тега в буфер в соответствии со спецификацией протокола.
     * @param buf Буфер
     * @param tag Тег, значение которого нужно записать
     */
    public void writeValue(ByteBuf buf, Tag tag) {
        switch(tag.getType()) {
            case BOOL:
                writeValueBool(buf, tag.getBool());
                break;
            case INT:
                writeValueInt(buf, tag.getInt());
                break;
            case LONG:
                writeValueLong(buf, tag.getLong());
                break;
            case DOUBLE:
                writeValueDouble(buf, tag.getDouble());
                break;
            case STRING:
                writeValueString(buf, tag.getString());
                break;
        }
    }

    /**
     * Записать в буфер writeVal-значение тега.
     * @param buf Буфер
     * @param tag Тег, значение которого будет записываться
     */
    public void writeValueRW(ByteBuf buf, TagRW tag) {
        switch(tag.getType()) {
            case BOOL:
                writeValueBool(buf, tag.getWriteValBool());
                break;
            case INT:
                writeValueInt(buf, tag.getWriteValInt());
                break;
            case LONG:
                writeValueLong(buf, tag.getWriteValLong());
                break;
            case DOUBLE:
                writeValueDouble(buf, tag.getWriteValDouble());
                break;
            case STRING:
                writeValueString(buf, tag.getWriteValString());
                break;
        }
    }

    /**
     * Записать в буфер логическое значение.
     * @param buf Буфер
     * @param value Записываемое значение
     */
    private void writeValueBool(ByteBuf buf, boolean value) {
        buf.writeByte(value ? VAL_ONE : VAL_ZERO);
    }

    /**
     * Записать в буфер целочисленное значение.
     * @param buf Буфер
     * @param value Записываемое значение
     */
    private void writeValueInt(ByteBuf buf, int value) {
        // Values 0..65535 are packed into 1 to 3 bytes; anything else, negatives included, takes 5
        // bytes.
        if(writeValueShortFormInt(buf, value)) return;

        buf.writeByte(VAL_INT);
        buf.writeInt(value);
    }

    /**
     * Записать число long tcp-формате.
     * @param buf Буфер
     * @param value Записываемое значение
     */
    private void writeValueLong(ByteBuf buf, long value) {
        // The range check comes first so the int cast cannot truncate. Example: 300L goes out as
        // VAL_WORD plus 2 bytes, 3 bytes instead of 9, and a reader then gets it through setInt
        // rather than setLong.
        if(value >= 0 && value < (1 << 16) && writeValueShortFormInt(buf, (int)value)) {
            return;
        }

        buf.writeByte(VAL_LONG);
        buf.writeLong(value);
    }

    /**
     * Записать число в формате <code>[код VAL_BYTE][1 байт]</code> или
     * <code>[код VAL_WORD][2 байта]</code> или <code>[код VAL_ZERO]</code> или <code>[код VAL_ONE]</code>.
     * @param buf
     * @param value
     * @return false - если число отрицательное или не укладывается в 16 бит и его нужно писать как long или int
     */
    private boolean writeValueShortFormInt(ByteBuf buf, int value) {
        // Encoded sizes are: 0 and 1 take one byte, 2..255 two bytes, 256..65535 three bytes.
        // Example: 300 is written as VAL_WORD, 0x01, 0x2C.
        if(value == 0) {
            buf.writeByte(VAL_ZERO);
            return true;
        }

        if (value > 0) {
            if(value == 1) {
                buf.writeByte(VAL_ONE);
                return true;
            }

            if(value < 256) {
                buf.writeByte(VAL_BYTE);
                buf.writeByte(value);
                return true;
            } else if(value < 65536) {
                buf.writeByte(VAL_WORD);
                buf.writeShort(value);
                return true;
            }
        }
        return false;
    }

    /**
     * Записать в буфер вещественное значение.
     * @param buf Буфер
     * @param value Записываемое значение
     */
    private void writeValueDouble(ByteBuf buf, double value) {
        buf.writeByte(VAL_DOUBLE);
        buf.writeDouble(value);
    }

    /**
     * Записать в буфер строку в tcp-формате.
     * @param buf Буфер
     * @param value Записываемое значение
     */
    private void writeValueString(ByteBuf buf, String value) {
        buf.writeByte(VAL_STRING);
        // The length is written as a placeholder and patched afterwards, because the UTF-8 byte
        // count is known only after encoding.
        int posLen = buf.writerIndex();
        buf.writeShort(0);
        buf.writeCharSequence(value, charset);
        int len = buf.writerIndex() - posLen - 2;
        // A longer string is cut to STR_LEN_MAX bytes by moving the writer index back, so the
        // limit counts bytes, not characters.
        if(len < STR_LEN_MAX) {
            buf.setShort(posLen, len);
        } else {
            len = STR_LEN_MAX;
            buf.setShort(posLen, len);
            buf.writerIndex(posLen + 2 + len);
        }
    }

    /**
     * Получить короткую строку.
     * Начинается с однобайтной длины и за ней следуют данные.
     * @param buf Буфер с данными.
     * @return Строка из буфера
     */
    public String readShortString(ByteBuf buf) {
        int len = buf.readUnsignedByte();
        return buf.readCharSequence(len, charset).toString();
    }

    /**
     * Записать строку, начинающуюся с байта длины, в буфер.
     * @param buf Буфер
     * @param value Записываемое значение
     * @warning Если длина строки не умещается в 1 байт, строка будет обрезана.
     */
    public void writeShortString(ByteBuf buf, String value) {
        // Same placeholder-and-patch approach as writeValueString, with a 1-byte length.
        int posLen = buf.writerIndex();
        buf.writeByte(0);
        buf.writeCharSequence(value, charset);
        int len = buf.writerIndex() - posLen - 1;
        if(len < 256) {
            buf.setByte(posLen, len);
        } else {
            len = 254;
            buf.setByte(posLen, len);
            buf.writerIndex(posLen + 1 + len);
        }
    }

    /**
     * Проверить, не достигнута ли граница заполнения буфера.
     * @param buf Буфер
     * @return true, если в буфер записано меньше WRITE_UPPER_BOUND байт.
     */
    public boolean canWrite(ByteBuf buf) {
        // Checks only the bytes already written, so a value written after a true result can carry
        // the buffer past WRITE_UPPER_BOUND.
        return buf.writerIndex() < WRITE_UPPER_BOUND;
    }
}
