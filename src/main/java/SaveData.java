/*
 * Packs values into a byte array with Java data streams, behind a fixed header of one byte, one
 * int and one short. One constructor writes that header to build a record. The other constructor,
 * like rebuildForReading, reads the header into the cached fields so that later reads continue
 * after it, in the order the values were written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveData {
  private byte[] data;
  private ByteArrayInputStream input;
  private ByteArrayOutputStream output;
  private DataInputStream dataIn;
  private DataOutputStream dataOut;
  /**
   * Integer.MIN_VALUE means "not yet read", which no byte or short can be. A header int that really
   * is Integer.MIN_VALUE is read from the stream again on the next get call.
   */
  private int cachedByte = Integer.MIN_VALUE;
  public int cachedInt = Integer.MIN_VALUE;
  private int cachedShort = Integer.MIN_VALUE;

  /**
   * Header write failures are ignored without any message.
   */
  public SaveData(int i, int i2, int i3) {
    try {
      this.output = new ByteArrayOutputStream();
      this.dataOut = new DataOutputStream(this.output);
      writeByte(i);
      writeInt(i2);
      writeShort(i3);
    } catch (Exception e) {
    }
  }

  /**
   * Header read failures are printed and leave the unread cache fields unset.
   */
  public SaveData(byte[] bArr) {
    try {
      this.input = new ByteArrayInputStream(bArr);
      this.dataIn = new DataInputStream(this.input);
      getByte();
      getInt();
      getShort();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the header value once and returns the cached copy afterwards.
   */
  public int getByte() throws IOException {
    int i;
    if (this.cachedByte == Integer.MIN_VALUE) {
      i = readByte();
      this.cachedByte = i;
    } else {
      i = this.cachedByte;
    }
    return i;
  }

  public int getInt() throws IOException {
    int i;
    if (this.cachedInt == Integer.MIN_VALUE) {
      i = readInt();
      this.cachedInt = i;
    } else {
      i = this.cachedInt;
    }
    return i;
  }

  public int getShort() throws IOException {
    int i;
    if (this.cachedShort == Integer.MIN_VALUE) {
      i = readShort();
      this.cachedShort = i;
    } else {
      i = this.cachedShort;
    }
    return i;
  }

  public void writeString(String str) throws IOException {
    this.dataOut.writeUTF(str);
  }

  public String readString() throws IOException {
    return this.dataIn.readUTF();
  }

  public void writeInt(int i) throws IOException {
    this.dataOut.writeInt(i);
  }

  public void writeLong(long j) throws IOException {
    this.dataOut.writeLong(j);
  }

  public long readLong() throws IOException {
    return this.dataIn.readLong();
  }

  /**
   * Only the low 16 bits are kept, so 70000 is stored as 4464.
   */
  public void writeShort(int i) throws IOException {
    this.dataOut.writeShort((short) i);
  }

  /**
   * Only the low 8 bits are kept, and readByte sign-extends, so 200 reads back as -56.
   */
  public void writeByte(int i) throws IOException {
    this.dataOut.writeByte((byte) i);
  }

  public int readInt() throws IOException {
    return this.dataIn.readInt();
  }

  public int readByte() throws IOException {
    return this.dataIn.readByte();
  }

  public int readShort() throws IOException {
    return this.dataIn.readShort();
  }

  public void writeBoolean(boolean z) throws IOException {
    this.dataOut.writeBoolean(z);
  }

  public byte[] toByteArray() {
    return this.output.toByteArray();
  }

  /**
   * Turns what has been written into a reader over a copy of the bytes, then consumes the header
   * through the get methods so the next read returns the first body value.
   */
  public void rebuildForReading() {
    try {
      this.data = this.output.toByteArray();
      this.input = new ByteArrayInputStream(this.data);
      this.dataIn = new DataInputStream(this.input);
      getByte();
      getInt();
      getShort();
    } catch (Exception e) {
    }
  }
}
