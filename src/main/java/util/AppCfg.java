/*
 * Saves the main window's position and size, plus the UDP port and file-name fields, to
 * config.properties in the working directory, and reads them back into static string fields.
 * WriteProperties pulls live values from Main's stage and controller. ReadProperties fills the
 * prop fields and then applies defaults for anything absent.
 */
package util;

import application.Main;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

public class AppCfg {
	public static String argUdpPort;
	public static String argFileName;
	public static String propTop;
	public static String propLeft;
	public static String propWidth;
	public static String propHeight;
	public static String propUdpPort;
	public static String propFileName;
	public static boolean flagArgsHandled;
	public static boolean flagPropertiesHandled;
	public static boolean flagUsingArgs;
	
	/**
	 * Must run only after Main.mainStage and Main.mainController are set, since it reads them
	 * directly; Top is the stage's Y and Left its X. An I/O failure is printed, not thrown.
	 */
	public static void WriteProperties() {
		Properties prop = new Properties();
		OutputStream output = null;

		try {
			output = new FileOutputStream("config.properties");
			prop.setProperty("Top", String.valueOf(Main.mainStage.getY()));
			prop.setProperty("Left", String.valueOf(Main.mainStage.getX()));
			prop.setProperty("Width", String.valueOf(Main.mainStage.getWidth()));
			prop.setProperty("Height", String.valueOf(Main.mainStage.getHeight()));
			prop.setProperty("UdpPort", Main.mainController.editUdpPort.getText());
			prop.setProperty("FileName", Main.mainController.editFileName.getText());
			prop.store(output, null);

		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public static void ReadProperties() {
		Properties prop = new Properties();
		InputStream input = null;

		try {
			input = new FileInputStream("config.properties");

			// load a properties file
			prop.load(input);
			// getting properties
			propTop = prop.getProperty("Top");
			propLeft = prop.getProperty("Left");
			propWidth = prop.getProperty("Width");
			propHeight = prop.getProperty("Height");
			propUdpPort = prop.getProperty("UdpPort");
			propFileName = prop.getProperty("FileName");
		} catch (IOException ex) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// An empty value counts as missing here, unlike the geometry check below.
		if (propUdpPort == null || propUdpPort.length() == 0) {
			propUdpPort = "5001";
		}
		if (propFileName == null || propFileName.length() == 0) {
			propFileName = "Logger.log";
		}

		// Geometry is all-or-nothing: if any one of the four keys is absent, all four are
		// replaced. Empty strings pass this check unchanged.
		if ((propTop == null) || (propLeft == null) || (propWidth == null) || (propHeight == null))
		{
			Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
			// This centres the 800x600 set below. For example, visual bounds of 1920x1040 give Top 220
			// and Left 560.
			propTop = String.valueOf((primScreenBounds.getHeight() - 600) / 2.0);
			propLeft = String.valueOf((primScreenBounds.getWidth() - 800) / 2.0);
			propWidth = "800";
			propHeight = "600";
		}

	}
}
