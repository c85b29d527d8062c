package form;

import java.util.ArrayList;
import java.util.Hashtable;

/** The visitor form from the server's "form" table: its "type" and its "fields" in order. */
public class SalesIQForm {

    private final String type;
    private final ArrayList<ChatDetails> fields = new ArrayList<>();

    public SalesIQForm(Hashtable form) {
        type = (String) form.get("type");
        ArrayList list = (ArrayList) form.get("fields");
        if (list != null) {
            for (Object field : list) {
                fields.add(new ChatDetails((Hashtable) field));
            }
        }
    }

    public String getType() {
        return type;
    }

    public ArrayList<ChatDetails> getFields() {
        return fields;
    }
}
