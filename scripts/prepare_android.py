#!/usr/bin/env python3
"""Android steps of the Maven build (run at generate-sources; Maven itself puts no AAR on a class path).

1. Unzips each AAR that maven-dependency-plugin copied: classes.jar and libs/*.jar go into
   target/classes (test AARs into target/test-classes), res/ and R.txt are kept for aapt.
2. Drops from the com.android.support AARs' values each attr that another AAR declares too
   (aapt 1 refuses an attr declared twice).
3. Runs aapt: R for the app, the AppSentry package and each AAR package, and the resource apk.
4. Writes Robolectric's test_config.properties.
5. Compiles the C files under stubs/ into target/native/lib<name>.so.
--res-only runs step 3 alone.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.quavitec.privacy'  # R's package; the manifest's package is the application id
EXTRA_PACKAGES = ['com.quavitec.intelligent.privacy.sentinel']


def unpack(aar_dir, classes_dir):
    libs = []
    for aar in sorted(glob.glob(os.path.join(TARGET, aar_dir, '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, aar_dir + '-unpacked', name)
        if not os.path.isdir(out) or os.path.getmtime(out) < os.path.getmtime(aar):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/')])
        libs.append((name, out))
    return libs


ATTR = re.compile(r'<attr\b([^>]*?)(/>|>.*?</attr>)', re.S)


def attr_name(m):
    return re.search(r'name="([^"]+)"', m.group(1)).group(1)


def is_declaration(m):
    return 'format=' in m.group(1) or m.group(2) != '/>'


def declared_attrs(res_dir):
    names = set()
    for f in glob.glob(os.path.join(res_dir, 'values*', '*.xml')):
        names.update(attr_name(m) for m in ATTR.finditer(open(f, encoding='utf-8').read()) if is_declaration(m))
    return names


def strip_support_attrs(libs):
    others = set()
    for name, out in libs:
        if not is_support(name) and os.path.isdir(os.path.join(out, 'res')):
            others |= declared_attrs(os.path.join(out, 'res'))
    for name, out in libs:
        if not is_support(name):
            continue
        for f in glob.glob(os.path.join(out, 'res', 'values*', '*.xml')):
            text = open(f, encoding='utf-8').read()
            parts = re.split(r'(<declare-styleable.*?</declare-styleable>)', text, flags=re.S)
            for i, part in enumerate(parts):
                inside = part.startswith('<declare-styleable')
                parts[i] = ATTR.sub(lambda m: m.group(0) if attr_name(m) not in others or not is_declaration(m)
                                    else ('<attr name="%s"/>' % attr_name(m) if inside else ''), part)
            new = ''.join(parts)
            if new != text:
                open(f, 'w', encoding='utf-8').write(new)


def is_support(name):
    return name.startswith('com.android.support') or name.startswith('android.arch')


def aar_package(out):
    manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def run_aapt(libs):
    res_dirs = [os.path.join(BASE, 'src/main/res')]
    packages = list(EXTRA_PACKAGES)
    ordered = [l for l in libs if not is_support(l[0])] + [l for l in libs if is_support(l[0])]
    for name, out in ordered:
        if os.path.isdir(os.path.join(out, 'res')):
            res_dirs.append(os.path.join(out, 'res'))
        rtxt = os.path.join(out, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = aar_package(out)
            if pkg not in packages and pkg != APP_PACKAGE:
                packages.append(pkg)
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(BASE, 'src/main/AndroidManifest.xml')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(BASE, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '--custom-package', APP_PACKAGE, '--extra-packages', ':'.join(packages), '-J', gen,
            '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(cmd, check=True, stdout=subprocess.DEVNULL)


def write_test_config():
    folder = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(BASE, 'src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


def compile_native(java_home):
    out = os.path.join(TARGET, 'native')
    os.makedirs(out, exist_ok=True)
    for c in glob.glob(os.path.join(BASE, 'stubs', '**', '*.c'), recursive=True):
        lib = os.path.join(out, 'lib%s.so' % os.path.splitext(os.path.basename(c))[0])
        subprocess.run(['gcc', '-shared', '-fPIC', '-O2', '-pthread', '-I' + os.path.join(java_home, 'include'),
                        '-I' + os.path.join(java_home, 'include', 'linux'), c, '-o', lib], check=True)


def main():
    java_home = sys.argv[sys.argv.index('--java-home') + 1] if '--java-home' in sys.argv else os.environ.get('JAVA_HOME', '')
    if '--res-only' in sys.argv:
        libs = [(os.path.basename(d), d) for d in sorted(glob.glob(os.path.join(TARGET, 'aar-unpacked', '*')))]
        run_aapt(libs)
        return
    libs = unpack('aar', os.path.join(TARGET, 'classes'))
    unpack('test-aar', os.path.join(TARGET, 'test-classes'))
    strip_support_attrs(libs)
    run_aapt(libs)
    write_test_config()
    compile_native(java_home)


if __name__ == '__main__':
    main()
