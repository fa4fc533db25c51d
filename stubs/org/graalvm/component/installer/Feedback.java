// Stand-in for the host installer's Feedback: localised messages from each package's Bundle.properties,
// printed to the console, and prompts read from the console or standard input.
package org.graalvm.component.installer;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Feedback {
    private final boolean verbose;
    private final ResourceBundle bundle;
    private final BufferedReader[] stdin;

    public Feedback(boolean verbose) {
        this(verbose, null, new BufferedReader[1]);
    }

    private Feedback(boolean verbose, ResourceBundle bundle, BufferedReader[] stdin) {
        this.verbose = verbose;
        this.bundle = bundle;
        this.stdin = stdin;
    }

    public Feedback withBundle(Class<?> clazz) {
        String pkg = clazz.getPackage().getName();
        return new Feedback(verbose, ResourceBundle.getBundle(pkg + ".Bundle", java.util.Locale.ROOT, clazz.getClassLoader()), stdin);
    }

    public String l10n(String key, Object... args) {
        String text = bundle.getString(key);
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public void output(String key, Object... args) {
        System.out.println(l10n(key, args));
    }

    public void outputPart(String key, Object... args) {
        System.out.print(l10n(key, args));
        System.out.flush();
    }

    public void message(String key, Object... args) {
        System.out.println(l10n(key, args));
    }

    public void error(String key, Throwable t, Object... args) {
        System.err.println(l10n(key, args));
    }

    public boolean verboseOutput(String key, Object... args) {
        if (verbose) {
            System.out.println(l10n(key, args));
        }
        return verbose;
    }

    public InstallerStopException failure(String key, Throwable cause, Object... args) {
        return new InstallerStopException(l10n(key, args), cause);
    }

    /**
     * autoYes is ignored, so this always waits for a typed line, unlike the host installer, which
     * answers a prompt by itself when it runs with automatic yes.
     */
    public String acceptLine(boolean autoYes) {
        Console c = System.console();
        if (c != null) {
            return c.readLine();
        }
        try {
            if (stdin[0] == null) {
                stdin[0] = new BufferedReader(new InputStreamReader(System.in));
            }
            return stdin[0].readLine();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public char[] acceptPassword() {
        Console c = System.console();
        if (c != null) {
            return c.readPassword();
        }
        String line = acceptLine(false);
        return line == null ? null : line.toCharArray();
    }
}
