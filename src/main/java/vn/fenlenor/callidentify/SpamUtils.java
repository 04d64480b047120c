/*
 * Shared rules of the plugin, the screening service and both receivers: the preferences that
 * syncBlocklist writes, the number key that numbers compare by, the blocklist and the seed lists
 * (src/main/assets/seed.json, read once), the body heuristics for SMS, impersonation and the
 * warning notifications.
 */
package vn.fenlenor.callidentify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tiện ích nhận diện spam: chuẩn hóa số, danh sách chặn, dữ liệu mẫu, kiểm tra nội dung tin nhắn
 * và hiện thông báo.
 */
public final class SpamUtils {

    private static final String CHANNEL = "call_identify";

    // Phrases that mark a body as spam on their own; the seed's keywords need two hits.
    private static final String[] SPAM_PHRASES = {"trúng thưởng", "nhận thưởng", "vay tiền nhanh", "giải ngân ngay", "việc nhẹ lương cao"};
    private static final String[] AUTHORITY_WORDS = {"công an", "tòa án", "toà án", "viện kiểm sát", "thuế"};
    private static final String[] SHORTENERS = {"bit.ly", "tinyurl.com", "cutt.ly", "shorturl.at"};
    private static final String[] CHEAP_TLDS = {".xyz", ".top", ".click", ".vip", ".cc"};
    // A link, with or without its scheme: group 1 is the host, a domain name or an IPv4 address;
    // a full stop after it ends the sentence.
    private static final Pattern LINK = Pattern.compile(
        "(?i)(?:https?://)?((?:[a-z0-9-]+\\.)+[a-z]{2,}|\\d{1,3}(?:\\.\\d{1,3}){3})(?![a-z0-9-]|\\.[a-z0-9])");

    private static JSONObject seed;

