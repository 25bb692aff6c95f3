/*
 * Empty context type passed to ByteBufferReader.readInto.
 */
package unnamed;

public interface ReadContext {
}
