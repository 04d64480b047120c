/*
 * Handles incoming SMS broadcasts by checking each message against sender lists, body heuristics
 * and the device contacts, then posting at most one warning notification for it. Impersonation
 * findings take precedence over spam and ad findings. A sender found in contacts is exempt from
 * both the body-based spam check and the impersonation check. Contact lookup compares phone
 * numbers after normalizing both sides with SpamUtils.norm. Every failure is swallowed, so the
 * receiver never throws back to the system.
 */
package vn.fenlenor.callidentify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Broadcast receiver for incoming SMS. Filters phishing/spam/ads messages and
 * shows a warning notification.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
            // Each PDU yields its own SmsMessage, and the loop treats every one independently, so
            // each can raise its own notification.
            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (msgs == null) return;
            for (SmsMessage msg : msgs) {
                String addr = msg.getDisplayOriginatingAddress();
                String body = msg.getMessageBody();
                // Every check and every notification text depend on the sender address, so
                // messages without one are skipped.
                if (addr == null) continue;

                // Blocked and seed-listed senders are always reported as spam.
                boolean blocked = SpamUtils.isBlocked(context, addr, addr);
                boolean seedSpam = SpamUtils.isSeedSpam(context, addr);

                // Any one heuristic marks the body as spam. Seed keywords count only when at least
                // two are found, so a single hit alone is not enough.
                boolean looksSpam = SpamUtils.bodyHasSpamKeyword(body)
                        || SpamUtils.hasSuspiciousLink(body)
                        || SpamUtils.seedDomainHit(context, body) != null
                        || SpamUtils.isPhishingBidv(context, body) != null
                        || SpamUtils.seedKeywordHits(context, body) >= 2;
                // This lookup runs for every message and scans the whole phone table of the
                // contacts provider.
                boolean isContact = lookupContact(context, addr) != null;
                // Don't flag a message from a contact in our address book.
                if (looksSpam && isContact) looksSpam = false;

                // Impersonation check, contacts exempt
                String impersonation = null;
                if (!isContact) {
                    impersonation = SpamUtils.detectImpersonation(context, addr, body);
                }
                if (impersonation != null) {
                    String title, desc;
                    // The impersonation result encodes its kind: a "sender:" prefix carries the
                    // official name after it, and any other non-null value is treated as authority
                    // impersonation.
                    if (impersonation.startsWith("sender:")) {
                        // Fake sender identity (looks like a known company)
                        String name = impersonation.substring("sender:".length());
                        title = "Nghi giả mạo tên người gửi";
                        desc  = "Tên chính thức là \"" + name + "\" — tin này dùng tên gần giống. Từ " + addr + ".";
                    } else {
                        // Impersonation of an official authority
                        title = "Nghi giả mạo cơ quan nhà nước";
                        desc  = "Nghi giả mạo cơ quan nhà nước — cơ quan thật không gọi từ số di động cá nhân, không yêu cầu chuyển tiền. Từ " + addr + ".";
                    }
                    // Separate ids 1004, 1002 and 1003 keep impersonation, spam and ad warnings
                    // apart.
                    SpamUtils.notify(context, 1004, title, desc);
                } else if (blocked || seedSpam || looksSpam || SpamUtils.isSeedAd(context, addr)) {
                    // A sender matched only by isSeedAd falls through to the ad branch, which
                    // posts only when getBlockAds is enabled.
                    if (blocked || looksSpam || seedSpam) {
                        // Bodies longer than 80 characters are cut to their first 80 characters
                        // plus "...", so a 120-character body shows 80 characters. A null body
                        // gives an empty snippet.
                        String snippet = "Từ " + addr + ": " + (body == null ? "" : body.length() > 80 ? body.substring(0, 80) + "..." : body);
                        SpamUtils.notify(context, 1002, "Tin nhắn rác đã được lọc", snippet);
                    } else if (SpamUtils.getBlockAds(context)) {
                        String snippet = "Từ " + addr + ": " + (body == null ? "" : body.length() > 80 ? body.substring(0, 80) + "..." : body);
                        SpamUtils.notify(context, 1003, "Tin nhắn quảng cáo đã được lọc", snippet);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Look up a contact name by phone number, normalizing both sides.
    private String lookupContact(Context context, String number) {
        // The cursor is declared outside the try block so that finally can close it on every path.
        Cursor c = null;
        try {
            String needle = SpamUtils.norm(number);
            c = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String n = c.getString(1);
                    if (n == null) continue;
                    // The first matching row wins and its display name is returned. The method
                    // returns null when nothing matches, when there is no cursor, or when the
                    // query throws.
                    if (SpamUtils.norm(n).equals(needle)) return c.getString(0);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return null;
    }
}
