public class Base64 {

	/* Encode bytes to Base64 on one line, as the signature parameter of the AT command */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
