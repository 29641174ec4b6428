package app.referral.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The share screen's channel list, handed on as the text of a list, e.g. "[9, 13, 2]". */
@RunWith(RobolectricTestRunner.class)
public class ShareButtonListTest {
    private static Bundle list(String shareBtnList) {
        Bundle bundle = new Bundle();
        bundle.putString("shareBtnList", shareBtnList);
        return bundle;
    }

    @Test
    public void readsChannelIdsFromTheListsTextAndRefusesOtherText() {
        ReferralViewBuilder builder = new ReferralViewBuilder(Robolectric.buildActivity(Activity.class).get());
        assertTrue(builder.readBundle(list("[9, 13, 2]")));
        assertEquals(Arrays.asList("9", "13", "2"), builder.getShareBtnList());
        assertTrue(builder.readBundle(list("[16]")));
        assertEquals(Arrays.asList("16"), builder.getShareBtnList());
        assertFalse(builder.readBundle(list("9, 13")));
        assertEquals(Arrays.asList("16"), builder.getShareBtnList());
        assertFalse(builder.readBundle(new Bundle()));
    }
}
