/*
 * Pins the number key, the look-alike and authority checks and the BIDV link check of SpamUtils
 * against the shipped seed.
 */
package vn.fenlenor.callidentify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the screening service and both receivers rest on. */
@RunWith(RobolectricTestRunner.class)
public class SpamUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void normGivesOneKeyPerNumber() {
        // The digits 84912345678 are 11 long and start with 84, so the 84 becomes 0.
        assertEquals("0912345678", SpamUtils.norm("+84 912-345-678"));
        assertEquals("0912345678", SpamUtils.norm("84912345678"));
        assertEquals("02473000999", SpamUtils.norm("+84 24 7300 0999"));
        // Four digits are under the eleven the rewrite needs, so the 84 stays.
        assertEquals("8412", SpamUtils.norm("8412"));
        assertEquals("", SpamUtils.norm("BIDV"));
    }

    @Test
    public void detectImpersonation() {
        // fold turns "rn" into "m" and i into l, so both sides become "vletcombank" with no edit
        // left, yet the names differ.
        assertEquals("sender:Vietcombank", SpamUtils.detectImpersonation(context, "Vietcornbank", "x"));
        // 0 folds to o, giving "momo" on both sides.
        assertEquals("sender:MoMo", SpamUtils.detectImpersonation(context, "M0M0", "x"));
        // One inserted letter is a single edit.
        assertEquals("sender:Techcombank", SpamUtils.detectImpersonation(context, "Techcombannk", "x"));
        // An exact match, ignoring case, returns null before any look-alike test.
        assertNull(SpamUtils.detectImpersonation(context, "VIETCOMBANK", "x"));
        assertNull(SpamUtils.detectImpersonation(context, "Shopee", "x"));
        assertEquals("tòa án", SpamUtils.detectImpersonation(context, "0912000111", "Tòa án triệu tập anh"));
        // The same body from a landline gives null: only mobile senders are checked for authority
        // words.
        assertNull(SpamUtils.detectImpersonation(context, "02473000111", "Tòa án triệu tập anh"));
        assertNull(SpamUtils.detectImpersonation(context, "0912000111", "Hẹn gặp lúc 5 giờ"));
    }

    @Test
    public void isPhishingBidvNamesTheForeignLink() {
        // The full stop is not part of the host, since the pattern ends a host before a "." not
        // followed by a letter or digit.
        assertEquals("bidv-xacthuc.com", SpamUtils.isPhishingBidv(context, "BIDV: xác thực tại bidv-xacthuc.com."));
        assertNull(SpamUtils.isPhishingBidv(context, "BIDV: xem tại bidv.com.vn hoặc https://smartbanking.bidv.com.vn"));
        // Without "bidv" in the body, no link is checked.
        assertNull(SpamUtils.isPhishingBidv(context, "Vietcombank: xác thực tại https://xacthuc-nganhang.com"));
    }
}
