/*
 * Removes config.properties and starts the program with port 0 and a file name, then checks that
 * the fields fall back to 5001 and Logger.log, the window is 800 by 600 and centred in the primary
 * screen's visual bounds, logging has not started and invalid.log was not created.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

import org.junit.jupiter.api.Test;

/**
 * Invalid arguments are ignored, and with no config.properties the fields and the window take the
 * defaults.
 */
class InvalidArgsTest extends LoggerTestSupport {
	@Test
	void invalidArgumentsAndNoPropertiesGiveDefaults() throws Exception {
		Files.deleteIfExists(Path.of("config.properties"));
		// Port 0 is out of range, and the valid file name is dropped along with it.
		startProgram("0", "invalid.log");
		waitFor("default fields", () -> Main.mainController.editUdpPort.getText().equals("5001")
				&& Main.mainController.editFileName.getText().equals("Logger.log"));
		Rectangle2D screen = Screen.getPrimary().getVisualBounds();
		waitFor("800x600 centred", () -> Main.mainStage.getWidth() == 800 && Main.mainStage.getHeight() == 600
				&& Main.mainStage.getX() == (screen.getWidth() - 800) / 2 && Main.mainStage.getY() == (screen.getHeight() - 600) / 2);
		assertTrue(Main.mainController.btnStop.isDisabled());
		assertFalse(Main.mainController.editUdpPort.isDisabled());
		assertFalse(Files.exists(Path.of("invalid.log")));
	}
}
