/*
 * Search box built from an inflated layout: an input field, a clear button with a divider, a
 * confirm button and a suggestion list. Typing shows or hides the clear controls and runs the
 * adapter's filter on the current text, so the list follows the input. A value reaches the
 * ValueSelectedListener from the confirm button, the keyboard search action or setCurrentValue.
 */
package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;

public class CustomAutoCompleteView extends LinearLayout {
    private EditText textInput;
    private View divider;
    private ImageView clearButton;

    private ListView listView;
    private AutoCompleteAdapter adapter;
    private Filter filter;
    private ValueSelectedListener valueListener;

    /**
     * Keeps the clear controls in step with the text and refilters after every change, including
     * changes made through setText.
     */
    private final class TextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s != null && s.length() > 0) {
                divider.setVisibility(VISIBLE);
                clearButton.setVisibility(VISIBLE);
            }else {
                divider.setVisibility(GONE);
                clearButton.setVisibility(GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Filtering waits until setAdapter or setmFilter supplies a filter; before that,
            // typing only toggles the clear controls.
            if (filter != null) {
                filter.filter(textInput.getText());// 每次输入触发过滤操作
            }
        }
    }

    private final class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The confirm button passes the text on even when it is empty, unlike the keyboard
                // search action.
                case R.id.custom_auto_complete_confirm_btn:
                    if (valueListener != null) {
                        valueListener.onValueSelected(textInput.getText().toString());
                    }
                    break;
                case R.id.custom_auto_complete_clear_text:
                    // Clearing goes through setText, so the watcher hides the clear controls and
                    // refilters with empty text.
                    textInput.setText("");
                    break;
            }
        }
    }

    public CustomAutoCompleteView(Context context) {
        super(context);
        initView(context);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Inflated without a parent, so the layout root's own layout attributes are not applied;
        // addView then gives it default LinearLayout params.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_auto_complete_view, null);
        ImageView confirmButton = view.findViewById(R.id.custom_auto_complete_confirm_btn);
        clearButton = view.findViewById(R.id.custom_auto_complete_clear_text);
        divider = view.findViewById(R.id.line);
        textInput = view.findViewById(R.id.custom_auto_complete_tv);
        listView = view.findViewById(R.id.custom_auto_complete_listview);

        textInput.addTextChangedListener(new TextChangeWatcher());
        textInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes the action only for search with non-empty text and a listener set;
                // every other case returns false so default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String value = textInput.getText().toString();
                    if (!TextUtils.isEmpty(value)) {
                        if (valueListener != null) {
                            valueListener.onValueSelected(value);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        ClickHandler clickHandler = new ClickHandler();
        confirmButton.setOnClickListener(clickHandler);
        clearButton.setOnClickListener(clickHandler);

        addView(view);
    }

    public EditText getAutoCompleteTextView() {
        return textInput;
    }

    public ListView getListView() {
        return listView;
    }

    public ValueSelectedListener getValueSelectedListener() {
        return valueListener;
    }

    public AutoCompleteAdapter getmAdapter() {
        return adapter;
    }

    public Filter getmFilter() {
        return filter;
    }

    /**
     * The adapter must not be null; its filter replaces any filter set earlier through setmFilter.
     */
    public void setAdapter(AutoCompleteAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
        filter = adapter.getFilter();
    }

    /**
     * Only swaps the reference used by the other methods; the new field gets none of the listeners
     * attached in initView and is not added to the layout.
     */
    public void setAutoCompleteTextView(EditText textInput) {
        this.textInput = textInput;
    }

    /**
     * Setting the text fires the watcher and filtering, then notifies the listener; setInitValue
     * does the same without the notification.
     */
    public void setCurrentValue(CharSequence cs) {
        textInput.setText(cs);
        if (valueListener != null) {
            valueListener.onValueSelected(textInput.getText().toString());
        }
    }

    public void setInitValue(CharSequence cs) {
        textInput.setText(cs);
    }

    /**
     * Only swaps the reference; later setAdapter calls go to the new list, which is not added to
     * the layout.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setValueSelectedListener(ValueSelectedListener listener) {
        this.valueListener = listener;
    }

    public void setOnValueSelectedListener(ValueSelectedListener listener) {
        this.valueListener = listener;
    }

    /**
     * Stores the adapter without attaching it to the list or taking its filter, unlike setAdapter.
     */
    public void setmAdapter(AutoCompleteAdapter adapter) {
        this.adapter = adapter;
    }

    public void setmFilter(Filter filter) {
        this.filter = filter;
    }

    public interface ValueSelectedListener {
        void onValueSelected(String value);
    }

    public interface AutoCompleteAdapter extends Filterable, ListAdapter {
    }
}
