/*
 * Cipher output stream that counts how many plaintext bytes callers passed in, not how many
 * encrypted bytes reached the underlying stream.
 */
package dorreren.me.files;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class CipherOutputStreamEx extends CipherOutputStream
{
  private long written;

  public CipherOutputStreamEx(OutputStream os, Cipher c)
  {
    super(os, c);
  }

  @Override
  public void write(int b) throws IOException
  {
    super.write(b);
    written++;
  }

  @Override
  public void write(byte[] b, int st, int len) throws IOException
  {
    super.write(b, st, len);
    written += len;
  }

  @Override
  public void write(byte[] b) throws IOException
  {
    // Calls the parent's three-argument write directly, so the bytes are not counted a second time
    // through this class's override.
    super.write(b, 0, b.length);
    written += b.length;
  }

  public long getWritten()
  {
    return written;
  }

}
