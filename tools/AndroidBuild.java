// Android steps that Maven lacks, run by maven-antrun-plugin before compiling:
// converts the support-library AARs to AndroidX (Jetifier), unzips every AAR, puts their classes on the
// class paths, runs Debian's aapt once for the app and all libraries (R classes + resource APK) and
// writes the test_config.properties through which Robolectric loads that APK.
// Args: projectDir aarDir frameworkApk classesDir testClassesDir
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The output lands in shared target folders: AAR classes go into the main and test class folders,
 * R sources into generated-sources/r, and the packaged resources into resources.ap_.
 */
public class AndroidBuild {

    public static void main(String[] args) throws Exception {
        File project = new File(args[0]), aars = new File(args[1]), classes = new File(args[3]), testClasses = new File(args[4]);
        // target is the parent of aarDir; the resource APK and the generated R sources both go
        // under it.
        File target = aars.getParentFile(), apk = new File(target, "resources.ap_"), gen = new File(target, "generated-sources/r");
        File manifest = new File(project, "src/main/AndroidManifest.xml"), res = new File(project, "src/main/res");
        File config = new File(testClasses, "com/android/tools/test_config.properties");
        // Skips all work when the APK, the Robolectric config and the unpacked androidx classes
        // exist, and no res file, manifest or pom.xml is newer than the APK.
        if (apk.exists() && config.exists() && new File(classes, "androidx").isDirectory()
                && newest(res.toPath()) < apk.lastModified() && manifest.lastModified() < apk.lastModified()
                && new File(project, "pom.xml").lastModified() < apk.lastModified()) {
            System.out.println("Android resources up to date");
            return;
        }
        File jetified = new File(aars, "jetified");
        jetified.mkdirs();
        Set<FileMapping> mappings = new HashSet<>();
        for (File aar : list(new File(aars, "support"))) {
            mappings.add(new FileMapping(aar, new File(jetified, aar.getName())));
        }
        // Jetifier with its default mapping config writes an AndroidX copy of each support AAR
        // into jetified under the same file name.
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
                .transform2(mappings, true, false);

        // -f overwrites the output, -m writes R files in package folders, and -I links against the
        // framework APK. --auto-add-overlay accepts library resources the app does not declare.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", manifest.getPath(), "-I", args[2], "-S", res.getPath()));
        StringBuilder packages = new StringBuilder();
        List<File> main = new ArrayList<>(list(new File(aars, "main")));
        // Jetified AARs are added after the main ones, so on a clash their classes overwrite the
        // main ones during copying.
        main.addAll(list(jetified));
        for (File aar : main) {
            File dir = unzip(aar, new File(aars, "unpacked"));
            extractJars(dir, classes);
            if (new File(dir, "res").isDirectory()) {
                cmd.add("-S");
                cmd.add(new File(dir, "res").getPath());
            }
            // Each library's manifest package is joined with ':' (for example a.b:c.d) for
            // --extra-packages, so aapt writes an R class for every library package as well.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(new File(dir, "AndroidManifest.xml").toPath()));
            if (m.find()) {
                packages.append(packages.length() == 0 ? "" : ":").append(m.group(1));
            }
        }
        // Test AARs only contribute classes to the test class folder; their resources are not
        // packaged.
        for (File aar : list(new File(aars, "test"))) {
            extractJars(unzip(aar, new File(aars, "unpacked")), testClasses);
        }
        gen.mkdirs();
        cmd.addAll(Arrays.asList("--extra-packages", packages.toString(), "-J", gen.getPath(), "-F", apk.getPath()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit from aapt stops the build before the config is written.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        config.getParentFile().mkdirs();
        // Robolectric reads this file to load the merged manifest, the resource APK and the app's
        // R package.
        Files.writeString(config.toPath(), "android_merged_manifest=" + manifest.getAbsolutePath()
                + "\nandroid_resource_apk=" + apk.getAbsolutePath() + "\nandroid_custom_package=com.ixtavan.aqtask\n");
    }

    /**
     * Returns the .aar files in dir sorted by path, giving a repeatable order. A missing folder
     * gives an empty list.
     */
    static List<File> list(File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".aar"));
        List<File> out = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        out.sort(null);
        return out;
    }

    static long newest(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Takes the latest modification time of every entry in the tree, including folders.
            return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    static File unzip(File zip, File into) throws IOException {
        // For an .aar the folder name drops the extension; a .jar keeps its full name, for example
        // jar-classes.jar/classes.jar.
        File dir = new File(into, zip.getName().replaceAll("\\.aar$", ""));
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                File out = new File(dir, e.getName());
                // Folder entries are skipped because each file creates its own parent folders;
                // existing files are overwritten.
                if (e.isDirectory()) {
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return dir;
    }

    static void extractJars(File aarDir, File classes) throws IOException {
        // classes.jar and any jars under libs are candidates; a jar that does not exist is skipped
        // below.
        List<File> jars = new ArrayList<>(List.of(new File(aarDir, "classes.jar")));
        File[] libs = new File(aarDir, "libs").listFiles((d, name) -> name.endsWith(".jar"));
        if (libs != null) {
            jars.addAll(Arrays.asList(libs));
        }
        for (File jar : jars) {
            if (jar.exists()) {
                File tmp = unzip(jar, new File(aarDir, "jar-" + jar.getName()));
                copyTree(tmp.toPath(), classes.toPath());
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                // Only regular files outside any META-INF path are copied, replacing files of the
                // same path from earlier AARs.
                if (Files.isRegularFile(p) && !p.toString().contains("META-INF")) {
                    Path out = to.resolve(from.relativize(p).toString());
                    Files.createDirectories(out.getParent());
                    Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
