package com.weldavia.android;

import android.content.Context;
import android.util.Log;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.RootToolsException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Builds iptables nat rules and runs them through a root shell with RootTools.
 */
public class NetManager {

	/**
	 * Uses MainActivity's tag, so these messages appear under that activity's tag.
	 */
	private static final String TAG = Utils.getTag(MainActivity.class);

	/**
	 * Every fragment starts and ends with a space, so plain concatenation always separates the
	 * arguments.
	 */
	private static final String s_nat = " -t nat ";
	private static final String s_opt_uid_owner = " -m owner --uid-owner ";
	private static final String s_opt_redirect_80 = " -A OUTPUT -p tcp --dport 80 -j REDIRECT --to-ports ";
	private static final String s_opt_redirect_8080 = " -A OUTPUT -p tcp --dport 8080 -j REDIRECT --to-ports ";
	private static final String s_opt_redirect_all = " -A OUTPUT -p tcp -j REDIRECT --to-ports ";
	private static final String s_opt_return = " -A OUTPUT -p tcp -j RETURN ";
	private static final String s_opt_block_app = " -A OUTPUT -p tcp -j DROP ";

	private static int DEFAULT_TIMEOUT = 3000;

	private static String s_iptables = "iptables ";

	public boolean initNetManager(Context context) {
		try {
			Log.d(TAG, "angela get root permission.");

			// Newline-separated commands run in one shell call, and their output lines are scanned
			// together.
			String cmd = "iptables --version\n" + "iptables -L -t nat -n\n";

			List<String> sh = RootTools.sendShell(cmd, DEFAULT_TIMEOUT);
			boolean t_output_type = false;
			boolean t_iptables_type = false;
			for (String s : sh) {
				if (s.contains("OUTPUT"))
					t_output_type = true;
				if (s.contains("v1.4."))
					t_iptables_type = true;
			}

			// The system iptables is used only when the output shows both an OUTPUT chain and a
			// v1.4. version string.
			if (t_output_type && t_iptables_type) {
				s_iptables = "iptables";
				return true;
			}

			// fall back to the bundled iptables binary
			File s_iptables_path = context.getFileStreamPath("iptables");
			if (!s_iptables_path.exists()) {
				throw new FileNotFoundException("No iptables executable");
			}

			String iptablesPath = s_iptables_path.getAbsolutePath();
			// Mode 700 lets the owner execute the binary.
			RootTools.sendShell("chmod 700 " + iptablesPath, DEFAULT_TIMEOUT);

			cmd = iptablesPath + " --version\n" + iptablesPath + " -L -t nat -n\n";

			sh = RootTools.sendShell(cmd, DEFAULT_TIMEOUT);

			// The bundled binary has to show both on its own.
			t_output_type = t_iptables_type = false;
			for (String s : sh) {
				if (s.contains("OUTPUT"))
					t_output_type = true;
				if (s.contains("v1.4."))
					t_iptables_type = true;
			}
			if (!(t_output_type && t_iptables_type))
				return false;

			// The field is static, so every NetManager instance uses this binary afterwards.
			s_iptables = iptablesPath;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "angela check root permission failed.", e);
			return false;
		}
	}

	// 处理应用的http代理。
	public int net_manager_hook_app_80_port(String user_id, int port) {
		// For user_id "10057" and port 8123 this builds "iptables  -t nat  -m owner --uid-owner
		// 10057 -A OUTPUT -p tcp --dport 80 -j REDIRECT --to-ports 8123".
		String iptable_cmd = s_iptables + s_nat + s_opt_uid_owner + user_id + s_opt_redirect_80 + String.valueOf(port);

		try {

			// These methods always return 0. Shell failures are only printed.
			RootTools.sendShell(iptable_cmd, DEFAULT_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RootToolsException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return 0;
	}

	public int net_manager_hook_app_8080_port(String user_id, int port) {
		String iptable_cmd = s_iptables + s_nat + s_opt_uid_owner + user_id + s_opt_redirect_8080 + String.valueOf(port);

		try {

			RootTools.sendShell(iptable_cmd, DEFAULT_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RootToolsException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return 0;
	}

	// 处理应用的所有协议代理
	public int net_manager_hook_app_allport(String user_id, int port) {
		String iptable_cmd = s_iptables + s_nat + s_opt_uid_owner + user_id + s_opt_redirect_all + String.valueOf(port);

		try {

			RootTools.sendShell(iptable_cmd, DEFAULT_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RootToolsException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return 0;
	}

	// 让某个app的连接绕过代理。
	public int net_manager_bypass_app(String user_id) {
		// -A appends to the chain, so this RETURN only exempts the uid from redirect rules
		// appended after it.
		String iptable_cmd = s_iptables + s_nat + s_opt_uid_owner + user_id + s_opt_return;

		try {

			RootTools.sendShell(iptable_cmd, DEFAULT_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RootToolsException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return 0;
	}

	// 阻止应用联网。
	public int net_manager_block_app(String user_id) {
		String iptable_cmd = s_iptables + s_nat + s_opt_uid_owner + user_id + s_opt_block_app;

		try {

			RootTools.sendShell(iptable_cmd, DEFAULT_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RootToolsException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return 0;
	}



	/**
	 * These rules match every uid. Being appended, they take effect only for traffic that earlier
	 * per-uid rules did not already handle.
	 */
	public int net_manager_hook_all_app_http_port(int port80, int port8080) {
		String iptable_cmd = s_iptables + s_nat + s_opt_redirect_80 + String.valueOf(port80);

		try {

			RootTools.sendShell(iptable_cmd, DEFAULT_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RootToolsException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		iptable_cmd = s_iptables + s_nat + s_opt_redirect_8080 + String.valueOf(port8080);

		try {

			RootTools.sendShell(iptable_cmd, DEFAULT_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RootToolsException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return 0;
	}

	public int net_manager_clean_nat_table() {
		// -F flushes every chain in the nat table, including rules not added by this class.
		String iptable_cmd = s_iptables + s_nat + " -F ";

		try {

			RootTools.sendShell(iptable_cmd, DEFAULT_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RootToolsException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Returns null on failure, so callers must check for it.
	 */
	public List<String> net_manager_get_nat_table() {
		String iptable_cmd = s_iptables + s_nat + " --list ";

		try {
			return RootTools.sendShell(iptable_cmd, DEFAULT_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RootToolsException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return null;
	}
}
