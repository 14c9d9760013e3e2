/*
 * Swing installer with a Start Installation button. After reading the sudo password on a worker
 * thread, it checks for Java 17 and installs a JDK .deb if needed, installs and configures MySQL
 * Server, installs ncbi-blast+, and installs the patric-cli .deb plus a p3-login.pl script. The
 * progress bar moves to fixed checkpoints between steps, and each line of child output is appended
 * to the log area on the event dispatch thread. All steps share one password and one failure path:
 * executeSudoCommand throws IOException on a non-zero exit, which ends the sequence.
 */
package ufpa;

import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class JavaInstallerGUI {
    /**
     * Static so that the setup in main and the installer thread reach the same components; all are
     * assigned before the frame is shown, so no click can find them null.
     */
    private static JProgressBar progressBar;
    private static JTextArea logArea;
    private static JFrame frame;
    private static JButton startButton;

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            // Création de l'interface graphique
            frame = new JFrame("TIID Dependency Installer");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(600, 400);
            frame.setLocationRelativeTo(null);

            // Panel principal
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());

            // ProgressBar
            progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            panel.add(progressBar, BorderLayout.NORTH);

            // Terminal de logs
            logArea = new JTextArea();
            logArea.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(logArea);
            panel.add(scrollPane, BorderLayout.CENTER);

            // Bouton de démarrage
            startButton = new JButton("Start Installation");
            // The button disables itself before starting the thread, so repeated clicks cannot
            // launch parallel installs that share apt.
            startButton.addActionListener(e -> {
                startButton.setEnabled(false);
                new Thread(JavaInstallerGUI::startInstallation).start();
            });
            panel.add(startButton, BorderLayout.SOUTH);

            frame.add(panel);
            frame.setVisible(true);
        });
    }

    /**
     * Progress jumps to 10, 40, 70, 85 and 100 as each step starts, so the bar shows which step is
     * running, not how far a download has gone. A failing step leaves the bar at its last
     * checkpoint, logs the message and re-enables the button; success keeps it disabled.
     * Cancelling the password prompt throws a RuntimeException that this catch does not handle.
     */
    private static void startInstallation() {
        try {
            String sudoPassword = getSudoPassword();

            // Vérification et installation de Java
            log("Checking Java...");
            progressBar.setValue(10);
            if (!isJavaCompatible()) {
                log("Java is not installed or not compatible. Installing...");
                downloadAndInstallJava(sudoPassword);
            } else {
                log("Java is installed and compatible.");
            }

            // Installer MySQL
            progressBar.setValue(40);
            log("Installing MySQL Server...");
            installMySQL(sudoPassword);

            // Installer ncbi-blast+
            progressBar.setValue(70);
            log("Installing ncbi-blast+...");
            installNCBIBlast(sudoPassword);

            // Installer PATRIC CLI
            progressBar.setValue(85);
            log("Installing PATRIC CLI...");
            installPatricCLI(sudoPassword);

            progressBar.setValue(100);
            log("All installations completed successfully!");
            SwingUtilities.invokeLater(() -> startButton.setEnabled(false));

        } catch (IOException | InterruptedException e) {
            log("Error during installation: " + e.getMessage());
            SwingUtilities.invokeLater(() -> startButton.setEnabled(true));
        }
    }

    private static String getSudoPassword() {
        JPasswordField passwordField = new JPasswordField();
        // Called from the installer thread, which blocks until the dialog closes; anything but OK,
        // including closing the window, takes the exception branch.
        int option = JOptionPane.showConfirmDialog(frame, passwordField, "Enter sudo password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (option == JOptionPane.OK_OPTION) {
            return new String(passwordField.getPassword());
        } else {
            SwingUtilities.invokeLater(() -> startButton.setEnabled(true));
            throw new RuntimeException("Operation cancelled by user.");
        }
    }

    private static boolean isJavaCompatible() throws IOException, InterruptedException {
        Process process;
        try {
            process = new ProcessBuilder("java", "-version").redirectErrorStream(true).start();
        } catch (IOException e) {
            return false;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String line;
        while ((line = reader.readLine()) != null) {
            if (line.contains("version")) {
                log("Java version found: " + line);
                // A version line without a quote followed by 17 is logged, but the loop keeps
                // reading; only a match returns early.
                if (line.contains("\"17")) {
                    process.waitFor();
                    return true;
                }
            }
        }
        process.waitFor();
        return false;
    }

    private static void downloadAndInstallJava(String sudoPassword) throws IOException, InterruptedException {
        String url = System.getProperty("installer.jdk.url", "https://download.oracle.com/java/17/archive/jdk-17.0.12_linux-x64_bin.deb");
        // installer.jdk.url overrides the download location, and each run gets its own temporary
        // directory.
        String outputPath = Files.createTempDirectory("jdk").resolve("jdk-17.0.12_linux-x64_bin.deb").toString();

        log("Downloading Java from: " + url);
        downloadFile(url, outputPath);

        log("Installing Java...");
        executeSudoCommand(sudoPassword, "apt", "install", "-y", outputPath);
        log("Java installed successfully!");
    }

    /**
     * Installs mysql-server after a package refresh, then runs the mysql client under sudo to set
     * root@localhost to mysql_native_password with the password taken from
     * installer.mysql.password, or the placeholder when that property is unset.
     */
    private static void installMySQL(String sudoPassword) throws IOException, InterruptedException {
        log("Updating packages...");
        executeSudoCommand(sudoPassword, "apt", "update");

        log("Installing MySQL Server...");
        executeSudoCommand(sudoPassword, "apt", "install", "-y", "mysql-server");

        log("Configuring default password for root user...");
        // The value sits between single quotes in the SQL and is passed to mysql -e as one
        // argument, so no shell parses it.
        String mysqlCommand = "ALTER USER 'root'@'localhost' IDENTIFIED WITH 'mysql_native_password' BY '" + System.getProperty("installer.mysql.password", "CHANGE_ME_PASSWORD") + "'; FLUSH PRIVILEGES;";
        executeSudoCommand(sudoPassword, "mysql", "-e", mysqlCommand);

        log("MySQL Server installed and configured successfully.");
    }

    private static void installNCBIBlast(String sudoPassword) throws IOException, InterruptedException {
        log("Updating packages...");
        executeSudoCommand(sudoPassword, "apt", "update");

        log("Installing ncbi-blast+ package...");
        executeSudoCommand(sudoPassword, "apt", "install", "-y", "ncbi-blast+");
        log("ncbi-blast+ package installed successfully.");
    }

    /**
     * installer.patric.url overrides the download location. If the file is missing after the
     * download, the method logs and returns without installing or copying, and startInstallation
     * still goes on to report completion.
     */
    private static void installPatricCLI(String sudoPassword) throws IOException, InterruptedException {
        String patricUrl = System.getProperty("installer.patric.url", "https://github.com/PATRIC3/PATRIC-distribution/releases/download/1.039/patric-cli-1.039.deb");
        String patricOutputPath = Files.createTempDirectory("patric").resolve("patric-cli-1.039.deb").toString();

        log("Downloading PATRIC CLI from: " + patricUrl);
        downloadFile(patricUrl, patricOutputPath);

        if (!Files.exists(Paths.get(patricOutputPath))) {
            log("Failed to download PATRIC CLI. File does not exist.");
            return;
        }

        log("Installing PATRIC CLI...");
        executeSudoCommand(sudoPassword, "apt", "install", "-y", patricOutputPath);
        log("PATRIC CLI installed successfully.");

        // Copier p3-login.pl vers son répertoire cible
        log("Copying p3-login.pl script...");
        // The source path is relative, so it resolves against the JVM's working directory. cp runs
        // under sudo so it can write under /usr/share, and it overwrites any existing file at the
        // destination.
        String sourcePath = "lib/p3-login.pl";
        String destinationPath = "/usr/share/patric-cli/deployment/plbin/p3-login.pl";

        executeSudoCommand(sudoPassword, "cp", sourcePath, destinationPath);
        log("p3-login.pl copied successfully to: " + destinationPath);
    }


    private static void downloadFile(String url, String outputPath) throws IOException {
        try (InputStream in = new BufferedInputStream(new URL(url).openStream());
             OutputStream out = Files.newOutputStream(Paths.get(outputPath))) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * A non-zero exit raises an IOException naming command[0], for example Command cp failed with
     * exit code 1, which reaches the catch in startInstallation.
     */
    private static void executeSudoCommand(String sudoPassword, String... command) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder("sudo", "-S");
        processBuilder.command().addAll(Arrays.asList(command));
        Process process = processBuilder.redirectErrorStream(true).start();

        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write((sudoPassword + "\n").getBytes());
            stdin.flush();
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            log(line);
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("Command " + command[0] + " failed with exit code " + exitCode);
        }
    }

    /**
     * Queues the append on the event dispatch thread, so the installer thread can log without
     * touching the text area directly; lines appear in call order.
     */
    private static void log(String message) {
        SwingUtilities.invokeLater(() -> logArea.append(message + "\n"));
    }
}
