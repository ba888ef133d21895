// Build step run by Maven (generate-sources) with the JDK's single-file launcher: java tools/Prepare.java target
// 1. copies every source not listed in excluded-sources.txt to target/build-src/{main,test}/<repo path>;
// 2. unpacks the resolved AARs' classes.jar and libs/*.jar into target/classes;
// 3. makes the resources with Debian's aapt2 (AAR resources, then src/main/res) into target/resources.ap_ and
//    writes R classes (compiled into target/classes) for every package that the code takes an R from;
// 4. writes Robolectric's test_config.properties into target/test-classes.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Prepare {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "se.telvonor.driverapp";
    /**
     * root is the working directory, so the step must be started from the repository root; target
     * is set from the first argument in main before any other method reads it.
     */
    static Path root = Paths.get("").toAbsolutePath(), target;
    /**
     * Shared across builds and never cleared here: compiled AAR resources, each AAR's package name
     * and R.txt, and the extra attrs apk, all keyed by AAR file name.
     */
    static Path cache = Paths.get(System.getProperty("user.home"), ".m2", "aapt2-cache");

    public static void main(String[] args) throws Exception {
        // args[0] is required; without it this throws. The order matters: resources scans exactly
        // the sources copied first, and the R classes are compiled into the same classes directory
        // the AAR jars are unpacked into.
        target = Paths.get(args[0]).toAbsolutePath();
        Files.createDirectories(target.resolve("classes"));
        Files.createDirectories(target.resolve("test-classes"));
        List<String> sources = copySources();
        // aars.txt holds AAR paths joined by the platform path separator; blank pieces from
        // trailing separators or newlines are dropped, and the order is kept because resources
        // reverses it for override priority.
        List<Path> aars = Arrays.stream(read(target.resolve("aars.txt")).split(File.pathSeparator))
                .map(String::trim).filter(s -> !s.isEmpty()).map(Paths::get).collect(Collectors.toList());
        for (Path aar : aars) unpackClasses(aar);
        resources(aars, sources);
    }

    static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }

    /**
     * Reads path prefixes one per line, treating everything from # onward as a comment; a missing
     * file gives an empty list, which means no filtering.
     */
    static List<String> prefixes(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        for (String line : Files.readAllLines(file)) {
            String s = line.replaceAll("#.*", "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    // Returns the repo-relative paths of the sources that are built.
    static List<String> copySources() throws IOException {
        List<String> excluded = prefixes(root.resolve("excluded-sources.txt"));
        // A non-empty .build-only limits only src/main/java to its prefixes, while
        // excluded-sources.txt applies to all four trees.
        List<String> only = prefixes(root.resolve(".build-only"));
        Path out = target.resolve("build-src");
        // Cleared first because Files.copy without REPLACE_EXISTING fails on a file left by an
        // earlier run.
        deleteTree(out);
        List<String> built = new ArrayList<>();
        // Each pair maps a source tree to main or test output. The full repo path is kept, so
        // src/main/java/a/B.java lands at build-src/main/src/main/java/a/B.java.
        for (String[] dir : new String[][]{{"src/main/java", "main"}, {"stubs/main", "main"},
                {"src/test/java", "test"}, {"stubs/run", "test"}}) {
            Path base = root.resolve(dir[0]);
            if (!Files.isDirectory(base)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.walk(base)) {
                files = s.filter(p -> p.toString().endsWith(".kt") || p.toString().endsWith(".java")).collect(Collectors.toList());
            }
            for (Path p : files) {
                String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
                // This is a plain string prefix match, so a prefix src/main/java/foo also excludes
                // src/main/java/foobar/X.java.
                if (excluded.stream().anyMatch(rel::startsWith)) continue;
                if (dir[0].equals("src/main/java") && !only.isEmpty() && only.stream().noneMatch(rel::startsWith)) continue;
                Path copy = out.resolve(dir[1]).resolve(rel);
                Files.createDirectories(copy.getParent());
                Files.copy(p, copy);
                // Copies are read-only so that edits go to the repository files; deleteTree makes
                // them writable again before deleting.
                copy.toFile().setReadOnly();
                built.add(rel);
            }
        }
        return built;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse lexical order places every child before its parent directory, so each
            // directory is already empty when it is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                q.toFile().setWritable(true);
                Files.delete(q);
            }
        }
    }

    /**
     * Two AARs with the same file name in different directories share one key, and so share one
     * marker and one cache entry.
     */
    static String key(Path aar) {
        return aar.getFileName().toString().replaceAll("\\.aar$", "");
    }

    static void unpackClasses(Path aar) throws IOException {
        // The per-AAR marker makes repeat builds skip unpacking; it is created only after every
        // entry is extracted, so a run that fails midway retries on the next build.
        Path marker = target.resolve("aar-unpacked").resolve(key(aar));
        if (Files.exists(marker)) return;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unjar(in, target.resolve("classes")); }
                }
            }
        }
        Files.createDirectories(marker.getParent());
        Files.createFile(marker);
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Skips directories and META-INF entries except service registrations and
            // .kotlin_module files. Parent folders are created from entry names because directory
            // entries are skipped; the caller's try closes the underlying stream.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/") && !e.getName().endsWith(".kotlin_module")) continue;
            Path out = dest.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Output is read to the end before waitFor so the child cannot block on a full pipe. On a
     * non-zero exit the merged output goes to stderr and the message names only the first three
     * words, e.g. "failed: aapt2 link -I".
     */
    static void run(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, Math.min(cmd.size(), 3))));
        }
    }

    // The framework attr android:lStar (API 31) that current AARs use; framework-res.apk is API 29.
    static Path newerAttrs() throws Exception {
        // Built once into the cache with aapt; the apk declares package android, so passing it as
        // an extra -I lets android:lStar resolve at link time.
        Path apk = cache.resolve("newer-attrs.apk");
        if (Files.exists(apk)) return apk;
        Path dir = cache.resolve("newer-attrs");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/public.xml"),
                "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
        run(List.of("aapt", "package", "-x", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    static final Pattern VERSIONED = Pattern.compile(".*-v(\\d+)(-.*)?$");

    // Compiles an AAR's res once (cached by file name): macros inlined, folders above API 29 dropped.
    static Path compileAar(Path aar) throws Exception {
        // The .package file marks the AAR as processed and may be empty when the manifest has no
        // package; the .flata exists only when the AAR had resources to compile.
        Path flat = cache.resolve(key(aar) + ".flata");
        Path pkgFile = cache.resolve(key(aar) + ".package");
        // .package is written last, so an interrupted compile leaves none behind and the AAR is
        // processed again next time.
        if (Files.exists(pkgFile)) return Files.exists(flat) ? flat : null;
        Files.createDirectories(cache);
        Path dir = Files.createTempDirectory("aar");
        String pkg = null;
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("AndroidManifest.xml")) {
                    // The first package attribute found in the manifest text wins.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    Files.copy(zip.getInputStream(e), cache.resolve(key(aar) + ".R.txt"), StandardCopyOption.REPLACE_EXISTING);
                } else if (n.startsWith("res/") && !e.isDirectory()) {
                    // For res/values-v31/x.xml the folder is values-v31 and 31 > 29, so the file
                    // is dropped; values-night-v8 is kept, and folders without -vN never match and
                    // are kept.
                    String folder = n.split("/")[1];
                    Matcher v = VERSIONED.matcher(folder);
                    if (v.matches() && Integer.parseInt(v.group(1)) > 29) continue;
                    Path out = dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    Files.copy(zip.getInputStream(e), out);
                    hasRes = true;
                }
            }
        }
        if (hasRes) {
            // Collects every macro name and value across the AAR's XML files; a later file
            // overwrites an earlier definition of the same name.
            Map<String, String> macros = new HashMap<>();
            List<Path> xmls;
            try (Stream<Path> s = Files.walk(dir.resolve("res"))) {
                xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
            }
            for (Path x : xmls) {
                Matcher m = MACRO.matcher(read(x));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
            if (!macros.isEmpty()) {
                for (Path x : xmls) {
                    String text = read(x), before = text;
                    // Definitions are removed, then references are replaced in up to five passes,
                    // so a macro whose value names another macro is expanded too; a cycle or an
                    // unknown name stops after the fifth pass.
                    text = MACRO.matcher(text).replaceAll("");
                    for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
                        for (Map.Entry<String, String> e : macros.entrySet())
                            text = text.replaceAll("@macro/" + Pattern.quote(e.getKey()) + "(?![\\w.])", Matcher.quoteReplacement(e.getValue()));
                    }
                    if (!text.equals(before)) Files.writeString(x, text);
                }
            }
            run(List.of("aapt2", "compile", "--dir", dir.resolve("res").toString(), "-o", flat.toString()));
        }
        // Written even when there are no resources, so a cache hit returns null without reopening
        // the AAR.
        Files.writeString(pkgFile, pkg == null ? "" : pkg);
        deleteTree(dir);
        return hasRes ? flat : null;
    }

    /**
     * Matches lines such as "import a.b.R;" and captures a.b.
     */
    static final Pattern R_IMPORT = Pattern.compile("^import\\s+([\\w.]+)\\.R\\s*;?\\s*$", Pattern.MULTILINE);
    /**
     * Captures a lowercase dotted package written in front of R.type.name in the code.
     */
    static final Pattern R_QUALIFIED = Pattern.compile("\\b([a-z][\\w]*(?:\\.[a-z][\\w]*)+)\\.R\\.\\w+\\.\\w+");
    /**
     * A bare R.type.name, not preceded by a dot or a word character.
     */
    static final Pattern R_USE = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");
    /**
     * Any R.type.name, qualified or not; used to collect the "type name" pairs.
     */
    static final Pattern R_REF = Pattern.compile("\\bR\\.(\\w+)\\.(\\w+)");
    static final Pattern PACKAGE = Pattern.compile("^package\\s+([\\w.]+)", Pattern.MULTILINE);

    static void resources(List<Path> aars, List<String> sources) throws Exception {
        Path lstar = newerAttrs();
        List<String> flats = new ArrayList<>();
        Map<String, Path> aarPackages = new LinkedHashMap<>();
        List<Path> reversed = new ArrayList<>(aars);
        Collections.reverse(reversed); // farthest dependency first, so nearer ones override
        for (Path aar : reversed) {
            Path flat = compileAar(aar);
            if (flat != null) flats.add(flat.toString());
            String pkg = read(cache.resolve(key(aar) + ".package"));
            Path rtxt = cache.resolve(key(aar) + ".R.txt");
            // AARs without a package or an R.txt still take part in linking but get no R class of
            // their own.
            if (!pkg.isEmpty() && Files.exists(rtxt)) aarPackages.put(pkg, rtxt);
        }
        // The packages that the project's code takes an R from, and the R names it uses.
        Set<String> packages = new TreeSet<>(List.of(APP_PACKAGE));
        // Holds "type name" pairs without regard to which package's R they came from, so every
        // project-package R gets each symbol referenced anywhere.
        Set<String> used = new HashSet<>();
        for (String rel : sources) {
            String text = read(root.resolve(rel));
            Matcher m = R_IMPORT.matcher(text);
            boolean imported = false;
            while (m.find()) { packages.add(m.group(1)); imported = true; }
            m = R_QUALIFIED.matcher(text);
            while (m.find()) packages.add(m.group(1));
            // A file that uses a bare R without importing one takes it from its own package, e.g.
            // package a.b using R.string.x adds a.b.
            if (!imported && R_USE.matcher(text).find()) {
                Matcher p = PACKAGE.matcher(text);
                if (p.find()) packages.add(p.group(1));
            }
            m = R_REF.matcher(text);
            while (m.find()) used.add(m.group(1) + " " + m.group(2));
        }
        // android's R comes from the platform, and AAR packages are written below from their own
        // R.txt, so no package gets two R.java files.
        packages.removeIf(p -> p.equals("android") || aarPackages.containsKey(p));

        Path app = target.resolve("res-app.flata");
        Files.deleteIfExists(app);
        Path res = root.resolve("src/main/res");
        if (Files.isDirectory(res)) {
            run(List.of("aapt2", "compile", "--dir", res.toString(), "-o", app.toString()));
        }
        Path rtxt = target.resolve("R.txt");
        // The framework and lStar apks are only includes. With --auto-add-overlay, later -R inputs
        // may add resources as well as override, and the app's own flata is added last so it
        // overrides every AAR.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-I", FRAMEWORK, "-I", lstar.toString(),
                "--manifest", root.resolve("src/main/AndroidManifest.xml").toString(), "--auto-add-overlay",
                "--no-version-vectors", "--output-text-symbols", rtxt.toString(),
                "-o", target.resolve("resources.ap_").toString()));
        if (Files.isDirectory(root.resolve("src/main/assets"))) link.addAll(List.of("-A", root.resolve("src/main/assets").toString()));
        for (String f : flats) { link.add("-R"); link.add(f); }
        if (Files.exists(app)) { link.add("-R"); link.add(app.toString()); }
        run(link);

        // R.txt lines: "int id name 0x7f..." or "int[] styleable Name { 0x.., .. }"
        Map<String, String> symbols = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // A limit of 4 keeps a styleable array "{ 0x.., .. }" whole in f[3]; entries are keyed
            // "type name" with a value like "int name = 0x7f..".
            String[] f = line.split(" ", 4);
            if (f.length == 4) symbols.put(f[1] + " " + f[2], f[0] + " " + f[2] + " = " + f[3].replace("{", "{").trim());
        }
        Path rsrc = target.resolve("r-src");
        deleteTree(rsrc);
        List<Path> rfiles = new ArrayList<>();
        for (String pkg : packages) rfiles.add(writeR(rsrc, pkg, symbols, used::contains));
        for (Map.Entry<String, Path> e : aarPackages.entrySet()) {
            Set<String> names = new HashSet<>();
            for (String line : Files.readAllLines(e.getValue())) {
                String[] f = line.split(" ", 4);
                if (f.length == 4) names.add(f[1] + " " + f[2]);
            }
            // An AAR's R holds the names its own R.txt declares, with IDs from the final linked
            // table so they match resources.ap_; names missing from the link are left out.
            rfiles.add(writeR(rsrc, e.getKey(), symbols, names::contains));
        }
        javax.tools.JavaCompiler javac = javax.tools.ToolProvider.getSystemJavaCompiler();
        List<String> jargs = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("classes").toString()));
        for (Path f : rfiles) jargs.add(f.toString());
        // The R sources are self-contained, so they compile with no classpath; output joins the
        // unpacked AAR classes.
        if (javac.run(null, null, null, jargs.toArray(new String[0])) != 0) throw new IllegalStateException("R classes");

        Properties config = new Properties();
        config.setProperty("android_merged_manifest", root.resolve("src/main/AndroidManifest.xml").toString());
        config.setProperty("android_resource_apk", target.resolve("resources.ap_").toString());
        config.setProperty("android_custom_package", APP_PACKAGE);
        // Placed on the test classpath so Robolectric finds the manifest, resource apk and package
        // at run time.
        Path props = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        try (OutputStream out = Files.newOutputStream(props)) { config.store(out, null); }
    }

    // An R class for one package: the symbols of the linked table whose "type name" the filter accepts.
    static Path writeR(Path dir, String pkg, Map<String, String> symbols, java.util.function.Predicate<String> wanted) throws IOException {
        // TreeMap keeps the nested classes in sorted order, so the generated source is the same
        // from run to run.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (Map.Entry<String, String> e : symbols.entrySet()) {
            String type = e.getKey().split(" ")[0];
            String name = e.getKey().split(" ")[1];
            boolean take = wanted.test(e.getKey());
            // a styleable's attribute indexes (Name_attr) go with the styleable
            if (!take && type.equals("styleable")) {
                int i = name.indexOf('_');
                while (!take && i > 0) { take = wanted.test("styleable " + name.substring(0, i)); i = name.indexOf('_', i + 1); }
            }
            if (!take) continue;
            String decl = e.getValue();
            // For int[] the braces are stripped and put back, giving "{ 0x7f010001, 0x7f010002 }";
            // an empty array becomes "{  }".
            String value = decl.substring(decl.indexOf('=') + 1).trim();
            String javaType = decl.startsWith("int[]") ? "int[]" : "int";
            if (javaType.equals("int[]")) value = "{ " + value.replaceAll("[{}]", "").trim() + " }";
            types.computeIfAbsent(type, t -> new StringBuilder())
                    .append("    public static final ").append(javaType).append(' ').append(name).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        src.append("}\n");
        // A package with no accepted symbols still gets an empty R class.
        Path file = dir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src);
        return file;
    }
}
