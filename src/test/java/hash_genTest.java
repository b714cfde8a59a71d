/*
 * Tests the hash_gen tool end to end by starting it in a separate JVM from the compiled classes,
 * then checking its exit status, its printed lines and the cmd_output.txt it writes in its working
 * directory. A one-time setup makes an RSA key pair with keytool. It keeps the public key for
 * checking and writes the private key's encoded bytes to a file for the -privatekey option. Each
 * run gets a fresh working directory, so a missing output file shows the tool wrote none.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Runs hash_gen as its users do, in a child process, and checks what it prints and writes */
class hash_genTest {

	/**
	 * Static, so one directory is shared by the whole class and exists before makeKeys; the
	 * keystore, key file and every run directory sit under it.
	 */
	@TempDir
	static Path dir;
	static String keystore, der;
	static PublicKey publicKey;

	/* Output of one run */
	record Run(int status, String out, String err, String cmdFile) {
		/**
		 * Returns the text after the first ": " on the first output line whose trimmed form starts
		 * with the label, so "Sign: abc" gives "abc"; line order decides which match wins.
		 */
		String line(String label) {
			for (String l : out.split("\n"))
				if (l.trim().startsWith(label)) return l.substring(l.indexOf(": ") + 2);
			// fail is generic, so its result can be returned as the String this method needs.
			return fail("no line " + label + " in:\n" + out);
		}
	}

