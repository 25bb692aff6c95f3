/*
 * Contract for filling a ByteBuffer from some input with the help of a ReadContext, reporting read
 * failures as IOException.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads bytes from an input into a ByteBuffer.
 */
      public interface ByteBufferReader
  {

  void readInto(final ByteBuffer buffer, final unnamed.ReadContext readContext)
    throws IOException;

}
