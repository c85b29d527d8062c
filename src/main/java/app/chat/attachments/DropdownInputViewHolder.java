/*
 * Shows a bot message card with an optional image and, when the message is the chat's latest and
 * carries an input card, a tappable dropdown field that opens a searchable single- or multi-choice
 * dialog. bind reads the card's options, its preselected option and the selection limits into
 * fields, and a tap on the field calls showSelectionDialog. The dialog builds an OptionsAdapter
 * over those options, with a SelectionListener that calls renderSelectedChips to redraw the
 * dialog's chip row. The option rows, the chip cancel icons and the dialog buttons all read and
 * change one shared selectedValues list and the preselected field. The Done button checks
 * minSelection and passes the chosen labels and their JSON to the response handler.
 */
package app.chat.attachments;

import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.common.DataModule;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.customviews.FlowLayout;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.g0_2;
import dialogs.AlertDialogFactory;
import images.ImageLoader;
import listeners.ChatActionHandler;
import listeners.ChatActionListener;
import ui.UiUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * One holder is reused across bound messages, so the state fields below are rewritten on each bind
 * that shows the input and are then shared by the dialog opened from it.
 */
public class DropdownInputViewHolder extends BaseMessageViewHolder {
    private ConstraintLayout cardLayout;

    private ImageView displayImage;
    private TextView messageText, placeholderView;

    private LinearLayout inputContainer;
    private RelativeLayout dropdownButton;
    private ImageView arrowIcon;

    private TextView timeView, statusView;

    private ChatActionListener chatActionListener;
    private ChatActionHandler responseSender;

    /**
     * Starts empty and keeps the options from the last bind that showed an input card; the
     * dialog's adapter and the search filter both read it.
     */
    private JsonArray options = new JsonArray();
    private String selectLabel;
    /**
     * Changed in place by the adapter rows, the chip cancel icons and the dialog buttons. It is
     * cleared when a dialog opens, after Done sends, and on Cancel.
     */
    private ArrayList<Message.RespondedMessage.Value> selectedValues = new ArrayList<>();

    /**
     * Assigned only when a dialog opens, so refreshAdapter and the single-choice rebinds are
     * reached only from views inside an open dialog.
     */
    OptionsAdapter adapter = null;
    /**
     * When true, taps add or remove values independently; when false, each tap replaces the whole
     * selection.
     */
    boolean multiple = true;
    /**
     * Zero means no upper limit, because the adapter checks maxSelection != 0 before it blocks an
     * add.
     */
    int maxSelection = 0;
    /**
     * Done checks this only when at least one value is chosen. An empty selection goes to
     * showMinimumSelectionHint instead.
     */
    int minSelection = 0;
    /**
     * Holds the last option flagged "selected" in the card. It is cleared when the user removes it
     * or taps any row in single-choice mode, and renderSelectedChips reads it on every call.
     */
    Message.RespondedMessage.Value preselected = null;

    /**
     * Looks up every view once and applies the fixed fonts and tints. The card's width is set to
     * the bubble width here, and bind afterwards changes only the maximum widths.
     */
    public DropdownInputViewHolder(View view, boolean isVisitor, ChatActionHandler responseSender, ChatActionListener chatActionListener) {
        super(view, isVisitor);
        this.chatActionListener = chatActionListener;
        this.responseSender = responseSender;

        cardLayout = view.findViewById(R.id.R2);
        // The cast needs the card's layout params to be ConstraintLayout params; any other type
        // throws ClassCastException.
        ConstraintLayout.LayoutParams cardLayoutParams = (ConstraintLayout.LayoutParams) cardLayout.getLayoutParams();
        cardLayoutParams.width = getBubbleWidth();
        cardLayout.setLayoutParams(cardLayoutParams);

        displayImage = view.findViewById(R.id.F1);
        messageText = view.findViewById(R.id.A4);
        messageText.setTypeface(UiUtils.getRegularTypeface());
        setupMessageText(messageText);

        placeholderView = view.findViewById(R.id.x1);
        placeholderView.setBackground(g0_2.d(0, g0_2.e(placeholderView.getContext(), R.attr.H), UiUtils.dpToPx(4), 0, 0));
        placeholderView.setTypeface(UiUtils.getRegularTypeface());

        inputContainer = view.findViewById(R.id.y1);
        dropdownButton = view.findViewById(R.id.w1);
        arrowIcon = view.findViewById(R.id.v1);
        arrowIcon.setColorFilter(g0_2.e(arrowIcon.getContext(), R.attr.R1), PorterDuff.Mode.SRC_ATOP);

        timeView = view.findViewById(R.id.h5);
        timeView.setTypeface(UiUtils.getRegularTypeface());
        statusView = view.findViewById(R.id.J4);
        statusView.setTypeface(UiUtils.getRegularTypeface());
    }


