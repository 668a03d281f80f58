/*
 * Holds a single token string, empty by default.
 */
package velritor.android.crosswalk.models;

public class Login {
    public String token = "";
}
