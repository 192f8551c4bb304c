package by.telsara.minimarket.network;

/**
 * A server reply: a status code, a message and a sync stamp (JSON keys = field names).
 */
public class Status {
    private int status;
    private String message;
    private String stamp;

    public Status() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStamp() {
        return stamp;
    }
}
