// Resolves tools/deps.txt, unpacks AARs, runs aapt 1 and checks the app's R ids (called by gmavenplus in generate-sources)
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir, tgt = new File(project.build.directory), pkg = 'com.midador.svitlo'
def fw = '/usr/share/android-framework-res/framework-res.apk'
def deps = new File(base, 'tools/deps.txt').readLines().findAll { it.trim() && !it.startsWith('#') }.collect { it.trim().split(/\s+/) }
def rs = session.container.lookup(RepositorySystem)
def res = rs.resolveArtifacts(session.repositorySession, deps.collect { new ArtifactRequest(new org.eclipse.aether.artifact.DefaultArtifact(it[0]), project.remoteProjectRepositories, null) })
def h = new DefaultArtifactHandler('jar'); h.addedToClasspath = true
def arts = new LinkedHashSet(project.artifacts), aars = []
res.eachWithIndex { r, i ->
  def a = r.artifact, scope = deps[i].length > 1 ? deps[i][1] : 'compile'
  def add = { File f, String cl -> def d = new DefaultArtifact(a.groupId, a.artifactId, a.version, scope, 'jar', cl, h); d.file = f; arts << d }
  if (a.extension != 'aar') { add(a.file, null); return }
  def d = new File(tgt, "android/aar/${a.groupId}_${a.artifactId}_${a.version}")
  if (!d.exists()) {
    def tmp = new File(d.path + '.tmp'); tmp.deleteDir()
    new ZipFile(a.file).withCloseable { z -> z.entries().each { e -> def o = new File(tmp, e.name)
      if (e.directory) o.mkdirs() else { o.parentFile.mkdirs(); o.bytes = z.getInputStream(e).bytes } } }
    tmp.renameTo(d)
  }
  if (new File(d, 'classes.jar').exists()) add(new File(d, 'classes.jar'), null)
  new File(d, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.eachWithIndex { j, k -> add(j, "lib$k") }
  if (scope != 'test') aars << d
}
project.resolvedArtifacts = arts

def pf = new File(tgt, 'android/platform.txt')
if (!pf.exists()) {
  def p = new ProcessBuilder('aapt', 'dump', 'resources', fw).redirectErrorStream(true).start(), syms = []
  p.inputStream.eachLine { l -> def m = l =~ /spec resource 0x\w+ android:(\S+): flags=0x(\w+)/
    if (m.find() && (Long.parseLong(m.group(2), 16) & 0x40000000L)) syms << m.group(1) }
  if (p.waitFor() || !syms) throw new IllegalStateException('aapt dump of framework-res failed')
  pf.text = syms.join('\n')
}
def pub = pf.readLines() as Set
def ok = { String r -> r = r - ~/^\*/; pub.contains(r.contains('/') ? r : 'attr/' + r) }
def fmt = [lStar: 'float']
def clean = { String s ->
  s = s.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
  s = s.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { m, n -> ok(n) ? m : "<attr name=\"android_$n\" format=\"${fmt[n] ?: 'reference'}\"/>" }
  s = s.replaceAll(/(?s)<item\s+name="android:(\w+)"[^>]*?(\/>|>.*?<\/item>)/) { m, n, x -> ok(n) ? m : '' }
  s = s.replaceAll(/<(\w+)\b[^<>]*>\s*[@?](\*?android:[\w\/.]+)\s*<\/\1>/) { m, t, r -> ok(r - 'android:') ? m : '' }
  s = s.replaceAll(/\s+[\w:]+="[@?](\*?android:[\w\/.]+)"/) { m, r -> ok(r - 'android:') ? m : '' }
  s.replaceAll(/\s+android:(\w+)="[^"]*"/) { m, n -> ok(n) ? m : '' }
}
def copyRes = { File src, File dst ->
  src.eachFileRecurse(groovy.io.FileType.FILES) { f -> def o = new File(dst, src.toPath().relativize(f.toPath()).toString())
    o.parentFile.mkdirs(); if (f.name.endsWith('.xml')) o.text = clean(f.getText('UTF-8')) else o.bytes = f.bytes } }
def rdir = new File(tgt, 'android/res'), appRes = new File(base, 'src/main/res'), dirs = [], extra = []
new File(rdir, '000-app').deleteDir()
copyRes(appRes, new File(rdir, '000-app')); dirs << new File(rdir, '000-app')
aars.eachWithIndex { d, i ->
  def o = new File(rdir, String.format('%03d-%s', i + 1, d.name))
  if (!o.exists() && new File(d, 'res').list()) { def t = new File(o.path + '.tmp'); t.deleteDir(); copyRes(new File(d, 'res'), t); t.renameTo(o) }
  if (o.exists()) dirs << o
  def rt = new File(d, 'R.txt')
  if (rt.exists() && rt.length()) extra << (new File(d, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}
def man = new File(base, 'src/main/AndroidManifest.xml'), aman = new File(tgt, 'android/AndroidManifest.xml')
aman.text = clean(man.text)
def gen = new File(tgt, 'generated-sources/r'); gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', aman.path, '-I', fw,
  '-F', new File(tgt, 'resources.ap_').path, '-J', gen.path, '--extra-packages', extra.join(':')] + dirs.collectMany { ['-S', it.path] }
def p = new ProcessBuilder(cmd).redirectErrorStream(true).start(), out = p.inputStream.text
if (p.waitFor()) throw new IllegalStateException("aapt package failed:\n$out")
project.addCompileSourceRoot(gen.path)

def ids = { File f -> def m = [:], c = null
  f.eachLine { l -> def k = l =~ /class (\w+)/; if (k.find()) c = k.group(1)
    def v = l =~ /int (\w+)\s*=\s*(0x\w+);/; if (v.find()) m["$c/${v.group(1)}"] = v.group(2) }; m }
def held = [] as Set
appRes.eachFileRecurse(groovy.io.FileType.FILES) { f -> def t = f.parentFile.name.split('-')[0]
  if (t != 'values') held << t + '/' + f.name.replaceFirst(/\..*/, '')
  else (f.text =~ /<(\w+)\s([^>]*?)name="([^"]+)"/).each { m, e, a, n -> def ty = (a =~ /type="(\w+)"/) ; held << (ty.find() ? ty.group(1) : e) + '/' + n.replace('.', '_') } }
def agen = new File(gen, pkg.replace('.', '/') + '/R.java'), want = ids(agen)
agen.delete()
def bad = ids(new File(base, 'src/main/java/' + pkg.replace('.', '/') + '/R.java')).findAll { k, v -> k in held && want[k] != v }
if (bad) throw new IllegalStateException("R.java ids differ from aapt: ${bad.collect { k, v -> "$k $v!=${want[k]}" }}")

def tc = new File(tgt, 'test-classes/com/android/tools/test_config.properties'), assets = new File(tgt, 'android/assets')
tc.parentFile.mkdirs(); assets.mkdirs()
tc.text = "android_merged_manifest=${man.path}\nandroid_resource_apk=${new File(tgt, 'resources.ap_').path}\nandroid_merged_assets=${assets.path}\nandroid_custom_package=$pkg\n"
log.info("android: ${arts.size()} jars, ${dirs.size()} res dirs, ${extra.size()} R packages")
