/*
 * Turns the Maven-copied support library AARs into class files and resource folders, then packages
 * resources with aapt. main picks the step from args[0]. The unpack step fills target/aar with
 * each library's unpacked contents, and the aapt step reads target/aar for library res folders. So
 * unpack must run first, or aapt builds from the app's resources alone.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build helper run by Maven: "unpack target" unzips the support library AARs that Maven copied to
 * target/aars and puts their classes on the class paths; "aapt target framework.apk" makes R and
 * target/resources.ap_ from the app's and the libraries' resources.
 */
public class AndroidBuild {
    /**
     * Joined with ':' for --extra-packages, so aapt also writes an R class in each of these
     * library packages.
     */
    private static final String[] R_PACKAGES = {"android.support.v7.appcompat", "android.support.compat",
            "android.support.v7.recyclerview", "android.support.coordinatorlayout"};

    public static void main(String[] args) throws Exception {
        // args[1] is the target folder in both steps; args[2] is read only in the aapt step.
        File target = new File(args[1]);
        if ("unpack".equals(args[0])) {
            File mainAars = new File(target, "aars/main");
            unpackAll(mainAars, null, new File(target, "aar"), new File(target, "classes"));
            // Test AARs whose file name also appears among the main AARs are skipped, so shared
            // libraries are not unpacked a second time into test-classes.
            unpackAll(new File(target, "aars/test"), mainAars, new File(target, "aar-test"),
                    new File(target, "test-classes"));
        } else {
            runAapt(target, args[2]);
        }
    }

    /** Unpacks each AAR in aars, except those that also stand in skip (the main AARs). */
    private static void unpackAll(File aars, File skip, File unpacked, File classes) throws IOException {
        // listFiles gives null when the folder is missing, so a step with no AARs does nothing.
        File[] files = aars.listFiles();
        if (files == null) {
            return;
        }
        for (File aar : files) {
            if (skip != null && new File(skip, aar.getName()).exists()) {
                continue;
            }
            // For example, appcompat-v7.aar is unpacked into unpacked/appcompat-v7.
            File dir = new File(unpacked, aar.getName().replaceAll("\\.aar$", ""));
            unzip(aar, dir, null);
            List<File> jars = new ArrayList<>();
            jars.add(new File(dir, "classes.jar"));
            File[] libs = new File(dir, "libs").listFiles();
            if (libs != null) {
                for (File lib : libs) {
                    jars.add(lib);
                }
            }
            for (File jar : jars) {
                if (jar.isFile()) {
                    // Only .class entries are kept, from classes.jar and every jar in libs, all
                    // into one shared classes folder. A later jar's class replaces an earlier one
                    // with the same path.
                    unzip(jar, classes, ".class");
                }
            }
        }
    }

    private static void unzip(File zip, File dir, String suffix) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || (suffix != null && !entry.getName().endsWith(suffix))) {
                    continue;
                }
                Path out = dir.toPath().resolve(entry.getName()).normalize();
                Files.createDirectories(out.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void runAapt(File target, String frameworkApk) throws Exception {
        File rDir = new File(target, "generated-sources/r");
        rDir.mkdirs();
        List<String> cmd = new ArrayList<>();
        String[] head = {"aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res"};
        for (String s : head) {
            cmd.add(s);
        }
        File[] libs = new File(target, "aar").listFiles();
        if (libs != null) {
            // listFiles gives no set order, so sorting keeps the order of -S folders the same on
            // every run.
            java.util.Arrays.sort(libs);
            for (File lib : libs) {
                File res = new File(lib, "res");
                String[] content = res.list();
                // Libraries without a res folder, or with an empty one, add no -S option.
                if (content != null && content.length > 0) {
                    cmd.add("-S");
                    cmd.add(res.getPath());
                }
            }
        }
        // -m with -J writes R.java under package folders in generated-sources/r, and -I supplies
        // the framework resources to link against.
        String[] tail = {"-A", "src/main/assets", "-I", frameworkApk, "-F",
                new File(target, "resources.ap_").getPath(), "-m", "-J", rDir.getPath(),
                "--extra-packages", String.join(":", R_PACKAGES)};
        for (String s : tail) {
            cmd.add(s);
        }
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the Maven log, and a nonzero exit stops the build with
        // the full command in the message.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + cmd);
        }
    }
}
