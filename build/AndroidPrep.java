import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The part of the Android Gradle plugin this Maven build needs, as one JDK-only program.
 * Maven runs it with exec-maven-plugin (`java build/AndroidPrep.java mode=... key=value ...`).
 *
 * mode=explode  (module android-deps, phase generate-resources)
 *   Every AAR that maven-dependency-plugin copied to aars= : classes.jar and libs/*.jar are extracted
 *   into classes= (the module's target/classes, which the reactor hands to the app as a class path
 *   entry); res/, assets/, AndroidManifest.xml and R.txt into work=/<repository path of the aar>/.
 *   AARs in testAars= go the same way into testClasses= (the module's test-jar).
 *   values*.xml files are rewritten where aapt2-only syntax would stop Debian's aapt (aapt1).
 *
 * mode=app  (module app, phase generate-sources)
 *   aapt compiles the app's res/ (first, so it wins) over every AAR's res/ against framework-res.apk
 *   and writes the app's R.java, R.txt and resources.ap_ (the binary resources Robolectric loads);
 *   then one R.java per library package, holding the symbols of that library's R.txt with the final
 *   ids from the app's R.txt.  With unshadeIn=/unshadeOut= it also rewrites a Kotlin compiler plugin
 *   jar built for kotlin-compiler-embeddable (org.jetbrains.kotlin.com.intellij.*) so that it loads
 *   into the unshaded kotlin-compiler that kotlin-maven-plugin runs.
 */
public class AndroidPrep {
    static final Pattern PACKAGE = Pattern.compile("<manifest[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL);
    static final Pattern PLUS_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");

    public static void main(String[] argv) throws Exception {
        Map<String, String> a = new LinkedHashMap<>();
        for (String s : argv) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
        switch (a.get("mode")) {
            case "explode": explodeAll(a); break;
            case "app": app(a); break;
            default: throw new IllegalArgumentException("mode=explode|app");
        }
    }

    // ------------------------------------------------------------------ mode=explode
    static void explodeAll(Map<String, String> a) throws IOException {
        Path aars = Paths.get(a.get("aars"));
        Path work = Paths.get(a.get("work"));
        int n = 0;
        for (Path aar : aars(aars)) {
            Path dest = work.resolve(aars.relativize(aar).toString().replaceAll("\\.aar$", ""));
            explode(aar, dest, Paths.get(a.get("classes")));
            n++;
        }
        int t = 0;
        if (a.containsKey("testAars")) {
            for (Path aar : aars(Paths.get(a.get("testAars")))) { explode(aar, null, Paths.get(a.get("testClasses"))); t++; }
        }
        System.out.println("[android-prep] exploded " + n + " AARs into " + a.get("classes") + ", " + t + " test AARs");
    }

    static List<Path> aars(Path d) throws IOException {
        if (!Files.isDirectory(d)) return List.of();
        try (Stream<Path> s = Files.walk(d)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** classes.jar and libs/*.jar -> classesDir; res/, assets/, AndroidManifest.xml, R.txt -> dest. */
    static void explode(Path aar, Path dest, Path classesDir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    extractJar(new ZipInputStream(zin), classesDir);
                } else if (dest != null && (n.startsWith("res/") || n.startsWith("assets/")
                        || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) {
                    byte[] b = zin.readAllBytes();
                    if (n.matches("res/values[^/]*/[^/]+\\.xml")) b = aapt1Values(b);
                    write(dest.resolve(n), b);
                }
            }
        }
    }

    static void extractJar(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            write(out.resolve(n), jar.readAllBytes());
        }
    }

