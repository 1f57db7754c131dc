#!/bin/bash
# Builds the launcher stand-in and runs a library program under it: process details, a message
# between two stand-ins that changes the receiver's debug level, the shutdown hook and a restart.
set -e
cd "$(dirname "$0")"
./build.sh
JAR=$(readlink -f ${1:-../../library/target/raldaro-common-1.0-SNAPSHOT.jar})
T=$(mktemp -d) L=target/launcher
trap 'rm -rf "$T"' EXIT
cat > "$T/Check.java" <<'JAVA'
import com.raldaro.common.launcher.*;
import com.raldaro.common.launcher.message.*;
import com.raldaro.common.log.*;
import com.raldaro.common.util.SysInfo;
import java.io.File;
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
echo "launcher stand-in: all checks passed"
