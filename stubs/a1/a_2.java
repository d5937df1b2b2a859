// Stand-in for the debug settings of Google's User Messaging Platform (UMP), which can't be had
// here. Only the members that the plug-ins call.
package a1;

import android.content.Context;

/** Debug settings: the geography an update asks as if from (0 none, 1 EEA, 2 not EEA). */
public final class a_2 {

    final int geography;

    private a_2(int geography) {
        this.geography = geography;
    }

    /** Builder of the debug settings. */
    public static final class a_3 {

        private int geography = 0;

        public a_3(Context context) {
        }

        public a_3 c(int geography) {
            this.geography = geography;
            return this;
        }

        /** Every device of the host counts as a test device, as an emulator does, so the ID is not checked. */
        public a_3 a(String testDeviceHashedId) {
            return this;
        }

        public a_2 b() {
            return new a_2(geography);
        }
    }
}
