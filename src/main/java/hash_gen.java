import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class hash_gen {

	public static final String version = "Version 1.3 (31.07.2019)";

	private static String alias;
	private static char[] keypass;
	public static String keystore;
	public static char[] keystorepass;
	public enum SignatureType { NONE, SHA1_RSA, SHA256_RSA }
	public static String privatekey = "";
	private static SignatureType sigType = SignatureType.SHA256_RSA;
	
	public static byte[] inputArgs;
	public static String inputParam = null;
	public static String signParam = null;
	public static String IMEI		= null;

	@SuppressWarnings("unused")
	public static byte[] cfgBuff = new byte[3];
	public static byte[] nodeBuff;
	@SuppressWarnings("unused")
	public static byte[] valueBuff;

	/*
	 * Main method = Class callback method which is the entry point of the application
	 */
	public static void main(String[] args) throws IOException {

		if((args.length > 0) && ((args[0].equals("-h") ) || ((args[0].equals("-help")) ))  ) {
			System.out.println("\n\nhelp mode: \n" +
					"\tcmd input: \n\t\t-cmd (example: AT^SNLWM2M=\"cfg\",\"node\",\"value\") -alias __ -keypass __ -keystore __ -keystorepass __");
			System.out.println("\n\tcmd input: \n\t\t-cmd (example: AT^SNLWM2M=\"cfg\",\"node\",\"value\") -privatekey <path>/private_key_in_der_format");
			System.out.println("\n\tcmd output: \n\t\tHash value is equal to: __\n\t\tCommand is equal to: __\n");
			System.out.println("\tGenerated command will be saved to file cmd_output.txt in current directory.\n\n");
			System.out.println("\tIt is mandatory to have keystore file in this directory from which java tool is executed.\n\n");
			System.out.println("Firmware version: " + version);

			// Help mode exits before any signing or file output.
			System.exit(-1);
			return;
		}

		/* Handle input parameters */
		for (int i = 0; i < args.length; i++) {
			try {
				if (args[i].equalsIgnoreCase("-cmd")) {
					inputParam = args[++i];
				} else if (args[i].equalsIgnoreCase("-alias")) {
					alias = (args[++i]);
				} else if (args[i].equalsIgnoreCase("-keypass")) {
					keypass = (args[++i]).toCharArray();
				} else if (args[i].equalsIgnoreCase("-keystore")) {
					keystore = (args[++i]);
				} else if (args[i].equalsIgnoreCase("-keystorepass")) {
					keystorepass = (args[++i]).toCharArray();
				} else if (args[i].equalsIgnoreCase("-privatekey")) {
					privatekey = (args[++i]);
				} else if (args[i].equalsIgnoreCase("-imei")) {
					IMEI = (args[++i]);
				} else if (args[i].equalsIgnoreCase("-sigType")) {
					String str = (args[++i]);
					if (str.equals("SHA1_RSA")) sigType = SignatureType.SHA1_RSA;
					else if (str.equals("SHA256_RSA")) sigType = SignatureType.SHA256_RSA;
					else { sigType = SignatureType.SHA256_RSA; usageError("Incorrect -sigType parameter value"); }
				} else if (args[i].equalsIgnoreCase("-sign")) {
					signParam = (args[++i]);
				} else
					usageError ("Illegal parameter");
			} catch (ArrayIndexOutOfBoundsException e) {
				// i was already advanced by args[++i], so args[i-1] is the option missing its
				// value.
				System.err.println ("Missing value for parameter " + args[i-1]);
				System.exit(1);
			}
		}

		String StrAtCmdWithSign	= null;
		String StrSign			= null;
		String StrToBeSigned	= null;

		/* get string to be signed + IMEI if exists */				
		try {
			// With -sign, that text plus the optional IMEI is signed as given. The -cmd value is
			// still used later to build the command.
			if(signParam != null) { /* already signed */
				StrToBeSigned = signParam;
				if(IMEI != null && IMEI.length() != 0)
				{
					StrToBeSigned = StrToBeSigned + "," + IMEI;
				}

			} else /* we need to sign now */ {
				StrToBeSigned = ConvertString(inputParam, null);
			}	
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(-1);
		}
		System.out.println("\n\tStrToBeSigned : " + StrToBeSigned);

		/* get sign in Base64 */
		try {
			// getBytes uses the platform default charset, so non-ASCII input can sign differently
			// on other machines.
			StrSign = getSignature(StrToBeSigned.getBytes());	/* get sign in Base64 from string */
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(-1);
		}	
		System.out.println("\n\tSign : " + StrSign);

		/* create AT cmd with sign */
		StrAtCmdWithSign = ConvertString(inputParam, StrSign);	/* create command with D parameter */
		
		FileOutputStream fileOutputStream = null;
		// Any existing cmd_output.txt in the working directory is overwritten.
		fileOutputStream = new FileOutputStream("cmd_output.txt");
		fileOutputStream.write(StrAtCmdWithSign.getBytes());
		fileOutputStream.close();
		System.out.println("\n\tCommand with sign: " + StrAtCmdWithSign);

	}

	/* Generate command from string , return string */
	/* sign is optional - if not set, then skip D parameter */
	private static String ConvertString(String atCmd, String sign) {
		String str = "";
		String atHeader = "";
		String[] atCmdArray;
		String[] atCmdParamsArray;
		atCmdArray = atCmd.split("=", 2);
		if(atCmdArray.length != 2)	/* checking for AT cmd header */
		{
			System.out.println("AT command format error");
			System.exit(-1);
			return str;
		} else {
			atHeader = atCmdArray[0];
		}
		atCmdParamsArray = atCmdArray[1].split(",");	/* checking for parameters */
		if(atCmdParamsArray.length < 1)
		{
			System.out.println("AT command format error");
			System.exit(-1);
			return str;
		}

		/* check if there is more than one parameter */
		if(atCmdParamsArray.length != 1) { /* if yes */

			// With sign null, an empty slot is left after the first parameter for the signature.
			// For example, AT^X=cfg,node,5 gives AT^X="cfg",,"node",5 to be signed, and with sign
			// S gives AT^X="cfg","S","node",5.
			str = atHeader + "=";

			for(int i = 0; i < atCmdParamsArray.length; i++)
			{

				// With a signature, only the first semicolon in the first parameter splits it, and the
				// signature goes before that semicolon. Without one, the parameter is kept whole.
				if(atCmdParamsArray[0].contains(";") && (i == 0) && sign != null) /* secure mechanism exists, then add D parameter */
				{
					String[] atCmdParamsArraySemi;
					atCmdParamsArraySemi = atCmdParamsArray[0].split(";", 2); /* it is expected only one semicolon in element array 0 */

					str += "\"" + atCmdParamsArraySemi[0] + "\",\"" + sign + "\"" + ";\"" + atCmdParamsArraySemi[1] + "\",";
				} else { /* normal AT command */
					if(i == 1)
					{
						if(sign == null) /* we don't need to start new parameter */
						{
							str += ",";
						} else if(!atCmdParamsArray[0].contains(";")) { /* we need to start D parameter, unless it was added before the semicolon */
							str += "\"" + sign + "\",";
						}

					}
					// The pattern also matches an empty parameter, so empty parameters stay
					// unquoted. Only all-digit values are left bare.
					if(atCmdParamsArray[i].matches("^[0-9]*$")) {
						str += atCmdParamsArray[i];
					} else {
						str += "\"" + atCmdParamsArray[i] + "\"";
					}
					/* check if we convert last element */
					if((i + 1) < atCmdParamsArray.length)
					{
						str += ",";
					}
				}

			}
		} else { /* there are no other parameters, just 1st one */
			if(sign == null)	/* we don't need to start new parameter */
			{
				// The trailing comma keeps the same empty signature slot as in the multi-parameter
				// case.
				str = atHeader + "=\"" + atCmdParamsArray[0] + "\",";
			} else{ 			/* we need to start new D parameter */
				if(atCmdParamsArray[0].contains(";")) /* secure mechanism exists, then add D parameter */
				{
					String[] atCmdParamsArraySemi;
					atCmdParamsArraySemi = atCmdParamsArray[0].split(";", 2); /* it is expected only one semicolon in element array 0 */

					str = atHeader + "=\"" + atCmdParamsArraySemi[0] + "\",\"" + sign + "\"" + ";" + atCmdParamsArraySemi[1];

				} else { /* normal command  */
					str = atHeader + "=\"" + atCmdParamsArray[0] + "\",\"" + sign + "\"";
				}
			}
		}
		/* there is a need to insert IMEI as last parameter unencrypted */
		if(IMEI != null && IMEI.length() != 0 && sign == null)
		{
			str += "," + IMEI;
		}
		return str;
	}

	public static PrivateKey readPrivateKeyDER(String privateKeyLocation) throws Exception {
		byte[] keyBytes = Files.readAllBytes(Paths.get(privateKeyLocation));
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
		return privateKey;
	}
	
	public static String getSignature(byte[] data) throws KeyStoreException, InvalidKeyException,
	NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException,
	UnrecoverableKeyException, IOException, CertificateException, Exception {
				
		Key key;
		// A non-empty -privatekey path takes precedence, and the keystore options are then
		// ignored.
		if(privatekey.length() > 0) {
			key = readPrivateKeyDER(privatekey);
		} else {
			FileInputStream fisKeyStore = new FileInputStream(keystore);
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				ks.load(fisKeyStore, keystorepass);
			} finally {
				fisKeyStore.close();
			}
			key = ks.getKey(alias, keypass);
		}
		
		MessageDigest msgDigest = null;
		
		// sigType is only ever set to SHA1_RSA or SHA256_RSA, so msgDigest is never left null.
		if(sigType == SignatureType.SHA1_RSA) {
			msgDigest = MessageDigest.getInstance("SHA1");
		}
		else if(sigType == SignatureType.SHA256_RSA) {
			msgDigest = MessageDigest.getInstance("SHA-256");
		}
		
		byte[] digest = msgDigest.digest(data);
		
		Cipher cipher = Cipher.getInstance("RSA");
		// The digest bytes are RSA-encrypted directly, with no DigestInfo wrapper, so the result
		// differs from a Signature "SHA256withRSA" value and a verifier must decrypt and compare
		// the bare digest.
		cipher.init(Cipher.ENCRYPT_MODE, (PrivateKey) key);
		byte[] signature = cipher.doFinal(digest);
		
		return Base64.encode(signature);
	}

	private static void usageError(String message) {
		System.err.println("\n"+message);
	}
	
}
