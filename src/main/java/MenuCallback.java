/**
 * What ScrollMenu asks of the item it was opened for (setCallback).
 */
public interface MenuCallback {

    /**
     * MenuItem answers each of these from its own fields.
     */
    String getLabel();

    int getItemId();

    int getAttachmentId();

    int getAttachmentPart();

    int getIndex();
}
