#!/bin/bash
# Builds the launcher stand-in and runs a library program under it: process details, a message
# between two stand-ins that changes the receiver's debug level, the shutdown hook, a restart,
# --build-info, the support bundle's launcher and platform sections, and commands run through
# ProcessRunner and the process runner stand-in.
set -e
cd "$(dirname "$0")"
JAR=$(readlink -f ${1:-../../library/target/raldaro-common-1.0-SNAPSHOT.jar})
./build.sh "$JAR"
T=$(mktemp -d) L=target/launcher
trap 'rm -rf "$T"' EXIT
cat > "$T/Check.java" <<'JAVA'
import com.raldaro.common.launcher.*;
import com.raldaro.common.launcher.message.*;
import com.raldaro.common.launcher.runner.*;
import com.raldaro.common.log.*;
import com.raldaro.common.support.collectors.*;
import com.raldaro.common.util.SysInfo;
import java.io.*;
import java.util.List;
import java.util.concurrent.TimeUnit;
public class Check {
  static void check(boolean ok, String what) { if (!ok) throw new AssertionError(what); }
  public static void main(String[] a) throws Exception {
    String state = ProcessInfo.getStateLocation();
    if (a[0].equals("recv")) {
      LogManager.getInstance().configure();
      MessageHandler.addListener((m, handled) -> m.getType() != 10001 ? null
          : new Message(10002, ("level " + DebugLevel.getDefaultDebugLevel()).getBytes()));
      new File(state, "ready").createNewFile();
      for (int i = 0; i < 600 && !new File(state, "done").exists(); i++) Thread.sleep(100);
    } else if (a[0].equals("send")) {
      check(ProcessInfo.getPid() == ProcessHandle.current().pid() && ProcessInfo.getName().equals("send")
          && ProcessInfo.getUserVMOptions()[0].equals("-Dx=y") && SysInfo.getTotalPhysicalMemory() > 0, "details");
      ProcessInfo.setProcessTitle("checked");
      check(ProcessInfo.getProcessTitle().equals("checked"), "title");
      check(ProcessInfo.isLauncherRunning("recv", state) && !ProcessInfo.isLauncherRunning("none", state), "running");
      check(MessageHandler.sendMessage("recv", state, new Message(15, "3".getBytes())).getType() == 2, "level set");
      check(MessageHandler.sendMessage("recv", state, new Message(10001, null)).getDataAsString().equals("level 3"), "reply");
    } else if (a[0].equals("exec")) {
      for (int i = 0; i < 20; i++) { // the runner may have sent everything before the streams are asked for
        LauncherProcess p = ProcessRunner.exec("sh", "/bin/sh", List.of("/bin/sh", "-c", "echo out; echo err >&2; exit 3"), null, null);
        String text = new String(p.getStdout().readAllBytes());
        check(p instanceof ProcessNativeImpl && p.waitFor() == 3 && text.contains("out\n") && text.contains("err\n"), "exit code, merged output");
      }
      LauncherProcess cat = ProcessRunner.exec("cat", "/bin/cat", List.of("cat"), null, null);
      cat.getStdin().write("in\n".getBytes());
      cat.getStdin().close();
      check(new String(cat.getStdout().readAllBytes()).equals("in\n") && cat.waitFor() == 0, "stdin");
      LauncherProcess sleep = ProcessRunner.exec("sleep", "/bin/sleep", List.of("sleep", "60"), null, null);
      sleep.destroy();
      check(sleep.waitFor(30, TimeUnit.SECONDS) == 143, "destroy");
      try {
        ProcessRunner.exec("none", "/no/such/command", List.of("none"), null, null);
        check(false, "no such command");
      } catch (IOException expected) {
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new LauncherCollector().collect(out, null);
      new PlatformInfoCollector().collect(out, null);
      String ram = out.toString().replaceAll("(?s).*Total RAM \\(Mb\\): (\\d+).*", "$1");
      check(out.toString().contains("[exit code]: 0") && out.toString().contains("launcher stand-in") && Long.parseLong(ram) > 0 && Long.parseLong(ram) < 1L << 24, "launcher and platform sections");
    } else if (a[0].equals("hook")) {
      ShutdownHook.addShutdownHook();
      System.exit(0);
    } else if (new File(state, "restarted").createNewFile()) {
      check(RestartHook.restartAtExit(), "restart");
    } else {
      new File(state, "again").createNewFile();
    }
  }
}
JAVA
javac -cp "$JAR" -d "$T" "$T/Check.java"
run() { "$L" --name "$1" --state "$T/state" -J-Dx=y -cp "$JAR:$T" Check "$1"; }
run recv &
for i in $(seq 300); do test -e "$T/state/ready" && break; sleep 0.2; done
run send
touch "$T/state/done"
wait $!
run hook
test ! -e "$T/state/hook.sock"
run restart
for i in $(seq 50); do sleep 0.2; test -e "$T/state/again" && flock -n "$T/state/restart.lock" true && break; done
test -e "$T/state/again"
"$L" --name QcnProcessRunner --state "$T/state" -cp "$JAR:target/classes" QcnProcessRunner exec > "$T/runner.log" 2>&1 &
RUNNER=$!
trap 'kill $RUNNER; rm -rf "$T"' EXIT
for i in $(seq 300); do grep -q serving "$T/runner.log" && break; sleep 0.2; done
timeout 120 "$L" --name exec --state "$T/state" -J-Dquest.common.process-runner=true -cp "$JAR:$T" Check exec
echo "launcher stand-in: all checks passed"
