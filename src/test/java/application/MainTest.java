/*
 * Runs one program instance without arguments through ordered tests that share its state: restored
 * settings, window properties, field checks, failed starts, a start, log and stop cycle, layout
 * after a resize, and closing. Setup makes config.properties a named pipe, so the program's read
 * of it waits until a helper thread has put a listener on the stage's X. That lets the first test
 * check that the restored geometry was applied only on the JavaFX thread. The last test ends the
 * program, so it must run last.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.StatusBar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import controller.MainController;

/** The window, the field checks, logging, the settings, the layout and the exit, in one run without arguments. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest extends LoggerTestSupport {
	/**
	 * Matches a timestamp: four-digit year, then two-digit month and day separated by slashes, a
	 * space, then hours, minutes and seconds separated by colons.
	 */
	static final String TIME = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d";
	static final Path LOG = Path.of("main.log");
	static int port;
	/**
	 * Set by the listener on whichever thread moves the stage and read by the test thread. The |=
	 * keeps it true once any move came from another thread.
	 */
	static volatile boolean movedOffFxThread;

	@BeforeAll
	static void start() throws Exception {
		port = freePort();
		Files.deleteIfExists(LOG);
		// A pipe holds the receiver's first pass until a listener watches which thread moves the stage.
		Path config = Path.of("config.properties");
		Files.deleteIfExists(config);
		new ProcessBuilder("mkfifo", config.toString()).start().waitFor();
		new Thread(() -> {
			try {
				waitFor("the receiver started", () -> Main.udpCom != null);
				fx(() -> Main.mainStage.xProperty().addListener((x, from, to) -> movedOffFxThread |= !Platform.isFxApplicationThread()));
				// Opening the pipe for writing waits until the program opens it for reading, so
				// the program gets these values only after the listener is registered.
				Files.writeString(config, "Left=100.0\nTop=50.0\nWidth=1000.0\nHeight=700.0\nUdpPort=" + port
						+ "\nFileName=" + LOG + "\n");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		startProgram();
		Files.delete(config);
	}

	static MainController ui() {
		return Main.mainController;
	}

	static StatusBar statusBar() {
		return (StatusBar) ui().mainAnchorPane.getChildren().filtered(node -> node instanceof StatusBar).get(0);
	}

	@Test
	@Order(1)
	void savedSettingsAreRestored() throws Exception {
		waitFor("saved geometry", () -> Main.mainStage.getX() == 100 && Main.mainStage.getY() == 50
				&& Main.mainStage.getWidth() == 1000 && Main.mainStage.getHeight() == 700);
		// The stage is at 100,50 by now, so any move made off the JavaFX thread has already been
		// recorded.
		assertFalse(movedOffFxThread);
		assertEquals(String.valueOf(port), ui().editUdpPort.getText());
		assertEquals(LOG.toString(), ui().editFileName.getText());
	}

	@Test
	@Order(2)
	void windowStarts() {
		assertTrue(Main.mainStage.isShowing());
		assertEquals("Logger V1.00", Main.mainStage.getTitle());
		assertFalse(Main.mainStage.getIcons().get(0).isError());
		assertEquals(800, Main.mainStage.getMinWidth());
		assertEquals(400, Main.mainStage.getMinHeight());
		assertEquals(0.0, AnchorPane.getBottomAnchor(statusBar()));
		assertTrue(ui().btnStop.isDisabled());
		assertTrue(Main.udpCom.isAlive());
	}

	@Test
	@Order(3)
	void fieldsAreChecked() throws Exception {
		// Each case is a port, a file name and the expected Start state. Ports 1 and 65534 pass,
		// while 0, 65535 and text fail. An empty file name fails even with a good port, and 5001
		// after abc shows Start comes back.
		String[][] cases = { { "1", "a.log", "enabled" }, { "0", "a.log", "disabled" }, { "65534", "a.log", "enabled" },
				{ "65535", "a.log", "disabled" }, { "5001", "a.log", "enabled" }, { "abc", "a.log", "disabled" },
				{ "5001", "a.log", "enabled" }, { "5001", "", "disabled" } };
		for (String[] c : cases) {
			setFields(c[0], c[1]);
			boolean enabled = c[2].equals("enabled");
			waitFor("Start " + c[2] + " for port '" + c[0] + "' and file '" + c[1] + "'",
					() -> ui().btnStart.isDisabled() != enabled);
			assertTrue(ui().btnStop.isDisabled());
		}
	}

	@Test
	@Order(4)
	void failedStartLocksNothing() throws Exception {
		// Port 0 binds some free port, held open for the whole block, so the program's own bind on
		// it must fail.
		try (DatagramSocket taken = new DatagramSocket(0)) {
			assertStartFails(String.valueOf(taken.getLocalPort()), "taken.log");
			assertFalse(new File("taken.log").exists());
		}
		// A folder can't be opened as the log file.
		assertStartFails(String.valueOf(port), new File(".").getAbsolutePath());
	}

	/**
	 * fx returns only after the Start handler has run, so the state after a failed start can be
	 * asserted at once.
	 */
	static void assertStartFails(String port, String fileName) throws Exception {
		readyToStart(port, fileName);
		fx(() -> ui().btnStart.fire());
		assertFalse(ui().btnStart.isDisabled());
		assertTrue(ui().btnStop.isDisabled());
		assertFalse(ui().btnOpenFile.isDisabled() || ui().editUdpPort.isDisabled() || ui().editFileName.isDisabled());
		assertFalse(ui().textAreaDebug.getText().contains("Log start"));
	}

	@Test
	@Order(5)
	void startLogAndStop() throws Exception {
		readyToStart(String.valueOf(port), LOG.toString());
		fx(() -> ui().btnStart.fire());
		assertTrue(ui().btnStart.isDisabled() && ui().btnOpenFile.isDisabled());
		assertTrue(ui().editUdpPort.isDisabled() && ui().editFileName.isDisabled());
		assertFalse(ui().btnStop.isDisabled());
		// The whole text must match: one timestamped start line followed by an empty line, with
		// either line ending accepted.
		String start = TIME + " - \\*{5} Log start - Port: " + port + "\r?\n\r?\n";
		waitFor("log start shown", () -> ui().textAreaDebug.getText().matches(start));

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures the console copy of each received line. The finally restores System.out even if
		// the wait fails.
		System.setOut(new PrintStream(printed, true));
		String line;
		try {
			line = " - " + String.format("%20s", "127.0.0.1:" + send(port, "hello\n")) + " - hello\n";
			waitFor("datagram shown", () -> ui().textAreaDebug.getText().endsWith(line));
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().matches(TIME + line), printed.toString());

		fx(() -> ui().btnStop.fire());
		assertFalse(ui().btnOpenFile.isDisabled() || ui().editUdpPort.isDisabled() || ui().editFileName.isDisabled());
		assertTrue(ui().btnStop.isDisabled());
		String stop = TIME + " - \\*{5} Log stop - Port: " + port + "\r?\n\r?\n";
		waitFor("log stop shown", () -> ui().textAreaDebug.getText().matches(start + TIME + line + stop));
		assertTrue(Files.readString(LOG).matches(start + TIME + line + stop));
		setFields(String.valueOf(port), "");
		waitFor("fields checked again", () -> ui().btnStart.isDisabled());
	}

	@Test
	@Order(6)
	void layoutFollowsResize() throws Exception {
		// Moves the debug pane and the Open button out of place and resizes the stage, so the
		// checks show that the resize handling restored them.
		fx(() -> {
			AnchorPane.setBottomAnchor(ui().scrollPaneDebug, 0.0);
			ui().btnOpenFile.setLayoutX(0);
			ui().btnOpenFile.setLayoutY(0);
			Main.mainStage.setWidth(1100);
			Main.mainStage.setHeight(750);
		});
		fx(() -> {});
		// The debug pane overlaps the status bar by one pixel: a 25-pixel bar gives a bottom
		// anchor of 24.
		assertEquals(statusBar().getHeight() - 1.0, AnchorPane.getBottomAnchor(ui().scrollPaneDebug));
		// The Open button ends where the file field ends and sits 10 pixels above the field.
		assertEquals(ui().editFileName.getLayoutX() + ui().editFileName.getWidth(),
				ui().btnOpenFile.getLayoutX() + ui().btnOpenFile.getWidth());
		assertEquals(ui().editFileName.getLayoutY() - 10.0, ui().btnOpenFile.getLayoutY() + ui().btnOpenFile.getHeight());
	}

	@Test
	@Order(7)
	void exitStopsLoggingAndSavesSettings() throws Exception {
		readyToStart(String.valueOf(port), LOG.toString());
		fx(() -> ui().btnStart.fire());
		// Closes the window while logging runs, so the exit path itself must write the stop line.
		fx(() -> Main.mainStage.close());
		mainThread.join(10000);
		assertFalse(mainThread.isAlive());
		assertTrue(Files.readString(LOG).endsWith(" - ***** Log stop - Port: " + port + "\r\n\r\n"));
		Properties saved = new Properties();
		try (FileInputStream input = new FileInputStream("config.properties")) {
			saved.load(input);
		}
		assertEquals(String.valueOf(port), saved.getProperty("UdpPort"));
		assertEquals(LOG.toString(), saved.getProperty("FileName"));
		// The saved size comes from the resize in the layout test, and the left edge is still the
		// restored 100.
		assertEquals("1100.0", saved.getProperty("Width"));
		assertEquals("750.0", saved.getProperty("Height"));
		assertEquals("100.0", saved.getProperty("Left"));
	}
}
