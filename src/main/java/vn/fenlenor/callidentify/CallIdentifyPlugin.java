/*
 * Bridges the Capacitor web layer to Android: the web side asks for runtime permissions, pulls
 * contacts, the call log and the SMS inbox as JSON arrays, saves blocking settings, opens the
 * dialer or places a call, and manages the call-screening role. Each reader starts its own
 * background thread and resolves with an empty array when its permission is missing, instead of
 * rejecting. syncBlocklist stores the blocklist, level and ad flag in the preferences returned by
 * SpamUtils.prefs. requestScreeningRole and screeningRoleCallback form a pair: the first opens the
 * system role dialog, and the second reports whether the role is held after that dialog closes.
 */
package vn.fenlenor.callidentify;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Call Identify – cầu nối giữa web (Capacitor) và hệ điều hành Android:
 *  - xin quyền (danh bạ/cuộc gọi/tin nhắn/điện thoại/thông báo),
 *  - đọc danh bạ, nhật ký cuộc gọi và tin nhắn trả về cho web,
 *  - lưu danh sách chặn spam,
 *  - gọi điện / mở trình quay số,
 *  - xử lý role ROLE_CALL_SCREENING.
 */
@CapacitorPlugin(
    name = "CallIdentify",
    permissions = {
        @Permission(alias = "contacts", strings = {Manifest.permission.READ_CONTACTS}),
        @Permission(alias = "callLog",  strings = {Manifest.permission.READ_CALL_LOG}),
        @Permission(alias = "sms",      strings = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}),
        @Permission(alias = "phoneState", strings = {Manifest.permission.READ_PHONE_STATE}),
        @Permission(alias = "callPhone",  strings = {Manifest.permission.CALL_PHONE}),
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
    }
)
public class CallIdentifyPlugin extends Plugin {

    // The order of this array sets the key order of permCallback's result. requestPermissions
    // sends every alias except "notifications" below API 33, because POST_NOTIFICATIONS only
    // became a runtime permission in Android 13.
    private static final String[] ALL_ALIASES = {"contacts", "callLog", "sms", "phoneState", "callPhone", "notifications"};

