import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by exec-maven-plugin in generate-sources: unpacks the AARs' classes into
 * target/classes (test-only AARs into target/test-classes), links the app's and the AARs'
 * resources with aapt2 into target/resources.ap_, and writes one R class per library package.
 * Arguments: the project folder and framework-res.apk.
 */
public class AndroidBuild {

    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path work = target.resolve("aar");
        List<String> mainAars = readList(target.resolve("aars-main.txt"));
        List<String> testAars = readList(target.resolve("aars-test.txt"));
        testAars.removeAll(mainAars);

        List<String> link = new ArrayList<>(Arrays.asList("aapt2", "link",
                "-o", target.resolve("resources.ap_").toString(),
                "--manifest", target.resolve("AndroidManifest.xml").toString(),
                "-I", args[1], "--auto-add-overlay",
                "-A", base.resolve("src/main/assets").toString(),
                "--output-text-symbols", target.resolve("R.txt").toString()));
        Map<String, Path> libraryRs = new LinkedHashMap<>();
        for (String aar : mainAars) {
            Path dir = work.resolve(Paths.get(aar).getFileName().toString().replace(".aar", ""));
            unzip(Paths.get(aar), dir);
            unpackClasses(dir, target.resolve("classes"));
            if (Files.isDirectory(dir.resolve("res"))) {
                Path compiled = Paths.get(dir + ".zip");
                run("aapt2", "compile", "--dir", dir.resolve("res").toString(), "-o", compiled.toString());
                link.add("-R");
                link.add(compiled.toString());
            }
            Matcher matcher = PACKAGE.matcher(read(dir.resolve("AndroidManifest.xml")));
            if (Files.exists(dir.resolve("R.txt")) && matcher.find()) {
                libraryRs.put(matcher.group(1), dir.resolve("R.txt"));
            }
        }
        for (String aar : testAars) {
            Path dir = work.resolve(Paths.get(aar).getFileName().toString().replace(".aar", ""));
            unzip(Paths.get(aar), dir);
            unpackClasses(dir, target.resolve("test-classes"));
        }

        Path appRes = work.resolve("app.zip");
        run("aapt2", "compile", "--dir", base.resolve("src/main/res").toString(), "-o", appRes.toString());
        link.add("-R");
        link.add(appRes.toString());
        String manifest = read(base.resolve("src/main/AndroidManifest.xml"));
        Matcher appPackage = PACKAGE.matcher(manifest);
        appPackage.find();
        Files.write(target.resolve("AndroidManifest.xml"),
                manifest.replace("${applicationId}", appPackage.group(1)).getBytes(StandardCharsets.UTF_8));
        run(link.toArray(new String[0]));

        Map<String, String> linked = symbols(target.resolve("R.txt"));
        for (Map.Entry<String, Path> library : libraryRs.entrySet()) {
            writeR(library.getKey(), symbols(library.getValue()), linked, target.resolve("generated-sources/r"));
        }
    }

    /** Maps "type name" to the rest of each R.txt line: "int 0x7f..." or "int[] { ... }". */
    private static Map<String, String> symbols(Path rTxt) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) {
                result.put(parts[1] + " " + parts[2], parts[0] + " " + parts[3]);
            }
        }
        return result;
    }

    private static void writeR(String pkg, Map<String, String> names, Map<String, String> linked, Path out)
            throws IOException {
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        String openType = null;
        for (String key : names.keySet()) {
            String value = linked.get(key);
            if (value == null) {
                continue;
            }
            String[] typeAndName = key.split(" ");
            if (!typeAndName[0].equals(openType)) {
                java.append(openType == null ? "" : "  }\n").append("  public static final class ")
                        .append(typeAndName[0]).append(" {\n");
                openType = typeAndName[0];
            }
            String[] typeAndValue = value.split(" ", 2);
            java.append("    public static ").append(typeAndValue[0]).append(' ').append(typeAndName[1])
                    .append(" = ").append(typeAndValue[1]).append(";\n");
        }
        java.append(openType == null ? "" : "  }\n").append("}\n");
        Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.write(file, java.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void unpackClasses(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        jars.add(aarDir.resolve("classes.jar"));
        if (Files.isDirectory(aarDir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(aarDir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            if (Files.exists(jar)) {
                unzip(jar, classes);
            }
        }
    }

    private static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                Path file = dir.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/") || !file.startsWith(dir)) {
                    continue;
                }
                Files.createDirectories(file.getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static List<String> readList(Path file) throws IOException {
        String text = read(file).trim();
        return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(java.io.File.pathSeparator)));
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("Failed: " + String.join(" ", command));
        }
    }
}
