/*
 * The start: the Android host that runs the game on the JVM (stubs/host). It plays Android for the
 * game with Robolectric: GameStartRun creates GameActivity through its lifecycle in an 800x480
 * landscape window, hands the GL view its surface, runs the main looper while the GL thread draws,
 * plays the user from input lines and prints what the user would notice outside the GL picture.
 *
 * usage: java ... com.fenrelio.speedx.GameStart [input file, or - for standard input]
 * (README, section Start). The input may also be named by the system property start.input.
 */
package com.fenrelio.speedx;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs GameStartRun once through JUnit, prints each failure's trace and exits the JVM with 1 if
 * anything failed, else 0.
 */
public final class GameStart
{
	private GameStart()
	{
	}

	public static void main(String[] args)
	{
		if (args.length > 0)
		{
			System.setProperty("start.input", args[0]);
		}
		// Robolectric's native graphics (for screenshots that show the windows) ship for x86-64 only
		String arch = System.getProperty("os.arch");
		System.setProperty("robolectric.graphicsMode", "amd64".equals(arch) || "x86_64".equals(arch) ? "NATIVE" : "LEGACY");
		Result result = new JUnitCore().run(GameStartRun.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println("host: the game stopped with an error:");
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
