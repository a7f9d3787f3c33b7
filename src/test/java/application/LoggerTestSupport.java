package application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import util.AppCfg;

/**
 * Starts the program through Main.main in a thread of its own, as its users do, and waits on it.
 * JavaFX starts once per JVM, so each test class runs in its own fork (see pom.xml), in
 * target/test-run.
 */
abstract class LoggerTestSupport {
	static Thread mainThread;

	static void startProgram(String... args) throws Exception {
		mainThread = new Thread(() -> Main.main(args));
		mainThread.start();
		waitFor("the receiver's first pass", () -> Main.udpCom != null && AppCfg.flagPropertiesHandled);
		fx(() -> {});
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean(), what);
	}

	/** Runs the action on the JavaFX thread and waits until it, and all queued before it, ran. */
	static void fx(Runnable action) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			action.run();
			done.countDown();
		});
		done.await();
	}

	static void setFields(String port, String fileName) throws InterruptedException {
		fx(() -> {
			Main.mainController.editUdpPort.setText(port);
			Main.mainController.editFileName.setText(fileName);
		});
	}

	/** Fills the fields and waits until the receiver has taken them, when it enables Start. */
	static void readyToStart(String port, String fileName) throws InterruptedException {
		setFields(port, "");
		waitFor("Start disabled", () -> Main.mainController.btnStart.isDisabled());
		setFields(port, fileName);
		waitFor("Start enabled", () -> !Main.mainController.btnStart.isDisabled());
	}

	/** Sends the text from a socket of its own and returns that socket's port. */
	static int send(int port, String text) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
			return socket.getLocalPort();
		}
	}

	static int freePort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			return socket.getLocalPort();
		}
	}
}
