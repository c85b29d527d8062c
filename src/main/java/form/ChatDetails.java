package form;

import com.zoho.livechat.android.R;

import java.util.Hashtable;

/** One form field, kept as the server's table ("key", "text", ...). */
public class ChatDetails {

    private final Hashtable field;

    public ChatDetails(Hashtable field) {
        this.field = field;
    }

    public String getKey() {
        return (String) field.get("key");
    }

    /** The field's label; "" when it has none. */
    public String getText() {
        Object text = field.get("text");
        return text != null ? text.toString() : "";
    }

    public void setText(String text) {
        field.put("text", text);
    }

    /** Drops everything the server sent for the field except its key. */
    public void reset() {
        Object key = field.get("key");
        field.clear();
        field.put("key", key);
    }

    /** The default label of a known field (name, email, phone); null for others. */
    public Integer getTextResId() {
        switch (getKey()) {
            case "name":
                return R.string.siq_form_name;
            case "email":
                return R.string.siq_form_email;
            case "phone":
                return R.string.siq_form_phone;
            default:
                return null;
        }
    }
}
