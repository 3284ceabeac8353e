/**
 * Handed each decoded reply by ReceiveThread, with the reply's first opcode byte.
 */
public interface ReceiveCallback {

	void receivedPacket(byte op_code, Object packet);
}
