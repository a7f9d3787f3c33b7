/*
 * FXML controller for the main window. It adds a status bar in code and keeps the log pane and
 * open-file button placed as the window resizes. Start and Stop delegate to Main.udpCom and lock
 * or unlock the port and file inputs while logging runs. The two single-thread schedulers are
 * static so Main can shut them down after the window closes.
 */
package controller;

import application.Main;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.StatusBar;

public class MainController implements Initializable {
	@FXML
	public AnchorPane mainAnchorPane;
	@FXML
	public AnchorPane anchorPaneHeader;
	@FXML
	public ScrollPane scrollPaneDebug;
	@FXML
	public TextArea textAreaDebug;
	@FXML
	public TextField editUdpPort;
	@FXML
	public TextField editFileName;
	@FXML
	public Button btnOpenFile;
	@FXML
	public Button btnStart;
	@FXML
	public Button btnStop;

	private StatusBar statusBar;
	/**
	 * Executors' default threads are not daemons, so Main must shut down both schedulers or the
	 * JVM would stay alive after the window closes.
	 */
	public static final ScheduledExecutorService schedulerFirst = Executors.newScheduledThreadPool(1);
	public ScheduledFuture<?> countdownFirst;
	public static final ScheduledExecutorService schedulerSecond = Executors.newScheduledThreadPool(1);
	public ScheduledFuture<?> countdownSecond;
	private Label infoFirmware;
	private Label statusBd;

	/*
	 * Defers a resize by 100 ms. At most one task is pending per scheduler;
	 * when both are pending, the request is dropped.
	 */
	private void ScheduleResize() {
		// For example, three calls within 100 ms go first to schedulerSecond, then to
		// schedulerFirst, and the third is dropped.
		if (countdownSecond != null && !countdownSecond.isDone()) {
			if (countdownFirst != null && !countdownFirst.isDone()) {
				System.out.println("Não");
			} else {
				countdownFirst = schedulerFirst.schedule(new Runnable() {
					@Override
					public void run() {
						resizeEvent(null, null, null);
					} // this is the command to be executed in the future
				}, 100, TimeUnit.MILLISECONDS);
			}
		} else {
			countdownSecond = schedulerSecond.schedule(new Runnable() {
				@Override
				public void run() {
					resizeEvent(null, null, null);
				} // this is the command to be executed in the future
			}, 100, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Creates the status bar, anchors it to the bottom and both sides, and disables Stop because
	 * nothing is connected at startup.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		infoFirmware = new Label("");
		infoFirmware.setAlignment(Pos.CENTER_LEFT);
		statusBd = new Label("");
		statusBd.setAlignment(Pos.CENTER);
		statusBar = new StatusBar();
		mainAnchorPane.getChildren().add(statusBar);
		AnchorPane.setBottomAnchor(statusBar, 0.0);
		AnchorPane.setLeftAnchor(statusBar, 0.0);
		AnchorPane.setRightAnchor(statusBar, 0.0);
		statusBar.getLeftItems().addAll(infoFirmware);
		statusBar.getRightItems().add(statusBd);
		statusBar.setText("");
		textAreaDebug.clear();
		btnStop.setDisable(true);
	}

	/**
	 * The arguments are ignored, so callers may pass nulls. The log pane's bottom edge is set one
	 * pixel into the status bar. The button is right-aligned with the file field and sits 10 px
	 * above it; for example, a field at x=20 with width 300 and a button 80 wide gives x=240.
	 */
	public void resizeEvent(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
		AnchorPane.setBottomAnchor(scrollPaneDebug, statusBar.getHeight() - 1.0);
		btnOpenFile.setLayoutX(editFileName.getLayoutX() + editFileName.getWidth() - btnOpenFile.getWidth());
		btnOpenFile.setLayoutY(editFileName.getLayoutY() - btnOpenFile.getHeight() - 10.0);
	}

	@FXML
	public void actionBtnOpenFile(ActionEvent event) {
		// Needs a real event fired by a node to find the owner window, unlike actionBtnStart,
		// which ignores its argument.
		Node node = (Node) event.getSource();
		Stage stage = (Stage) node.getScene().getWindow();
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Log file");
		fileChooser.setInitialDirectory(new File(System.getProperty("user.dir")));
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Log Files", "*.log"),
				new FileChooser.ExtensionFilter("Text Files", "*.txt"), new FileChooser.ExtensionFilter("All Files", "*.*"));
		File selectedFile = fileChooser.showOpenDialog(stage);
		// Cancelling the dialog leaves the field unchanged.
		if (selectedFile != null)
			editFileName.setText(selectedFile.toString());
	}

	@FXML
	public void actionBtnStart(ActionEvent event) {
		// If connect fails, nothing changes here, so the user can correct the inputs and retry. On
		// success the inputs are locked so the port and file cannot change while logging.
		boolean success = Main.udpCom.connect();
		if (success)
		{
			btnStart.setDisable(true);
			btnStop.setDisable(false);
			btnOpenFile.setDisable(true);
			editUdpPort.setDisable(true);
			editFileName.setDisable(true);
		}
	}

	@FXML
	public void actionBtnStop(ActionEvent event) {
		// The controls are re-enabled before closeConnection, which may wait for the receiver
		// thread's lock.
		btnStart.setDisable(false);
		btnStop.setDisable(true);
		btnOpenFile.setDisable(false);
		editUdpPort.setDisable(false);
		editFileName.setDisable(false);
		Main.udpCom.closeConnection();
	}
}
