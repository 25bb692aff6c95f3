/*
 * Contract that receives a LibXrayBridge together with the ProbeCallback to report through.
 */
package unnamed;

public interface ResultHandler {
   void handle(LibXrayBridge bridge, ProbeCallback callback);
}
