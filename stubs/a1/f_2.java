// Stand-in for the entry point of Google's User Messaging Platform (UMP), which can't be had here.
// Only the members that the plug-ins call. Listeners are called on the main looper.
package a1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The platform: the app's one consent information, and form loading. */
public final class f_2 {

    static final String TC_STRING = "IABTCF_TCString";

    public interface b_2 {
        void onConsentFormLoadSuccess(a1.b_2 consentForm);
    }

    public interface a_2 {
        void onConsentFormLoadFailure(e_2 formError);
    }

    private static c_2 information = null;

    /** One consent information per application; a new application starts at status 0. */
    public static synchronized c_2 a(Context context) {
        Context appContext = context.getApplicationContext();
        if (information == null || information.appContext != appContext) {
            information = new c_2(appContext);
        }
        return information;
    }

    /** Loads a form once an update has made one available. */
    public static void c(Context context, final b_2 success, final a_2 failure) {
        final c_2 info = a(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (info.b()) {
                    success.onConsentFormLoadSuccess(new a1.b_2(info));
                } else {
                    failure.onConsentFormLoadFailure(new e_2("No consent form is available"));
                }
            }
        });
    }
}
