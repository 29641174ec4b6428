/*
 * Runs as one Robolectric test that prints results and asserts nothing. It makes a notification
 * record the direct body of an OutcomeSource, and an in-app-message record plus a second
 * notification record its indirect body. It then prints the first record's id and channel, the
 * source's JSON and string forms, and an IdentityToken's value.
 */
import domain.InfluenceChannel;
import identity.IdentityToken;
import influence.InfluenceRecord;
import influence.OutcomeBody;
import influence.OutcomeSource;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start of the influence and identity classes: builds an outcome source and prints what it gives. */
@RunWith(RobolectricTestRunner.class)
public class InfluenceExample {
    @Test
    public void run() throws Exception {
        InfluenceRecord opened = new InfluenceRecord("notif-42", InfluenceChannel.NOTIFICATION);
        InfluenceRecord shown = new InfluenceRecord("iam-7", InfluenceChannel.IN_APP_MESSAGE);
        // Both constructor arguments start null, so the source gets its bodies only from the
        // chained with calls.
        OutcomeSource source = new OutcomeSource(null, null)
                .withDirect(new OutcomeBody(Collections.singletonList(opened)))
                .withIndirect(new OutcomeBody(Arrays.asList(shown, new InfluenceRecord("notif-41", InfluenceChannel.NOTIFICATION))));
        System.out.println("record: " + opened.getInfluenceId() + " via " + opened.getChannel());
        System.out.println("toJson: " + source.toJson());
        System.out.println("toString: " + source);
        System.out.println("identity token: " + new IdentityToken("user-token-1").getValue());
    }
}
