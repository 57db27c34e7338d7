package drarerex;

import javafx.application.Application;

/**
 * Plain main class, so the JavaFX application starts from the classpath.
 */
public class Main {

    public static void main(String[] args) {
        Application.launch(PatchInstallerApp.class, args);
    }
}
