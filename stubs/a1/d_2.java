// Stand-in for the request parameters of Google's User Messaging Platform (UMP), which can't be
// had here. Only the members that the plug-ins call.
package a1;

/** Parameters of a consent information update. */
public final class d_2 {

    final a1.a_2 debugSettings;

    private d_2(a1.a_2 debugSettings) {
        this.debugSettings = debugSettings;
    }

    /** Builder of the request parameters. */
    public static final class a_2 {

        private a1.a_2 debugSettings = null;

        /** The stand-in asks every user alike, so the under-age tag is not kept. */
        public a_2 c(boolean underAgeOfConsent) {
            return this;
        }

        public a_2 b(a1.a_2 debugSettings) {
            this.debugSettings = debugSettings;
            return this;
        }

        public d_2 a() {
            return new d_2(debugSettings);
        }
    }
}
