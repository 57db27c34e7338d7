/*
 * Loads the home screen FXML with its controller into a new stage before each test, fires buttons
 * on the JavaFX thread, and then checks the console text, which buttons are enabled, the marker
 * files extracted under the device root, and the commands the device logged. All reads and changes
 * of controls go through fx(), so they run on the FX thread while the test thread waits for the
 * result. A typical test logs in by filling the three fields, builds a tar bundle holding one
 * marker file, sets it as the chosen file, and fires upload and then install. cleanUp closes every
 * stage and deletes the extracted markers and uploaded bundles.
 */
package drarerex.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import drarerex.PatchInstallerApp;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs P1-P8 of the patch installer: the real home-screen FXML with its real controller, buttons
 * fired on the JavaFX thread, against the device stand-in of stubs/device-ssh (sshd on 127.0.0.1:22,
 * started by stubs/device-ssh/start). The native file chooser cannot be driven here, so a test sets
 * the chosen file.
 */
class HomeScreenControllerTest {

    /**
     * Credentials the device's ssh server accepts; checkedMistakes replaces the password with a
     * wrong one to get a rejected upload.
     */
    static final String USER = "wpdevice", PASSWORD = "wpdevice-pw";
    /**
     * Bundles extracted on the device land under ROOT, as the marker checks show. LOG gets one
     * line for each command, ending in its exit code, after a 20-character time stamp.
     */
    static final Path DEVICE = Path.of("/var/lib/wp500-device-ssh"), ROOT = DEVICE.resolve("root"), LOG = DEVICE.resolve("commands.log");

    /**
     * A fresh directory for each test, holding the bundle sources and the tar files made from
     * them.
     */
    @TempDir
    Path tmp;
    Stage stage;
    HomeScreenController controller;
    /**
     * The loader's namespace, which maps each fx:id to its control; button, console and login look
     * controls up here.
     */
    Map<String, Object> ui;
    /**
     * The size of LOG before the test, so deviceLog sees only the lines appended during this test;
     * an absent log counts as 0.
     */
    long logStart;

    @BeforeAll
    static void startToolkit() {
        // Starts the toolkit once for the class. Without setImplicitExit(false), closing every
        // window in cleanUp would shut the platform down, and the next test could not show its
        // stage.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void loadHomeScreen() throws Exception {
        logStart = Files.exists(LOG) ? Files.size(LOG) : 0;
        fx(() -> {
            // Loads the same FXML as PatchInstallerApp, but keeps the loader so the test can get
            // the controller and the namespace.
            FXMLLoader loader = new FXMLLoader(PatchInstallerApp.class.getResource("/drarerex/fxmls/HomeScreen.fxml"));
            Parent root = loader.load();
            controller = loader.getController();
            ui = loader.getNamespace();
            stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return null;
        });
    }

    @AfterEach
    void cleanUp() throws Exception {
        fx(() -> {
            // toList copies the windows first, because closing a stage removes it from the live
            // window list that is being streamed.
            Window.getWindows().stream().filter(w -> w instanceof Stage).toList().forEach(w -> ((Stage) w).close());
            return null;
        });
        // Deletes the markers every bundle extracts, and the uploaded bundles, so each test starts
        // with none.
        delete(ROOT.resolve("opt/wp500-test"));
        for (String n : List.of("wp500_test_bundle.tar", "t5ws_libwebsock_upd_svc.tar", "apache_test_bundle.tar", "other_bundle.tar")) {
            Files.deleteIfExists(Path.of("/tmp", n));
        }
    }

    @Test
    void p1WindowOpensWithEveryControl() throws Exception {
        // Runs the application's real start method on a new stage, to check that the shipped entry
        // point builds the screen with all its controls.
        Stage main = fx(() -> {
            Stage s = new Stage();
            new PatchInstallerApp().start(s);
            return s;
        });
        assertTrue(main.isShowing());
        Parent root = main.getScene().getRoot();
        for (String id : List.of("textFieldOfIpAddress", "textFieldOfUserName", "textFieldOfPassword")) {
            assertInstanceOf(TextField.class, root.lookup("#" + id), id);
        }
        for (String id : List.of("uploadFileBtn", "rebootBtn", "installPatchBtn", "chooseFileBtn", "exitBtn", "infoBtn",
                "chooseSocketFile", "uploadSocketFile", "installSocketPatch", "chooseApacheService", "uploadTomkatServiceBtn",
                "installApacheBtn", "ClearBtn")) {
            assertInstanceOf(Button.class, root.lookup("#" + id), id);
        }
        for (String id : List.of("fileLabel", "fileLabel1", "fileLabel2", "noteLabel")) {
            assertInstanceOf(Label.class, root.lookup("#" + id), id);
        }
        assertInstanceOf(TextArea.class, root.lookup("#consoleTextArea"));
        // Install and reboot stay off until an upload or install enables them.
        for (String id : List.of("installPatchBtn", "installSocketPatch", "installApacheBtn", "rebootBtn")) {
            assertTrue(root.lookup("#" + id).isDisabled(), id + " starts disabled");
        }
        assertFalse(root.lookup("#uploadFileBtn").isDisabled());
    }