	@BeforeAll
	static void makeKeys() throws Exception {
		keystore = dir.resolve("ks.p12").toString();
		// keytool is taken from the running JDK's home rather than from PATH; inheritIO sends its
		// output to the test log.
		Process p = new ProcessBuilder(java("keytool"), "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
				"-alias", "dev", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "secret",
				"-keypass", "secret", "-dname", "CN=dev").inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(keystore), "secret".toCharArray());
		publicKey = ks.getCertificate("dev").getPublicKey();
		der = dir.resolve("key.der").toString();
		Files.write(Path.of(der), ks.getKey("dev", "secret".toCharArray()).getEncoded());
	}

	static String java(String tool) {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + tool;
	}

	static Run run(String... args) throws Exception {
		Path work = Files.createTempDirectory(dir, "run");
		// The classpath is made absolute because the child process runs in a different working
		// directory.
		List<String> command = new ArrayList<>(List.of(java("java"), "-cp", new File("target/classes").getAbsolutePath(), "hash_gen"));
		command.addAll(Arrays.asList(args));
		Path out = work.resolve("stdout"), err = work.resolve("stderr");
		// Output goes to files rather than pipes, so waitFor cannot stall on a full pipe buffer.
		Process p = new ProcessBuilder(command).directory(work.toFile())
				.redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		int status = p.waitFor();
		Path cmdFile = work.resolve("cmd_output.txt");
		// cmdFile is null when the tool wrote no command file, which the error and help tests rely
		// on.
		return new Run(status, Files.readString(out), Files.readString(err),
				Files.exists(cmdFile) ? Files.readString(cmdFile) : null);
	}

	static String[] withKeystore(String... args) {
		List<String> all = new ArrayList<>(Arrays.asList(args));
		all.addAll(List.of("-keystore", keystore, "-keystorepass", "secret", "-alias", "dev", "-keypass", "secret"));
		return all.toArray(new String[0]);
	}

	/* Checks the printed signature as the module does: decrypt it and compare with the digest of the signed string */
	static String checkSigned(Run r, String toBeSigned, String digestName) throws Exception {
		// The failure message carries both streams for diagnosis.
		assertEquals(0, r.status(), r.out() + r.err());
		assertEquals(toBeSigned, r.line("StrToBeSigned"));
		String sign = r.line("Sign");
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		byte[] digest = MessageDigest.getInstance(digestName).digest(toBeSigned.getBytes(StandardCharsets.UTF_8));
		// Decrypting with the public key undoes the private-key operation; the result must equal
		// the raw digest of the expected signed string.
		assertArrayEquals(digest, cipher.doFinal(java.util.Base64.getDecoder().decode(sign)));
		assertEquals(r.cmdFile(), r.line("Command with sign"));
		return sign;
	}

	@Test
	void helpPrintsVersionAndWritesNothing() throws Exception {
		for (String option : new String[] { "-h", "-help" }) {
			Run r = run(option, "-cmd", "AT^X=cfg");
			assertEquals(255, r.status());
			assertTrue(r.out().contains("help mode") && r.out().contains("Firmware version: " + hash_gen.version), r.out());
			assertNull(r.cmdFile());
		}
	}

	@Test
	void signsWithKeystore() throws Exception {
		Run r = run(withKeystore("-cmd", "AT^SNLWM2M=cfg,node,value"));
		// Values are quoted and an empty slot follows the first parameter in the signed string;
		// that slot holds the signature in the written command.
		String sign = checkSigned(r, "AT^SNLWM2M=\"cfg\",,\"node\",\"value\"", "SHA-256");
		assertEquals("AT^SNLWM2M=\"cfg\",\"" + sign + "\",\"node\",\"value\"", r.cmdFile());

		r = run(withKeystore("-cmd", "AT^X=cfg;b,node,5"));
		sign = checkSigned(r, "AT^X=\"cfg;b\",,\"node\",5", "SHA-256");
		// In the signed string "cfg;b" is one field, but in the command the signature follows cfg
		// and b becomes its own quoted field; the number 5 stays unquoted.
		assertEquals("AT^X=\"cfg\",\"" + sign + "\";\"b\",\"node\",5", r.cmdFile());
	}

	@Test
	void signsWithDerKeyAndSha1() throws Exception {
		Run r = run("-cmd", "AT^X=cfg", "-privatekey", der, "-sigType", "SHA1_RSA");
		// With a single parameter, the signed string ends in the empty signature slot.
		String sign = checkSigned(r, "AT^X=\"cfg\",", "SHA-1");
		assertEquals("AT^X=\"cfg\",\"" + sign + "\"", r.cmdFile());

		r = run("-cmd", "AT^X=cfg,5", "-privatekey", der, "-sigType", "SHA1_RSA");
		sign = checkSigned(r, "AT^X=\"cfg\",,5", "SHA-1");
		assertEquals("AT^X=\"cfg\",\"" + sign + "\",5", r.cmdFile());
	}

	@Test
	void imeiIsSignedButNotInCommand() throws Exception {
		Run r = run(withKeystore("-cmd", "AT^X=cfg,node", "-imei", "123456789012345"));
		// The IMEI is appended to the signed string but left out of the command.
		String sign = checkSigned(r, "AT^X=\"cfg\",,\"node\",123456789012345", "SHA-256");
		assertEquals("AT^X=\"cfg\",\"" + sign + "\",\"node\"", r.cmdFile());
	}

	@Test
	void signsGivenTextWithImei() throws Exception {
		Run r = run(withKeystore("-cmd", "AT^X=cfg,node", "-sign", "any text", "-imei", "42"));
		// -sign replaces the derived text, and the IMEI is still appended after a comma.
		String sign = checkSigned(r, "any text,42", "SHA-256");
		assertEquals("AT^X=\"cfg\",\"" + sign + "\",\"node\"", r.cmdFile());
	}

	@Test
	void errorPaths() throws Exception {
		Run r = run("-privatekey", der, "-cmd");
		assertEquals(1, r.status());
		assertTrue(r.err().contains("Missing value for parameter -cmd"), r.err());
		assertNull(r.cmdFile());

		// An unknown option is reported on stderr, yet signing goes ahead.
		r = run("-cmd", "AT^X=cfg", "-privatekey", der, "-bogus");
		assertTrue(r.err().contains("Illegal parameter"), r.err());
		checkSigned(r, "AT^X=\"cfg\",", "SHA-256");

		// A rejected -sigType is reported, and the tool falls back to SHA-256.
		r = run("-cmd", "AT^X=cfg", "-privatekey", der, "-sigType", "MD5");
		assertTrue(r.err().contains("Incorrect -sigType parameter value"), r.err());
		checkSigned(r, "AT^X=\"cfg\",", "SHA-256");

		r = run("-cmd", "AT^X", "-privatekey", der);
		assertEquals(255, r.status());
		assertTrue(r.out().contains("AT command format error"), r.out());
		assertNull(r.cmdFile());
	}
}
