package ufpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static ufpa.InstallerTestSupport.answerPassword;
import static ufpa.InstallerTestSupport.assertInOrder;
import static ufpa.InstallerTestSupport.find;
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
    void installsJavaCheckAndBlastOnlyThroughTheWindow() throws Exception {
        JavaBlastInstallerGUI.main(new String[0]);
        Window frame = waitFor(() -> showingWindow("Dependency Installer"));
        JButton install = onEdt(() -> find(frame, JButton.class, b -> "Install".equals(b.getText())));
        JTextArea log = onEdt(() -> find(frame, JTextArea.class, area -> true));
        JProgressBar progress = onEdt(() -> find(frame, JProgressBar.class, bar -> true));

        onEdt(() -> { install.doClick(); return null; });
        answerPassword("secret", "OK");
        waitFor(() -> log.getText().contains("All installations completed successfully!") && !install.isEnabled());

        String text = onEdt(log::getText);
        assertInOrder(text,
                "Java version found: openjdk version \"17",
                "Java is installed and compatible.",
                "apt (stand-in): update",
                "apt (stand-in): install -y ncbi-blast+",
                "All installations completed successfully!");
        assertFalse(text.contains("mysql") || text.contains("MySQL") || text.contains("PATRIC"), text);
        assertEquals(100, (int) onEdt(progress::getValue));
    }
}