    /**
     * AARs are built with aapt2; Debian's aapt is aapt1. aapt2-only forms seen in the values.xml of
     * androidx AARs are rewritten: {@code <id name=".."/>} becomes {@code <item type="id" name=".."/>}; in a
     * declare-styleable an attr listed twice is kept once, and an android: attr loses its format
     * (constraintlayout 2.0.1).
     */
    static byte[] aapt1Values(byte[] xml) throws IOException {
        try {
            javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            org.w3c.dom.Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            org.w3c.dom.Element root = doc.getDocumentElement();
            if (!root.getTagName().equals("resources")) return xml;
            boolean changed = false;
            for (org.w3c.dom.Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (!(c instanceof org.w3c.dom.Element)) continue;
                org.w3c.dom.Element el = (org.w3c.dom.Element) c;
                if (el.getTagName().equals("id")) {
                    org.w3c.dom.Element item = (org.w3c.dom.Element) doc.renameNode(el, null, "item");
                    item.setAttribute("type", "id");
                    c = item;
                    changed = true;
                } else if (el.getTagName().equals("declare-styleable")) {
                    Set<String> seen = new HashSet<>();
                    for (org.w3c.dom.Node x = el.getFirstChild(); x != null; ) {
                        org.w3c.dom.Node next = x.getNextSibling();
                        if (x instanceof org.w3c.dom.Element && ((org.w3c.dom.Element) x).getTagName().equals("attr")) {
                            org.w3c.dom.Element attr = (org.w3c.dom.Element) x;
                            String name = attr.getAttribute("name");
                            if (!seen.add(name)) {
                                el.removeChild(x);
                                changed = true;
                            } else if (name.startsWith("android:") && (attr.hasAttribute("format") || attr.hasChildNodes())) {
                                attr.removeAttribute("format");   // a framework attr is referenced, never redefined
                                while (attr.getFirstChild() != null) attr.removeChild(attr.getFirstChild());
                                changed = true;
                            }
                        }
                        x = next;
                    }
                }
            }
            if (!changed) return xml;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.xml.transform.TransformerFactory.newInstance().newTransformer()
                .transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IOException("cannot rewrite values xml", e);
        }
    }

