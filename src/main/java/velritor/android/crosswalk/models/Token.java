/*
 * User id, name, email, token and expiration, all strings defaulting to empty.
 */
package velritor.android.crosswalk.models;

public class Token {
    public String Usuario = "";
    public String NomeUsuario = "";
    public String Token = "";
    public String Email = "";
    public String Expiration = "";
}
