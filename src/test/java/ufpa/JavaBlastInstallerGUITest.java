/*
 * Drives the Java-and-BLAST installer window end to end. A first install with an empty sudo
 * password must stop with an apt error. A second install with an old `java` must then install the
 * JDK package and BLAST, and fill the progress bar. Both runs append to the same log, so the
 * second run's checks look only at what follows the first run's text.
 */
package ufpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static ufpa.InstallerTestSupport.assertInOrder;
import static ufpa.InstallerTestSupport.find;
import static ufpa.InstallerTestSupport.installWithOldJava;
import static ufpa.InstallerTestSupport.installWithoutPassword;
import static ufpa.InstallerTestSupport.onEdt;
import static ufpa.InstallerTestSupport.showingWindow;
import static ufpa.InstallerTestSupport.waitFor;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class JavaBlastInstallerGUITest {

    @Test
    void stopsWhenSudoFailsThenInstallsOldJavaAndBlastOnlyThroughTheWindow() throws Exception {
        JavaBlastInstallerGUI.main(new String[0]);
        Window frame = waitFor(() -> showingWindow("Dependency Installer"));
        // The first match of each kind is used, so the window is assumed to hold one log area and
        // one progress bar.
        JButton install = onEdt(() -> find(frame, JButton.class, b -> "Install".equals(b.getText())));
        JTextArea log = onEdt(() -> find(frame, JTextArea.class, area -> true));
        JProgressBar progress = onEdt(() -> find(frame, JProgressBar.class, bar -> true));

        String failed = installWithoutPassword(install, log);
        // A version 17 `java` is found on the first run, so the Java step passes and the failure
        // comes from the apt step.
        assertInOrder(failed,
                "Java version found: openjdk version \"17",
                "Java is installed and compatible.",
                "sudo: no password was provided",
                "Error during installation: Command apt failed with exit code 1");
        assertFalse(failed.contains("installed successfully"), failed);

        installWithOldJava(install, () -> log.getText().contains("All installations completed successfully!"));

        // Cutting at the first run's length relies on the log never being cleared between runs.
        String text = onEdt(log::getText).substring(failed.length());
        assertInOrder(text,
                "Java version found: java version \"1.7.0_171\"",
                "Java is not installed or not compatible. Installing...",
                "apt (stand-in): install -y /",
                "jdk-17.0.12_linux-x64_bin.deb",
                "Java installed successfully!",
                "apt (stand-in): update",
                "apt (stand-in): install -y ncbi-blast+",
                "All installations completed successfully!");
        // This installer must not touch MySQL or PATRIC.
        assertFalse(text.contains("mysql") || text.contains("MySQL") || text.contains("PATRIC"), text);
        assertEquals(100, (int) onEdt(progress::getValue));
    }
}
