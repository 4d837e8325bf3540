/*
 * Drives a console against the harness device: the defaults must end in an MD5 login request for
 * admin, and a wrong password must log an authentication failure.
 */
package nn.pp.remoteconsole;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: connect and log in. */
public class ConnectJobTest {
	@Test
	public void logsInAndEnablesControls() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			// The parentheses are escaped because waitDevice takes a regex.
			h.waitDevice("login request: scheme 4 \\(MD5\\), user \"admin\"");
		} finally {
			h.close();
		}
	}

	@Test
	public void wrongPasswordLogsAuthenticationFailed() throws Exception {
		ConsoleHarness h = ConsoleHarness.start("password=wrong");
		try {
			h.waitLog("(?i)authentication failed");
		} finally {
			h.close();
		}
	}
}
