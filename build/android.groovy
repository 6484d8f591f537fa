// Build step for the Android parts that Maven can't do itself: unpacks each aar, points the artifact at its
// classes.jar, runs aapt over the app's and the aars' resources (R classes + app.ap_), adds stubs/ as a source
// root and writes Robolectric's test_config.properties.
def base = project.basedir
def target = new File(project.build.directory)
def gen = new File(target, "generated-sources/r")
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(target, "aars/${a.groupId}.${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        def zip = new java.util.zip.ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
        zip.close()
        new File(dir, "res").with { if (exists()) eachFileRecurse { f ->
            if (f.name.endsWith(".xml") && f.parentFile.name.startsWith("values")) {
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            }
        } }
    }
    a.file = new File(dir, "classes.jar")
    a.artifactHandler.addedToClasspath = true
    def res = new File(dir, "res")
    if (res.exists() && res.list().length > 0) {
        resDirs << res
        packages << (new File(dir, "AndroidManifest.xml").text =~ /package="([^"]+)"/)[0][1]
    }
}
gen.mkdirs()
def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", "$base/src/main/AndroidManifest.xml", "-S", "$base/src/main/res"]
resDirs.each { cmd += ["-S", it.path] }
cmd += ["-A", "$base/src/main/assets", "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-J", gen.path, "-F", "$target/app.ap_", "--extra-packages", packages.join(":")]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) {
    throw new RuntimeException("aapt failed: " + err)
}
new File(gen, "com/bravimex/apps/apeappscore/R.java").delete()
project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(base, "stubs").path)
def testClasses = new File(target, "test-classes/com/android/tools")
testClasses.mkdirs()
new File(testClasses, "test_config.properties").text =
        "android_resource_apk=$target/app.ap_\n" +
        "android_merged_manifest=$base/src/main/AndroidManifest.xml\n" +
        "android_merged_assets=$base/src/main/assets\n" +
        "android_custom_package=com.bravimex.apps.apeappscore\n"
