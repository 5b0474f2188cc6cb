/*
 * main wipes the two R output folders, builds one aapt command, and adds to it while walking the
 * AARs: each AAR is unpacked and its jars go to the class folders. For main-scope AARs,
 * copyResources adds a rewritten res copy as another -S folder, and the manifest's package goes
 * into the packages list. Only after every AAR is seen does aapt run. tidyR then reworks the
 * R.java files it wrote, and the Robolectric config is written last.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin) before compiling: does with Debian's aapt v1 what
 * the Android Gradle plugin would do.
 * <ul>
 * <li>unpacks each AAR that Maven copied (target/aar/main, target/aar/test) and puts its classes
 * into target/classes or target/test-classes;</li>
 * <li>copies each AAR's res/ with the rewrites aapt v1 needs;</li>
 * <li>runs aapt once: R.java for the app and every library package, and target/resources.ap_
 * (resources and assets) that Robolectric loads;</li>
 * <li>writes Robolectric's test_config.properties.</li>
 * </ul>
 * Usage: java AndroidResources.java BASEDIR AAPT FRAMEWORK_RES_APK
 */
public class AndroidResources {
    /**
     * find() takes the first "-v" number in a folder name: "values-v31" gives 31,
     * "drawable-anydpi-v26" gives 26, and "values-night" gives no match.
     */
    static final Pattern API_LEVEL = Pattern.compile("-v(\\d+)");
    /**
     * Only the first package attribute in a manifest is read.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path generated = target.resolve("generated-sources/r");
        Path libraries = target.resolve("generated-sources/r-libraries");
        // Both trees are emptied so R files of a library left out of this run do not linger; a
        // missing folder is skipped.
        deleteTree(generated);
        deleteTree(libraries);
        Files.createDirectories(generated);
        Files.createDirectories(target.resolve("tmp"));

        // -m makes aapt put each R.java under its package's folders inside -J. --auto-add-overlay
        // lets later -S folders add resources that the app's res lacks.
        List<String> command = new ArrayList<>(List.of(args[1], "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString(),
                "-I", args[2], "-J", generated.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-A", base.resolve("src/main/assets").toString()));
        // Library packages collected for --extra-packages, so aapt also writes an R.java for each
        // of them.
        List<String> packages = new ArrayList<>();
        for (String scope : List.of("main", "test")) {
            Path aars = target.resolve("aar").resolve(scope);
            if (!Files.isDirectory(aars)) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            for (Path file : list(aars)) {
                if (!file.toString().endsWith(".aar")) continue;
                // "foo-1.0.aar" unpacks into a "foo-1.0" folder beside it.
                Path aar = aars.resolve(file.getFileName().toString().replaceFirst("\\.aar$", ""));
                unzip(file, aar);
                // With REPLACE_EXISTING, a class in a later jar overwrites one at the same path
                // from an earlier jar or AAR. Because list sorts its results, that order is the
                // same on every run.
                for (Path jar : jars(aar)) unzip(jar, classes);
                Path res = aar.resolve("res");
                // Test AARs and AARs with an empty or absent res/ give classes only: no -S folder
                // and no R package.
                if (scope.equals("main") && Files.isDirectory(res) && list(res).size() > 0) {
                    Path copy = target.resolve("aar-res").resolve(aar.getFileName());
                    copyResources(res, copy);
                    command.addAll(List.of("-S", copy.toString()));
                    Matcher m = PACKAGE.matcher(Files.readString(aar.resolve("AndroidManifest.xml")));
                    // A manifest without a package attribute still adds its resources but no extra
                    // R package.
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        // With no libraries this passes an empty string.
        command.addAll(List.of("--extra-packages", String.join(":", packages)));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // inheritIO puts aapt's messages in the build log. Any nonzero exit stops the build before
        // tidyR or the config run.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        tidyR(generated, libraries);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=fr.welnomex.android\n");
    }

    /**
     * Reverse path order puts "a/b/c" before "a/b", so each directory is already empty when
     * Files.delete reaches it.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /**
     * Sorted so AARs, jars and resource folders are handled in the same order on every file
     * system.
     */
    static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().toList();
        }
    }

    static List<Path> jars(Path aar) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
        // Every entry in libs/ is taken, whatever its extension.
        if (Files.isDirectory(aar.resolve("libs"))) jars.addAll(list(aar.resolve("libs")));
        return jars;
    }

    static void unzip(Path jar, Path into) throws IOException {
        try (InputStream in = Files.newInputStream(jar); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName()).normalize();
                // A directory entry is skipped because each file creates its parents. An entry
                // whose normalized path leaves into, such as "../x", is skipped too.
                if (e.isDirectory() || !out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies a library's res/, rewritten for aapt v1; folders for API 30 and up are left out. */
    static void copyResources(Path res, Path copy) throws IOException {
        for (Path dir : list(res)) {
            Matcher api = API_LEVEL.matcher(dir.getFileName().toString());
            // "values-v21" is kept and "values-v31" is skipped; folders without a -v qualifier are
            // always kept.
            if (api.find() && Integer.parseInt(api.group(1)) >= 30) continue;
            boolean values = dir.getFileName().toString().startsWith("values");
            Path outDir = copy.resolve(dir.getFileName());
            Files.createDirectories(outDir);
            for (Path file : list(dir)) {
                Path out = outDir.resolve(file.getFileName());
                // Non-XML files such as PNGs are copied unchanged.
                if (!file.toString().endsWith(".xml")) {
                    Files.copy(file, out, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                String xml = Files.readString(file, StandardCharsets.UTF_8);
                if (values) {
                    // For example, <dimen name="a">50%</dimen> becomes <item name="a" type="dimen"
                    // format="fraction">50%</item>. Only "<id " with a following space is
                    // rewritten. format is dropped only from attrs that redeclare an android:
                    // attribute.
                    xml = xml.replace("<id ", "<item type=\"id\" ")
                            .replaceAll("(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1")
                            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                            .replaceAll("<dimen name=\"([^\"]*)\">([^<]*%)</dimen>",
                                    "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                } else {
                    // @+id/ declares the id when no values file of this copy does.
                    xml = xml.replace("=\"@id/", "=\"@+id/");
                }
                Files.writeString(out, xml, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Strips the R classes' javadoc, and moves the libraries' ones beside the app's, for javac
     * alone: kotlinc only needs the app's R. androidx.core reads ColorStateListItem_android_lStar
     * (API 31), which aapt v1 cannot declare: it gets the index of ColorStateListItem_lStar.
     */
    static void tidyR(Path generated, Path libraries) throws IOException {
        // Matches, for example, "public static final int ColorStateListItem_lStar = 3;". Group 1
        // keeps the prefix and group 3 keeps " = 3;", so the added line reads "public static final
        // int ColorStateListItem_android_lStar = 3;".
        Pattern lStar = Pattern.compile("(public static (final )?int ColorStateListItem_)lStar(\\s*=\\s*\\d+;)");
        List<Path> rs;
        try (Stream<Path> s = Files.walk(generated)) {
            rs = s.filter(p -> p.getFileName().toString().equals("R.java")).toList();
        }
        for (Path r : rs) {
            String java = Files.readString(r).replaceAll("(?s)/\\*\\*.*?\\*/\\s*", "");
            Matcher m = lStar.matcher(java);
            // Only the first match in a file is doubled. A file that already declares the
            // android_lStar field is left as it is.
            if (m.find() && !java.contains("ColorStateListItem_android_lStar")) {
                java = m.replaceFirst(m.group() + "\n        $1android_lStar$3");
            }
            // Any R.java under fr/welnomex/android stays where aapt wrote it, even one in a
            // subpackage. Every other R.java moves to the same relative path under libraries.
            Path out = r.startsWith(generated.resolve("fr/welnomex/android")) ? r : libraries.resolve(generated.relativize(r));
            Files.createDirectories(out.getParent());
            Files.writeString(out, java);
            // The original is deleted only after its copy is written.
            if (!out.equals(r)) Files.delete(r);
        }
    }
}
