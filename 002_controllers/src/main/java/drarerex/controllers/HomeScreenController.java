/*
 * Drives a JavaFX screen that copies .tar bundles to a remote device and unpacks them there with
 * remote commands. Each of three sections (main patch, socket patch, server bundle) runs choose,
 * upload and install, then reboot, and buttons are enabled or disabled so each step opens only
 * after the step before it succeeds. Uploads run pscp through ProcessBuilder and put the file in
 * /tmp/, remote steps run plink commands, and each command's exit code decides success. The
 * connection values and the chosen file are shared state: upload handlers copy the text fields
 * into ip, username and password, install and reboot handlers reuse them, and every chooser writes
 * the same selectedFile. Progress goes to the read-only console area through logToConsole and also
 * to standard output.
 */
package drarerex.controllers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Every handler waits for its remote commands to exit before returning. The only state between
 * steps is the stored connection values, the one selected file and the enabled state of the
 * buttons.
 */
public class HomeScreenController implements Initializable {

   
    /**
     * These fields are read and trimmed only when an upload button is pressed, so edits made later
     * do not reach install or reboot until the next upload.
     */
    @FXML
    private TextField textFieldOfIpAddress;
    @FXML
    private TextField textFieldOfUserName;
    @FXML
    private TextField textFieldOfPassword;

    @FXML
    private Button uploadFileBtn;
    @FXML
    private Button rebootBtn;
    @FXML
    private TextArea consoleTextArea;

    /**
     * These stay null until an upload handler fills them. The install handlers call isEmpty on
     * them, so they depend on their buttons staying disabled until an upload has run.
     */
    String ip=null;
    String username=null;
    String password=null;
    @FXML
    private Button installPatchBtn;
    /**
     * All three choosers write this one field, so the last file picked in any section is the one
     * the next upload or install uses. For example, picking a main patch and then a socket file
     * makes the main upload send the socket file.
     */
    private File selectedFile;
    private ProgressIndicator loader;
    @FXML
    private Label fileLabel;
    @FXML
    private Button chooseFileBtn;
    @FXML
    private Button exitBtn;
    @FXML
    private Button infoBtn;
    @FXML
    private Label noteLabel;
    @FXML
    private Button chooseSocketFile;
    @FXML
    private Label fileLabel1;
    @FXML
    private Button uploadSocketFile;
    @FXML
    private Button installSocketPatch;
    @FXML
    private Button chooseApacheService;
    @FXML
    private Label fileLabel2;
    @FXML
    private Button uploadTomkatServiceBtn;
    @FXML
    private Button installApacheBtn;
      private boolean isPuTTYLaunched = false;
    @FXML
    private Button ClearBtn;

