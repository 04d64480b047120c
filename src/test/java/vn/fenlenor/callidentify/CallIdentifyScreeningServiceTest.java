/*
 * Checks when the call screening service rejects a call by writing the preferences, handing the
 * service one call and reading back the response it gave. Each settings call rewrites the level,
 * ad blocking and a one-entry blocklist, so the assertions after it see those values.
 */
package vn.fenlenor.callidentify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.telecom.Call;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;

@RunWith(RobolectricTestRunner.class)
public class CallIdentifyScreeningServiceTest {

    @Test
    public void incomingCallsAreRejectedPerLevel() {
        // Level 0 lets even the blocklisted number through, with ad blocking on.
        settings(0, true);
        assertFalse(rejects("0912345678", Call.Details.DIRECTION_INCOMING));
        settings(1, false);
        // The blocklist holds 0912345678; this form reaches it only through norm, which drops the
        // spaces and turns the leading 84 into 0.
        assertTrue(rejects("+84 912 345 678", Call.Details.DIRECTION_INCOMING));
        assertTrue(rejects("0596000111", Call.Details.DIRECTION_INCOMING));
        // 0401234567 is neither a mobile number (04) nor a landline nor a service number, so
        // isSuspect holds; it is rejected only once the level is 2.
        assertFalse(rejects("0401234567", Call.Details.DIRECTION_INCOMING));
        assertFalse(rejects("02873001234", Call.Details.DIRECTION_INCOMING));
        assertFalse(rejects("0987654321", Call.Details.DIRECTION_INCOMING));
        settings(2, false);
        assertTrue(rejects("0401234567", Call.Details.DIRECTION_INCOMING));
        // A 1900 service number stays allowed at level 2.
        assertFalse(rejects("19001234", Call.Details.DIRECTION_INCOMING));
        settings(1, true);
        // The landline that passed with ad blocking off is rejected once block_ads is true.
        assertTrue(rejects("02873001234", Call.Details.DIRECTION_INCOMING));
        // The same number that is rejected when incoming passes when the call is outgoing.
        assertFalse(rejects("0596000111", Call.Details.DIRECTION_OUTGOING));
    }

    private static void settings(int level, boolean blockAds) {
        SpamUtils.prefs(RuntimeEnvironment.getApplication()).edit()
            .putString("blocklist", "[\"0912345678\"]").putInt("level", level).putBoolean("block_ads", blockAds).commit();
    }

    /** Hands the call to the service as Android does; the service must always respond. */
    private static boolean rejects(String number, int direction) {
        CallIdentifyScreeningService service = Robolectric.setupService(CallIdentifyScreeningService.class);
        service.onScreenCall(CallDetailsBuilder.newBuilder()
            .setCallDirection(direction).setHandle(Uri.fromParts("tel", number, null)).build());
        ShadowCallScreeningService shadow = Shadow.extract(service);
        // get() on the Optional throws if the service never responded, so a silent service fails
        // the test.
        return shadow.getLastRespondToCallInput().get().getCallResponse().getDisallowCall();
    }
}