    // ------------------------------------------------------------------ mode=app
    static void app(Map<String, String> a) throws Exception {
        if (a.containsKey("unshadeIn")) unshadeJar(Paths.get(a.get("unshadeIn")), Paths.get(a.get("unshadeOut")));

        // the libraries exploded by android-deps: res dirs, and package -> symbols of its R.txt
        Path work = Paths.get(a.get("work"));
        List<Path> resDirs = new ArrayList<>();
        Map<String, Set<String>> librarySymbols = new TreeMap<>();
        List<Path> libs;
        try (Stream<Path> s = Files.walk(work)) {
            libs = s.filter(p -> p.getFileName().toString().equals("AndroidManifest.xml")).map(Path::getParent)
                    .sorted().collect(Collectors.toList());
        }
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) resDirs.add(res);
            Path rTxt = lib.resolve("R.txt");
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = PACKAGE.matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
                if (!m.find()) throw new IllegalStateException("no package in " + lib);
                Set<String> syms = librarySymbols.computeIfAbsent(m.group(1), k -> new LinkedHashSet<>());
                for (String line : Files.readAllLines(rTxt)) {
                    String[] t = line.trim().split("\\s+");
                    if (t.length >= 3) syms.add(t[1] + " " + t[2]);
                }
            }
        }

        // aapt1 rejects a reference @id/x that comes before the @+id/x declaring it (aapt2 accepts it):
        // declare every @+id of the app and of the AARs up front, in a generated values file.
        Path out = Paths.get(a.get("out"));
        Path idsRes = out.resolve("generated-ids/res");
        writeIds(idsRes, Paths.get(a.get("res")), resDirs);
        // a library R class kept in the sources (keepR=package,...) is not generated a second time
        for (String pkg : a.getOrDefault("keepR", "").split(",")) librarySymbols.remove(pkg);

        Path rOut = Paths.get(a.get("rOut"));
        Path apk = out.resolve("resources.ap_");
        Files.createDirectories(rOut);
        List<String> cmd = new ArrayList<>(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", a.get("manifest"), "-S", a.get("res")));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.add("-S"); cmd.add(idsRes.toString());
        if (Files.isDirectory(Paths.get(a.get("assets")))) { cmd.add("-A"); cmd.add(a.get("assets")); }
        cmd.addAll(List.of("-I", a.get("frameworkRes"), "-J", rOut.toString(), "-F", apk.toString(),
                "--output-text-symbols", out.toString()));
        System.out.println("[android-prep] " + String.join(" ", cmd));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed with exit code " + p.exitValue());

        // One R class per library package, with only the symbols of the library's own R.txt and the
        // final ids aapt gave them (aapt's --extra-packages would copy all ~5000 symbols into every package).
        Map<String, String[]> table = new HashMap<>();
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            String[] t = line.trim().split("\\s+", 4);
            if (t.length == 4) table.put(t[1] + " " + t[2], new String[] {t[0], t[3]});
        }
        for (Map.Entry<String, Set<String>> lib : librarySymbols.entrySet()) writeR(rOut, lib.getKey(), lib.getValue(), table);
        // the app's own R under the other package names its code imports (extraR=a,b), with the same ids
        Matcher appPkg = PACKAGE.matcher(Files.readString(Paths.get(a.get("manifest"))));
        if (!appPkg.find()) throw new IllegalStateException("no package in the manifest");
        String appR = Files.readString(rOut.resolve(appPkg.group(1).replace('.', '/')).resolve("R.java"));
        for (String pkg : a.getOrDefault("extraR", "").split(",")) {
            if (pkg.isEmpty()) continue;
            String java = appR.replace("package " + appPkg.group(1) + ";", "package " + pkg + ";");
            write(rOut.resolve(pkg.replace('.', '/')).resolve("R.java"), java.getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("[android-prep] R classes for the app and " + librarySymbols.size() + " library packages");
    }

    static void writeIds(Path outRes, Path appRes, List<Path> resDirs) throws IOException {
        Set<String> ids = new TreeSet<>();
        List<Path> all = new ArrayList<>(resDirs);
        all.add(0, appRes);
        for (Path r : all) {
            try (Stream<Path> s = Files.walk(r)) {
                for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = PLUS_ID.matcher(Files.readString(f));
                    while (m.find()) ids.add(m.group(1));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        write(outRes.resolve("values/ids.xml"), sb.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    static void writeR(Path rOut, String pkg, Set<String> symbols, Map<String, String[]> table) throws IOException {
        Map<String, StringBuilder> byType = new TreeMap<>();
        List<String> missing = new ArrayList<>();
        for (String s : symbols) {
            String[] v = table.get(s);
            if (v == null) { missing.add(s); continue; }   // e.g. material 1.4.0 lists appcompat 1.1.0 drawables
            String[] tn = s.split(" ");
            byType.computeIfAbsent(tn[0], k -> new StringBuilder())
                  .append("    public static final ").append(v[0]).append(' ').append(tn[1]).append(" = ")
                  .append(v[0].equals("int[]") ? "new int[] " + v[1] : v[1]).append(";\n");
        }
        if (!missing.isEmpty()) System.out.println("[android-prep] " + pkg + ": " + missing.size()
                + " symbols of its R.txt are not in the final table, left out: " + missing);
        StringBuilder sb = new StringBuilder("/* generated by build/AndroidPrep.java from the library's R.txt */\n");
        sb.append("package ").append(pkg).append(";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : byType.entrySet()) {
            sb.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        }
        write(rOut.resolve(pkg.replace('.', '/')).resolve("R.java"), sb.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    static void write(Path f, byte[] b) throws IOException {
        Files.createDirectories(f.getParent());
        Files.write(f, b);
    }

    // ---- relocation of org.jetbrains.kotlin.com.intellij -> com.intellij in a compiler plugin jar ----
    static final String[][] MAP = {
        {"org/jetbrains/kotlin/com/intellij/", "com/intellij/"},
        {"org.jetbrains.kotlin.com.intellij.", "com.intellij."},
    };

    static void unshadeJar(Path in, Path out) throws IOException {
        Files.createDirectories(out.getParent());
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] b = zin.readAllBytes();
                if (e.getName().endsWith(".class")) b = unshadeClass(b);
                zo.putNextEntry(new ZipEntry(e.getName()));
                zo.write(b);
                zo.closeEntry();
            }
        }
    }

    /** Rewrites only the CONSTANT_Utf8 entries of the constant pool; the rest is copied byte for byte. */
    static byte[] unshadeClass(byte[] c) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(c));
        ByteArrayOutputStream bo = new ByteArrayOutputStream(c.length);
        DataOutputStream out = new DataOutputStream(bo);
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int n = in.readUnsignedShort();
        out.writeShort(n);
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: { String s = in.readUTF(); for (String[] m : MAP) s = s.replace(m[0], m[1]); out.writeUTF(s); break; }
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                default: throw new IOException("bad constant pool tag " + tag);
            }
        }
        in.transferTo(out);
        out.flush();
        return bo.toByteArray();
    }
}
