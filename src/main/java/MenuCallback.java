/**
 * What ScrollMenu asks of the item it was opened for (setCallback).
 */
public interface MenuCallback {

    String getLabel();

    int getChoiceId();

    int getSubChoiceId();

    int getChoiceSubId();

    int getIndex();
}