    @Override
    public void bind(SalesIQChat salesIQChat, Message message) {
        super.bind(salesIQChat, message);

        // Starts true and turns false once an image or the input field is shown; at the end it
        // chooses between the full content width and the bubble width.
        boolean isFullWidth = true;
        MessagesAdapter.s(messageText, message.getMessage(), true);

        // Each link of the meta, display card and image chain is null-checked, so a message
        // without a card image just hides the view.
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            displayImage.setVisibility(View.VISIBLE);
            isFullWidth = false;
            ImageLoader.loadImage(displayImage, message.getMeta().getDisplayCard().getImage(), 12f);
        }
        else {
            displayImage.setVisibility(View.GONE);
        }
        // The listener is set even when the image is hidden; it passes the message bound here.
        displayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chatActionListener.onImageClick(message);
            }
        });

        // The dropdown appears only on the last message, only with an input card, and only for
        // chat status 2, 5 or 6. In every other case it is hidden, and the option fields keep
        // whatever the previous bind left in them.
        if(message.isLastMessage() && message.getMeta() != null && message.getMeta().getInputCard() != null && (salesIQChat.getStatus() == 2 || salesIQChat.getStatus() == 6 || salesIQChat.getStatus() == 5)) {
            inputContainer.setVisibility(View.VISIBLE);
            isFullWidth = false;

            placeholderView.setText(message.getMeta().getInputCard().getPlaceholder());

            // Options come from the input card. The loop keeps the last option whose "selected"
            // flag is true as the preselected value, and none when no option has it.
            options = message.getMeta().getInputCard().getOptions() != null ? message.getMeta().getInputCard().getOptions().getAsJsonArray() : new JsonArray();
            // Reset before scanning, so a preselected value from a message this holder showed
            // earlier cannot carry over.
            preselected = null;
            if(options != null) {
                for(int i = 0; i < options.size(); i++) {
                    JsonElement option = options.get(i);
                    if(option.isJsonObject()) {
                        JsonObject jsonObject = option.getAsJsonObject();
                        if(jsonObject.has("selected")) {
                            if(jsonObject.get("selected").getAsBoolean()) {
                                preselected = parseValue(jsonObject);
                            }
                        }
                    }
                }
            }
            // Only Boolean.TRUE gives multi-choice; a null or false flag gives single-choice.
            multiple = message.getMeta().getInputCard().isMultiple() != null && Boolean.TRUE.equals(message.getMeta().getInputCard().isMultiple());
            maxSelection = message.getMeta().getInputCard().getMaximumSelection();
            minSelection = message.getMeta().getInputCard().getMinimumSelection();
            selectLabel = message.getMeta().getInputCard().getSelectLabel();
            // The lambda needs an effectively final local. The value is therefore fixed at bind
            // time, and later changes to the preselected field do not change what the dialog is
            // seeded with.
            Message.RespondedMessage.Value selectedValue = preselected;
            View.OnClickListener clickListener = view -> showSelectionDialog(selectedValue, view);
            // Both the container and the arrow button open the same dialog.
            inputContainer.setOnClickListener(clickListener);
            dropdownButton.setOnClickListener(clickListener);
        }
        else {
            inputContainer.setVisibility(View.GONE);
        }

        // The message text is always kept 28dp narrower than the maximum width the card gets.
        if(isFullWidth) {
            cardLayout.setMaxWidth(getMaxContentWidth());
            messageText.setMaxWidth(getMaxContentWidth() - UiUtils.dpToPx(28));
        }
        else {
            cardLayout.setMaxWidth(getBubbleWidth());
            messageText.setMaxWidth(getBubbleWidth() - UiUtils.dpToPx(28));
        }

        setupTimeView(message, isFullWidth, cardLayout, timeView, statusView, true);
    }



    /**
     * Needs both "value" and "label" keys. Gson's get returns null for a missing key, so a missing
     * key fails with NullPointerException here.
     */
    private Message.RespondedMessage.Value parseValue(JsonObject jsonObject) {
        return new Message.RespondedMessage.Value(jsonObject.get("value").getAsString(), jsonObject.get("label").getAsString());
    }

    /**
     * Redraws the chip row from selectedValues and greys or colours Done to match. If preselected
     * has a label and is not yet in the list, the method adds it, draws just that chip and
     * re-enters itself through the listener. Otherwise it draws one chip per list entry.
     */
    private void renderSelectedChips(FlowLayout selectedLayout, View placeholderText, TextView doneButton, ArrayList<Message.RespondedMessage.Value> selectedValues, SelectionListener listener) {
        Message.RespondedMessage.Value selectedValue = preselected;
        // Default look for an empty list: no chips, placeholder visible and Done in the tertiary
        // colour. The loop below replaces it as soon as any chip is drawn.
        selectedLayout.removeAllViews();
        placeholderText.setVisibility(View.VISIBLE);
        selectedLayout.setVisibility(View.GONE);
        doneButton.setTextColor(g0_2.e(doneButton.getContext(), android.R.attr.textColorTertiary));
        if(selectedValue != null && selectedValue.getLabel() != null && selectedValue.getLabel().length() > 0) {
            // This contains check also ends the recursion: the listener call below re-enters this
            // method, which then finds the preselected value already in the list and only redraws
            // the chips, all of them, so this call then stops.
            if(!selectedValues.contains(selectedValue)) {
                selectedValues.add(selectedValue);
                doneButton.setTextColor(g0_2.e(doneButton.getContext(), R.attr.a));

                LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                View child = inflater.inflate(R.layout.s, null);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout frame = child.findViewById(R.id.D4);
                frame.setLayoutParams(params);

                frame.setBackground(g0_2.d(0, g0_2.e(frame.getContext(), R.attr.N1), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), g0_2.e(frame.getContext(), R.attr.Q1)));
                ImageView cancelIcon = child.findViewById(R.id.C4);
                cancelIcon.setColorFilter(g0_2.e(cancelIcon.getContext(), R.attr.k));

                TextView text = child.findViewById(R.id.E4);
                text.setTextColor(g0_2.e(text.getContext(), android.R.attr.textColorPrimary));
                text.setTypeface(UiUtils.getRegularTypeface());
                text.setText(selectedValue.getLabel());

                // INVISIBLE keeps the placeholder's space in the layout, whereas the chip row uses
                // GONE when it is hidden.
                placeholderText.setVisibility(View.INVISIBLE);
                selectedLayout.setVisibility(View.VISIBLE);
                selectedLayout.addView(child);
                // Toggles the preselected value in the list. The redraw then comes from the
                // rebound rows, because any row still checked calls the listener from
                // onBindViewHolder.
                cancelIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // notifyDataSetChanged only schedules the rebind, so the rows are bound
                        // after the list change below and see the updated selection.
                        refreshAdapter();
                        if (!selectedValues.contains(selectedValue))
                            selectedValues.add(selectedValue);
                        else
                            selectedValues.remove(selectedValue);

                        // Once the list is empty, preselected is dropped so the next redraw does
                        // not add it back.
                        if(selectedValues.isEmpty()) {
                            preselected = null;
                        }
                    }
                });

                listener.onSelectionChanged(selectedValues, listener);
                return;
            }
        }

        // Each pass draws one chip for entry i; for example, a list of three labels gives three
        // chips and the coloured Done.
        for(int i = 0; i < selectedValues.size(); i++) {
            doneButton.setTextColor(g0_2.e(doneButton.getContext(), R.attr.a));

            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
            View child = inflater.inflate(R.layout.s, null);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout frame = child.findViewById(R.id.D4);
            frame.setLayoutParams(params);

            frame.setBackground(g0_2.d(0, g0_2.e(frame.getContext(), R.attr.N1), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), g0_2.e(frame.getContext(), R.attr.Q1)));
            ImageView cancelIcon = child.findViewById(R.id.C4);
            cancelIcon.setColorFilter(g0_2.e(cancelIcon.getContext(), R.attr.k));

            TextView text = child.findViewById(R.id.E4);
            text.setTextColor(g0_2.e(text.getContext(), android.R.attr.textColorPrimary));
            text.setTypeface(UiUtils.getRegularTypeface());
            text.setText(selectedValues.get(i).getLabel());

            placeholderText.setVisibility(View.INVISIBLE);
            selectedLayout.setVisibility(View.VISIBLE);
            selectedLayout.addView(child);
            // The index is copied for the anonymous class. It stays valid because every removal
            // below is followed by a full redraw that reassigns the indices.
            int finalI = i;
            cancelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshAdapter();
                    // The value comes from the list itself, so contains is true and the branch
                    // removes it.
                    Message.RespondedMessage.Value selectedValue = selectedValues.get(finalI);
                    if (!selectedValues.contains(selectedValue))
                        selectedValues.add(selectedValue);
                    else
                        selectedValues.remove(selectedValue);

                    // Dropping preselected when its own chip is removed stops the first branch of
                    // this method from adding it back on the redraw.
                    if(selectedValues.isEmpty() || selectedValue.equals(preselected)) {
                        preselected = null;
                    }
                    listener.onSelectionChanged(selectedValues, listener);
                }
            });
        }
    }

    /**
     * Lists the options as checkbox rows and applies taps straight to the outer selectedValues,
     * multiple, maxSelection and preselected fields.
     */
    class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {
        /**
         * Holds either the full option array or a filtered copy from updateOptions.
         */
        JsonArray options;
        SelectionListener listener;

        OptionsAdapter(JsonArray options, SelectionListener listener) {
            this.options = options;
            this.listener = listener;
        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new OptionViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.J, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
            JsonElement option = options.get(position);
            // Entries that are not JSON objects are not bound.
            if(!option.isJsonObject())
                return;

            JsonObject jsonObject = option.getAsJsonObject();
            String label = !jsonObject.get("label").isJsonNull() ? jsonObject.get("label").getAsString() : null;
            // contains and remove find the row's value through Value's equals, so an equal value
            // already in the list shows this row as checked.
            Message.RespondedMessage.Value value = parseValue(jsonObject);

            holder.labelView.setText(label);
            if(!selectedValues.contains(value)) {
                holder.checkBox.setChecked(false);
            }
            else {
                holder.checkBox.setChecked(true);
                // Every checked row calls the listener when it is bound, so any rebind, such as
                // after notifyDataSetChanged, also redraws the chips.
                listener.onSelectionChanged(selectedValues, listener);
            }

            // Row tap in multi-choice mode adds the value unless the limit is reached, in which
            // case a toast is shown, or removes it if it is already chosen. In single-choice mode
            // the list is cleared and holds the tapped value, or stays empty if that value was
            // already chosen.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (multiple) {
                        if (!selectedValues.contains(value)) {
                            // For example, with maxSelection 2 and two values chosen, tapping a
                            // third row only shows the toast and the list stays at two.
                            if (maxSelection != 0 && selectedValues.size() == maxSelection) {
                                Toast.makeText(holder.container.getContext(), R.string.k2, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                holder.checkBox.setChecked(true);
                                selectedValues.add(value);
                            }
                        } else {
                            holder.checkBox.setChecked(false);
                            selectedValues.remove(value);
                            // preselected is matched by label ignoring case, not by equals, so
                            // "Red" and "red" count as the same option.
                            if(preselected != null && preselected.getLabel() != null && preselected.getLabel().equalsIgnoreCase(label)) {
                                preselected = null;
                            }
                        }
                    } else {
                        preselected = null;

                        if (!selectedValues.contains(value)) {
                            selectedValues.clear();
                            selectedValues.add(value);
                            holder.checkBox.setChecked(true);
                        } else {
                            selectedValues.clear();
                            holder.checkBox.setChecked(false);
                        }
                        // A full rebind is needed so the row that was checked before unchecks in
                        // single-choice mode.
                        adapter.notifyDataSetChanged();
                    }
                    // Every row tap ends with a chip redraw, including blocked adds.
                    listener.onSelectionChanged(selectedValues, listener);
                }
            });
            // The checkbox has already toggled itself when onClick runs, so every branch sets the
            // checked state explicitly. A blocked add resets it to false.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(multiple) {
                        if(!selectedValues.contains(value)) {
                            if (maxSelection != 0 && selectedValues.size() == maxSelection) {
                                Toast.makeText(holder.container.getContext(), R.string.k2, Toast.LENGTH_SHORT).show();
                                holder.checkBox.setChecked(false);
                            }
                            else {
                                holder.checkBox.setChecked(true);
                                selectedValues.add(value);
                            }
                        } else {
                            holder.checkBox.setChecked(false);
                            selectedValues.remove(value);
                            if(preselected != null && preselected.getLabel() != null && preselected.getLabel().equalsIgnoreCase(label)) {
                                preselected = null;
                            }
                        }
                    }
                    else {
                        // As with a row tap, any tap in single mode drops the preselected value.
                        preselected = null;
                        if(!selectedValues.contains(value)) {
                            selectedValues.clear();
                            selectedValues.add(value);
                            holder.checkBox.setChecked(true);
                        } else {
                            selectedValues.clear();
                            holder.checkBox.setChecked(false);
                            if(preselected != null && preselected.getLabel() != null && preselected.getLabel().equalsIgnoreCase(label)) {
                                preselected = null;
                            }
                        }
                        // Same reason as for the row tap: the other rows must rebind to uncheck.
                        adapter.notifyDataSetChanged();
                    }
                    listener.onSelectionChanged(selectedValues, listener);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null array gives zero rows.
            return options == null ? 0 : options.size();
        }

        /**
         * Replaces the rows with a new array, either full or filtered, and rebinds them; the
         * search box calls this on each text change.
         */
        public void updateOptions(JsonArray options) {
            this.options = options;
            notifyDataSetChanged();
        }

        /**
         * Caches the row's container, checkbox and label; the checkbox and the container each get
         * their own click listener.
         */
        public class OptionViewHolder extends RecyclerView.ViewHolder {
            AppCompatCheckBox checkBox;
            TextView labelView;
            RelativeLayout container;

            public OptionViewHolder(@NonNull View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.H4);
                checkBox = itemView.findViewById(R.id.B4);
                labelView = itemView.findViewById(R.id.I4);
                labelView.setTypeface(UiUtils.getRegularTypeface());
                labelView.setTextColor(g0_2.e(labelView.getContext(), R.attr.b2));
            }
        }
    }

    /**
     * Each opening starts from an empty list, which is seeded with the bind-time preselected
     * value. It then builds a new adapter whose listener redraws this dialog's chips, and wires up
     * search, Done and Cancel. The dialog's views are new each time, while the selection state
     * lives in the holder's fields.
     */
    private void showSelectionDialog(Message.RespondedMessage.Value selectedValue, View view) {
        selectedValues.clear();

        AlertDialog.Builder builder = AlertDialogFactory.createBuilder(view.getContext());
        // The view's context must be an AppCompatActivity, or the cast throws ClassCastException.
        View dialogView = ((AppCompatActivity) view.getContext()).getLayoutInflater().inflate(R.layout.j, null);
        builder.setView(dialogView);

        View placeholder = dialogView.findViewById(R.id.q4);
        FlowLayout selectedLayout = dialogView.findViewById(R.id.G4);

        TextView doneButton = dialogView.findViewById(R.id.r4);
        if(selectLabel != null && selectLabel.length() > 0) {
            doneButton.setText(selectLabel);
        }

        doneButton.setTypeface(UiUtils.getMediumTypeface());
        doneButton.setTextColor(g0_2.e(doneButton.getContext(), android.R.attr.textColorTertiary));
        TextView cancelButton = dialogView.findViewById(R.id.n4);
        cancelButton.setTypeface(UiUtils.getMediumTypeface());
        cancelButton.setTextColor(g0_2.e(cancelButton.getContext(), android.R.attr.textColorTertiary));
        cancelButton.setPadding(UiUtils.dpToPx(12), UiUtils.dpToPx(10), UiUtils.dpToPx(12), UiUtils.dpToPx(10));
        doneButton.setPadding(UiUtils.dpToPx(12), UiUtils.dpToPx(10), UiUtils.dpToPx(12), UiUtils.dpToPx(10));
        LiveChatUtil.applySelectableItemBackground(cancelButton);
        LiveChatUtil.applySelectableItemBackground(doneButton);

        EditText searchBox = dialogView.findViewById(R.id.p4);
        searchBox.setTypeface(UiUtils.getRegularTypeface());

        RelativeLayout searchContainer = dialogView.findViewById(R.id.s4);
        searchContainer.getBackground().setColorFilter(g0_2.e(searchContainer.getContext(), R.attr.N1), PorterDuff.Mode.SRC_ATOP);

        TextView noResultsText = dialogView.findViewById(R.id.F4);
        noResultsText.setVisibility(View.GONE);

        RecyclerView selectOptions = dialogView.findViewById(R.id.o4);
        // The dialog is created before it is shown so its window is available for setting the
        // background.
        final AlertDialog dialog = builder.create();
        if(dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.E3);

        // Seeding the list here makes the matching row bind as checked; that row's bind then calls
        // the listener, which draws the chips.
        if(selectedValue != null && selectedValue.getLabel() != null && selectedValue.getLabel().length() > 0) {
            if(!selectedValues.contains(selectedValue))
                selectedValues.add(selectedValue);
        }

        // Replaces the field adapter with one tied to this dialog. The lambda closes over this
        // dialog's chip row, placeholder and Done button.
        selectOptions.setAdapter(adapter = new OptionsAdapter(options, (selectedValues, listener) -> renderSelectedChips(selectedLayout, placeholder, doneButton, selectedValues, listener)));
        selectOptions.setHasFixedSize(true);
        selectOptions.setLayoutManager(new LinearLayoutManager(view.getContext()));

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Text that is only whitespace restores the full list. Otherwise rows are
                // filtered; for example, typing "ap" keeps "Apple" and "Grape" and drops "Pear".
                if(charSequence.toString().trim().length() > 0) {
                    noResultsText.setVisibility(filterOptions(charSequence, options).size() == 0 ? View.VISIBLE : View.GONE);
                    adapter.updateOptions(filterOptions(charSequence, options));
                }
                else {
                    adapter.updateOptions(options);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Done with no choice shows the hint, and with fewer than minSelection shows a toast
        // carrying that number. Otherwise it dismisses and sends; for example, with minSelection
        // 3, two choices give the toast and three send "A, B, C".
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedValues.size() > 0) {
                    if(selectedValues.size() < minSelection) {
                        Toast.makeText(itemView.getContext(), itemView.getContext().getString(R.string.o2, minSelection), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        dialog.dismiss();
                        // The joined labels serve as the reply text, and the full value list goes
                        // along serialized as JSON.
                        responseSender.onWidgetResponse(TextUtils.join(", ", Message.RespondedMessage.Value.getLabels(selectedValues)), Message.Type.WidgetInputDropdown, DataModule.a().toJson(selectedValues), null);
                        // Cleared after sending, so the shared list holds nothing until the next
                        // opening seeds it.
                        selectedValues.clear();
                    }
                }
                else {
                    showMinimumSelectionHint(minSelection);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel drops the dialog's choices without sending anything.
                selectedValues.clear();
                dialog.dismiss();
            }
        });

        dialog.show();

        if(dialog.getWindow() != null) {
            // Sized after show, to the screen size minus 50dp in each direction.
            dialog.getWindow().setLayout(UiUtils.getScreenWidth() - UiUtils.dpToPx(50), UiUtils.getScreenHeight() - UiUtils.dpToPx(50));
        }
    }

    // Keeps the options whose label contains the typed text, ignoring case.
    public JsonArray filterOptions(CharSequence charSequence, JsonArray options) {
        // Non-object entries and objects without a "label" key are skipped. The result holds the
        // same JsonObject instances as the source array.
        JsonArray filteredOptions = new JsonArray();
        for (int i = 0; i < options.size(); i++) {
            JsonElement option = options.get(i);
            if(!option.isJsonObject())
                continue;

            JsonObject jsonObject = option.getAsJsonObject();
            if(jsonObject.get("label") != null && jsonObject.get("label").getAsString() != null) {
                // Pattern.quote makes the typed text literal, so characters like "." or "(" match
                // only themselves and are not read as regex syntax.
                Pattern pattern = Pattern.compile(Pattern.quote(charSequence.toString()), Pattern.CASE_INSENSITIVE);
                if (pattern.matcher(jsonObject.get("label").getAsString()).find())
                    filteredOptions.add(jsonObject);
            }
        }
        return filteredOptions;
    }

    /**
     * Rebinds every row of the current dialog's adapter; checked rows then call the listener,
     * which redraws the chips.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The listener passes itself along, so renderSelectedChips can hand the same callback to the
     * chips it draws and re-enter itself through it.
     */
    interface SelectionListener {
        void onSelectionChanged(ArrayList<Message.RespondedMessage.Value> selectedValues, SelectionListener listener);
    }
}