    public HomeScreenController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // initialize runs after injection. Every install button and the reboot button start
        // disabled because each depends on an earlier step succeeding.
        installPatchBtn.setDisable(true);
        installApacheBtn.setDisable(true);
        installSocketPatch.setDisable(true);
        rebootBtn.setDisable(true);
        noteLabel.setWrapText(true);
        // Only logToConsole and the clear calls change this text.
        consoleTextArea.setEditable(false);
    }

    // Hides the password before a command line is printed
    private String maskPassword(String command) {
        // Without this guard an empty password would turn every "-pw " into "-pw ****" and suggest
        // that a password was set.
        if (password == null || password.isEmpty()) {
            return command;
        }
        // Only the exact "-pw <password>" pair is replaced. For example, "plink -pw abc u@h sudo
        // reboot" prints as "plink -pw **** u@h sudo reboot".
        return command.replace("-pw " + password, "-pw ****");
    }

    // Quotes a value as a single word for the remote shell
    private static String shellQuote(String value) {
        // Each inner quote becomes '"'"', which closes the quoted word, adds a double-quoted quote
        // and reopens it. For example, a'b becomes 'a'"'"'b', which the remote shell reads back as
        // a'b.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * The button is disabled first so a second press cannot start another upload. Each failure
     * path re-enables it, and on success it stays disabled while the install button opens.
     */
    @FXML
    private void uploadFileAction(ActionEvent event) {
        System.out.println("Upload file action triggered.");
        uploadFileBtn.setDisable(true);
         consoleTextArea.clear();
        // The three upload handlers are the only places the stored connection values are set.
        ip = textFieldOfIpAddress.getText().trim();
        username = textFieldOfUserName.getText().trim();
        password = textFieldOfPassword.getText().trim();

        // All three values are required. An empty field stops the upload before any command runs.
        if (ip.isEmpty() || username.isEmpty() || password.isEmpty()) {
            System.out.println("Validation failed: IP, username, or password is empty.");
            logToConsole("All fields should be mandatory.");
            uploadFileBtn.setDisable(false);

            return;
        }
         
        // selectedFile may have been set by any of the three choosers, not only this section's
        // chooser.
        if (selectedFile != null) {
            System.out.println("Uploading file: " + selectedFile.getAbsolutePath());
            boolean uploadSuccess = uploadFile(selectedFile, ip);

            if (uploadSuccess) {
                System.out.println("File uploaded successfully.");
                logToConsole("File uploaded successfully.");
                // This is the only place the main install button is enabled.
                installPatchBtn.setDisable(false);
               
            } else {
                System.out.println("File upload failed.");
                logToConsole("File upload failed.");
                installPatchBtn.setDisable(true);
                uploadFileBtn.setDisable(false);

            }
        } else {
            System.out.println("No file selected.");
            logToConsole("No file selected. Please choose a file first.");
            uploadFileBtn.setDisable(false);

        }
    }

    /**
     * The command is built as an argument list, so a local path containing spaces stays one
     * argument. The target "user@ip:/tmp/" keeps the file's own name, and the install steps rely
     * on that when they extract /tmp/<name>. The method returns true only for exit code 0.
     */
    private boolean uploadFile(File file, String ip) {
        System.out.println("Executing uploadFile method with file: " + file.getAbsolutePath());
        try {
            List<String> command = Arrays.asList("pscp", "-pw", password,
                file.getAbsolutePath(), username + "@" + ip + ":/tmp/");
            System.out.println("Executing command: " + maskPassword(String.join(" ", command)));

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // With the streams merged, the single read loop below sees pscp's error messages as
            // well, and they reach the console too.
            processBuilder.redirectErrorStream(true); // Merge error and output streams

            Process process = processBuilder.start();

            // Read and print command output
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // The loop ends when pscp closes its output. Each line goes to stdout and is also
                // queued for the console area.
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                    logToConsole(line);
                }
            }

            // waitFor is called only after the output has been read to its end, so it returns once
            // pscp has exited.
            int exitCode = process.waitFor();
            System.out.println("Command executed with exit code: " + exitCode);
            return exitCode == 0;
        } catch (IOException | InterruptedException e) {
            System.out.println("Error during file upload: " + e.getMessage());
            logToConsole("Error during file upload: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
      /**
       * Runs the same pscp upload as uploadFile and is called by the server-bundle section. Its
       * first printed line also names uploadFile.
       */
      private boolean uploadServerFile(File file, String ip) {
        System.out.println("Executing uploadFile method with file: " + file.getAbsolutePath());
        try {
            List<String> command = Arrays.asList("pscp", "-pw", password,
                file.getAbsolutePath(), username + "@" + ip + ":/tmp/");
            System.out.println("Executing command: " + maskPassword(String.join(" ", command)));

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true); // Merge error and output streams

            Process process = processBuilder.start();

            // Read and print command output
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                    logToConsole(line);
                }
            }

            int exitCode = process.waitFor();
            System.out.println("Command executed with exit code: " + exitCode);
            return exitCode == 0;
        } catch (IOException | InterruptedException e) {
            System.out.println("Error during file upload: " + e.getMessage());
            logToConsole("Error during file upload: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The reboot uses the values stored by the last upload. The reboot button is enabled only
     * after an install succeeds.
     */
    @FXML
    private void rebootDeviceAction(ActionEvent event) {
        System.out.println("Reboot device action triggered.");
        try {
            rebootDevice(ip, username, password);
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            logToConsole("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Deletes one fixed database file on the device. The result is only logged and nothing is
     * returned, so the caller carries on either way.
     */
    private void removeDBFromDevice(String ip, String userName, String password) {
        System.out.println("Removing database from device with IP: " + ip);
        try {
            String command = String.format("plink -pw %s %s@%s sudo rm /usr/bin/wp_500DbFile.db", password, userName, ip);
            System.out.println("Executing command: " + maskPassword(command));

            // Runtime.exec(String) splits the command on whitespace, so the password, user name
            // and address must each be a single word.
            Process process = Runtime.getRuntime().exec(command);
            int exitCode = process.waitFor();

            System.out.println("Database removal exit code: " + exitCode);
            if (exitCode == 0) {
                logToConsole("Database removal successful.");
            } else {
                logToConsole("Database removal failed with exit code: " + exitCode);
            }
        } catch (IOException e) {
            System.out.println("Error during database removal: " + e.getMessage());
            logToConsole("Error during database removal: " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            System.out.println("Process interrupted: " + e.getMessage());
            logToConsole("Process interrupted: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends the reboot over plink. On success it puts the screen back into its starting state for
     * a new round of uploads.
     */
    private void rebootDevice(String ip, String username, String password) {
        System.out.println("Starting device reboot for IP: " + ip);
        try {
            String command = String.format("plink -pw %s %s@%s sudo reboot", password, username, ip);
            System.out.println("Executing command: " + maskPassword(command));

            Process process = Runtime.getRuntime().exec(command);
            int exitCode = process.waitFor();

            System.out.println("Reboot command exit code: " + exitCode);
            if (exitCode == 0 || exitCode == 1) { // exit code 1 is also treated as success
                logToConsole("Reboot command executed successfully.");
                // The install buttons are closed again and every choose and upload button is
                // reopened, so a new cycle must start with choosing a file.
                installPatchBtn.setDisable(true);
                installSocketPatch.setDisable(true);
                installApacheBtn.setDisable(true);
                uploadSocketFile.setDisable(false);
                chooseSocketFile.setDisable(false);
                chooseApacheService.setDisable(false);
                rebootBtn.setDisable(true);
                uploadFileBtn.setDisable(false);
                chooseFileBtn.setDisable(false);
                fileLabel1.setText("");
                fileLabel2.setText("");
                fileLabel.setText("");
                // Waits 5000 ms inside the handler, then clears the console area directly.
                Thread.sleep(5000);
                consoleTextArea.clear();
                uploadTomkatServiceBtn.setDisable(false);
            } else {
                logToConsole("Reboot command failed with exit code: " + exitCode);
            }
        } catch (IOException e) {
            System.out.println("Error during reboot: " + e.getMessage());
            logToConsole("Error during reboot: " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            System.out.println("Reboot process interrupted: " + e.getMessage());
            logToConsole("Reboot process interrupted: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Appends through Platform.runLater, so it can be called from any thread. When called from an
     * event handler, the text appears only after that handler returns.
     */
    private void logToConsole(String message) {
        System.out.println("Logging to console: " + message);
        Platform.runLater(() -> consoleTextArea.appendText(message + "\n"));
    }

    /**
     * Runs the steps in this order: check the stored values, remove the database, check the file,
     * run the prerequisites, then extract. Each failure re-enables the install button, and success
     * opens reboot.
     */
    @FXML
    private void installBundleAction(ActionEvent event) throws InterruptedException {
        System.out.println("Install bundle action triggered.");
        installPatchBtn.setDisable(true);
        // This checks the values stored at upload time, not the current text in the fields.
        if (ip.isEmpty() || username.isEmpty() || password.isEmpty()) {
            System.out.println("Validation failed: IP, username, or password is empty.");
            logToConsole("All fields are mandatory. Please provide IP, username, and password.");
            installPatchBtn.setDisable(false);
            return;
        }
        // The database removal runs before the file check, and its outcome does not stop the
        // install.
        removeDBFromDevice(ip, username, password);
        if (selectedFile == null) {
            logToConsole("File is not present.");
            installPatchBtn.setDisable(false);
            return;
        }

        // If either prerequisite fails, nothing is extracted and the install can be tried again.
        boolean prerequisitesMet = executePrerequisiteCommands(ip, username, password);
        if (!prerequisitesMet) {
            logToConsole("Prerequisite commands failed. Installation may cause issues.");
            installPatchBtn.setDisable(false);
            return;
        }

        // Extracts /tmp/<selected name>, which is where uploadFile put the file.
        boolean success = executeBundleCommand(ip, selectedFile);
        if (success) {
            System.out.println("Bundle installation successful.");
            logToConsole("Bundle installation process completed successfully.");
            fileLabel.setText("");
            // The install button stays disabled after success, so the next step the user can take
            // here is reboot.
            rebootBtn.setDisable(false);
        } else {
            System.out.println("Bundle installation failed.");
            logToConsole("Bundle installation process failed.");
            installPatchBtn.setDisable(false);
            rebootBtn.setDisable(true);
        }
    }

    /**
     * First deletes the localhost work directory under the server path, then stops the WP500
     * service, and stops at the first failure. Because rm -rf exits 0 when the directory is
     * already missing, a device without that directory still passes.
     */
    private boolean executePrerequisiteCommands(String ip, String username, String password) {
        try {
            String deleteCommand = String.format("plink -pw %s %s@%s sudo rm -rf /opt/apache-tomcat-9.0.85/work/Catalina/localhost/", password, username, ip);
            if (!executeCommand(deleteCommand, "Remove directory")) {
                return false;
            }
            String stopServiceCommand = String.format("plink -pw %s %s@%s sudo systemctl stop WP500", password, username, ip);
            if (!executeCommand(stopServiceCommand, "Stop WP500 service")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            logToConsole("Error during prerequisite commands: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs one plink command and treats only exit 0 as success. actionDescription prefixes every
     * log line, so a failure reads like "Stop WP500 service failed with exit code: 5".
     */
    private boolean executeCommand(String command, String actionDescription) {
        try {
            System.out.println("Executing command: " + maskPassword(command));
            // exec(String) splits on whitespace, so each part of the command must be a single
            // word.
            Process process = Runtime.getRuntime().exec(command);
            int exitCode = process.waitFor();
            System.out.println(actionDescription + " command exit code: " + exitCode);
            if (exitCode == 0) {
                logToConsole(actionDescription + " completed successfully.");
                return true;
            } else {
                logToConsole(actionDescription + " failed with exit code: " + exitCode);
                return false;
            }
        } catch (IOException | InterruptedException e) {
            logToConsole(actionDescription + " execution failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * tar runs with -C /, so archive paths are unpacked relative to the device root. For example,
     * an entry opt/x/y lands at /opt/x/y.
     */
    private boolean executeBundleCommand(String ip, File file) {
        System.out.println("Executing bundle command for file: " + file);
        try {
            // The quoted path is read by the remote shell, so quote characters in the file name
            // reach tar unchanged.
            String command = String.format("plink -pw %s %s@%s sudo tar -xvf %s -C /", password, username, ip, shellQuote("/tmp/" + file.getName()));
            System.out.println("Executing command: " + maskPassword(command));
            Process process = Runtime.getRuntime().exec(command);
            // The listing is read to its end, so tar cannot block on a full output pipe.
            process.getInputStream().transferTo(System.out);
            int exitCode = process.waitFor();
            System.out.println("Bundle command exit code: " + exitCode);
            if (exitCode == 0) {
                logToConsole("Bundle installation completed successfully.");
                return true;
            } else {
                logToConsole("Bundle installation failed with exit code: " + exitCode);
                return false;
            }
        } catch (IOException e) {
            System.out.println("Error during bundle command execution: " + e.getMessage());
            logToConsole("Error during bundle command execution: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            System.out.println("Bundle command execution interrupted: " + e.getMessage());
            logToConsole("Bundle command execution interrupted: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Offers only *.tar files. After a pick, the choose button stays disabled until a reboot or
     * the clear action re-enables it.
     */
    @FXML
    private void chooseFileAction(ActionEvent event) {
        System.out.println("Choose file action triggered.");
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TAR Files", "*.tar"));
        fileChooser.setTitle("Select a .tar file");

        // Cancelling the dialog stores null, which drops any file chosen earlier in any section.
        selectedFile = fileChooser.showOpenDialog(chooseFileBtn.getScene().getWindow());
        if (selectedFile != null) {
            System.out.println("File selected: " + selectedFile.getName());
            fileLabel.setText("Selected file: " + selectedFile.getName());
            chooseFileBtn.setDisable(true);
        } else {
            System.out.println("No file selected.");
            fileLabel.setText("No file selected.");
            chooseFileBtn.setDisable(false);
        }
    }

    /**
     * A Yes answer ends the JVM with System.exit(0). No, or closing the dialog, leaves the
     * application running.
     */
    @FXML
    private void exitAction(ActionEvent event) {
       Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        alert.setTitle("Exit");
        alert.setHeaderText("Are you sure you want to close the application?");

        DialogPane dialog = alert.getDialogPane();
        dialog.setStyle("  -fx-font-size: 12px;\n"
                + "    -fx-font-weight: bold; ");
        Stage stage = (Stage) dialog.getScene().getWindow();
        // The button bar is found by its style class so its buttons can be centred.
        dialog.lookup(".button-bar").setStyle("-fx-alignment: center;");
        alert.showAndWait();
        if (alert.getResult() == ButtonType.YES) {
            System.exit(0);
        } else {
            alert.close();
            event.consume();
        }
    }

    /**
     * Loads info.fxml from the classpath and shows it in its own window. show returns at once, and
     * load failures are only printed.
     */
    @FXML
    private void infoAlartAction(ActionEvent event) {
         try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/drarerex/fxmls/info.fxml"));
            Pane openProjectPane = fxmlLoader.load();
            Scene scene = new Scene(openProjectPane);

            Stage stage = new Stage();
            stage.setTitle("About");
            stage.setScene(scene);
            stage.setResizable(false);
            // While this window is open, APPLICATION_MODAL blocks input to the application's other
            // windows.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void showAboutDetails(MouseEvent event) {
    }

    /**
     * Follows the same steps as uploadFileAction and uses the same pscp upload, but it toggles the
     * socket section's buttons.
     */
    @FXML
    private void uploadSocketFileAction(ActionEvent event) {
        System.out.println("Upload file action triggered.");
         uploadSocketFile.setDisable(true);
        consoleTextArea.clear();
        ip = textFieldOfIpAddress.getText().trim();
        username = textFieldOfUserName.getText().trim();
        password = textFieldOfPassword.getText().trim();
        if (ip.isEmpty() || username.isEmpty() || password.isEmpty()) {
            System.out.println("Validation failed: IP, username, or password is empty.");
            logToConsole("All fields should be mandatory.");
            uploadSocketFile.setDisable(false);
            return;
        } 
        if (selectedFile != null) {
            System.out.println("Uploading file: " + selectedFile.getAbsolutePath());
            boolean uploadSuccess = uploadFile(selectedFile, ip);
            if (uploadSuccess) {
                System.out.println("File uploaded successfully.");
                logToConsole("File uploaded successfully.");
                // This is the only place the socket install button is enabled.
                installSocketPatch.setDisable(false);
               
            } else {
                System.out.println("File upload failed.");
                logToConsole("File upload failed.");
                installSocketPatch.setDisable(true);
                uploadSocketFile.setDisable(false);
            }
        } else {
            System.out.println("No file selected.");
            logToConsole("No file selected. Please choose a file first.");
            uploadSocketFile.setDisable(false);
        }

    }

    /**
     * Checks the stored values and the file name, stops t5run, then extracts. Unlike the main
     * install, it does no database removal or prerequisite steps.
     */
    @FXML
    private void installSocketBundleAction(ActionEvent event) throws InterruptedException {
        System.out.println("Install socket bundle action triggered.");

        installSocketPatch.setDisable(true);
        // Validate input fields
        if (ip.isEmpty() || username.isEmpty() || password.isEmpty()) {
            System.out.println("Validation failed: IP, username, or password is empty.");
            logToConsole("All fields are mandatory. Please provide IP, username, and password.");
            installSocketPatch.setDisable(false);
            return;
        }

        // Check if the required file is present
        if (selectedFile == null || !selectedFile.getName().equals("t5ws_libwebsock_upd_svc.tar")) {
            logToConsole("Required file 't5ws_libwebsock_upd_svc.tar' is not present.");
            installSocketPatch.setDisable(false);
            return;
        }

        // Stop t5run service before proceeding
        boolean serviceStopped = stopT5RunService(ip);
        // If t5run does not stop with exit code 0, nothing is extracted.
        if (!serviceStopped) {
            System.out.println("Failed to stop t5run service.");
            logToConsole("Failed to stop t5run service. Installation aborted.");
            installSocketPatch.setDisable(false);
            return;
        }

        // Execute bundle installation command
        boolean success = executeSocketBundleCommand(ip, selectedFile.getName());
        if (success) {
            System.out.println("Socket bundle installation successful.");
            logToConsole("Socket bundle installation process completed successfully.");
            rebootBtn.setDisable(false);
            // Both install and reboot are set here. The install button stays closed after success
            // and reboot opens.
            installSocketPatch.setDisable(true);
            fileLabel1.setText("");
        } else {
            System.out.println("Socket bundle installation failed.");
            logToConsole("Socket bundle installation process failed.");
            installSocketPatch.setDisable(false);
            rebootBtn.setDisable(true);
        }
    }

    /**
     * Uses the stored password and user name together with the address passed in. Only exit code 0
     * counts as stopped.
     */
    private boolean stopT5RunService(String ip) {
        System.out.println("Stopping t5run service...");
        try {
            String command = String.format("plink -pw %s %s@%s sudo systemctl stop t5run", password, username, ip);
            System.out.println("Executing command: " + maskPassword(command));
            Process process = Runtime.getRuntime().exec(command);
            int exitCode = process.waitFor();
            System.out.println("t5run service stop command exit code: " + exitCode);

            if (exitCode == 0) {
                logToConsole("t5run service stopped successfully.");
                return true;
            } else {
                logToConsole("Failed to stop t5run service. Exit code: " + exitCode);
                return false;
            }
        } catch (IOException e) {
            System.out.println("Error stopping t5run service: " + e.getMessage());
            logToConsole("Error stopping t5run service: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            System.out.println("t5run service stop command interrupted: " + e.getMessage());
            logToConsole("t5run service stop command interrupted: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Performs the same remote extract as executeBundleCommand, but takes the file name instead of
     * the File.
     */
    private boolean executeSocketBundleCommand(String ip, String filename) {
        System.out.println("Executing socket bundle command...");
        try {
            // Use the file name in the remote command
            String command = String.format("plink -pw %s %s@%s sudo tar -xvf %s -C /", password, username, ip, shellQuote("/tmp/" + filename));
            System.out.println("Executing command: " + maskPassword(command));

            // Execute the command
            Process process = Runtime.getRuntime().exec(command);
            // The tar listing goes to standard output only and never reaches the console area.
            process.getInputStream().transferTo(System.out);
            int exitCode = process.waitFor();

            System.out.println("Socket bundle command exit code: " + exitCode);
            if (exitCode == 0) {
                logToConsole("Socket bundle installation completed successfully.");
                return true;
            } else {
                logToConsole("Socket bundle installation failed with exit code: " + exitCode);
                return false;
            }
        } catch (IOException e) {
            System.out.println("Error during socket bundle command execution: " + e.getMessage());
            logToConsole("Error during socket bundle command execution: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            System.out.println("Socket bundle command execution interrupted: " + e.getMessage());
            logToConsole("Socket bundle command execution interrupted: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the shared selectedFile but shows the pick in the socket section's label.
     */
    @FXML
    private void chooseSocketFileAction(ActionEvent event) {
        System.out.println("Choose file action triggered.");
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TAR Files", "*.tar"));
        fileChooser.setTitle("Select a .tar file");
        // As with the main chooser, cancelling stores null here.
        selectedFile = fileChooser.showOpenDialog(chooseSocketFile.getScene().getWindow());
        if (selectedFile != null) {
            System.out.println("File selected: " + selectedFile.getName());
            fileLabel1.setText("Selected file: " + selectedFile.getName());
            chooseSocketFile.setDisable(true);
        } else {
            System.out.println("No file selected.");
            fileLabel1.setText("No file selected.");
            chooseSocketFile.setDisable(false);
        }
    }

    /**
     * Writes the shared selectedFile but shows the pick in the server section's label.
     */
    @FXML
    private void chooseApacheFileServiceAction(ActionEvent event) {
        System.out.println("Choose file action triggered.");
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TAR Files", "*.tar"));
        fileChooser.setTitle("Select a .tar file");
        selectedFile = fileChooser.showOpenDialog(chooseApacheService.getScene().getWindow());
        if (selectedFile != null) {
            System.out.println("File selected: " + selectedFile.getName());
            fileLabel2.setText("Selected file: " + selectedFile.getName());
            chooseApacheService.setDisable(true);
        } else {
            System.out.println("No file selected.");
            fileLabel2.setText("No file selected.");
            chooseApacheService.setDisable(false);
        }
    }

    /**
     * Follows the same steps as the other uploads but calls uploadServerFile. Success opens only
     * the server install button.
     */
    @FXML
    private void uploadApacheFileAction(ActionEvent event) {
        System.out.println("Upload file action triggered.");
        uploadTomkatServiceBtn.setDisable(true);
         consoleTextArea.clear();
        ip = textFieldOfIpAddress.getText().trim();
        username = textFieldOfUserName.getText().trim();
        password = textFieldOfPassword.getText().trim();

        if (ip.isEmpty() || username.isEmpty() || password.isEmpty()) {
            System.out.println("Validation failed: IP, username, or password is empty.");
            logToConsole("All fields should be mandatory.");
            uploadTomkatServiceBtn.setDisable(false);

            return;
        }

        if (selectedFile != null) {
            System.out.println("Uploading file: " + selectedFile.getAbsolutePath());
            boolean uploadSuccess = uploadServerFile(selectedFile, ip);

            if (uploadSuccess) {
                System.out.println("File uploaded successfully.");
                logToConsole("File uploaded successfully.");
                installApacheBtn.setDisable(false);
            } else {
                System.out.println("File upload failed.");
                logToConsole("File upload failed.");
                installApacheBtn.setDisable(true);
                uploadTomkatServiceBtn.setDisable(false);
            }
        } else {
            System.out.println("No file selected.");
            logToConsole("No file selected. Please choose a file first.");
            uploadTomkatServiceBtn.setDisable(false);
        }
    }

    /**
     * Does no service stop or prerequisite step. It goes straight to extracting the archive and
     * reloading systemd.
     */
    @FXML
    private void installApacheBunddle(ActionEvent event) throws InterruptedException {
        System.out.println("Install Apache bundle action triggered.");
        installApacheBtn.setDisable(true);
        // Validate input fields
        if (ip.isEmpty() || username.isEmpty() || password.isEmpty()) {
            System.out.println("Validation failed: IP, username, or password is empty.");
            logToConsole("All fields are mandatory. Please provide IP, username, and password.");
            installApacheBtn.setDisable(false);
            return;
        }

        // Check that a bundle file is selected
        if (selectedFile == null) {
            logToConsole("Apache bundle file is not present.");
            installApacheBtn.setDisable(false);
            return;
        }

        // Execute bundle command
        boolean success = executeServerBundleCommand(ip, selectedFile);
        if (success) {
            System.out.println("Apache bundle installation and systemd reload successful.");
            logToConsole("Apache bundle installation and systemd daemon-reload completed successfully.");
            // The server install button stays disabled after success and reboot opens.
            rebootBtn.setDisable(false);
            fileLabel2.setText("");
        } else {
            System.out.println("Apache bundle installation or systemd reload failed.");
            logToConsole("Apache bundle installation or systemd daemon-reload failed.");
            installApacheBtn.setDisable(false);
            rebootBtn.setDisable(true);
        }
    }

    //Not using this method
    private boolean stopApacheService(String ip, String username, String password) {
        System.out.println("Stopping Apache service...");
        try {
            String command = String.format("plink -pw %s %s@%s sudo systemctl stop apache-tomcat.service", password, username, ip);
            System.out.println("Executing command: " + maskPassword(command));
            Process process = Runtime.getRuntime().exec(command);
            int exitCode = process.waitFor();
            System.out.println("Apache service stop command exit code: " + exitCode);
            if (exitCode == 0) {
                logToConsole("Apache service stopped successfully.");
                return true;
            } else {
                logToConsole("Failed to stop Apache service. Exit code: " + exitCode);
                return false;
            }
        } catch (IOException e) {
            System.out.println("Error stopping Apache service: " + e.getMessage());
            logToConsole("Error stopping Apache service: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            System.out.println("Apache service stop command interrupted: " + e.getMessage());
            logToConsole("Apache service stop command interrupted: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs two plink commands in order. The daemon-reload runs only after tar exits 0, so systemd
     * rereads unit files only once the archive is unpacked.
     */
    private boolean executeServerBundleCommand(String ip, File selectedFile) {
        System.out.println("Executing Apache bundle command for file: " + selectedFile);
        try {
            // First command: Extract the tar file
            String extractCommand = String.format("plink -pw %s %s@%s sudo tar -xvf %s -C /", password, username, ip, shellQuote("/tmp/" + selectedFile.getName()));
            System.out.println("Executing extract command: " + maskPassword(extractCommand));
            Process process1 = Runtime.getRuntime().exec(extractCommand);
            // The extract listing goes to standard output before waitFor.
            process1.getInputStream().transferTo(System.out);
            int exitCode1 = process1.waitFor();
            System.out.println("Tar extraction exit code: " + exitCode1);

            // A failed extract returns at once, so the reload is skipped.
            if (exitCode1 != 0) {
                logToConsole("Apache bundle extraction failed with exit code: " + exitCode1);
                return false;
            }

            // Second command: Systemctl daemon-reload
            String reloadCommand = String.format("plink -pw %s %s@%s sudo systemctl daemon-reload", password, username, ip);
            System.out.println("Executing systemctl daemon-reload command: " + maskPassword(reloadCommand));
            Process process2 = Runtime.getRuntime().exec(reloadCommand);
            // The reload's exit code alone decides the overall result.
            int exitCode2 = process2.waitFor();
            System.out.println("Systemctl daemon-reload exit code: " + exitCode2);

            if (exitCode2 == 0) {
                logToConsole("Systemd daemon-reload completed successfully.");
                return true;
            } else {
                logToConsole("Systemd daemon-reload failed with exit code: " + exitCode2);
                return false;
            }

        } catch (IOException | InterruptedException e) {
            System.out.println("Error during execution: " + e.getMessage());
            logToConsole("Error during execution: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clears the labels and console and reopens every choose and upload button. The install and
     * reboot buttons, selectedFile and the stored connection values are left as they are.
     */
    @FXML
    private void ClearApplicationAction(ActionEvent event) {
        fileLabel.setText("");
        fileLabel1.setText("");
        fileLabel2.setText("");
        uploadFileBtn.setDisable(false);
        uploadSocketFile.setDisable(false);
        uploadTomkatServiceBtn.setDisable(false);
        chooseSocketFile.setDisable(false);
        chooseFileBtn.setDisable(false);
        chooseApacheService.setDisable(false);
        consoleTextArea.clear();
    }



    
}