    @Test
    void p2Wp500BundleUploadAndInstall() throws Exception {
        Path db = ROOT.resolve("usr/bin/wp_500DbFile.db");
        // Installing is expected to delete this database file, so it is created when missing to
        // make its removal visible.
        if (!Files.exists(db)) {
            Files.createFile(db);
        }
        login();
        // more files than tar's verbose listing can leave unread in a pipe
        Path many = Files.createDirectories(tmp.resolve("src/opt/wp500-test"));
        // bundle tars everything under src/opt, so these files go into the same bundle as the p2
        // marker and make the extraction listing long.
        for (int i = 0; i < 1000; i++) {
            Files.createFile(many.resolve("p2-" + "x".repeat(80) + i));
        }
        choose(bundle("wp500_test_bundle.tar", "p2"));
        fire("uploadFileBtn");
        assertTrue(console().contains("File uploaded successfully."));
        assertTrue(Files.exists(Path.of("/tmp/wp500_test_bundle.tar")));
        fire("installPatchBtn");
        assertTrue(console().contains("Bundle installation process completed successfully."), console());
        assertEquals("p2", Files.readString(ROOT.resolve("opt/wp500-test/p2.txt")).trim());
        assertFalse(Files.exists(db));
        // The exact order of commands before extraction: remove the database, clear the server's
        // work directory, stop the service, then extract.
        assertEquals(List.of("sudo rm /usr/bin/wp_500DbFile.db -> 0",
                "sudo rm -rf /opt/apache-tomcat-9.0.85/work/Catalina/localhost/ -> 0",
                "sudo systemctl stop WP500 -> 0",
                "sudo tar -xvf '/tmp/wp500_test_bundle.tar' -C / -> 0"), deviceLog());
        // A finished install enables reboot and disables install again.
        assertFalse(button("rebootBtn").isDisabled());
        assertTrue(button("installPatchBtn").isDisabled());
    }

    @Test
    void p3SocketBundleUploadAndInstall() throws Exception {
        login();
        // The socket bundle must have exactly this name; checkedMistakes shows another name being
        // refused at install.
        choose(bundle("t5ws_libwebsock_upd_svc.tar", "p3"));
        fire("uploadSocketFile");
        assertFalse(button("installSocketPatch").isDisabled());
        fire("installSocketPatch");
        assertTrue(console().contains("Socket bundle installation process completed successfully."), console());
        assertEquals("p3", Files.readString(ROOT.resolve("opt/wp500-test/p3.txt")).trim());
        assertEquals(List.of("sudo systemctl stop t5run -> 0",
                "sudo tar -xvf '/tmp/t5ws_libwebsock_upd_svc.tar' -C / -> 0"), deviceLog());
        assertFalse(button("rebootBtn").isDisabled());
    }

    @Test
    void p4ApacheBundleUploadAndInstall() throws Exception {
        installApacheBundle();
        assertTrue(console().contains("Apache bundle installation and systemd daemon-reload completed successfully."), console());
        assertEquals("p4", Files.readString(ROOT.resolve("opt/wp500-test/p4.txt")).trim());
        assertEquals(List.of("sudo tar -xvf '/tmp/apache_test_bundle.tar' -C / -> 0",
                "sudo systemctl daemon-reload -> 0"), deviceLog());
        assertFalse(button("rebootBtn").isDisabled());
    }

    @Test
    void p5RebootResetsThePanels() throws Exception {
        installApacheBundle();
        fire("rebootBtn");
        assertTrue(deviceLog().contains("sudo reboot -> 0"), deviceLog().toString());
        // After a reboot, every install button and reboot are off, and every upload and choose
        // button is on.
        for (String id : List.of("rebootBtn", "installPatchBtn", "installSocketPatch", "installApacheBtn")) {
            assertTrue(button(id).isDisabled(), id);
        }
        for (String id : List.of("uploadFileBtn", "uploadSocketFile", "uploadTomkatServiceBtn", "chooseFileBtn", "chooseSocketFile", "chooseApacheService")) {
            assertFalse(button(id).isDisabled(), id);
        }
        assertTrue(console().contains("Reboot command executed successfully."));
    }

