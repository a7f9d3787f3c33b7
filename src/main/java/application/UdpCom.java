/*
 * Runs as a background thread that polls a non-blocking UDP socket about every 10 ms. Each
 * datagram is stamped with the time and sender, then appended to the controller's text area and to
 * a log file. While no connection is open, each pass checks the port and file name in the UI to
 * enable or disable Start. It also applies the command-line arguments once, which can auto-start
 * logging, and applies the stored properties once. The Start and Stop buttons call connect and
 * closeConnection on the FX thread, and flagUdpConn tells the loop which branch to take. All UI
 * changes from this thread go through Platform.runLater.
 */
package application;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javafx.application.Platform;

import util.AppCfg;

public class UdpCom extends Thread
{
	/**
	 * volatile because connect and closeConnection write it on the FX thread while the run loop
	 * reads it.
	 */
	private volatile boolean flagUdpConn;
	private volatile boolean endOfTask;
	private DatagramChannel udpChannel;
	private ByteBuffer rxBuf;
	private PrintWriter textFileHandler;
	private String textFileName;
	private int udpPort;
	
	void setEndOfTask(boolean endOfTask)
	{
		this.endOfTask = endOfTask;
	}

	/**
	 * Binds to udpPort as last parsed by the run loop, but reads the file name fresh from
	 * editFileName. It returns true only when the log file opened. If any step throws, the channel
	 * is closed and flagUdpConn is left as it was.
	 */
	public boolean connect()
	{
		textFileHandler = null;
		try
		{
			udpChannel = DatagramChannel.open();			
			udpChannel.socket().setBroadcast(true);
			udpChannel.configureBlocking(false);
			udpChannel.socket().bind(new InetSocketAddress(udpPort));
			// A datagram longer than 1500 bytes is cut to fit; DatagramChannel.receive discards
			// the excess.
			rxBuf = ByteBuffer.allocate(1500);
			rxBuf.clear();
			textFileName = Main.mainController.editFileName.getText();
			// Append mode keeps earlier sessions in the same file.
			FileWriter textFileWriter = new FileWriter(textFileName, true);
			textFileHandler = new PrintWriter(textFileWriter);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			try
			{
				udpChannel.close();
			}
			catch (IOException f)
			{
				f.printStackTrace();
			}
		}
		if (textFileHandler != null)
		{
			String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
			String debugString = String.format("%s - ***** Log start - Port: %d\r\n\r\n", timeStamp, udpPort);
			Platform.runLater(() -> Main.mainController.textAreaDebug.appendText(debugString));
			textFileHandler.print(debugString);
			textFileHandler.flush();		
			flagUdpConn = true;
		}
		return flagUdpConn;
	}
	
