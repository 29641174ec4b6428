/*
 * Round-trips request models through an Android Parcel under Robolectric and checks that they come
 * back equal to what was written, with and without an amount.
 */
package com.dalrinix.model.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;
import com.dalrinix.model.Amount;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestParcelTest {
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what writeToParcel wrote; without it,
        // reading would begin at the end of the data.
        parcel.setDataPosition(0);
        T back = creator.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    @Test
    public void requestModelsSurviveParcelWithAndWithoutAmount() {
        PaymentRefund refund = new PaymentRefund("late delivery", new Amount(12.5, "SAR"));
        assertEquals(refund, roundTrip(refund, PaymentRefund.CREATOR));
        // A null total amount comes back as null rather than as some empty Amount.
        assertNull(roundTrip(new PaymentRefund("none", null), PaymentRefund.CREATOR).getTotalAmount());
        ShippingInfo shipping = new ShippingInfo("2026-12-16", "DHL", "TRK1", null);
        assertEquals(shipping, roundTrip(shipping, ShippingInfo.CREATOR));
    }
}
