/*
 * Launches the JavaFX window from MainScene.fxml and starts the UDP receiver thread, sharing the
 * stage, controller and receiver through static fields that the other classes read directly. When
 * the window closes, it shuts down the controller's two schedulers and waits for the receiver
 * thread to finish.
 */
package application;

import controller.MainController;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import util.AppCfg;

public class Main extends Application {
	public static Stage mainStage;
	public static UdpCom udpCom;
	public static MainController mainController;
	
	@Override
	public void start(Stage primaryStage) throws Exception {
		FXMLLoader loaderMainScene = new FXMLLoader();
		loaderMainScene.setLocation(getClass().getResource("/view/MainScene.fxml"));

		Parent parentMainScene = loaderMainScene.load();
		
		// The controller must be stored before udpCom.start(), because the receiver thread reads
		// the controller's text fields on its first pass.
		mainController = loaderMainScene.getController();
		mainStage = primaryStage;

		udpCom = new UdpCom();
		udpCom.start();
				
		primaryStage.setTitle("Logger V1.00");
		primaryStage.getIcons().add(new Image("/res/Logger.png"));
		primaryStage.setScene(new Scene(parentMainScene));
		primaryStage.setMinWidth(800);
		primaryStage.setMinHeight(400);

		// Width, height and maximize changes all go to resizeEvent, which re-anchors the log pane
		// and the open-file button.
		primaryStage.widthProperty().addListener((obs, oldVal, newVal) -> mainController.resizeEvent(obs, oldVal, newVal));
		primaryStage.heightProperty().addListener((obs, oldVal, newVal) -> mainController.resizeEvent(obs, oldVal, newVal));			         
        primaryStage.maximizedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
                mainController.resizeEvent(null, null, null);
            }
        });
		
		primaryStage.show();
	}

	public static void main(String[] args) {
		// Arguments are used only when there are exactly two, port first and then file name; any
		// other count leaves both AppCfg values untouched.
		if (args.length == 2){
			AppCfg.argUdpPort = args[0];
			AppCfg.argFileName = args[1]; 
		}

		// UdpCom's loop reads these flags to decide whether arguments and stored properties still
		// need to be applied.
		AppCfg.flagUsingArgs = false;
		AppCfg.flagArgsHandled = false;
		AppCfg.flagPropertiesHandled = false;
		launch(args);
		// launch returns only after the window closes.
		MainController.schedulerFirst.shutdown();
		MainController.schedulerSecond.shutdown();
		// The loop checks endOfTask once per pass, so this waits until the thread has written its
		// stop line and saved the properties.
		udpCom.setEndOfTask(true);
		while (udpCom.isAlive()){}
	}
}