    /** Xin quyền – dưới Android 13 không xin quyền thông báo. */
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestPermissionForAliases(new String[]{"contacts", "callLog", "sms", "phoneState", "callPhone"}, call, "permCallback");
        } else {
            requestPermissionForAliases(ALL_ALIASES, call, "permCallback");
        }
    }

    // Runs after the permission dialog closes. It reports every alias, including any that were not
    // requested, as true only when it is GRANTED. An exception from getPermissionState is mapped
    // to false, so the call always resolves and never rejects.
    @PermissionCallback
    private void permCallback(PluginCall call) {
        JSObject result = new JSObject();
        for (String a : ALL_ALIASES) {
            try { result.put(a, getPermissionState(a) == PermissionState.GRANTED); }
            catch (Exception e) { result.put(a, false); }
        }
        call.resolve(result);
    }

    // Reads the live grant from Android directly rather than Capacitor's alias state. The
    // background readers and call() use it right before touching protected data.
    private boolean hasPerm(String perm) {
        return ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** Đọc danh bạ -> [{name, number}] */
    @PluginMethod
    public void getContacts(PluginCall call) {
        // The query runs off the main thread, and the PluginCall is settled from this worker
        // thread. Every path either resolves or rejects exactly once.
        new Thread(() -> {
            JSObject ret = new JSObject();
            JSArray arr = new JSArray();
            // Without READ_CONTACTS this resolves with {contacts: []}, so the web side sees "no
            // data" rather than an error.
            if (!hasPerm(Manifest.permission.READ_CONTACTS)) { call.resolve(ret.put("contacts", arr)); return; }
            Cursor cur = null;
            try {
                // A null selection returns every phone row. Sorting by display name means that
                // when duplicate numbers collapse, the name that sorts first is kept.
                cur = getContext().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                // Holds the SpamUtils.norm keys already emitted. Two rows whose numbers give the
                // same key produce only one entry.
                java.util.Set<String> seen = new java.util.HashSet<>();
                if (cur != null) {
                    // Caps output at 3000 entries. moveToNext runs before the length test, so the
                    // cursor may advance one row past the cap, which is harmless because it is
                    // closed right after.
                    while (cur.moveToNext() && arr.length() < 3000) {
                        String name = cur.getString(0);
                        String number = cur.getString(1);
                        if (number == null) continue;
                        String n = SpamUtils.norm(number);
                        // Skips numbers whose key is empty. seen.add returns false for a key
                        // already present, which drops the duplicate.
                        if (n.isEmpty() || !seen.add(n)) continue;
                        JSObject o = new JSObject();
                        o.put("name", name == null ? "" : name);
                        // Emits the number as stored in contacts, not the normalized key.
                        o.put("number", number);
                        arr.put(o);
                    }
                }
            } catch (Exception e) {
                // The return skips the resolve below, while finally still closes the cursor.
                call.reject("Không đọc được danh bạ: " + e.getMessage()); return;
            } finally { if (cur != null) cur.close(); }
            call.resolve(ret.put("contacts", arr));
        }).start();
    }

    /** Đọc nhật ký cuộc gọi -> [{number, name, type, date, duration}] */
    @PluginMethod
    public void getCallLog(PluginCall call) {
        new Thread(() -> {
            JSObject ret = new JSObject();
            JSArray arr = new JSArray();
            if (!hasPerm(Manifest.permission.READ_CALL_LOG)) { call.resolve(ret.put("calls", arr)); return; }
            Cursor cur = null;
            try {
                // Sorted by DATE descending, so the newest calls come first.
                cur = getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION},
                    null, null, CallLog.Calls.DATE + " DESC");
                if (cur != null) {
                    // Keeps at most the 200 most recent calls.
                    while (cur.moveToNext() && arr.length() < 200) {
                        JSObject o = new JSObject();
                        // A null number or cached name becomes "", so the web side never receives
                        // null strings.
                        o.put("number", cur.getString(0) == null ? "" : cur.getString(0));
                        o.put("name", cur.getString(1) == null ? "" : cur.getString(1));
                        // Passes the raw CallLog.Calls.TYPE code (incoming, outgoing, missed and
                        // so on) through unchanged, for the web side to interpret. date is epoch
                        // milliseconds and duration is seconds.
                        o.put("type", cur.getInt(2));
                        o.put("date", cur.getLong(3));
                        o.put("duration", cur.getInt(4));
                        arr.put(o);
                    }
                }
            } catch (Exception e) { call.reject("Không đọc được nhật ký cuộc gọi: " + e.getMessage()); return; }
            finally { if (cur != null) cur.close(); }
            call.resolve(ret.put("calls", arr));
        }).start();
    }

    /** Đọc hộp thư đến -> [{address, body, date, kind}] */
    @PluginMethod
    public void getSms(PluginCall call) {
        new Thread(() -> {
            JSObject ret = new JSObject();
            JSArray arr = new JSArray();
            if (!hasPerm(Manifest.permission.READ_SMS)) { call.resolve(ret.put("messages", arr)); return; }
            Cursor cur = null;
            try {
                // Queries only the Inbox content URI, newest first.
                cur = getContext().getContentResolver().query(android.provider.Telephony.Sms.Inbox.CONTENT_URI,
                    new String[]{android.provider.Telephony.Sms.ADDRESS, android.provider.Telephony.Sms.BODY, android.provider.Telephony.Sms.DATE, android.provider.Telephony.Sms.TYPE},
                    null, null, android.provider.Telephony.Sms.DATE + " DESC");
                if (cur != null) {
                    // Keeps at most the 500 newest messages.
                    while (cur.moveToNext() && arr.length() < 500) {
                        JSObject o = new JSObject();
                        o.put("address", cur.getString(0) == null ? "" : cur.getString(0));
                        o.put("body", cur.getString(1) == null ? "" : cur.getString(1));
                        o.put("date", cur.getLong(2));
                        // Maps MESSAGE_TYPE_SENT to "sent" and every other type code to "inbox".
                        o.put("kind", cur.getInt(3) == android.provider.Telephony.Sms.MESSAGE_TYPE_SENT ? "sent" : "inbox");
                        arr.put(o);
                    }
                }
            } catch (Exception e) { call.reject("Không đọc được tin nhắn: " + e.getMessage()); return; }
            finally { if (cur != null) cur.close(); }
            call.resolve(ret.put("messages", arr));
        }).start();
    }

    /** Lưu danh sách chặn, mức chặn và tùy chọn chặn quảng cáo. */
    @PluginMethod
    public void syncBlocklist(PluginCall call) {
        try {
            // Missing arguments fall back to an empty array (stored as its JSON text), level 1 and
            // blockAds false.
            JSArray blocklist = call.getArray("blocklist", new JSArray());
            int level = call.getInt("level", 1);
            boolean blockAds = call.getBoolean("blockAds", false);
            // apply() commits to memory at once and writes to disk asynchronously. The resolve
            // below can therefore run before the file is written.
            SpamUtils.prefs(getContext()).edit()
                .putString("blocklist", blocklist.toString())
                .putInt("level", level)
                .putBoolean("block_ads", blockAds)
                .apply();
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Không lưu được danh sách chặn: " + e.getMessage());
        }
    }

    /** Mở trình quay số (ACTION_DIAL) với số gợi ý. */
    @PluginMethod
    public void dial(PluginCall call) {
        String number = call.getString("number", "");
        // An empty or missing number is rejected before any intent is built.
        if (number.isEmpty()) { call.reject("Chưa có số điện thoại"); return; }
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // Uri.encode escapes characters such as '#' so they stay part of the number instead of
            // being parsed as a URI fragment.
            intent.setData(Uri.parse("tel:" + Uri.encode(number)));
            // NEW_TASK lets startActivity work even when getContext() is not an Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            // Resolves as soon as the dialer is launched. It says nothing about whether the user
            // actually calls.
            call.resolve();
        } catch (Exception e) {
            call.reject("Không mở được trình quay số: " + e.getMessage());
        }
    }

    /** Gọi điện ngay (ACTION_CALL) – cần quyền CALL_PHONE. */
    @PluginMethod
    public void call(PluginCall call) {
        String number = call.getString("number", "");
        if (number.isEmpty()) { call.reject("Chưa có số điện thoại"); return; }
        // Checked up front so a missing grant gets a clear message. Without it, ACTION_CALL would
        // throw a SecurityException, which the catch below would report generically.
        if (!hasPerm(Manifest.permission.CALL_PHONE)) { call.reject("Chưa cấp quyền gọi điện"); return; }
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + Uri.encode(number)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Không gọi được: " + e.getMessage());
        }
    }

    /** Kiểm tra đã giữ role ROLE_CALL_SCREENING chưa (Android 10+). */
    @PluginMethod
    public void isScreeningRoleHeld(PluginCall call) {
        // Always resolves. held stays false below API 29, when RoleManager is unavailable, or when
        // the check throws.
        JSObject ret = new JSObject();
        boolean held = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager rm = (RoleManager) getContext().getSystemService(Context.ROLE_SERVICE);
                held = (rm != null) && rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
            }
        } catch (Exception ignored) { }
        ret.put("held", held);
        call.resolve(ret);
    }

    /** Xin role ROLE_CALL_SCREENING (mở màn hình hệ thống cho người dùng bấm). */
    @PluginMethod
    public void requestScreeningRole(PluginCall call) {
        // RoleManager and ROLE_CALL_SCREENING exist only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Máy này (Android dưới 10) không hỗ trợ đặt app chặn cuộc gọi");
            return;
        }
        // startActivityForResult needs an attached Activity to show the system dialog.
        if (getActivity() == null) {
            call.reject("Không mở được màn hình hệ thống");
            return;
        }
        try {
            RoleManager rm = (RoleManager) getContext().getSystemService(Context.ROLE_SERVICE);
            if (rm == null) { call.reject("Máy này không hỗ trợ vai trò chặn cuộc gọi"); return; }
            // If the role is already held, this resolves immediately with the same {granted: true}
            // shape the callback produces, and no dialog is shown.
            if (rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                JSObject o = new JSObject();
                o.put("granted", true);
                call.resolve(o);
                return;
            }
            Intent intent = rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
            // Capacitor keeps the call and routes the activity result to the method with this
            // exact name, so the string must match screeningRoleCallback.
            startActivityForResult(call, intent, "screeningRoleCallback");
        } catch (Exception e) {
            call.reject("Không đặt được vai trò chặn cuộc gọi: " + e.getMessage());
        }
    }

    // Ignores the result code and re-queries the role instead. A dismissed dialog therefore yields
    // false, and an approved one yields true.
    @ActivityCallback
    private void screeningRoleCallback(PluginCall call, ActivityResult result) {
        boolean granted = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager rm = (RoleManager) getContext().getSystemService(Context.ROLE_SERVICE);
                granted = (rm != null) && rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
            }
        } catch (Exception ignored) { }
        JSObject o = new JSObject();
        o.put("granted", granted);
        call.resolve(o);
    }
}
