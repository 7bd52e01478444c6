/*
 * Unpacks each AAR listed in target/aars.txt: the jars' classes go into target/classes, and the
 * resources, manifest and R.txt go into a folder per AAR under target/aar. It then records which
 * resources and @+id names the project and androidx resource dirs already define. Resources named
 * only in legacy R.txt files are copied into target/extra-res, along with a generated values file
 * that declares every id. Finally aapt runs over all these dirs to produce R sources and a
 * resource package, and the properties file pointing at both is written. Order matters: class
 * extraction keeps the first copy of each file, and the legacy copy only fills keys still missing
 * after collect has run on resDirs.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (see BUILD notes in README): puts the classes of every
 * AAR on the class path (target/classes), merges the resources with Debian's aapt into R classes and
 * target/resources.ap_, and writes the config that tells Robolectric where they are.
 * Usage: java tools/AndroidBuild.java PROJECT_DIR TARGET_DIR
 */
public class AndroidBuild {
    /**
     * Captures the name after @+id/, so "@+id/send_btn" yields send_btn.
     */
    static final Pattern PLUS_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    /**
     * Group 1 is the tag, group 2 the type of an <item type="..."> form and group 3 the resource
     * name; collect prefers group 2 when it is set.
     */
    static final Pattern VALUE = Pattern.compile("<(string|dimen|color|style|attr|integer|bool|plurals|fraction|drawable|string-array|integer-array|array|item type=\"(\\w+)\")\\s+name=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        Path classes = target.resolve("classes");
        Path aarDir = target.resolve("aar");
        Files.createDirectories(classes);
        List<Path> aars = new ArrayList<>();
        // The file holds one list joined with the platform path separator; blank pieces are
        // skipped, so an empty file gives no AARs.
        for (String p : Files.readString(target.resolve("aars.txt")).trim().split(java.io.File.pathSeparator)) {
            if (!p.isBlank()) aars.add(Paths.get(p));
        }
        // androidx first: the classes that the old support libraries also hold are taken from androidx.
        aars.sort((a, b) -> Boolean.compare(isLegacy(a), isLegacy(b)));

        List<Path> resDirs = new ArrayList<>();
        resDirs.add(project.resolve("src/main/res"));
        List<Path> legacyRes = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>(List.of("cn.brimetec.chat.app", "cn.brimetec.chat.kit"));
        List<String> legacyRtxt = new ArrayList<>();
        for (Path aar : aars) {
            // The full-path hash suffix keeps two AARs with the same file name from different
            // directories in separate folders.
            Path out = aarDir.resolve(aar.getFileName().toString().replace(".aar", "") + "-" + Math.abs(aar.toString().hashCode()));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    // The main classes.jar and any bundled libs jars all feed the one shared class
                    // directory.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unzipClasses(zip.getInputStream(e), classes);
                    } else if (name.startsWith("res/") || name.equals("AndroidManifest.xml") || name.equals("R.txt")) {
                        Path dest = out.resolve(name);
                        Files.createDirectories(dest.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (name.startsWith("res/values") && name.endsWith(".xml")) {
                            data = fixValues(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(dest, data);
                    }
                }
            }
            Path rtxt = out.resolve("R.txt");
            // Reading the manifest here assumes it exists whenever R.txt is non-empty. Its package
            // goes to --extra-packages so aapt also emits an R class for it.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
                if (isLegacy(aar)) legacyRtxt.add(Files.readString(rtxt));
            }
            // Legacy res dirs are never passed to aapt; they serve only as a source for
            // copyLegacy.
            if (Files.isDirectory(out.resolve("res"))) {
                (isLegacy(aar) ? legacyRes : resDirs).add(out.resolve("res"));
            }
        }

        // Resources that the old support libraries name but androidx lacks are copied in from them.
        Set<String> defined = new TreeSet<>();
        Set<String> ids = new TreeSet<>();
        // Keys have the form "type/name", matching the R.txt fields built below.
        for (Path res : resDirs) collect(res, defined, ids);
        Path extraRes = target.resolve("extra-res");
        // Cleared every run, so copies from an earlier build cannot linger or make Files.copy meet
        // an existing file.
        deleteTree(extraRes);
        StringBuilder legacyValues = new StringBuilder();
        for (String rtxt : legacyRtxt) {
            for (String line : rtxt.split("\n")) {
                String[] f = line.trim().split(" ");
                // A line such as "int string app_name 0x7f0e0001" splits into four fields; "int[]
                // styleable" lines fail the first check, and ids are covered by the generated file
                // instead.
                if (f.length < 4 || !f[0].equals("int") || f[1].equals("styleable") || f[1].equals("id")) continue;
                String key = f[1] + "/" + f[2];
                // add returns false for keys already present, so anything the project or androidx
                // defines, or that was copied already, is skipped.
                if (!defined.add(key)) continue;
                copyLegacy(legacyRes, f[1], f[2], extraRes, legacyValues);
            }
        }
        // Legacy dirs are scanned only for @+id names, into a throwaway defined set, so ids used
        // in copied layouts are also declared.
        for (Path res : legacyRes) collect(res, new TreeSet<>(), ids);
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // The TreeSet sorts the ids, so the generated file is identical between runs.
        for (String id : ids) idXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        idXml.append(legacyValues).append("</resources>\n");
        Files.createDirectories(extraRes.resolve("values"));
        Files.writeString(extraRes.resolve("values/generated.xml"), idXml);

