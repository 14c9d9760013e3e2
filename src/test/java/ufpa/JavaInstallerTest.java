package ufpa;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaInstallerTest {
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    private static final String JDK_URL = "file:stubs/jdk-17.0.12_linux-x64_bin.deb";

    private static Process start(Path oldJava, String... command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("PATH", oldJava + ":" + Paths.get("stubs").toAbsolutePath() + ":" + System.getenv("PATH"));
        builder.environment().put("LC_ALL", "C.UTF-8");
        return builder.start();
    }

    @Test
    void installsOldJavaMySqlAndBlastThroughTheConsole(@TempDir Path oldJava) throws Exception {
        Path fakeJava = oldJava.resolve("java");
        Files.writeString(fakeJava, "#!/bin/sh\necho 'openjdk version \"11.0.2\" 2019-01-15' >&2\n");
        Files.setPosixFilePermissions(fakeJava, PosixFilePermissions.fromString("rwxr-xr-x"));

        String command = JAVA + " -Dinstaller.jdk.url=" + JDK_URL + " -cp target/classes ufpa.JavaInstaller";
        Process process = start(oldJava, "script", "-qec", command, "/dev/null");
        OutputStream terminal = process.getOutputStream();
        StringBuilder printed = new StringBuilder();
        byte[] buffer = new byte[4096];
        int read;
        boolean typed = false;
        while ((read = process.getInputStream().read(buffer)) != -1) {
            printed.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
            if (!typed && printed.indexOf("senha do sudo: ") >= 0) {
                terminal.write("secret\n".getBytes());
                terminal.flush();
                typed = true;
            }
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        terminal.close();

        InstallerTestSupport.assertInOrder(printed.toString(),
                "Versão do Java encontrada: openjdk version \"11.0.2\"",
                "Java não está instalado ou não é compatível.",
                "Baixando o Java do link: " + JDK_URL,
                "apt (stand-in): install -y /",
                "jdk-17.0.12_linux-x64_bin.deb",
                "Java instalado com sucesso!",
                "apt (stand-in): update",
                "apt (stand-in): install -y mysql-server",
                "mysql (stand-in): -e ALTER USER 'root'@'localhost' IDENTIFIED WITH 'mysql_native_password' BY 'CHANGE_ME_PASSWORD'",
                "apt (stand-in): install -y ncbi-blast+",
                "Pacote ncbi-blast+ instalado com sucesso!");
    }

    @Test
    void stopsWithoutAConsole(@TempDir Path empty) throws Exception {
        Process process = start(empty, JAVA, "-cp", "target/classes", "ufpa.JavaInstaller");
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertTrue(out.contains("Não foi possível acessar o console para entrada de senha."), out);
        assertNotEquals(0, process.exitValue());
    }
}
