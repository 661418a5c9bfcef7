/*
 * Launcher that removes a stale RUNNING_PID file before passing the arguments to NettyServer.main.
 * The file is deleted if a system property forces it, if its first line is blank, or if Windows
 * tasklist shows no process with that PID; otherwise it is left in place. Errors during cleanup
 * are printed, and startup continues regardless.
 */
package com.talnolio.ls;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import play.core.enhancers.PropertiesEnhancer;
import play.core.server.NettyServer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class StartupWrapper {
  
  /**
   * Only checked for null, so any value, even an empty one, forces deletion.
   */
  private static final String KEY_FORCE_PIDFILE_DELETE = "rebel.ls.deletePidfile";
  /**
   * A relative path, so it resolves against the JVM's working directory.
   */
  private static File pidFile = new File("RUNNING_PID");
  
  public static void main(String[] args) {
    println("=============================== EXECUTING LICENSE SERCVER ===============================");
    try {
      cleanRunningPid();
    } catch (Exception e) {
      System.out.println("Exception while cleaning up the pid-file: ");
      e.printStackTrace();
    }
    System.out.println("Starting Netty server ..");
    NettyServer.main(args);
  }
  
  private static void cleanRunningPid() throws Exception {
    println("Checking if pidfile needs to be cleaned.. assuming it is at " + pidFile.getAbsolutePath());
    if (!pidFile.exists()) {
      println("No pidfile found.. skipping");
      return;
    }
    
    println("Old pidfile found");
    
    if (System.getProperty(KEY_FORCE_PIDFILE_DELETE) != null) {
      println("Pidfile deletion forced by JVM argument!");
      deletePidfile();
      return;
    }
    
    List<String> lines = FileUtils.readLines(pidFile, "UTF-8");
    // Only the trimmed first line is used; an empty file or a blank first line counts as invalid.
    String processId = lines.isEmpty() ? "" : lines.get(0);
    processId = processId.trim();
    if ("".equals(processId)) {
      println("Pidfile was empty or invalid!! Deleting it just in case.");
      deletePidfile();
      return;
    }
    println("PID value read from old pidfile is " + processId);
    println("Checking if the process is still alive...");
    boolean isProcessAlive = isProcessAlive(processId);
    if (!isProcessAlive) {
      println("My guess is that the process is dead .. deleting!");
      deletePidfile();
    } else {
      println("My guess is that the old process is ALIVE and I should not touch the pidfile..");
    }
  }
  
  /**
   * Hack to check whether process is still alive
   * @param pid process id to look for in the tasklist output
   */
  public static boolean isProcessAlive(String pid) throws Exception {
    List<String> processes = new ArrayList<String>();
    // The PID is inserted into a tasklist filter; /NH suppresses the header line. This relies on
    // the Windows tasklist command being available.
    String command = String.format("tasklist /NH /FI \"PID eq %s\"", pid);
    println("Executing command : " + command);
    Process p = Runtime.getRuntime().exec(command);
    String line;
    boolean pidProcessAlive = false;
    BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
    while ((line = input.readLine()) != null) {
      // The process counts as alive if any output line contains the PID text.
      if (line.contains(pid)) { // though	"No Task" don't contain PID  we have added additional check for safety.
        pidProcessAlive = true;
      }
      processes.add(line);// No Task is a valid Output and check later if get so!
    }
    input.close();
    
    println("------------------- OUTPUT FROM taskkill -------------------");
    for (String s : processes) {
      println(s);
    }
    println("------------------------------------------------------------");
    return pidProcessAlive;
  }
  
  private static void println(Object o) {
    System.out.println(o);
  }
  
  private static void deletePidfile() {
    // deleteQuietly reports failure as false instead of throwing, so startup still proceeds.
    boolean result = FileUtils.deleteQuietly(pidFile);
    if (!result) {
      println("Deleting pidfile somehow failed.. I guess you still have to remove it manually then");
    }
  }
}
