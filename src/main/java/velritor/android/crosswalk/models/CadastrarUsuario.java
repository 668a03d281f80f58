/*
 * Plain holder for a user's id, name, email and thumbnail, with Id starting at -1.
 */
package velritor.android.crosswalk.models;

public class CadastrarUsuario {
    public int Id = -1;
    public String Nome ="";
    public String Email ="";
    public String FotoThumbnail ="";
}
