/*
 * Checks the JSON that OutcomeSource.toJson builds from a direct and an indirect OutcomeBody, each
 * body grouping its influence records into one array per channel.
 */
package influence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import domain.InfluenceChannel;
import java.util.Arrays;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutcomeSourceTest {
    @Test
    public void toJsonNestsBothBodiesAndLeavesOutANullOne() throws Exception {
        OutcomeBody direct = new OutcomeBody(Collections.singletonList(new InfluenceRecord("n1", InfluenceChannel.NOTIFICATION)));
        OutcomeBody indirect = new OutcomeBody(Arrays.asList(new InfluenceRecord("n2", InfluenceChannel.NOTIFICATION),
                new InfluenceRecord("m1", InfluenceChannel.IN_APP_MESSAGE), new InfluenceRecord("n3", InfluenceChannel.NOTIFICATION)));
        // Indirect holds n2, m1, n3: notification ids keep their order within their own array, so
        // n3 is at index 1 though it came third, and m1 goes to in_app_message.
        JSONObject json = new OutcomeSource(null, null).withDirect(direct).withIndirect(indirect).toJson();
        assertEquals("n1", json.getJSONObject("direct").getJSONArray("notification").getString(0));
        assertEquals("n3", json.getJSONObject("indirect").getJSONArray("notification").getString(1));
        assertEquals("m1", json.getJSONObject("indirect").getJSONArray("in_app_message").getString(0));

        // withIndirect(null) leaves the indirect key out; length 1 shows the constructor's two
        // nulls add no keys either.
        JSONObject onlyDirect = new OutcomeSource(null, null).withDirect(direct).withIndirect(null).toJson();
        assertFalse(onlyDirect.has("indirect"));
        assertEquals(1, onlyDirect.length());
    }
}
