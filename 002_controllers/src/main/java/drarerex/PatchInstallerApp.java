package drarerex;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The patch installer's JavaFX application: shows the home screen, whose controller is
 * drarerex.controllers.HomeScreenController.
 */
public class PatchInstallerApp extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("/drarerex/fxmls/HomeScreen.fxml"));
        stage.setTitle("WP500 Patch Installer");
        stage.setScene(new Scene(root));
        stage.show();
    }
}
