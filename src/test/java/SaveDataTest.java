/*
 * Checks that SaveData round-trips a record through toByteArray and the byte-array constructor.
 * The constructor's three ints become a header of a byte, an int and a short, which are read back
 * with getByte, getInt and getShort. The body is written with write calls and read with read calls
 * in the same order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SaveData: the byte, int, short header and the body, written and read back. */
public class SaveDataTest {
  @Test
  public void headerAndBodyReadBackInOrder() throws Exception {
    SaveData out = new SaveData(3, 1234567, 24);
    out.writeString("name");
    out.writeInt(-5);
    out.writeLong(1L << 40);
    out.writeShort(300);
    out.writeByte(7);
    // A boolean comes back as the byte 1.
    out.writeBoolean(true);
    SaveData in = new SaveData(out.toByteArray());
    assertEquals(3, in.getByte());
    assertEquals(1234567, in.getInt());
    assertEquals(24, in.getShort());
    assertEquals("name", in.readString());
    assertEquals(-5, in.readInt());
    assertEquals(1L << 40, in.readLong());
    assertEquals(300, in.readShort());
    assertEquals(7, in.readByte());
    assertEquals(1, in.readByte());
  }

  @Test
  public void shortsAndBytesKeepTheirLowBitsAndSign() throws Exception {
    // Values keep only their low bits: 200 as a signed byte is 200 - 256 = -56, and 70000 as a
    // short is 70000 - 65536 = 4464.
    SaveData out = new SaveData(200, 0, 70000);
    out.writeShort(-2);
    out.writeByte(255);
    SaveData in = new SaveData(out.toByteArray());
    assertEquals(-56, in.getByte());
    assertEquals(70000 - 65536, in.getShort());
    assertEquals(-2, in.readShort());
    assertEquals(-1, in.readByte());
  }

  @Test
  public void aHeaderOfAllOnesIsReadOnce() throws Exception {
    // A header of all ones must not be mistaken for body data: "body" still reads after it.
    SaveData out = new SaveData(255, -1, -1);
    out.writeString("body");
    SaveData in = new SaveData(out.toByteArray());
    assertEquals(-1, in.getByte());
    assertEquals(-1, in.getInt());
    assertEquals(-1, in.getShort());
    assertEquals("body", in.readString());
  }

  @Test
  public void aWrittenRecordCanBeReadAfterRebuilding() throws Exception {
    SaveData reply = new SaveData(5, 42, 13);
    reply.writeString("java.io.IOException");
    // rebuildForReading lets the record that was written be read without a byte-array copy. The
    // short is read before the int here, so the header getters do not depend on call order.
    reply.rebuildForReading();
    assertEquals(13, reply.getShort());
    assertEquals(42, reply.getInt());
    assertTrue(reply.readString().endsWith("IOException"));
  }
}