        Path rDir = target.resolve("generated-sources/r");
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        // -m makes aapt create package directories under -J; --auto-add-overlay lets resources
        // that appear only in later -S dirs be added.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", rDir.toString(), "-F", apk.toString()));
        // aapt gives the first -S directory precedence, so project resources win over AARs, and
        // androidx over later entries.
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        cmd.addAll(List.of("-S", extraRes.toString(), "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the build log; a non-zero exit stops the build before
        // the config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Robolectric reads these keys to find the manifest, the resource package and the package
        // of the R class.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=com.privario.chat.app\n");
    }

    static boolean isLegacy(Path aar) {
        // Backslashes are normalised so Windows paths also match the repository group directories.
        String s = aar.toString().replace('\\', '/');
        return s.contains("/com/android/support/") || s.contains("/android/arch/");
    }

    /** aapt 29 knows neither the short id form nor a format on attributes of the android namespace. */
    static String fixValues(String xml) {
        // For example <id name="x"/> becomes <item type="id" name="x"/>.
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Two passes are needed because format may come before or after the name attribute.
        xml = xml.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
        return xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
    }

    static void unzipClasses(InputStream jar, Path classes) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // META-INF is skipped so that manifests and signature files from many jars are not
            // merged into the classes dir.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path dest = classes.resolve(e.getName());
            // The first copy written wins, which is why androidx AARs are sorted ahead of the
            // legacy ones.
            if (Files.exists(dest)) continue;
            Files.createDirectories(dest.getParent());
            Files.write(dest, in.readAllBytes());
        }
    }

    static void collect(Path res, Set<String> defined, Set<String> ids) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String dir = f.getParent().getFileName().toString();
                // The qualifier is dropped, so "drawable-hdpi" gives drawable and "values-v21"
                // gives values.
                String type = dir.split("-")[0];
                // Non-XML files such as PNGs yield empty text, so only their file names count.
                String text = f.toString().endsWith(".xml") ? Files.readString(f) : "";
                if (type.equals("values")) {
                    Matcher m = VALUE.matcher(text);
                    while (m.find()) {
                        // string-array and integer-array are recorded as array, the type R.txt
                        // uses for them.
                        String t = m.group(2) != null ? m.group(2) : m.group(1).replace("string-array", "array").replace("integer-array", "array");
                        defined.add(t + "/" + m.group(3));
                    }
                } else {
                    // Strips the extension, including a nine-patch .9, so "bg.9.png" gives bg.
                    defined.add(type + "/" + f.getFileName().toString().replaceAll("(\\.9)?\\.[^.]+$", ""));
                }
                Matcher m = PLUS_ID.matcher(text);
                while (m.find()) ids.add(m.group(1));
            }
        }
    }

    static void copyLegacy(List<Path> legacyRes, String type, String name, Path extraRes, StringBuilder values) throws IOException {
        // Matches the whole element, self-closing or up to its own closing tag via the
        // backreference; array accepts any *array tag, and other types accept any tag with that
        // name.
        Pattern element = Pattern.compile("<(" + (type.equals("array") ? "[a-z-]*array" : type.equals("attr") ? "attr" : "[a-z-]+")
                + ")\\s+name=\"" + Pattern.quote(name) + "\"[^>]*?(/>|>.*?</\\1>)", Pattern.DOTALL);
        for (Path res : legacyRes) {
            try (Stream<Path> dirs = Files.list(res)) {
                for (Path dir : (Iterable<Path>) dirs::iterator) {
                    String dirName = dir.getFileName().toString();
                    // Only the unqualified values dir is searched; the first match is appended and
                    // the return ends the search across all legacy dirs.
                    if (dirName.equals("values")) {
                        for (Path f : (Iterable<Path>) Files.list(dir)::iterator) {
                            Matcher m = element.matcher(Files.readString(f));
                            if (m.find()) {
                                values.append("  ").append(m.group()).append("\n");
                                return;
                            }
                        }
                    } else if (dirName.split("-")[0].equals(type)) {
                        for (Path f : (Iterable<Path>) Files.list(dir)::iterator) {
                            if (f.getFileName().toString().replaceAll("(\\.9)?\\.[^.]+$", "").equals(name)) {
                                Path dest = extraRes.resolve(dirName).resolve(f.getFileName());
                                Files.createDirectories(dest.getParent());
                                Files.copy(f, dest);
                            }
                        }
                    }
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Sorting in reverse puts each path after its children, so directories are already
            // empty when they are deleted.
            s.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }
}
