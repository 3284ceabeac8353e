/**
 * The serial-to-Ethernet settings block of a get info reply, kept as the bytes received.
 */
public class S2E_Packet {

	private byte[] data = new byte[64];

	public int getLength() {
		return data.length;
	}

	public void setData(byte[] data) {
		System.arraycopy(data, 0, this.data, 0, this.data.length);
	}

	public byte[] getData() {
		return data;
	}
}
