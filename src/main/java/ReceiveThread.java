/*
 * Runs a loop that receives UDP datagrams on one socket, checks each against a 7-byte header,
 * decrypts the payload when the header says so, and turns each known reply opcode into a reply
 * object for the callback. A single buffer serves every datagram, so needed bytes are copied into
 * new objects before the next receive overwrites it. Datagrams that fail a check, or carry an
 * unknown opcode, are dropped silently.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class ReceiveThread extends Thread {

	private DatagramSocket udpsocket = null;
	private ReceiveCallback callback = null;

	public ReceiveThread(DatagramSocket udpsocket, ReceiveCallback callback) {
		super();
		this.udpsocket = udpsocket;
		this.callback = callback;
	}

	@Override
	public void run() {

		// Datagrams longer than 1024 bytes are truncated by the socket.
		byte[] buffer = new byte[1024];
		byte[] recv = null;
		DatagramPacket receivePack = new DatagramPacket(buffer, buffer.length);

		try {
			// The interrupt flag is only seen between datagrams, because receive blocks until one
			// arrives.
			while (!Thread.currentThread().isInterrupted()) {
				udpsocket.receive(receivePack);
				// Anything shorter than the 7-byte header cannot be parsed.
				if (receivePack.getLength() < 7)
					continue;

				WIZnet_Header wiznet_header = new WIZnet_Header();
				WIZnet_Header.Header header = new WIZnet_Header.Header();
				recv = receivePack.getData();

				// The header is parsed into a new object per datagram, so no header state carries
				// over between packets.
				if (!wiznet_header.parse_header(recv, header))
					continue;

				// payload length from the header must fit in what was received after the 7 header bytes
				if (header.length < 0 || header.length > receivePack.getLength() - 7)
					continue;

				// second opcode byte must be the WIZnet check value 0x55
				if (header.op_code[1] != (byte) 0x55)
					continue;

				// high bit of 'valid' marks an encrypted payload, low bits carry the key
				if ((header.valid & 0x80) == 0x80)
					wiznet_header.decrypt((byte) (header.valid & 0x7F), recv, header.length);

				// discovery replies: 0xA1 .. 0xA5
				if (header.op_code[0] == (byte) 0xA1
						|| header.op_code[0] == (byte) 0xA2
						|| header.op_code[0] == (byte) 0xA3
						|| header.op_code[0] == (byte) 0xA4
						|| header.op_code[0] == (byte) 0xA5) {
					// 12 bytes is the minimum needed: 3 product code, 3 firmware version and 6 MAC
					// bytes.
					if (header.length < 12)
						continue;
					WIZnet_Header.Discovery_Reply pkt = new WIZnet_Header.Discovery_Reply();
					System.arraycopy(recv, 0, pkt.product_code, 0, 3);
					System.arraycopy(recv, 3, pkt.fw_version, 0, 3);
					System.arraycopy(recv, 6, pkt.mac_address, 0, 6);
					callback.receivedPacket(header.op_code[0], pkt);
				}

				else if (header.op_code[0] == (byte) 0xB0) {
					// get info reply
					WIZnet_Header.Get_Info_Reply pkt = new WIZnet_Header.Get_Info_Reply();

					S2E_Packet s2epkt = new S2E_Packet();
					// The reply is 6 MAC bytes followed by a settings block of the length
					// S2E_Packet reports; if that is N, the payload must hold at least N + 6
					// bytes.
					if (header.length < 6 + s2epkt.getLength())
						continue;
					byte data[] = new byte[s2epkt.getLength()];

					System.arraycopy(recv, 0, pkt.src_mac_address, 0, 6);
					System.arraycopy(recv, 6, data, 0, s2epkt.getLength());

					s2epkt.setData(data);
					pkt.system_info = s2epkt;
					callback.receivedPacket(header.op_code[0], pkt);

				} else if (header.op_code[0] == (byte) 0xC0) {
					// set info reply
					WIZnet_Header.Set_Info_Reply pkt = new WIZnet_Header.Set_Info_Reply();
					// This reply and the remaining ones carry no parsed fields; the callback tells
					// them apart only by opcode and object type.
					callback.receivedPacket(header.op_code[0], pkt);

				} else if (header.op_code[0] == (byte) 0xD1) {
					// firmware upload init reply
					WIZnet_Header.Firmware_Upload_Init_Reply pkt = new WIZnet_Header.Firmware_Upload_Init_Reply();
					callback.receivedPacket(header.op_code[0], pkt);

				} else if (header.op_code[0] == (byte) 0xD2) {
					// firmware upload done reply
					WIZnet_Header.Firmware_Upload_Done_Reply pkt = new WIZnet_Header.Firmware_Upload_Done_Reply();
					callback.receivedPacket(header.op_code[0], pkt);

				} else if (header.op_code[0] == (byte) 0xE0) {
					// reset reply
					WIZnet_Header.Reset_Reply pkt = new WIZnet_Header.Reset_Reply();
					callback.receivedPacket(header.op_code[0], pkt);

				} else if (header.op_code[0] == (byte) 0xF0) {
					// factory reset reply
					WIZnet_Header.Factory_Reset_Reply pkt = new WIZnet_Header.Factory_Reset_Reply();
					callback.receivedPacket(header.op_code[0], pkt);
				}
			}
		} catch (IOException e) {
			// Any receive failure ends the thread and closes the socket.
			udpsocket.close();
		}
	}
}
