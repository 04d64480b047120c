/*
 * Reacts to phone-state broadcasts. When a call is ringing with a known number, it posts
 * notification 1001 titled with a caller label. A matching contact name wins outright. Otherwise
 * the label comes from a fixed priority chain of SpamUtils checks: blocked, seed spam, seed ad,
 * service number, suspect, and finally "Số lạ". Every failure is swallowed so the receiver cannot
 * crash.
 */
package vn.fenlenor.callidentify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;

/**
 * Lắng nghe trạng thái điện thoại (PHONE_STATE broadcast).
 * Khi có cuộc gọi đến (RINGING), tra danh bạ -> hiện thông báo:
 *   "Cuộc gọi đến: Tên nếu có trong danh bạ; nếu không thì Số đã chặn, Spam, Quảng cáo,
 *    Tổng đài dịch vụ, Nghi spam hoặc Số lạ".
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Only RINGING is handled. OFFHOOK and IDLE broadcasts return silently.
            if (!TelephonyManager.EXTRA_STATE_RINGING.equals(state)) return;
            String incoming = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Without a number there is nothing to look up or show, so no notification is posted.
            if (incoming == null || incoming.isEmpty()) return;

            String contactName = lookupContact(context, incoming);
            // The first true check decides the label. For example, a non-contact number that is
            // both a seed spam and a seed ad gets "Spam — cơ sở dữ liệu". A contact row with a
            // null name also falls through to this chain.
            String label = (contactName != null)
                ? contactName
                : (SpamUtils.isBlocked(context, incoming, incoming) ? "Số đã chặn"
                    : (SpamUtils.isSeedSpam(context, incoming) ? "Spam — cơ sở dữ liệu"
                    : (SpamUtils.isSeedAd(context, incoming) ? "Quảng cáo"
                    : (SpamUtils.isServiceNumber(incoming) ? "Tổng đài dịch vụ"
                    : (SpamUtils.isSuspect(incoming) ? "Nghi spam — số ảo" : "Số lạ")))));

            // The body shows the raw incoming number, with the contact name in parentheses only
            // when one was found.
            SpamUtils.notify(context, 1001, "Cuộc gọi đến: " + label, incoming + (contactName != null ? " (" + contactName + ")" : ""));
        } catch (Exception ignored) { /* không để crash receiver */ }
    }

    /** Duyệt danh bạ, so số đã chuẩn hóa, trả về tên hoặc null nếu không thấy. */
    private String lookupContact(Context context, String incoming) {
        // Scans every phone row with no selection, so cost grows with the size of the contact
        // list. It stops at the first row whose normalized number matches.
        Cursor cur = null;
        try {
            // Both sides go through SpamUtils.norm, so differently formatted copies of the same
            // number compare equal whenever norm maps them to one key.
            String n = SpamUtils.norm(incoming);
            cur = context.getContentResolver().query(
                android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    String number = cur.getString(1);
                    if (number == null) continue;
                    // Returning from inside try still runs finally, so the cursor is closed on a
                    // match too.
                    if (SpamUtils.norm(number).equals(n)) return cur.getString(0);
                }
            }
        } catch (Exception ignored) {
            // Không đủ quyền danh bạ hoặc lỗi ContentResolver: trả null.
        } finally {
            if (cur != null) cur.close();
        }
        return null;
    }
}
