/*
 * Decides, for each call the system hands over for screening, whether to reject it before it
 * rings. Only incoming calls with a non-empty number are considered, and only when
 * SpamUtils.getLevel is not 0. Blocking is triggered by the blocklist, spam seeds, suspect numbers
 * at level 2, or ad seeds when ad blocking is on. Any exception leaves the call allowed, and
 * respondToCall is always reached.
 */
package vn.fenlenor.callidentify;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;

/**
 * CallScreeningService – dịch vụ hệ thống nhận cuộc gọi ĐẾN trước khi đổ chuông.
 * Chỉ chặn khi mức chặn khác 0. Luôn gọi respondToCall() để OS biết ta đã xử lý.
 */
public class CallIdentifyScreeningService extends CallScreeningService {

    @Override
    public void onScreenCall(Call.Details callDetails) {
        boolean block = false;
        try {
            // Outgoing calls are never checked and always get an empty, allowing response.
            if (callDetails.getCallDirection() == Call.Details.DIRECTION_INCOMING) {
                Uri handle = callDetails.getHandle();
                // For a tel: handle the scheme-specific part is the number. A null handle leaves
                // number null, so the call is allowed.
                String number = (handle != null) ? handle.getSchemeSpecificPart() : null;
                if (number != null && !number.isEmpty()) {
                    int level = SpamUtils.getLevel(this);
                    if (level != 0) {
                        // At level 1 only blocklist and seed-spam matches block. Level 2 also
                        // blocks numbers for which SpamUtils.isSuspect is true.
                        block = SpamUtils.isBlocked(this, number, number)
                            || SpamUtils.isSeedSpam(this, number)
                            || (level == 2 && SpamUtils.isSuspect(number));
                        // Ad seeds are checked only when nothing above matched and getBlockAds is
                        // on.
                        if (!block && SpamUtils.getBlockAds(this) && SpamUtils.isSeedAd(this, number)) {
                            block = true;
                        }
                    }
                }
            }
        } catch (Exception ignored) { /* fallthrough -> không chặn */ }

        // An unmodified builder allows the call. Blocking sets only disallow and keeps the log
        // entry and notification.
        CallResponse.Builder response = new CallResponse.Builder();
        if (block) {
            response.setDisallowCall(true);   // không đổ chuông
            response.setSkipCallLog(false);   // vẫn ghi vào nhật ký cuộc gọi
            response.setSkipNotification(false);
        }
        respondToCall(callDetails, response.build());
    }
}
