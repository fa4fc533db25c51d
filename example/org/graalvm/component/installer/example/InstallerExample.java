// The host installer's part, in short: reads the command line, opens RPM files and software
// channels through this project's classes, and writes components into the installation home.
package org.graalvm.component.installer.example;

import com.oracle.graalvm.component.installer.rpm.RpmMetaLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.graalvm.component.installer.Archive;
import org.graalvm.component.installer.CommandInput;
import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.InstallerStopException;
import org.graalvm.component.installer.SoftwareChannel;
import org.graalvm.component.installer.SoftwareChannelSource;
import org.graalvm.component.installer.model.ComponentInfo;
import org.graalvm.component.installer.model.ComponentStorage;
import org.graalvm.component.installer.remote.FileDownloader;

/**
 * Holds the parsed command input, the feedback that honours -v, and the channel factories found by
 * ServiceLoader; run creates one instance for a single command.
 */
public final class InstallerExample {
    private final CommandInput input;
    private final Feedback fb;
    /**
     * The factories in ServiceLoader order; openChannel asks them in this order.
     */
    private final List<SoftwareChannel.Factory> factories;

    private InstallerExample(CommandInput input, Feedback fb, List<SoftwareChannel.Factory> factories) {
        this.input = input;
        this.fb = fb;
        this.factories = factories;
    }

    /**
     * A stop or I/O failure prints only its localized message to stderr and exits with status 1;
     * other exceptions propagate.
     */
    public static void main(String[] args) {
        try {
            run(args);
        } catch (InstallerStopException | IOException ex) {
            System.err.println(ex.getLocalizedMessage());
            System.exit(1);
        }
    }

    /**
     * Parses args, then initialises every factory with the input and feedback before dispatching,
     * so all factories are ready before any channel is opened.
     */
    public static void run(String... args) throws IOException {
        List<SoftwareChannel.Factory> factories = new ArrayList<>();
        ServiceLoader.load(SoftwareChannel.Factory.class).forEach(factories::add);
        // The spec maps an option name to its kind: "s" takes a value, "" is a flag, and any other
        // value that is itself a key names the option it aliases. Factories may add their own
        // global options.
        Map<String, String> spec = new HashMap<>(Map.of("home", "s", "k", "s", "C", "s", "s", "", "N", "", "v", ""));
        factories.forEach(f -> spec.putAll(f.globalOptions()));
        Map<String, String> options = new HashMap<>();
        List<String> params = new ArrayList<>();
        Feedback fb = new Feedback(false).withBundle(InstallerExample.class);
        for (int i = 0; i < args.length; i++) {
            // Anything not starting with '-', and a lone "-", is a positional parameter.
            if (!args[i].startsWith("-") || args[i].length() == 1) {
                params.add(args[i]);
                continue;
            }
            // Strips one or two leading dashes, so "--home" and "-home" both become "home".
            String name = args[i].replaceFirst("^--?", "");
            String kind = spec.get(name);
            // Alias resolution: if a name's kind is another known option, the name becomes that
            // option. The "s" exclusion matters because "s" is also a flag key; without it, every
            // value option such as "k" would turn into the -s flag. For example, a factory option
            // mapping "x" to "C" makes "-x url" store under "C".
            if (kind != null && spec.containsKey(kind) && !kind.equals("s")) {
                name = kind;
                kind = spec.get(name);
            }
            // Unknown options fail, and so does a value option in last position, such as "--home"
            // with nothing after it.
            if (kind == null || ("s".equals(kind) && i + 1 == args.length)) {
                throw fb.failure("EXAMPLE_BadOption", null, args[i]);
            }
            // Value options consume the next argument; flags are stored with an empty string, so
            // containsKey tests them.
            options.put(name, "s".equals(kind) ? args[++i] : "");
        }
        String home = options.get("home");
        // Requires --home and a command; a second parameter is also required unless -C names a
        // catalog, so "list -C url" passes with one parameter.
        if (home == null || params.isEmpty() || params.size() < 2 && !options.containsKey("C")) {
            throw fb.failure("EXAMPLE_Usage", null);
        }
        CommandInput input = new CommandInput(Paths.get(home), options);
        // Rebuilt here because -v is known only after parsing; the first Feedback reports only
        // parsing errors.
        fb = new Feedback(options.containsKey("v")).withBundle(InstallerExample.class);
        for (SoftwareChannel.Factory f : factories) {
            f.init(input, fb);
        }
        new InstallerExample(input, fb, factories).command(params.get(0), params.size() > 1 ? params.get(1) : null);
    }

    /**
     * With -C, the catalog is the channel location and arg is a component id for install. Without
     * it, arg is the RPM path for info and install, or the channel location for list.
     */
    private void command(String cmd, String arg) throws IOException {
        String catalog = input.optValue("C");
        switch (cmd) {
            case "info":
                info(Paths.get(arg));
                break;
            case "list":
                list(openChannel(catalog == null ? arg : catalog));
                break;
            case "install":
                if (catalog == null) {
                    install(Paths.get(arg));
                } else {
                    installFromChannel(openChannel(catalog), arg);
                }
                break;
            default:
                throw fb.failure("EXAMPLE_Usage", null);
        }
    }

    /**
     * Tries each factory in turn and uses the first non-null channel; if none matches, it fails
     * naming the location.
     */
    private SoftwareChannel openChannel(String location) {
        for (SoftwareChannel.Factory f : factories) {
            SoftwareChannel ch = f.createChannel(new SoftwareChannelSource(location), input, fb);
            if (ch != null) {
                return ch;
            }
        }
        throw fb.failure("EXAMPLE_UnknownCatalog", null, location);
    }

