/*
 * Runs a ReceiveThread on a loopback socket, sends it crafted datagrams from a second socket, and
 * checks the replies its callback queues. datagram() builds a 7-byte header (opcode, second byte
 * 0x55, 4-byte big-endian length, valid byte) followed by the payload; next() waits for the
 * following callback and checks its opcode.
 */
import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReceiveThreadTest {

	/**
	 * Discovery payload: bytes 0-2 product code, 3-5 firmware version, 6-11 MAC, as
	 * assertDiscovery checks.
	 */
	private static final byte[] DISCOVERY = { 1, 2, 3, 1, 0, 5, 0, 8, (byte) 0xDC, 0x11, 0x22, 0x33 };

	private DatagramSocket udpsocket;
	private DatagramSocket sender;
	private ReceiveThread thread;
	private LinkedBlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; send() reaches it through
		// getLocalSocketAddress.
		udpsocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		sender = new DatagramSocket();
		thread = new ReceiveThread(udpsocket, new ReceiveCallback() {
			public void receivedPacket(byte op_code, Object packet) {
				received.add(new Object[] { op_code, packet });
			}
		});
		thread.start();
	}

	@After
	public void stop() {
		udpsocket.close();
		sender.close();
	}

	private static byte[] datagram(int op_code, int valid, int length, byte[] payload) {
		return ByteBuffer.allocate(7 + payload.length).put((byte) op_code).put((byte) 0x55).putInt(length)
				.put((byte) valid).put(payload).array();
	}

	private void send(byte[] data) throws Exception {
		sender.send(new DatagramPacket(data, data.length, udpsocket.getLocalSocketAddress()));
	}

	private Object next(int op_code) throws Exception {
		// poll returns null after five seconds, so a reply that never arrives fails at got[0].
		Object[] got = received.poll(5, TimeUnit.SECONDS);
		assertEquals((byte) op_code, got[0]);
		return got[1];
	}

	private void assertDiscovery(Object packet) {
		WIZnet_Header.Discovery_Reply pkt = (WIZnet_Header.Discovery_Reply) packet;
		assertArrayEquals(new byte[] { 1, 2, 3 }, pkt.product_code);
		assertArrayEquals(new byte[] { 1, 0, 5 }, pkt.fw_version);
		assertArrayEquals(Arrays.copyOfRange(DISCOVERY, 6, 12), pkt.mac_address);
	}

	@Test
	public void decodesDiscoveryRepliesPlainAndEncrypted() throws Exception {
		byte[] encrypted = new byte[12];
		for (int i = 0; i < 12; i++)
			encrypted[i] = (byte) (DISCOVERY[i] ^ 0x2A);
		send(datagram(0xA1, 0, 12, DISCOVERY));
		// A valid byte with its top bit set marks the payload as XORed with the low seven bits,
		// here 0x2A; the result should decode like the plain reply.
		send(datagram(0xA4, 0x80 | 0x2A, 12, encrypted));
		assertDiscovery(next(0xA1));
		assertDiscovery(next(0xA4));
	}

	@Test
	public void decodesGetInfoReply() throws Exception {
		// 70 bytes: a 6-byte source MAC, then 64 for the settings block, matching S2E_Packet's
		// buffer.
		byte[] payload = new byte[70];
		for (int i = 0; i < 70; i++)
			payload[i] = (byte) i;
		send(datagram(0xB0, 0, 70, payload));
		WIZnet_Header.Get_Info_Reply pkt = (WIZnet_Header.Get_Info_Reply) next(0xB0);
		assertArrayEquals(Arrays.copyOf(payload, 6), pkt.src_mac_address);
		assertArrayEquals(Arrays.copyOfRange(payload, 6, 70), pkt.system_info.getData());
	}

	@Test
	public void passesOpcodeOnlyReplies() throws Exception {
		// Pairs of opcode and expected reply class; these replies carry no payload.
		Object[] replies = { 0xC0, WIZnet_Header.Set_Info_Reply.class, 0xD1,
				WIZnet_Header.Firmware_Upload_Init_Reply.class, 0xD2, WIZnet_Header.Firmware_Upload_Done_Reply.class,
				0xE0, WIZnet_Header.Reset_Reply.class, 0xF0, WIZnet_Header.Factory_Reset_Reply.class };
		for (int i = 0; i < replies.length; i += 2) {
			send(datagram((Integer) replies[i], 0, 0, new byte[0]));
			assertEquals(replies[i + 1], next((Integer) replies[i]).getClass());
		}
	}

	@Test
	public void dropsMalformedDatagrams() throws Exception {
		// Every send but the last should be dropped: too short for a header, wrong second byte,
		// negative length, length past the payload, payloads one byte short, and opcode 0x99. Only
		// 0xA5 may arrive first.
		byte[] bad_check = datagram(0xA1, 0, 12, DISCOVERY);
		send(Arrays.copyOf(bad_check, 6));
		bad_check[1] = 0x56;
		send(bad_check);
		send(datagram(0xA1, 0, -1, DISCOVERY));
		send(datagram(0xA1, 0, 13, DISCOVERY));
		send(datagram(0xA1, 0, 11, Arrays.copyOf(DISCOVERY, 11)));
		send(datagram(0xB0, 0, 69, new byte[69]));
		send(datagram(0x99, 0, 12, DISCOVERY));
		send(datagram(0xA5, 0, 12, DISCOVERY));
		assertDiscovery(next(0xA5));
	}

	@Test
	public void endsWhenSocketCloses() throws Exception {
		udpsocket.close();
		// The 5-second limit makes a thread that never ends fail the assertion rather than hang.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
