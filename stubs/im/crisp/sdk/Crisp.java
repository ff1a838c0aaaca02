// Stand-in for the Crisp chat SDK's Crisp entry point, written for this project from its callers.
// No chat is opened by the app and nothing reads the id or session data back, so nothing is kept.
package im.crisp.sdk;

import android.content.Context;

public final class Crisp {
    private static final Crisp instance = new Crisp();

    private Crisp() {}

    public static void initialize(Context context) {}

    public static Crisp getInstance() {
        return instance;
    }

    public void setWebsiteId(String websiteId) {}

    public static final class Session {
        private Session() {}

        public static void setData(String key, String value) {}

        public static void reset() {}
    }
}
