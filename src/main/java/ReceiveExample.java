/*
 * Listens on the UDP port given as the first argument and prints one line per reply handed to the
 * callback: the opcode in hex, the reply class name and, for discovery and get info replies, their
 * fields in uppercase hex.
 */
import java.net.DatagramSocket;
import java.util.HexFormat;

/**
 * Binds a UDP port and prints one line for each reply that ReceiveThread decodes. Runs until stopped.
 */
public class ReceiveExample {

	public static void main(String[] args) throws Exception {
		DatagramSocket udpsocket = new DatagramSocket(Integer.parseInt(args[0]));
		new ReceiveThread(udpsocket, new ReceiveCallback() {
			public void receivedPacket(byte op_code, Object packet) {
				// The opcode is wrapped in a one-byte array so hex() can format it, e.g. 0xA1
				// prints as "A1".
				String line = hex(new byte[] { op_code }) + " " + packet.getClass().getSimpleName();
				if (packet instanceof WIZnet_Header.Discovery_Reply) {
					WIZnet_Header.Discovery_Reply pkt = (WIZnet_Header.Discovery_Reply) packet;
					line += " product " + hex(pkt.product_code) + " fw " + hex(pkt.fw_version) + " mac "
							+ hex(pkt.mac_address);
				} else if (packet instanceof WIZnet_Header.Get_Info_Reply) {
					WIZnet_Header.Get_Info_Reply pkt = (WIZnet_Header.Get_Info_Reply) packet;
					line += " mac " + hex(pkt.src_mac_address) + " settings " + hex(pkt.system_info.getData());
				}
				System.out.println(line);
			}
		}).start();
	}

	static String hex(byte[] data) {
		return HexFormat.of().withUpperCase().formatHex(data);
	}
}
