package by.telsara.minimarket;

/**
 * The vendor's short alias as the server sends it.
 */
public class Alias {
    private String alias;

    public String getAlias() {
        return alias;
    }
}
