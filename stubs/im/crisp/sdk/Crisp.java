// Stand-in for the Crisp chat SDK's Crisp entry point, written for this project from its callers.
// No chat is opened by the app; this keeps the website id and the session data it sets.
package im.crisp.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Crisp {
    private static Crisp instance;
    private String websiteId;

    private Crisp() {}

    public static void initialize(Context context) {
        getInstance();
    }

    public static synchronized Crisp getInstance() {
        if (instance == null) instance = new Crisp();
        return instance;
    }

    public void setWebsiteId(String websiteId) {
        this.websiteId = websiteId;
    }

    public static final class Session {
        private static final Map<String, String> data = new HashMap<>();

        private Session() {}

        public static synchronized void setData(String key, String value) {
            data.put(key, value);
        }

        public static synchronized void reset() {
            data.clear();
        }
    }
}
