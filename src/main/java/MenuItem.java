/**
 * One item of an online inbox folder, as the server sends it: its numbers, its kind (USER_TYPE,
 * REWARD_TYPE, GUITAR_TYPE, SONG_TYPE, CONTEST_TYPE, HEADLINE_TYPE), the sender's name, a one
 * line detail, an attachment key (empty when none) and its read state ("NEW" or "READ"). value
 * holds the item's full text once it has been fetched, null before. The item menu that opens it
 * calls back through MenuCallback.
 */
public class MenuItem implements MenuCallback {

    /**
     * Set from outside once the item's text has been read; null means it has not been fetched.
     */
    public String value = null;
    private int itemId, attachmentId, attachmentPart, index;
    /**
     * extra is the attachment key and is empty when there is none.
     */
    private String kind, name, detail, extra, status;

    /**
     * The arguments follow the order of a PAGE answer in SoundChannel: three ints, then kind,
     * name, detail, extra and status. index is the position read before them.
     */
    public MenuItem(int itemId, int attachmentId, int attachmentPart, int index,
            String kind, String name, String detail, String extra, String status) {
        this.itemId = itemId;
        this.attachmentId = attachmentId;
        this.attachmentPart = attachmentPart;
        this.index = index;
        this.kind = kind;
        this.name = name;
        this.detail = detail;
        this.extra = extra;
        this.status = status;
    }

    public String kind() {
        return kind;
    }

    public String name() {
        return name;
    }

    public String detail() {
        return detail;
    }

    public String extra() {
        return extra;
    }

    /** The read state: contains "NEW" until the item is opened, then "READ". */
    public String status() {
        return status;
    }

    /**
     * Stored as given, with no check against "NEW" or "READ".
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /** The sender's name, shown over the item menu's sub-menu and sent with its choice. */
    public String getLabel() {
        return name;
    }

    /** The server's number for the item. */
    public int getItemId() {
        return itemId;
    }

    /** The server's number for the item's attachment. */
    public int getAttachmentId() {
        return attachmentId;
    }

    /** The server's number for the attachment's part to preview. */
    public int getAttachmentPart() {
        return attachmentPart;
    }

    /** The item's position in its folder on the server. */
    public int getIndex() {
        return index;
    }
}
