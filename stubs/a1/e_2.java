// Stand-in for the form error of Google's User Messaging Platform (UMP), which can't be had here.
package a1;

/** An error of a form load or an update. */
public final class e_2 {

    final String message;

    e_2(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
