/*
 * Builds a scrolling input-card screen in code from the "data" argument, parsed with Gson as
 * Message.Meta, and passes the visitor's answer to a handler set through b1. onCreateView adds the
 * card's label as a title and then one button per option, or a text field with an OK button when
 * there are no options. Each accepted tap goes through send, which reports the answer and then
 * pops the parent fragment manager's back stack. If b1 was never called, the answer is dropped but
 * the screen still closes.
 */
package com.zoho.livechat.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zoho.livechat.android.modules.common.DataModule;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ColorUtil;

import listeners.ChatActionHandler;
import ui.UiUtils;

/**
 * The input card screen: the card's options as buttons (or a text field when it has none); the
 * visitor's choice goes to the handler as a WidgetInputCard answer and the screen closes.
 */
public class n_2 extends Fragment {

    /**
     * Null until b1 is called; send checks for null, so a missing handler only loses the answer.
     */
    private ChatActionHandler handler;

    /** Sets who receives the visitor's choice. */
    public void b1(ChatActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws when the fragment has no arguments; a missing "data" string
        // makes Gson return null, so meta and card may be null and every later read allows for
        // that.
        Message.Meta meta = DataModule.getGson().fromJson(requireArguments().getString("data"), Message.Meta.class);
        Message.Meta.InputCard card = meta != null ? meta.getInputCard() : null;
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = UiUtils.dpToPx(16);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(requireContext());
        title.setTypeface(UiUtils.getMediumTypeface());
        title.setText(card != null ? card.getLabel() : null);
        layout.addView(title);
        JsonElement options = card != null ? card.getOptions() : null;
        // A missing or non-array options value becomes an empty array, which selects the free-text
        // branch below.
        JsonArray array = options != null && options.isJsonArray() ? options.getAsJsonArray() : new JsonArray();
        for (JsonElement option : array) {
            // An option is either an object with a required "label" and an optional "value", or a
            // plain value used as both. {"label":"Yes","value":"y"} sends ("Yes","y"),
            // {"label":"Yes"} sends ("Yes","Yes"), and "No" sends ("No","No").
            JsonObject object = option.isJsonObject() ? option.getAsJsonObject() : null;
            String label = object != null ? object.get("label").getAsString() : option.getAsString();
            String value = object != null && object.has("value") ? object.get("value").getAsString() : label;
            Button button = new Button(requireContext());
            button.setText(label);
            button.setOnClickListener(v -> send(label, value));
            layout.addView(button);
        }
        if (array.size() == 0) {
            EditText input = new EditText(requireContext());
            input.setHint(card != null ? card.getPlaceholder() : null);
            layout.addView(input);
            Button submit = new Button(requireContext());
            submit.setText(android.R.string.ok);
            submit.setOnClickListener(v -> {
                // Blank or whitespace-only input is ignored; otherwise the untrimmed text is sent
                // as both the shown text and the value.
                if (input.getText().toString().trim().length() > 0) {
                    send(input.getText().toString(), input.getText().toString());
                }
            });
            layout.addView(submit);
        }
        ScrollView root = new ScrollView(requireContext());
        root.setBackgroundColor(ColorUtil.getBackgroundColor(requireContext()));
        // A clickable root consumes touches, so they do not reach views lying under this screen.
        root.setClickable(true);
        root.addView(layout);
        return root;
    }

    /**
     * Reports the answer as a WidgetInputCard response with a null final argument, then closes the
     * screen.
     */
    private void send(String text, String value) {
        if (handler != null) {
            handler.onWidgetResponse(text, Message.Type.WidgetInputCard, value, null);
        }
        // Runs whether or not a handler received the answer.
        getParentFragmentManager().popBackStack();
    }
}