    private SpamUtils() {}

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("call_identify", Context.MODE_PRIVATE);
    }

    public static int getLevel(Context context) {
        return prefs(context).getInt("level", 1);
    }

    public static boolean getBlockAds(Context context) {
        return prefs(context).getBoolean("block_ads", false);
    }

    /** Khóa so sánh số: chỉ giữ chữ số, đầu +84 / 84 thành 0; "" khi không có chữ số. */
    public static String norm(String number) {
        String d = number == null ? "" : number.replaceAll("\\D", "");
        // 84 + a 9-digit mobile or a 10-digit landline number.
        if (d.startsWith("84") && d.length() >= 11) d = "0" + d.substring(2);
        return d;
    }

    /** By the norm key of number, or, for an alphanumeric sender, by the text of name. */
    public static boolean isBlocked(Context context, String number, String name) {
        try {
            return matches(strings(new JSONArray(prefs(context).getString("blocklist", "[]"))), number, name);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSeedSpam(Context context, String number) {
        return matches(seedList(context, "spam_numbers"), number, number);
    }

    public static boolean isSeedAd(Context context, String number) {
        return matches(seedList(context, "ads"), number, number);
    }

    /** Tổng đài 1800 / 1900 và đầu số ngắn (113, 9029...). */
    public static boolean isServiceNumber(String number) {
        return norm(number).matches("(1800|1900)\\d{4,6}|[1-9]\\d{2,4}");
    }

    /**
     * Số ảo: neither a Vietnamese mobile number (0 + 3/5/7/8/9 + 8 digits) nor a landline
     * (02 + 9 digits) nor a service number.
     */
    public static boolean isSuspect(String number) {
        return !isMobile(number) && !norm(number).matches("02\\d{9}") && !isServiceNumber(number);
    }

    public static boolean bodyHasSpamKeyword(String body) {
        return countHits(body, SPAM_PHRASES) > 0;
    }

    /** A link to an IP address, through a URL shortener, or under a cheap top-level domain. */
    public static boolean hasSuspiciousLink(String body) {
        if (body == null) return false;
        Matcher m = LINK.matcher(body);
        while (m.find()) {
            String host = m.group(1).toLowerCase(Locale.ROOT);
            if (host.matches("[\\d.]+") || countHits(host, SHORTENERS) > 0) return true;
            for (String tld : CHEAP_TLDS) if (host.endsWith(tld)) return true;
        }
        return false;
    }

    public static String seedDomainHit(Context context, String body) {
        if (body == null) return null;
        String b = body.toLowerCase(Locale.ROOT);
        for (String domain : seedList(context, "spam_domains")) if (b.contains(domain)) return domain;
        return null;
    }

    public static int seedKeywordHits(Context context, String body) {
        return countHits(body, seedList(context, "spam_keywords"));
    }

    /** Tin nhắc tên BIDV kèm link ngoài tên miền chính thức: trả về tên miền của link đó. */
    public static String isPhishingBidv(Context context, String body) {
        if (body == null || !body.toLowerCase(Locale.ROOT).contains("bidv")) return null;
        String[] official = seedList(context, "bidv_domains");
        Matcher m = LINK.matcher(body);
        links:
        while (m.find()) {
            String host = m.group(1).toLowerCase(Locale.ROOT);
            for (String d : official) if (host.equals(d) || host.endsWith("." + d)) continue links;
            return host;
        }
        return null;
    }

    /**
     * "sender:" + the official name when addr is a look-alike of an official sender name (one
     * edit apart once look-alike characters are folded) but not that name; the authority word
     * when the body claims a state authority and addr is a personal mobile number; else null.
     */
    public static String detectImpersonation(Context context, String addr, String body) {
        if (addr == null) return null;
        if (addr.matches(".*[A-Za-z].*")) {
            for (String name : seedList(context, "official_senders")) {
                if (addr.equalsIgnoreCase(name)) return null;
                if (oneEditApart(fold(addr), fold(name))) return "sender:" + name;
            }
            return null;
        }
        if (!isMobile(addr) || body == null) return null;
        String b = body.toLowerCase(Locale.ROOT);
        for (String w : AUTHORITY_WORDS) if (b.contains(w)) return w;
        return null;
    }

    public static void notify(Context context, int id, String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Call Identify", NotificationManager.IMPORTANCE_HIGH));
        }
        nm.notify(id, new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build());
    }

    private static synchronized JSONObject seed(Context context) {
        if (seed == null) {
            try (InputStream in = context.getAssets().open("seed.json")) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                seed = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return seed;
    }

    private static String[] seedList(Context context, String key) {
        return strings(seed(context).optJSONArray(key));
    }

    private static String[] strings(JSONArray array) {
        String[] s = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < s.length; i++) s[i] = array.optString(i).trim();
        return s;
    }

    private static boolean matches(String[] list, String number, String name) {
        String key = norm(number);
        for (String entry : list) {
            if (!key.isEmpty() ? key.equals(norm(entry)) : (name != null && entry.equalsIgnoreCase(name.trim()))) return true;
        }
        return false;
    }

    private static boolean isMobile(String number) {
        return norm(number).matches("0[35789]\\d{8}");
    }

    private static int countHits(String text, String[] words) {
        if (text == null) return 0;
        String t = text.toLowerCase(Locale.ROOT);
        int hits = 0;
        for (String w : words) if (t.contains(w)) hits++;
        return hits;
    }

    // Lower case, letters and digits only, with look-alike characters folded: 0 o, 1 i l, rn m, vv w.
    private static String fold(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "").replace("rn", "m").replace("vv", "w")
            .replace('0', 'o').replace('1', 'l').replace('i', 'l');
    }

    private static boolean oneEditApart(String a, String b) {
        if (Math.abs(a.length() - b.length()) > 1) return false;
        int i = 0, j = 0, edits = 0;
        while (i < a.length() && j < b.length()) {
            if (a.charAt(i) == b.charAt(j)) { i++; j++; continue; }
            if (++edits > 1) return false;
            if (a.length() >= b.length()) i++;
            if (a.length() <= b.length()) j++;
        }
        return edits + (a.length() - i) + (b.length() - j) <= 1;
    }
}