    @Test
    void p6ClearResetsThePanels() throws Exception {
        login();
        // One chosen file serves both uploads; each upload button turns itself off after use.
        choose(bundle("wp500_test_bundle.tar", "p6"));
        fire("uploadFileBtn");
        fire("uploadSocketFile");
        assertTrue(button("uploadFileBtn").isDisabled() && button("uploadSocketFile").isDisabled());
        // Clear re-enables every upload and choose button and empties the three file labels and
        // the console.
        fire("ClearBtn");
        for (String id : List.of("uploadFileBtn", "uploadSocketFile", "uploadTomkatServiceBtn", "chooseFileBtn", "chooseSocketFile", "chooseApacheService")) {
            assertFalse(button(id).isDisabled(), id);
        }
        for (String id : List.of("fileLabel", "fileLabel1", "fileLabel2")) {
            assertEquals("", ((Label) ui.get(id)).getText(), id);
        }
        assertEquals("", console());
    }

    @Test
    void p7ExitAsksFirst() throws Exception {
        // The exit click goes through runLater rather than fx(), and the latch counts down only
        // once fire() has returned. This lets the test poll for the dialog in the meantime, and
        // the await after pressing No shows that the handler came back.
        CountDownLatch returned = new CountDownLatch(1);
        Platform.runLater(() -> {
            button("exitBtn").fire();
            returned.countDown();
        });
        DialogPane dialog = null;
        // Looks for a shown DialogPane every 50 ms, for up to 10 s, each look on the FX thread.
        for (long end = System.currentTimeMillis() + 10_000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            dialog = fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane)
                    .map(r -> (DialogPane) r).findFirst().orElse(null));
        }
        assertNotNull(dialog, "a confirmation opens");
        assertEquals("Are you sure you want to close the application?", dialog.getHeaderText());
        assertNotNull(dialog.lookupButton(ButtonType.YES));
        DialogPane shown = dialog;
        fx(() -> {
            ((Button) shown.lookupButton(ButtonType.NO)).fire();
            return null;
        });
        assertTrue(returned.await(10, TimeUnit.SECONDS), "No keeps the application running");
        // Answering No leaves the main stage showing.
        assertTrue(stage.isShowing());
    }

    @Test
    void p8AboutOpensInfoPane() throws Exception {
        fire("infoBtn");
        // The About window is found by its title; fire has already waited for the handler that
        // opened it.
        Stage about = fx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && "About".equals(((Stage) w).getTitle())).findFirst().orElse(null));
        assertNotNull(about);
        assertTrue(about.isShowing());
        assertEquals(Modality.APPLICATION_MODAL, about.getModality());
        assertInstanceOf(Pane.class, about.getScene().getRoot());
        assertNotNull(about.getScene().getRoot().lookup(".label"));
    }

    @Test
    void checkedMistakesShowTheirMessages() throws Exception {
        // Each pair is a panel's upload button and its install button.
        String[][] panels = { { "uploadFileBtn", "installPatchBtn" }, { "uploadSocketFile", "installSocketPatch" },
                { "uploadTomkatServiceBtn", "installApacheBtn" } };
        // an empty field, then no file chosen
        for (String[] p : panels) {
            fire(p[0]);
            // The console holds exactly this one line each time, so the earlier panel's message is
            // not kept.
            assertEquals("All fields should be mandatory.\n", console(), p[0]);
            assertFalse(button(p[0]).isDisabled());
        }
        login();
        for (String[] p : panels) {
            fire(p[0]);
            assertEquals("No file selected. Please choose a file first.\n", console(), p[0]);
            assertFalse(button(p[0]).isDisabled());
        }
        // None of these checks reaches the device.
        assertEquals(List.of(), deviceLog());

        // a rejected password: each panel's own upload comes back, its own install stays off,
        // the other panels keep their state
        fx(() -> {
            ((TextField) ui.get("textFieldOfPassword")).setText("wrong");
            return null;
        });
        choose(bundle("other_bundle.tar", "x"));
        // With the wrong password, each panel's upload fails, and every panel ends with its upload
        // on and its install off.
        for (String[] p : panels) {
            fire(p[0]);
            assertTrue(console().contains("File upload failed."), p[0]);
            for (String[] q : panels) {
                assertFalse(button(q[0]).isDisabled(), p[0] + " leaves " + q[0] + " enabled");
                assertTrue(button(q[1]).isDisabled(), p[0] + " leaves " + q[1] + " disabled");
            }
        }

        // a socket bundle under another name is refused before t5run is stopped
        login();
        // login restores the right password; the socket upload of a bundle with another name is
        // accepted, but install refuses it before any command runs.
        fire("uploadSocketFile");
        fire("installSocketPatch");
        assertTrue(console().contains("Required file 't5ws_libwebsock_upd_svc.tar' is not present."), console());
        assertFalse(button("installSocketPatch").isDisabled());

        // a failed extraction stops the Apache install before daemon-reload
        fire("uploadTomkatServiceBtn");
        // Removing the uploaded bundle makes tar exit with 2. The Apache install then stops before
        // daemon-reload, keeps its install button on and leaves reboot off.
        Files.delete(Path.of("/tmp/other_bundle.tar"));
        fire("installApacheBtn");
        assertTrue(console().contains("Apache bundle extraction failed with exit code: 2"), console());
        assertFalse(button("installApacheBtn").isDisabled());
        assertTrue(button("rebootBtn").isDisabled());
        assertEquals(List.of("sudo tar -xvf '/tmp/other_bundle.tar' -C / -> 2"), deviceLog());
    }

    private void installApacheBundle() throws Exception {
        login();
        choose(bundle("apache_test_bundle.tar", "p4"));
        fire("uploadTomkatServiceBtn");
        assertFalse(button("installApacheBtn").isDisabled());
        fire("installApacheBtn");
    }

    private void login() throws Exception {
        fx(() -> {
            ((TextField) ui.get("textFieldOfIpAddress")).setText("127.0.0.1");
            ((TextField) ui.get("textFieldOfUserName")).setText(USER);
            ((TextField) ui.get("textFieldOfPassword")).setText(PASSWORD);
            return null;
        });
    }

    /** What a choose button leaves behind: the picked file (the native chooser is not driven). */
    private void choose(File file) throws Exception {
        // Sets the private field that a choose button fills; all three panels upload from this one
        // field, as the tests that choose once and upload several times show.
        Field f = HomeScreenController.class.getDeclaredField("selectedFile");
        f.setAccessible(true);
        f.set(controller, file);
    }

    /** A bundle NAME holding opt/wp500-test/ID.txt. */
    private File bundle(String name, String id) throws Exception {
        // src is shared by every bundle made in the same test, so each tar holds all markers and
        // files created under it so far.
        Path src = tmp.resolve("src");
        Files.createDirectories(src.resolve("opt/wp500-test"));
        Files.writeString(src.resolve("opt/wp500-test/" + id + ".txt"), id + "\n");
        Path tar = tmp.resolve(name);
        // Archiving "opt" from inside src gives entries under opt/, so extracting at / on the
        // device puts them under ROOT/opt/wp500-test; tar must exit with 0.
        assertEquals(0, new ProcessBuilder("tar", "-cf", tar.toString(), "-C", src.toString(), "opt").inheritIO().start().waitFor());
        return tar.toFile();
    }

    private Button button(String id) {
        return (Button) ui.get(id);
    }

    /** Fires a button as a click does and waits for its handler and the messages it queued. */
    private void fire(String id) throws Exception {
        fx(() -> {
            button(id).fire();
            return null;
        });
        // Runnables passed to runLater run in the order they were posted, so this empty task
        // finishes only after everything the handler posted before returning.
        fx(() -> null);
    }

    private String console() throws Exception {
        return fx(() -> ((TextArea) ui.get("consoleTextArea")).getText());
    }

    /** The device commands recorded since this test began, without their time stamps. */
    private List<String> deviceLog() throws Exception {
        String all = Files.readString(LOG);
        // Math.min keeps substring from throwing if the log is now shorter than logStart; each
        // line's first 20 characters, the time stamp, are cut off.
        return all.substring((int) Math.min(logStart, all.length())).lines().map(l -> l.substring(20)).toList();
    }

    /**
     * Runs the call on the FX thread and waits up to 60 s. An exception in the call comes back
     * wrapped in ExecutionException, and a stuck FX thread gives a TimeoutException.
     */
    private static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    private static void delete(Path p) throws Exception {
        if (Files.exists(p)) {
            try (Stream<Path> s = Files.walk(p)) {
                // Reverse order deletes children before their parents, so each directory is
                // already empty when its turn comes.
                s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
            }
        }
    }
}