	/**
	 * synchronized, so it waits for any receive in progress in run to finish before closing the
	 * channel under it.
	 */
	public synchronized void closeConnection()
	{
		flagUdpConn = false;
		try
		{
			udpChannel.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if (textFileHandler != null)
		{
			String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
			String debugString = String.format("%s - ***** Log stop - Port: %d\r\n\r\n", timeStamp, udpPort);
			Platform.runLater(() -> Main.mainController.textAreaDebug.appendText(debugString));
			textFileHandler.print(debugString);
			textFileHandler.flush();
			textFileHandler.close();
			textFileHandler = null;
		}
		// Clearing this lets the loop validate the UI fields and drive the Start button again.
		AppCfg.flagUsingArgs = false;
	}

	@Override
	public void run()
	{
		flagUdpConn = false;
		setEndOfTask(false);
		try
		{
			while (true)
			{
				if (!flagUdpConn)
				{
					// When logging was started from the arguments, the fields are not checked and
					// the buttons are left alone.
					if (!AppCfg.flagUsingArgs)
					{
						textFileName = Main.mainController.editFileName.getText();
						try
						{
							// Only 1 through 65534 are kept; for example "5000" gives 5000, while
							// "0", "70000" or "abc" give 0.
							udpPort = Integer.parseInt(Main.mainController.editUdpPort.getText());
							if (udpPort <= 0 || udpPort >= 65535)
								udpPort = 0;
						}
						catch (NumberFormatException e)
						{
							udpPort = 0;
						}
						if (!(textFileName.length() > 0 && udpPort != 0))
						{
							// isDisabled is checked first so a runLater is posted only when the
							// button state would actually change.
							if (!Main.mainController.btnStart.isDisabled())
							{
								Platform.runLater(() ->
								{
									Main.mainController.btnStart.setDisable(true);
									Main.mainController.btnStop.setDisable(true);
								});
							}
						}
						else
						{
							if (Main.mainController.btnStart.isDisabled())
							{
								Platform.runLater(() -> 
								{
									Main.mainController.btnStart.setDisable(false);
									Main.mainController.btnStop.setDisable(true);
								});
							}
						}
					}
					// Runs at most once, because flagArgsHandled is set whatever the outcome. Both
					// runLater tasks run in order, so the fields are filled before actionBtnStart
					// calls connect, which reads editFileName.
					if (!AppCfg.flagArgsHandled && AppCfg.argUdpPort != null && AppCfg.argFileName != null)
					{
						try
						{
							udpPort = Integer.parseInt(AppCfg.argUdpPort);
							if (udpPort <= 0 || udpPort >= 65535)
								udpPort = 0;
							textFileName = AppCfg.argFileName;
						}
						catch (NumberFormatException e)
						{
							udpPort = 0;
						}
						if (textFileName.length() > 0 && udpPort != 0)
						{
							Platform.runLater(() -> 
							{
								Main.mainController.editUdpPort.setText(AppCfg.argUdpPort);
								Main.mainController.editFileName.setText(AppCfg.argFileName);
							});
							AppCfg.flagUsingArgs = true;
							Platform.runLater(() -> Main.mainController.actionBtnStart(null));
						}
						AppCfg.flagArgsHandled = true;
					}
					// Properties are read once. The port and file fields are filled only when the
					// arguments did not supply them; the window geometry is always applied.
					if (!AppCfg.flagPropertiesHandled)
					{
						AppCfg.ReadProperties();
						if (!AppCfg.flagUsingArgs)
						{
							Platform.runLater(() -> 
							{
								Main.mainController.editUdpPort.setText(AppCfg.propUdpPort);
								Main.mainController.editFileName.setText(AppCfg.propFileName);
							});
						}
						Platform.runLater(() -> 
						{
							Main.mainStage.setX(Double.valueOf(AppCfg.propLeft));
							Main.mainStage.setY(Double.valueOf(AppCfg.propTop));
							Main.mainStage.setWidth(Double.valueOf(AppCfg.propWidth));
							Main.mainStage.setHeight(Double.valueOf(AppCfg.propHeight));
						});
						AppCfg.flagPropertiesHandled = true;
					}
				}
				// Held while receiving, so closeConnection cannot close the channel between the check and
				// the receive.
				else synchronized (this)
				{
					if (flagUdpConn)
					{
						// The channel is non-blocking, so this returns null at once when nothing
						// is waiting, and the loop keeps reaching the endOfTask check.
						SocketAddress addr = udpChannel.receive(rxBuf);
						if (addr != null && rxBuf.hasArray())
						{
							// position is the number of bytes received; they are decoded with the
							// platform default charset.
							String rxString = new String(rxBuf.array(), 0, rxBuf.position());
							String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
							String debugStringRx = String.format("%s - %20s - %s", timeStamp, addr.toString().substring(1),rxString);
							System.out.printf("%s", debugStringRx);
							Platform.runLater(() -> Main.mainController.textAreaDebug.appendText(debugStringRx));
							if (textFileHandler != null)
							{
								textFileHandler.print(debugStringRx);
								textFileHandler.flush();
							}
						}
					}
				}
				if (endOfTask)
					break;
				// rxBuf stays null until the first connect, so it is cleared only after it exists.
				if (rxBuf != null)
					rxBuf.clear();
				Thread.sleep(10);
			}
		}
		catch (IOException | InterruptedException e)
		{
			e.printStackTrace();
		}

		// On exit the stop line is written only if a log file is still open. The channel is then
		// closed and the settings are saved through WriteProperties.
		if (textFileHandler != null)
		{
			String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
			String debugString = String.format("%s - ***** Log stop - Port: %d\r\n\r\n", timeStamp, udpPort);
			Platform.runLater(() -> Main.mainController.textAreaDebug.appendText(debugString));
			textFileHandler.print(debugString);
			textFileHandler.flush();
			textFileHandler.close();
		}
		if (udpChannel != null)
		{		
			try
			{
				udpChannel.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		AppCfg.WriteProperties();
	}
}
