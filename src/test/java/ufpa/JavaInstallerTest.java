/*
 * Runs the console installer as a separate JVM with a chosen PATH and checks its Portuguese
 * output. With an old `java` and a password, it must install Java, MySQL and BLAST in order. With
 * no `java` at all and an empty password, it must stop at the first apt command. Without a
 * terminal, it must exit non-zero before asking for a password. The first two runs go through
 * `script` so the installer has a terminal, and runInTerminal types the password only after the
 * prompt appears.
 */
package ufpa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaInstallerTest {
    /**
     * This is the absolute path to the JVM running the tests, so launching the installer never
     * depends on the PATH handed to it, even one that puts the old `java` first.
     */
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    private static final String JDK_URL = "file:stubs/jdk-17.0.12_linux-x64_bin.deb";
    /**
     * Made absolute so it works as a PATH entry whatever the working directory.
     */
    private static final String STUBS = Paths.get("stubs").toAbsolutePath().toString();

    private static Process start(String path, String... command) throws IOException {
        // stderr is merged into stdout, so one read sees every line in the order it was printed.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("PATH", path);
        builder.environment().put("LC_ALL", "C.UTF-8");
        return builder.start();
    }

    /** Runs the console installer in a terminal with this PATH and settings, types the password at its prompt, returns what it printed. */
    private static String runInTerminal(String path, String password, String settings) throws Exception {
        String command = JAVA + " -Dinstaller.jdk.url=" + JDK_URL + " " + settings + " -cp target/classes ufpa.JavaInstaller";
        // `script -qec` runs the command quietly on a new pseudo-terminal and returns the
        // command's exit status. Its transcript goes to /dev/null; the installer's output comes
        // back on the process's output stream.
        Process process = start(path, "script", "-qec", command, "/dev/null");
        OutputStream terminal = process.getOutputStream();
        StringBuilder printed = new StringBuilder();
        byte[] buffer = new byte[4096];
        int read;
        boolean typed = false;
        // Reading continues until the pseudo-terminal closes when the installer exits. The
        // password is typed exactly once, after the whole prompt has arrived, even if it was split
        // across reads.
        while ((read = process.getInputStream().read(buffer)) != -1) {
            printed.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
            if (!typed && printed.indexOf("senha do sudo: ") >= 0) {
                terminal.write((password + "\n").getBytes());
                terminal.flush();
                typed = true;
            }
        }
        // Output has already ended here, so the wait covers only the process exit; a timeout fails
        // the test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        terminal.close();
        return printed.toString();
    }

    @Test
    void installsOldJavaMySqlAndBlastThroughTheConsole(@TempDir Path dir) throws Exception {
        // PATH order is the old `java` directory first, then stubs, then the inherited PATH, so
        // `java` resolves to the Java 7 script.
        String printed = runInTerminal(InstallerTestSupport.oldJava(dir) + ":" + STUBS + ":" + System.getenv("PATH"), "secret",
                "-Dinstaller.mysql.password=Pipeline1");

        InstallerTestSupport.assertInOrder(printed,
                "Versão do Java encontrada: java version \"1.7.0_171\"",
                "Java não está instalado ou não é compatível.",
                "Baixando o Java do link: " + JDK_URL,
                "apt (stand-in): install -y /",
                "jdk-17.0.12_linux-x64_bin.deb",
                "Java instalado com sucesso!",
                "apt (stand-in): update",
                "apt (stand-in): install -y mysql-server",
                "mysql (stand-in): -e ALTER USER 'root'@'localhost' IDENTIFIED WITH 'mysql_native_password' BY 'Pipeline1';",
                "apt (stand-in): install -y ncbi-blast+",
                "Pacote ncbi-blast+ instalado com sucesso!");
    }

    @Test
    void installsJavaWhenMissingAndStopsWhenSudoFails() throws Exception {
        // PATH holds only the stubs directory, so no `java` is found and the installer goes on to
        // install it, where the empty password makes apt fail.
        String printed = runInTerminal(STUBS, "", "");

        InstallerTestSupport.assertInOrder(printed,
                "Java não está instalado ou não é compatível.",
                "Baixando o Java do link: " + JDK_URL,
                "sudo: no password was provided",
                "Erro ao verificar ou instalar o Java, MySQL ou BLAST: O comando apt falhou com o código 1");
        assertFalse(printed.contains("Java instalado com sucesso!"), printed);
    }

    @Test
    void stopsWithoutAConsole() throws Exception {
        Process process = start(STUBS + ":" + System.getenv("PATH"), JAVA, "-cp", "target/classes", "ufpa.JavaInstaller");
        // Closing stdin at once leaves the installer no input, and without `script` it has no
        // terminal.
        process.getOutputStream().close();
        // Reading to the end before waitFor keeps the child from blocking on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertTrue(out.contains("Não foi possível acessar o console para entrada de senha."), out);
        assertNotEquals(0, process.exitValue());
    }
}
