package app.teldato.bt;

/** Turns what the UART link received (one char a byte) into the hex text that the screens parse. */
public class ProcessData {

	/** Each char as two upper-case hex digits, no spaces: "(" followed by ")" gives "2829". */
	public static String StringToByte(String data) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			hex.append(Integer.toHexString(0x100 | (data.charAt(i) & 0xFF)).substring(1).toUpperCase());
		}
		return hex.toString();
	}
}
