/*
 * Left soft, two DOWNs and FIRE choose Feedback, which hands the feedback address with the current
 * session key appended to platformRequest and ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Program.*;

import java.util.Arrays;

import org.junit.Test;

import app.cache.store.ResourceManager;

public class FeedbackTest {
	@Test
	public void job12FeedbackRequestsTheAddressWithTheSessionKeyAndEnds() throws Exception {
		start("1.0.0");
		keys(LEFT_SOFT, DOWN, DOWN, FIRE);
		waitFor(Program::ended, "the MIDlet to end");
		assertEquals(Arrays.asList("http://wap.pocketon.example/index.php?c=show_feedback&key="
				+ ResourceManager.instance.sessionKey), platformRequests);
	}
}
