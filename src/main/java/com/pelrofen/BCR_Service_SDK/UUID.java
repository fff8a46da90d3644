/*
 * Generates compact random identifiers by taking a random UUID's 32 hex digits in eight 4-digit
 * groups. Each group is packed into a 16-bit value and written as three characters from a
 * 42-symbol alphabet, giving 24 characters.
 */
package com.pelrofen.BCR_Service_SDK;

public final class UUID {

	static byte[] sb42Alphabet = new byte[] { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'H', 'J', 'K',
			'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y',
			'a', 'b', 'd', 'e', 'f', 'g', 'h', 'r', 't', 'y' };

	static String base42_encode(String hex) {
		int i = 0, j = 0;
		byte[] bytes = hex.getBytes();
		int slen = bytes.length / 2 / 2;
		byte[] alpha = new byte[24];

		// Digit pairs swap places: "1234" packs to 0x3412 = 13330, and 13330 = 7*1764 + 23*42 +
		// 16, so the slots get 'H', 'Q', '7' from lowest to highest; 42^3 = 74088 exceeds 65535,
		// so three digits suffice.
		for (i = 0, j = 0; i < slen; ++i) {
			int n2 = hexByte(bytes[j++]) << 4 | hexByte(bytes[j++])
					| hexByte(bytes[j++]) << 12 | hexByte(bytes[j++]) << 8;
			alpha[i * 3 + 2] = sb42Alphabet[n2 / (42 * 42)];
			n2 %= (42 * 42);
			alpha[i * 3 + 1] = sb42Alphabet[n2 / 42];
			alpha[i * 3 + 0] = sb42Alphabet[n2 % 42];
		}
		// For a 32-digit input this is 16 < 16, so the branch is skipped.
		if (2 * slen < bytes.length / 2) {
			int n2 = hexByte(bytes[j++]) << 12 | hexByte(bytes[j++]) << 8
					| hexByte(bytes[j++]) << 4 | hexByte(bytes[j++]);
			alpha[i++] = sb42Alphabet[n2 % 42];
			if (n2 >= 42) {
				alpha[i] = sb42Alphabet[n2 / 42];
			}
		}
		StringBuffer sb = new StringBuffer(24);
		for (byte c : alpha)
			sb.append((char) c);
		return sb.toString();
	}
	public static String gen() {
		String curr_uuid = java.util.UUID.randomUUID().toString()
				.replace("-", "");
		curr_uuid = base42_encode(curr_uuid);
		return curr_uuid;
	}
	
	public static String[] gen(int count) {
		// Returns null, not an empty array, when count is below one.
		if (count < 1) return null;
		String uuidArray[] = new String[count] ;
		for(int i=0;i<count;i++){
			String curr_uuid = java.util.UUID.randomUUID().toString()
					.replace("-", "");
			curr_uuid = base42_encode(curr_uuid);
			uuidArray[i]=curr_uuid ;
		}
		return uuidArray;
	}

	/**
	 * Maps '0'-'9' to 0-9, and 'A'-'F' or 'a'-'f' to 10-15.
	 */
	public static byte hexByte(byte c) {
		if (c < 'A')
			return (byte) (- '0' + c);
		else if (c < 'a')
			c = (byte) (- 'A' + c + 10);
		else
			c = (byte) (- 'a' + c + 10);
		return c;
	}

	public static void main(String[] args){
		for(int i=0;i<4;i++){
			System.out.println(UUID.gen());
		}
	}
}
