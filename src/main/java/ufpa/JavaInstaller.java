/*
 * Console variant of the installer: reads the sudo password from the terminal, then checks for a
 * Java 17 runtime and installs a downloaded JDK .deb if needed, installs and configures MySQL
 * Server, and installs ncbi-blast+, printing child process output to standard output. The steps
 * run in that order on the main thread and share the single password. The first IOException or
 * InterruptedException stops the rest and prints one error line.
 */
package ufpa;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class JavaInstaller {

    /**
     * A RuntimeException from getSudoPassword is not caught here, so without a console the program
     * ends with a stack trace before any step runs.
     */
    public static void main(String[] args) {
        try {
            String sudoPassword = getSudoPassword();
            if (!isJavaCompatible()) {
                System.out.println("Java não está instalado ou não é compatível. Iniciando o processo de instalação...");
                downloadAndInstallJava(sudoPassword);
            } else {
                System.out.println("Java está instalado e é compatível.");
            }
            // Instalar MySQL
            installMySQL(sudoPassword);
            // Instalar ncbi-blast+
            installNCBIBlast(sudoPassword);
        } catch (IOException | InterruptedException e) {
            System.err.println("Erro ao verificar ou instalar o Java, MySQL ou BLAST: " + e.getMessage());
        }
    }

    private static String getSudoPassword() {
        // System.console() is null when the JVM has no interactive terminal, for example when
        // input or output is redirected; readPassword keeps the typed password from echoing.
        Console console = System.console();
        if (console == null) {
            throw new RuntimeException("Não foi possível acessar o console para entrada de senha.");
        }
        char[] passwordArray = console.readPassword("Por favor, insira a senha do sudo: ");
        return new String(passwordArray);
    }

    private static boolean isJavaCompatible() throws IOException, InterruptedException {
        // Verifica se a versão do Java é compatível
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
                System.out.println("Versão do Java encontrada: " + line);
                // The leading quote ties the match to the start of the quoted version: "17.0.8"
                // matches, while "1.8.0_17" does not, because its quote is followed by 1.8.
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
        String outputPath = Files.createTempDirectory("jdk").resolve("jdk-17.0.12_linux-x64_bin.deb").toString();

        // Baixar o arquivo .deb do Java usando Java puro
        System.out.println("Baixando o Java do link: " + url);
        downloadFile(url, outputPath);

        // Instalar o pacote .deb usando sudo e a senha fornecida
        System.out.println("Instalando o Java...");
        executeSudoCommand(sudoPassword, "apt", "install", "-y", outputPath);
        System.out.println("Java instalado com sucesso!");
    }

    /**
     * Runs apt update and the mysql-server install, then runs the mysql client under sudo to
     * switch root@localhost to mysql_native_password authentication. The new password comes from
     * the installer.mysql.password system property, falling back to the placeholder, and is
     * inserted between single quotes in the SQL text.
     */
    private static void installMySQL(String sudoPassword) throws IOException, InterruptedException {
        // Atualizar os pacotes e instalar o MySQL Server
        System.out.println("Atualizando pacotes e instalando o MySQL Server...");
        executeSudoCommand(sudoPassword, "apt", "update");
        executeSudoCommand(sudoPassword, "apt", "install", "-y", "mysql-server");

        // Ajustar a senha do usuário root do MySQL Server para o padrão
        String mysqlCommand = "ALTER USER 'root'@'localhost' IDENTIFIED WITH 'mysql_native_password' BY '" + System.getProperty("installer.mysql.password", "CHANGE_ME_PASSWORD") + "'; FLUSH PRIVILEGES;";
        executeSudoCommand(sudoPassword, "mysql", "-e", mysqlCommand);

        System.out.println("MySQL Server instalado e configurado com a senha padrão para o usuário root.");
    }

    private static void installNCBIBlast(String sudoPassword) throws IOException, InterruptedException {
        // Atualizar os pacotes e instalar o ncbi-blast+
        System.out.println("Atualizando pacotes e instalando o pacote ncbi-blast+...");
        // apt update runs again even after installMySQL ran it, so this method does not depend on
        // the earlier call.
        executeSudoCommand(sudoPassword, "apt", "update");
        executeSudoCommand(sudoPassword, "apt", "install", "-y", "ncbi-blast+");
        System.out.println("Pacote ncbi-blast+ instalado com sucesso!");
    }

    /**
     * Copies in 1024-byte chunks; Files.newOutputStream creates the file or truncates an existing
     * one.
     */
    private static void downloadFile(String url, String outputPath) throws IOException {
        // Baixar um arquivo de uma URL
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
     * Prefixes sudo -S, writes the password plus a newline to the child's standard input and
     * closes it, then prints merged stdout and stderr until end-of-file. A non-zero exit raises an
     * IOException naming the first argument, such as apt or mysql, not sudo.
     */
    private static void executeSudoCommand(String sudoPassword, String... command) throws IOException, InterruptedException {
        // Executar comando com sudo usando um input stream para a senha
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
            System.out.println(line);
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("O comando " + command[0] + " falhou com o código " + exitCode);
        }
    }
}
