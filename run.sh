#!/usr/bin/env bash
# Builds the runtime and starts the Eclipse IDE workbench with the plug-in and the stand-ins.
#   bash run.sh        starts the IDE on the workspace folder ./workspace
#   bash run.sh test   runs the tests inside the workbench on a new workspace; exits 0 or 1
# It needs a display; .ci/run gives it one with Xvfb.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q clean package
target=$PWD/runtime/target
bundles=
for jar in "$target"/bundles/*.jar; do
    name=$(unzip -p "$jar" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
    case "$name" in
        '' | org.eclipse.osgi | org.eclipse.equinox.launcher) continue ;;
        org.apache.felix.scr | org.eclipse.equinox.common | org.eclipse.equinox.event) start=@2:start ;;
        org.eclipse.core.runtime) start=@start ;;
        *) start= ;;
    esac
    bundles="$bundles${bundles:+,}reference\\:file\\:$jar$start"
done
mkdir -p "$target/configuration"
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "$bundles" > "$target/configuration/config.ini"
echo 'org.eclipse.ui.browser/browser-choice=0' > "$target/customization.ini"

# The launcher, unlike EclipseStarter alone, stops the framework and exits when the workbench closes.
run=(java -Dosgi.framework="file:$(echo "$target"/bundles/org.eclipse.osgi-*.jar)"
    -cp "$(echo "$target"/bundles/org.eclipse.equinox.launcher-*.jar)" org.eclipse.equinox.launcher.Main
    -configuration "$target/configuration" -clean -application org.eclipse.ui.ide.workbench -consoleLog
    -pluginCustomization "$target/customization.ini")
if [ "${1:-}" = test ]; then
    tests=$(cd tests/src/main/java && ls com/ti/ccstudio/errorparser/ui/*Test.java | sed 's/\.java$//; s#/#.#g' | paste -sd,)
    rm -rf "$target/test-workspace"
    # The workbench does not exit when it fails to start.
    exec timeout 900 "${run[0]}" -Derrorparser.tests="$tests" "${run[@]:1}" -data "$target/test-workspace"
fi
exec "${run[@]}" -data "$PWD/workspace"
