// Stand-in for the consent information of Google's User Messaging Platform (UMP), which can't be
// had here. Only the members that the plug-ins call. Listeners are called on the main looper.
package a1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/** The app's consent information. Status: 0 unknown, 1 not required, 2 required, 3 obtained. */
public final class c_2 {

    public interface b_2 {
        void onConsentInfoUpdateSuccess();
    }

    public interface a_2 {
        void onConsentInfoUpdateFailure(e_2 formError);
    }

    final Context appContext;
    private volatile int status = 0;

    c_2(Context appContext) {
        this.appContext = appContext;
    }

    public int a() {
        return status;
    }

    /** A form is available while consent is required or obtained (then as privacy options). */
    public boolean b() {
        return status == 2 || status == 3;
    }

    /**
     * Sets the status from the debug geography and the stored answer: not EEA needs no consent;
     * the EEA, or no debug settings, needs it until the user has answered.
     */
    public void c(Activity activity, d_2 params, final b_2 success, a_2 failure) {
        final int geography = params.debugSettings != null ? params.debugSettings.geography : 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (geography == 2) {
                    status = 1;
                } else {
                    status = preferences().contains(f_2.TC_STRING) ? 3 : 2;
                }
                success.onConsentInfoUpdateSuccess();
            }
        });
    }

    final SharedPreferences preferences() {
        return appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    final void answered() {
        status = 3;
    }
}
