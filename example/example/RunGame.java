package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Plays the game under Robolectric (Android's host here) against the SDK server stand-in, which
 * GamePlay starts inside Robolectric's class loader.
 */
public class RunGame {

	public static void main(String[] args) throws Exception {
		Result result = JUnitCore.runClasses(GamePlay.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit code is 0 only when every test passed, and 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
