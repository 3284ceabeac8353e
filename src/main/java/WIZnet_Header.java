import java.nio.ByteBuffer;

/**
 * The 7-byte header of a WIZnet reply datagram, the replies it announces, and the payload
 * decryption.
 */
public class WIZnet_Header {

	public static class Header {
		public byte[] op_code = new byte[2];
		public int length;
		public byte valid;
	}

	public static class Discovery_Reply {
		public byte[] product_code = new byte[3];
		public byte[] fw_version = new byte[3];
		public byte[] mac_address = new byte[6];
	}

	public static class Get_Info_Reply {
		public byte[] src_mac_address = new byte[6];
		public S2E_Packet system_info;
	}

	public static class Set_Info_Reply {
	}

	public static class Firmware_Upload_Init_Reply {
	}

	public static class Firmware_Upload_Done_Reply {
	}

	public static class Reset_Reply {
	}

	public static class Factory_Reset_Reply {
	}

	/** Reads the 7 header bytes and moves the payload to the front; false when data is too short. */
	public boolean parse_header(byte[] data, Header header) {
		if (data.length < 7)
			return false;
		header.op_code[0] = data[0];
		header.op_code[1] = data[1];
		header.length = ByteBuffer.wrap(data, 2, 4).getInt();
		header.valid = data[6];
		System.arraycopy(data, 7, data, 0, data.length - 7);
		return true;
	}

	/** Decrypts in place: each of the first length bytes is XORed with the key. */
	public void decrypt(byte key, byte[] data, int length) {
		for (int i = 0; i < length; i++)
			data[i] ^= key;
	}
}
