// Android resource step of the Maven build (phase generate-sources), run as
//   java build/AndroidRes.java <hand-kept R.java> <aar list file>
// from the project's base directory. It needs only the JDK and Debian's aapt
// (+ android-framework-res). It does, in order:
//  1. every AAR in the list (written by dependency:build-classpath): classes.jar and
//     libs/*.jar unpacked into target/classes (so they are on every class path),
//     res/ kept for aapt, the package name read from its AndroidManifest.xml;
//  2. target/aapt/public/values/public.xml generated from the hand-kept R.java, so
//     aapt gives every resource the id R.java has (aapt fails on a name R.java has
//     and res lacks);
//  3. aapt package -> target/app-res.apk (the resource apk Robolectric loads) and
//     R.java for each AAR package (never for the app: its R stays hand-kept);
//  4. aapt (v1) insists that type 0x01 is "attr", but the hand-kept R has anim at
//     0x7f01xxxx: the anim type is compiled at a free slot and then swapped with attr
//     in resources.arsc, in every compiled XML in the apk and in the AARs' R.java;
//  5. the AARs' R.java compiled into target/classes.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidRes {
    static final Path TARGET = Paths.get("target");
    static final Path WORK = TARGET.resolve("aapt");
    static final Path CLASSES = TARGET.resolve("classes");
    static final Path APK = TARGET.resolve("app-res.apk");
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path handR = Paths.get(args[0]);
        Path aarList = Paths.get(args[1]);
        deleteTree(WORK);
        Files.createDirectories(CLASSES);

        // 1. AARs
        List<String> packages = new ArrayList<>();
        List<Path> aarRes = new ArrayList<>();
        String list = Files.exists(aarList) ? Files.readString(aarList).trim() : "";
        int n = 0;
        for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
            Path res = WORK.resolve("aar").resolve(String.valueOf(n++)).resolve("res");
            boolean hasRes = false;
            try (ZipFile z = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                        unjar(z.getInputStream(e), CLASSES);
                    } else if (name.startsWith("res/") && !e.isDirectory()) {
                        Path out = res.resolve(name.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] d = z.getInputStream(e).readAllBytes();
                        if (name.startsWith("res/values")) // aapt2's <id name=".."/> is <item type="id" ../> to aapt
                            d = new String(d, StandardCharsets.UTF_8).replaceAll("<id(\\s)", "<item type=\"id\"$1")
                                    .replace("</id>", "</item>").getBytes(StandardCharsets.UTF_8);
                        Files.write(out, d);
                        hasRes = true;
                    } else if (name.equals("AndroidManifest.xml")) {
                        String manifest = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(manifest);
                        if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                    }
                }
            }
            if (hasRes) aarRes.add(res);
        }

        // 2. public.xml from the hand-kept R.java
        Map<String, Integer> typeIds = new TreeMap<>();
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        List<String[]> entries = new ArrayList<>();
        String type = null;
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{");
        Pattern fld = Pattern.compile("\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
        for (String line : Files.readAllLines(handR)) {
            Matcher c = cls.matcher(line);
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            Matcher f = fld.matcher(line);
            if (type != null && !type.equals("styleable") && f.find()) {
                long id = Long.decode(f.group(2));
                entries.add(new String[] {type, f.group(1), String.valueOf(id)});
                typeIds.put(type, (int) ((id >> 16) & 0xff));
            }
        }
        // aapt wants attr at type 0x01: whatever R.java has there goes to a free slot for now
        int swap = 0;
        if (typeIds.containsValue(1) && !"attr".equals(key(typeIds, 1))) {
            swap = 2;
            while (typeIds.containsValue(swap)) swap++;
        }
        for (String[] e : entries) {
            long id = Long.parseLong(e[2]);
            if (swap != 0 && ((id >> 16) & 0xff) == 1) id = (id & 0xff00ffffL) | ((long) swap << 16);
            pub.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", e[0], e[1], id));
        }
        pub.append("</resources>\n");
        Path pubDir = WORK.resolve("public/values");
        Files.createDirectories(pubDir);
        Files.writeString(pubDir.resolve("public.xml"), pub);

        // Framework attributes newer than Debian's framework-res.apk (API 29) that AARs use
        // (aapt: "unable to find attribute android:X"): a tiny "android" package declaring them
        // with their real ids, from  javap -constants -cp <android-all jar> 'android.R$attr'.
        Path fwx = WORK.resolve("fw-extra");
        Files.createDirectories(fwx.resolve("res/values"));
        Files.writeString(fwx.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(fwx.resolve("res/values/attrs.xml"), "<resources>\n"
                + "  <attr name=\"lStar\" format=\"float\"/><public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n"
                + "</resources>\n");
        run("aapt", "package", "-f", "-x", "-M", fwx.resolve("AndroidManifest.xml").toString(),
                "-S", fwx.resolve("res").toString(), "-F", WORK.resolve("fw-extra.apk").toString());

        // 3. aapt
        Path gen = WORK.resolve("gen");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", WORK.resolve("fw-extra.apk").toString(), "-I", FRAMEWORK,
                "-F", APK.toString(), "-J", gen.toString(), "-0", "", "-S", "src/main/res", "-S", pubDir.getParent().toString()));
        for (Path r : aarRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        run(cmd.toArray(new String[0]));

        // the app's own R from aapt is not used: the hand-kept one is
        Matcher pm = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(Paths.get("src/main/AndroidManifest.xml")));
        if (pm.find()) deleteTree(gen.resolve(pm.group(1).replace('.', '/')));
        List<Path> rJavas;
        try (Stream<Path> s = Files.walk(gen)) { rJavas = s.filter(p -> p.endsWith("R.java")).collect(Collectors.toList()); }
        // a package whose R is kept by hand in src/main/java (androidx.viewpager) keeps that one copy
        rJavas.removeIf(p -> Files.exists(Paths.get("src/main/java").resolve(gen.relativize(p))));

        // 4. swap the types at 0x01 and `swap`
        if (swap != 0) {
            new TypeSwap(1, swap).apk(APK);
            Pattern hex = Pattern.compile("0x7f([0-9a-f]{2})([0-9a-f]{4})");
            for (Path r : rJavas) {
                final int s = swap;
                String src = hex.matcher(Files.readString(r)).replaceAll(m -> {
                    int t = Integer.parseInt(m.group(1), 16);
                    return String.format("0x7f%02x%s", t == 1 ? s : t == s ? 1 : t, m.group(2));
                });
                Files.writeString(r, src);
            }
        }

        // 5. compile the AARs' R classes
        if (!rJavas.isEmpty()) {
            List<String> jc = new ArrayList<>(List.of("-d", CLASSES.toString(), "-nowarn", "--release", "8"));
            rJavas.forEach(p -> jc.add(p.toString()));
            int rc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, jc.toArray(new String[0]));
            if (rc != 0) throw new IllegalStateException("javac of R classes failed");
        }
        System.out.printf("[android-res] %d AARs (%d with res), %d R classes, %s%s%n", n, aarRes.size(),
                rJavas.size(), APK, swap != 0 ? ", type 0x01<->0x" + Integer.toHexString(swap) : "");
    }

    static String key(Map<String, Integer> m, int v) {
        return m.entrySet().stream().filter(e -> e.getValue() == v).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
            Path out = dir.resolve(e.getName()).normalize();
            if (!out.startsWith(dir)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // aapt warns about the second "android" package (fw-extra.apk) on every lookup: harmless
            r.lines().filter(l -> !l.contains("ResourceType W")).forEach(System.out::println);
        }
        if (p.waitFor() != 0) throw new IllegalStateException("failed (" + p.exitValue() + "): " + String.join(" ", cmd));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    /** Swaps two type ids (0x7fAA.... <-> 0x7fBB....) in an apk made by aapt. */
    static final class TypeSwap {
        final int a, b;
        TypeSwap(int a, int b) { this.a = a; this.b = b; }

        int id(int v) {
            if ((v >>> 24) != 0x7f) return v;
            int t = (v >> 16) & 0xff;
            return t == a ? (v & 0xff00ffff) | (b << 16) : t == b ? (v & 0xff00ffff) | (a << 16) : v;
        }

        void apk(Path apk) throws IOException {
            Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
            try (ZipFile in = new ZipFile(apk.toFile());
                 ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
                for (ZipEntry e : Collections.list(in.entries())) {
                    byte[] d = in.getInputStream(e).readAllBytes();
                    String name = e.getName();
                    java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(d).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    if (name.equals("resources.arsc")) table(bb);
                    else if (name.endsWith(".xml") && !name.startsWith("res/raw") && d.length >= 8
                            && bb.getShort(0) == 0x0003) xml(bb);
                    ZipEntry o = new ZipEntry(name);
                    if (e.getMethod() == ZipEntry.STORED) {
                        CRC32 crc = new CRC32();
                        crc.update(d);
                        o.setMethod(ZipEntry.STORED);
                        o.setSize(d.length);
                        o.setCompressedSize(d.length);
                        o.setCrc(crc.getValue());
                    }
                    out.putNextEntry(o);
                    out.write(d);
                    out.closeEntry();
                }
            }
            Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
        }

        void value(java.nio.ByteBuffer bb, int at) { // Res_value at `at`
            int dataType = bb.get(at + 3) & 0xff;
            if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08)
                bb.putInt(at + 4, id(bb.getInt(at + 4)));
        }

        void table(java.nio.ByteBuffer bb) {
            for (int pos = bb.getShort(2) & 0xffff; pos < bb.limit(); pos += bb.getInt(pos + 4)) {
                if ((bb.getShort(pos) & 0xffff) == 0x0200) pkg(bb, pos);
            }
        }

        void pkg(java.nio.ByteBuffer bb, int p) {
            int header = bb.getShort(p + 2) & 0xffff, size = bb.getInt(p + 4);
            // type names: string i is type i+1
            int ts = p + bb.getInt(p + 8 + 4 + 256);
            int offsets = ts + (bb.getShort(ts + 2) & 0xffff);
            int ia = offsets + 4 * (a - 1), ib = offsets + 4 * (b - 1);
            int sa = bb.getInt(ia);
            bb.putInt(ia, bb.getInt(ib));
            bb.putInt(ib, sa);
            for (int c = p + header; c < p + size; c += bb.getInt(c + 4)) {
                int t = bb.getShort(c) & 0xffff;
                if (t == 0x0202 || t == 0x0201) { // typeSpec / type: id byte
                    int tid = bb.get(c + 8) & 0xff;
                    bb.put(c + 8, (byte) (tid == a ? b : tid == b ? a : tid));
                }
                if (t != 0x0201) continue;
                if ((bb.get(c + 9) & 0x01) != 0) throw new IllegalStateException("sparse type not expected from aapt");
                int count = bb.getInt(c + 12), start = c + bb.getInt(c + 16), idx = c + (bb.getShort(c + 2) & 0xffff);
                for (int i = 0; i < count; i++) {
                    int off = bb.getInt(idx + 4 * i);
                    if (off == -1) continue;
                    int e = start + off, esize = bb.getShort(e) & 0xffff, flags = bb.getShort(e + 2) & 0xffff;
                    if ((flags & 0x0001) != 0) { // map entry: parent, count, maps
                        bb.putInt(e + 8, id(bb.getInt(e + 8)));
                        int maps = bb.getInt(e + 12);
                        for (int m = 0, at = e + esize; m < maps; m++, at += 12) {
                            bb.putInt(at, id(bb.getInt(at)));
                            value(bb, at + 4);
                        }
                    } else {
                        value(bb, e + esize);
                    }
                }
            }
        }

        void xml(java.nio.ByteBuffer bb) {
            for (int c = bb.getShort(2) & 0xffff; c < bb.limit(); c += bb.getInt(c + 4)) {
                int t = bb.getShort(c) & 0xffff, header = bb.getShort(c + 2) & 0xffff, size = bb.getInt(c + 4);
                if (t == 0x0180) { // resource map: attribute ids
                    for (int at = c + header; at < c + size; at += 4) bb.putInt(at, id(bb.getInt(at)));
                } else if (t == 0x0102) { // start element: attributes' typed values
                    int ext = c + header;
                    int start = bb.getShort(ext + 8) & 0xffff, asize = bb.getShort(ext + 10) & 0xffff;
                    int count = bb.getShort(ext + 12) & 0xffff;
                    for (int i = 0; i < count; i++) value(bb, ext + start + i * asize + 12);
                } else if (t == 0x0104) { // cdata
                    value(bb, c + header + 4);
                }
            }
        }
    }
}
