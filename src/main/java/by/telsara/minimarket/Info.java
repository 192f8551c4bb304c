package by.telsara.minimarket;

/**
 * The vendor's location info as the server sends and takes it (JSON keys = field names).
 */
public class Info {
    private String name;
    private String license_num;
    private String license_when;
    private String license_who;
    private String hours;
    private String phones;
    private String address;
    private String www;
    private String gps;
    private String ue;
}