    private void printComponent(ComponentInfo ci) {
        fb.output("EXAMPLE_Component", ci.getId(), ci.getName(), ci.getVersionString());
        fb.output("EXAMPLE_Requires", ci.getRequiredGraalValues());
        fb.output("EXAMPLE_Dependencies", ci.getDependencies());
    }

    /**
     * Opens the RPM without verification and prints its metadata. Permissions go through a TreeMap
     * so they print sorted by path, and each file sits on its own line indented by two spaces.
     */
    private void info(Path file) throws IOException {
        try (RpmMetaLoader ldr = new RpmMetaLoader(file, null, fb, false)) {
            ComponentInfo ci = ldr.getComponentInfo();
            ldr.loadPaths();
            printComponent(ci);
            fb.output("EXAMPLE_License", ldr.getLicenseType(), ldr.getLicensePath(), ldr.getLicenseID());
            fb.output("EXAMPLE_PostInstall", ci.getPostinstMessage());
            fb.output("EXAMPLE_WorkingDirectories", ci.getWorkingDirectories());
            fb.output("EXAMPLE_Files", String.join("\n  ", ci.getPaths()));
            fb.output("EXAMPLE_Permissions", new TreeMap<>(ldr.loadPermissions()));
            fb.output("EXAMPLE_Symlinks", ldr.loadSymlinks());
        }
    }

    private void install(Path file) throws IOException {
        // Verification is on unless -s was given; with -s the loader is opened with verification
        // off and verifyIntegrity is skipped.
        boolean verify = input.optValue("s") == null;
        // The archive is closed before the loader, because try-with-resources closes resources in
        // reverse order.
        try (RpmMetaLoader ldr = new RpmMetaLoader(file, null, fb, verify); Archive archive = ldr.getArchive()) {
            ComponentInfo ci = ldr.getComponentInfo();
            // A false result only prints a notice and installation goes on; a digest or signature
            // mismatch throws here, before anything is written.
            if (verify && !archive.verifyIntegrity(input)) {
                fb.output("EXAMPLE_NotVerified", file);
            }
            Path home = input.getGraalHomePath();
            Map<String, String> perms = ldr.loadPermissions();
            // Permissions are applied only after every entry is written, so a directory mode
            // without write access cannot block files created inside it later; LinkedHashMap keeps
            // the archive order.
            Map<Path, String> setLater = new LinkedHashMap<>();
            for (Archive.FileEntry e : archive) {
                Path target = home.resolve(e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = archive.getInputStream(e)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                // Directory names end with "/", so the slash is dropped to match the keys of the
                // permission map; for example, "languages/ruby/doc/" looks up
                // "languages/ruby/doc".
                setLater.put(target, perms.get(e.getName().replaceFirst("/$", "")));
                fb.output("EXAMPLE_Wrote", target);
            }
            setLater.forEach((p, perm) -> {
                // A null or empty permission leaves the mode the file system gave; the test README
                // entry maps to "".
                if (perm != null && !perm.isEmpty()) {
                    try {
                        Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(perm));
                    } catch (IOException ex) {
                        // forEach cannot throw IOException, so the error is rethrown as a feedback
                        // failure.
                        throw fb.failure("EXAMPLE_CannotSetPermissions", ex, p, ex.getLocalizedMessage());
                    }
                }
            });
            for (Map.Entry<String, String> link : ldr.loadSymlinks().entrySet()) {
                Path l = home.resolve(link.getKey());
                Files.createDirectories(l.getParent());
                // An existing file or link at the path would make createSymbolicLink fail, so it
                // is removed first; the link target is kept exactly as given, relative to the
                // link.
                Files.deleteIfExists(l);
                Files.createSymbolicLink(l, Paths.get(link.getValue()));
                fb.output("EXAMPLE_Linked", l, link.getValue());
            }
            fb.output("EXAMPLE_Installed", ci.getId(), ci.getVersionString());
            if (ci.getPostinstMessage() != null) {
                // The post-install message goes straight to stdout instead of through the feedback
                // bundle.
                System.out.println(ci.getPostinstMessage());
            }
        }
    }

    private void list(SoftwareChannel channel) throws IOException {
        ComponentStorage storage = channel.getStorage();
        // The TreeSet sorts ids so the listing order is stable; each version in an id's set is
        // printed with its download URL.
        for (String id : new TreeSet<>(storage.listComponentIDs())) {
            for (ComponentInfo ci : storage.loadComponentMetadata(id)) {
                printComponent(ci);
                fb.output("EXAMPLE_Download", ci.getRemoteURL());
            }
        }
    }

    private void installFromChannel(SoftwareChannel channel, String id) throws IOException {
        Set<ComponentInfo> infos = channel.getStorage().loadComponentMetadata(id);
        if (infos == null || infos.isEmpty()) {
            throw fb.failure("EXAMPLE_ComponentNotFound", null, id);
        }
        // Takes whichever element the set yields first.
        ComponentInfo ci = infos.iterator().next();
        FileDownloader dn = new FileDownloader(ci.getId(), ci.getRemoteURL(), fb);
        // The catalog's digest is handed to the downloader, and the channel may then adjust the
        // downloader.
        dn.setShaDigest(ci.getShaDigest());
        channel.configureDownloader(ci, dn);
        dn.download();
        try {
            install(dn.getLocalFile().toPath());
        } finally {
            // The downloaded file is deleted even if the install fails.
            Files.deleteIfExists(dn.getLocalFile().toPath());
        }
    }
}
