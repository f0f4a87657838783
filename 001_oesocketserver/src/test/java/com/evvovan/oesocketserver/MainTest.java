/*
 * Starts Main in a separate JVM, using this JVM's java binary and classpath, and checks that it
 * exits with status 1 and prints a licence error, both with no arguments and with "-i".
 */
package com.evvovan.oesocketserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MainTest {

	// runs Main as its own process from the built classes and gives what it printed; it must exit 1
	private static String runMain(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging standard error into standard output captures the messages on either stream.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 1, process.waitFor());
		return output;
	}

	@Test
	public void unlicensedServerStopsAtStart() throws Exception {
		assertTrue(runMain().startsWith("Error loading valid license."));
		assertTrue(runMain("-i").startsWith("Failed to load license"));
	}
}
