/*
 * Registers CallIdentifyPlugin before super.onCreate, so the Capacitor bridge built during
 * onCreate exposes the plugin to the web app.
 */
package vn.fenlenor.callidentify;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Activity chính – tải ứng dụng web (WebView) qua Capacitor.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Đăng ký plugin gốc (Call Identify) vào WebView của Capacitor.
        registerPlugin(CallIdentifyPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
