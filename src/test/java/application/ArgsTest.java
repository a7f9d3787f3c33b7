/*
 * Starts the program with a free port and args.log as arguments while config.properties names
 * other values, and checks that the arguments win: the fields show them, the port field is locked,
 * logging starts without Start being pressed, and a datagram to that port lands in the debug area
 * and in args.log.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Valid arguments fill the fields and start logging by themselves. */
class ArgsTest extends LoggerTestSupport {
	@Test
	void argumentsStartLogging() throws Exception {
		int port = freePort();
		Files.deleteIfExists(Path.of("args.log"));
		Files.writeString(Path.of("config.properties"), "UdpPort=5001\nFileName=properties.log\n");
		startProgram(String.valueOf(port), "args.log");
		waitFor("logging started", () -> !Main.mainController.btnStop.isDisabled());
		assertEquals(String.valueOf(port), Main.mainController.editUdpPort.getText());
		assertEquals("args.log", Main.mainController.editFileName.getText());
		assertTrue(Main.mainController.editUdpPort.isDisabled());
		send(port, "from args\n");
		waitFor("datagram logged", () -> Main.mainController.textAreaDebug.getText().endsWith(" - from args\n"));
		assertTrue(Files.readString(Path.of("args.log")).endsWith(" - from args\n"));
		// The file named in config.properties is never created.
		assertFalse(Files.exists(Path.of("properties.log")));
	}
}
