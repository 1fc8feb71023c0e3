/*
 * Stand-in for the RootTools root shell library (not served by any registry here), with the
 * members the app calls. It runs the commands in a real sh; root is what this process has: "su"
 * on the PATH and a shell running as uid 0. See README.md, "Stand-ins".
 */
package com.stericson.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RootTools {

	public static boolean isRootAvailable() {
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			if (new File(dir, "su").canExecute())
				return true;
		}
		return false;
	}

	public static boolean isAccessGiven() {
		try {
			List<String> id = sendShell("id -u", 3000);
			return !id.isEmpty() && id.get(0).trim().equals("0");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Runs the newline-separated commands in one shell and returns its output lines. Commands that
	 * outlast the timeout are left running, as in a root shell, and TimeoutException is thrown.
	 */
	public static List<String> sendShell(String command, int timeout)
			throws IOException, RootToolsException, TimeoutException {
		Process shell = new ProcessBuilder("sh").redirectErrorStream(true).start();
		OutputStream in = shell.getOutputStream();
		in.write((command + "\n").getBytes());
		in.close();
		final List<String> lines = new ArrayList<String>();
		final BufferedReader out = new BufferedReader(new InputStreamReader(shell.getInputStream()));
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null; ) {
						synchronized (lines) {
							lines.add(line);
						}
					}
				} catch (IOException e) {
					// the shell went away
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
		try {
			if (!shell.waitFor(timeout, TimeUnit.MILLISECONDS))
				throw new TimeoutException("shell still running after " + timeout + " ms: " + command);
			reader.join(timeout);
		} catch (InterruptedException e) {
			throw new RootToolsException("interrupted: " + command);
		}
		synchronized (lines) {
			return new ArrayList<String>(lines);
		}
	}
}
