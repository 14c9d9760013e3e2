/*
 * Test helpers shared by the installer tests. They find the Swing installers' windows and
 * components and run every read or click on the event dispatch thread. They also poll until a
 * condition holds, check that log lines appear in order, and write a script that reports an old
 * Java version. The higher-level steps installWithoutPassword, installWithOldJava and
 * answerPassword combine onEdt, waitFor, showingWindow and find, so a test drives the real window
 * only through clicks and then waits on its log.
 */
package ufpa;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Look-ups of the installers' windows, on the EDT, an in-order check of what they print, and an old `java`. */
final class InstallerTestSupport {
    private InstallerTestSupport() {
    }

    /**
     * Each part is searched from the end of the previous match, so parts must appear in order
     * without overlapping: in "abcd", parts "ab","cd" pass, but "ab","bc" fail because the second
     * search starts at index 2. No parts always passes.
     */
    static void assertInOrder(String text, String... expected) {
        int at = 0;
        for (String part : expected) {
            int found = text.indexOf(part, at);
            assertTrue(found >= 0, "missing, in order: " + part + "\n" + text);
            at = found + part.length();
        }
    }

    /** Writes, in dir, a `java` that answers -version as Java 7 update 171 does; returns dir. */
    static Path oldJava(Path dir) throws IOException {
        Path java = Files.createDirectories(dir).resolve("java");
        // The version line goes to stderr because that is where `java -version` prints it.
        Files.writeString(java, "#!/bin/sh\necho 'java version \"1.7.0_171\"' >&2\n");
        // This throws UnsupportedOperationException on a file system without POSIX attributes. The
        // execute bits let the script run when found through PATH.
        Files.setPosixFilePermissions(java, PosixFilePermissions.fromString("rwxr-xr-x"));
        return dir;
    }

    /**
     * Runs call on the EDT and blocks until it finishes, with the AtomicReference carrying the
     * result back. It must not be called from the EDT, since invokeAndWait refuses that. An
     * exception from call is wrapped so the Runnable can throw it, and it reaches the caller
     * inside an InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    static <T> T waitFor(Callable<T> lookup) throws Exception {
        // 600 tries, 50 ms apart, bound the wait to about 30 seconds plus the time spent in the
        // lookups.
        for (int i = 0; i < 600; i++) {
            T found = onEdt(lookup);
            // null and Boolean.FALSE both mean "not yet", so the same helper waits for an object
            // to appear or for a boolean condition to turn true.
            if (found != null && !Boolean.FALSE.equals(found)) {
                return found;
            }
            Thread.sleep(50);
        }
        // fail always throws; its generic return type only lets this line compile as a return.
        return fail("timed out waiting");
    }

    static Window showingWindow(String title) {
        for (Window window : Window.getWindows()) {
            // Only frames and dialogs carry titles; other windows get null and never match, and a
            // hidden window with the right title is skipped.
            String windowTitle = window instanceof Frame ? ((Frame) window).getTitle()
                    : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
            if (window.isShowing() && title.equals(windowTitle)) {
                return window;
            }
        }
        return null;
    }

    /**
     * The search is depth-first, parent before children. A matching component is returned before
     * anything inside it is searched, and one of the right type that fails test is still descended
     * into. It returns null when nothing matches, and callers run it through onEdt.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button, answers an empty password; returns the log once the installation stopped with an error. */
    static String installWithoutPassword(JButton button, JTextArea log) throws Exception {
        onEdt(() -> { button.doClick(); return null; });
        answerPassword("", "OK");
        // The button being enabled again is taken as the sign that the run has ended, not merely
        // that it logged its error.
        waitFor(() -> log.getText().contains("Error during installation") && button.isEnabled());
        return onEdt(log::getText);
    }

    /** Clicks the button and answers the password while target/old-java, first on the tests' PATH, holds a Java 7 `java`. */
    static void installWithOldJava(JButton button, Callable<Boolean> done) throws Exception {
        // This is set before the click and never cleared, so it stays in effect for the rest of
        // this JVM.
        System.setProperty("installer.jdk.url", "file:stubs/jdk-17.0.12_linux-x64_bin.deb");
        Path java = oldJava(Paths.get("target", "old-java")).resolve("java");
        try {
            onEdt(() -> { button.doClick(); return null; });
            answerPassword("secret", "OK");
            waitFor(done);
        } finally {
            // Only the script is removed, not target/old-java, so later lookups of `java` fall
            // through to the next PATH entry.
            Files.delete(java);
        }
    }

    /** Answers the "Enter sudo password" dialog: types the password, if any, then clicks the button. */
    static void answerPassword(String password, String button) throws Exception {
        Window dialog = waitFor(() -> showingWindow("Enter sudo password"));
        onEdt(() -> {
            // A null password leaves the field untouched, as the cancel path needs, while an empty
            // string clears it.
            if (password != null) {
                find(dialog, JPasswordField.class, field -> true).setText(password);
            }
            // Button text must match exactly. A missing field or button ends in a
            // NullPointerException, which reaches the caller wrapped through onEdt.
            find(dialog, JButton.class, b -> button.equals(b.getText())).doClick();
            return null;
        });
    }
}
