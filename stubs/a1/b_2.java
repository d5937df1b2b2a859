// Stand-in for the consent form of Google's User Messaging Platform (UMP), which can't be had here.
// Only the members that the plug-ins call. The form is a dialog with two answers, consent and no
// consent, stored where UMP keeps them (the app's default SharedPreferences) under the IAB keys.
// IABTCF_TCString is NOT a real TC string: it is the vendor consent bits packed and base64-encoded.
package a1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;

import java.util.Arrays;

/** A consent form: shows the two answers and stores the one given. */
public final class b_2 {

    public interface a_2 {
        void onConsentFormDismissed(e_2 formError);
    }

    /** The ad partners that the form asks for: IAB vendors and additional consent providers. */
    private static final int[] VENDORS = {262, 667, 755, 867};
    private static final int[] PROVIDERS = {89, 1423, 2878, 3234};

    private final c_2 info;

    b_2(c_2 info) {
        this.info = info;
    }

    public void a(Activity activity, final a_2 listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("We and our ad partners use data to show ads. Do you consent?")
                .setCancelable(false)
                .setPositiveButton("Consent", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true, listener);
                    }
                })
                .setNegativeButton("Do not consent", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false, listener);
                    }
                })
                .show();
    }

    private void answer(boolean consent, a_2 listener) {
        // Position n of the vendor string is vendor n.
        char[] vendorBits = new char[VENDORS[VENDORS.length - 1]];
        Arrays.fill(vendorBits, '0');
        byte[] packed = new byte[(vendorBits.length + 7) / 8];
        StringBuilder providers = new StringBuilder();
        if (consent) {
            for (int vendor : VENDORS) {
                vendorBits[vendor - 1] = '1';
                packed[(vendor - 1) / 8] |= (byte) (0x80 >>> ((vendor - 1) % 8));
            }
            for (int provider : PROVIDERS) {
                if (providers.length() > 0) providers.append('.');
                providers.append(provider);
            }
        }

        info.preferences().edit()
                .putString("IABTCF_VendorConsents", new String(vendorBits))
                .putString("IABTCF_AddtlConsent", "2~" + providers + "~dv.")
                .putString(f_2.TC_STRING, Base64.encodeToString(packed, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))
                .commit();
        info.answered();
        listener.onConsentFormDismissed(null);
    }
}
