#!/usr/bin/env bash
# Regenerate the "androidx lock" block of pom.xml (run by hand after changing a version here).
cd "$(dirname "$0")/.."
python3 tools/androidx-lock.py \
  androidx.activity:activity-compose:1.11.0 \
  androidx.compose.runtime:runtime-android:1.11.4 \
  androidx.compose.ui:ui-android:1.11.4 \
  androidx.compose.foundation:foundation-android:1.11.4 \
  androidx.compose.material3:material3-android:1.4.0 \
  androidx.lifecycle:lifecycle-viewmodel-android:2.9.4 \
  androidx.media3:media3-exoplayer:1.8.0 \
  androidx.media3:media3-exoplayer-hls:1.8.0 \
  androidx.media3:media3-datasource:1.8.0 \
  androidx.media3:media3-common:1.8.0 \
  org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2 \
  --test \
  androidx.compose.ui:ui-test-junit4-android:1.11.4 \
  androidx.compose.ui:ui-test-manifest:1.11.4 \
  androidx.test:monitor:1.8.0 \
  org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.10.2 \
  androidx.test.espresso:espresso-idling-resource:3.7.0 > target/lock.xml
python3 - <<'PY'
import re
p = open("pom.xml").read()
lock = open("target/lock.xml").read()
p = re.sub(r"(<!-- BEGIN androidx lock[^\n]*\n).*?(    <!-- END androidx lock -->)", lambda m: m.group(1) + lock + m.group(2), p, flags=re.S)
open("pom.xml", "w").write(p)
PY
