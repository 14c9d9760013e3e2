/*
 * Drives the full dependency installer window through three runs that share one log: cancelling
 * the sudo dialog, giving an empty sudo password, then a full install with an old `java`. Cancel
 * must fail outside the log, through an uncaught exception with a fixed message, and leave the
 * button usable. The empty password must stop at apt. The last run must install Java, MySQL, BLAST
 * and the PATRIC CLI, copy p3-login.pl into place, fill the progress bar and leave the start
 * button disabled.
 */
package ufpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ufpa.InstallerTestSupport.answerPassword;
import static ufpa.InstallerTestSupport.assertInOrder;
import static ufpa.InstallerTestSupport.find;
import static ufpa.InstallerTestSupport.installWithOldJava;
import static ufpa.InstallerTestSupport.installWithoutPassword;
import static ufpa.InstallerTestSupport.onEdt;
import static ufpa.InstallerTestSupport.showingWindow;
import static ufpa.InstallerTestSupport.waitFor;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class JavaInstallerGUITest {

    @Test
    void cancelThenFailedSudoThenInstallEverythingWithOldJavaThroughTheWindow() throws Exception {
        JavaInstallerGUI.main(new String[0]);
        Window frame = waitFor(() -> showingWindow("TIID Dependency Installer"));
        JButton start = onEdt(() -> find(frame, JButton.class, b -> "Start Installation".equals(b.getText())));
        JTextArea log = onEdt(() -> find(frame, JTextArea.class, area -> true));
        JProgressBar progress = onEdt(() -> find(frame, JProgressBar.class, bar -> true));

        CompletableFuture<Throwable> uncaught = new CompletableFuture<>();
        // The handler is JVM-wide and never restored. complete keeps only the first error, so a
        // later uncaught exception cannot replace the one checked here.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.complete(error));
        onEdt(() -> { start.doClick(); return null; });
        // null skips typing, so only the Cancel click is under test.
        answerPassword(null, "Cancel");
        assertEquals("Operation cancelled by user.", uncaught.get(30, TimeUnit.SECONDS).getMessage());
        // An empty log shows the cancelled run reached no step that writes to it.
        assertEquals("", onEdt(log::getText));
        assertTrue(onEdt(start::isEnabled));

        String failed = installWithoutPassword(start, log);
        assertInOrder(failed,
                "Java is installed and compatible.",
                "sudo: no password was provided",
                "Error during installation: Command apt failed with exit code 1");
        assertFalse(failed.contains("successfully"), failed);

        // This is set before the click and never cleared.
        System.setProperty("installer.patric.url", "file:stubs/patric-cli-1.039.deb");
        // An absolute system path, so the test needs permission to create it.
        Path plbin = Files.createDirectories(Paths.get("/usr/share/patric-cli/deployment/plbin"));
        // Removing any earlier copy makes the content check at the end prove that this run wrote
        // the file.
        Files.deleteIfExists(plbin.resolve("p3-login.pl"));
        installWithOldJava(start, () -> log.getText().contains("All installations completed successfully!"));

        // Reading starts where the failed run's text ended, since the log keeps every run's
        // output.
        assertInOrder(onEdt(log::getText).substring(failed.length()),
                "Java version found: java version \"1.7.0_171\"",
                "Java is not installed or not compatible. Installing...",
                "Java installed successfully!",
                "apt (stand-in): update",
                "apt (stand-in): install -y mysql-server",
                "mysql (stand-in): -e ALTER USER 'root'@'localhost' IDENTIFIED WITH 'mysql_native_password' BY 'CHANGE_ME_PASSWORD'",
                "apt (stand-in): install -y ncbi-blast+",
                "Downloading PATRIC CLI from: file:stubs/patric-cli-1.039.deb",
                "apt (stand-in): install -y /",
                "patric-cli-1.039.deb",
                "p3-login.pl copied successfully",
                "All installations completed successfully!");
        assertEquals(Files.readString(Paths.get("lib/p3-login.pl")), Files.readString(plbin.resolve("p3-login.pl")));
        assertEquals(100, (int) onEdt(progress::getValue));
        // After success the start button stays disabled, unlike after the cancelled and failed
        // runs.
        assertFalse(onEdt(start::isEnabled));
    }
}
