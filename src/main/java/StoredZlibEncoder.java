import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class StoredZlibEncoder {

	// maximum size of a deflated stored block
	static final int maxBlockSize = 32000;

	public static byte[] compress(byte[] input) throws IOException {
		ByteArrayOutputStream sOut = new ByteArrayOutputStream(
				6 + input.length + (input.length / maxBlockSize) * 5);

		DataOutputStream out = new DataOutputStream(sOut);

		// write the 2-byte header
		int header = 8;
		out.writeByte(header);
		// The check byte makes header*256 + flag divisible by 31: 2048 % 31 = 2, so the flag is 29
		// and 2077 = 31*67.
		out.writeByte((31 - ((header << 8) % 31)) % 31);

		// write the input in blocks of maximum size maxBlockSize
		int i = 0;
		// The comparison is strict, so an input of exactly 32000 bytes, or an empty one, becomes a
		// single final block.
		while (input.length - i > maxBlockSize) {
			writeStoredBlock(out, false, input, i, (char) maxBlockSize);
			i += maxBlockSize;
		}

		writeStoredBlock(out, true, input, i, (char) (input.length - i));

		// write the adler32 checksum of the data
		out.writeInt(adler32(input));

		return sOut.toByteArray();
	}

	private static void writeStoredBlock(DataOutputStream out,
			boolean finalBlock, byte[] stored, int offset, char length)
			throws IOException {
		// write a stored block header
		out.writeByte((byte) (finalBlock ? 0x1 : 0x0));

		// write the length of the block
		out.writeByte((byte) (length & 0xFF)); // low byte first
		out.writeByte((byte) ((length & 0xFF00) >> 8)); // high byte last

		// and the one's compliment of the length
		char cpl = (char) ~length;
		out.writeByte((byte) (cpl & 0xFF)); // low byte first
		out.writeByte((byte) ((cpl & 0xFF00) >> 8)); // high byte last

		// finally, write the actual bytes
		out.write(stored, offset, length);
	}

	private static int adler32(byte[] buffer) {
		int s1 = 1;
		int s2 = 0;

		for (int n = 0; n < buffer.length; n++) {
			int c = buffer[n];
			if (c < 0)
				c = 256 + c;
			s1 = (s1 + c) % 65521;
			// Reducing after every byte keeps both sums below 65521, so the int never overflows.
			s2 = (s2 + s1) % 65521;
		}

		return (s2 << 16) + s1;

	}
}
