/*
 * Replaces the spinner's built-in dropdown with a searchable dialog. On touch release it copies
 * its adapter's items into the static items list and shows a SearchDialog. The dialog lists a copy
 * of those items in a filterable ListView and narrows it as the user types. A click hands the
 * chosen item back through ItemPickListener, which selects it by its place in items. items and
 * dropdownList are static, so every CustomSpinner and the dialog share them, and the spinner
 * touched last decides what they hold.
 */
package in.pelvolio.app.utility;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import in.pelvolio.app.R;

import java.util.ArrayList;
import java.util.List;

public class CustomSpinner
extends AppCompatSpinner
implements View.OnTouchListener,ItemPickListener
{
    private Context context;
    SearchDialog searchDialog;
    ArrayAdapter adapter;
    /**
     * Each instance's init() replaces this list, and onTouch refills it before every dialog show.
     */
    static List items;
    static ListView dropdownList;

    public CustomSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CustomSpinner(Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    /**
     * Walks the ContextWrapper chain to the Activity. The dialog needs an Activity's
     * FragmentManager, so the spinner must sit under an Activity context.
     */
    private Activity findActivity(Context context)
    {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity)context;
        }
        if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper)context).getBaseContext());
        }
        return null;
    }

    private void init()
    {
        items = new ArrayList();
        searchDialog = SearchDialog.newInstance(items);
        searchDialog.setListener(this);
        setOnTouchListener(this);
        // Adapters must be ArrayAdapter or null; going through the overridden setAdapter keeps
        // this.adapter and the spinner's own adapter the same.
        this.adapter = (ArrayAdapter)getAdapter();
        setAdapter(this.adapter);
    }

    /**
     * indexOf compares with equals, so with duplicate entries the first equal one is selected.
     */
    @Override
    public void onItemPick(Object item, int position)
    {
        // The selection comes from items, which mirrors this spinner's adapter order; position is
        // in the possibly filtered dialog list, so it is not used.
        setSelection(items.indexOf(item));
    }

    public Object getSelectedItem()
    {
        return super.getSelectedItem();
    }

    public int getSelectedItemPosition()
    {
        return super.getSelectedItemPosition();
    }

    /**
     * Returns true for every event, so the built-in dropdown never opens.
     */
    public boolean onTouch(View view, MotionEvent event)
    {
        // The dialog opens on release only.
        if ((event.getAction() == MotionEvent.ACTION_UP) && (this.adapter != null))
        {
            // Refilled from the adapter on each release, so the dialog shows the spinner's current
            // entries.
            if (!items.isEmpty()) {
                items.clear();
            }
            for (int i = 0; i < this.adapter.getCount(); i++) {
                items.add(this.adapter.getItem(i));
            }
            // Showing is skipped while the dialog is already added, so a quick second tap doesn't
            // show it twice.
            if (!this.searchDialog.isAdded()) {
                this.searchDialog.show(findActivity(this.context).getFragmentManager(), "searchTag");
            }
        }
        return true;
    }

    public void setAdapter(SpinnerAdapter adapter)
    {
        this.adapter = (ArrayAdapter)adapter;
        super.setAdapter(adapter);
    }

    /**
     * Shown by CustomSpinner.onTouch; reads the spinner's static items and dropdownList rather
     * than copies of its own.
     */
    public static class SearchDialog
            extends DialogFragment
            implements SearchView.OnQueryTextListener
    {
        ItemPickListener listener;

        /**
         * items is not stored; the dialog reads CustomSpinner.items when it builds its view.
         */
        public static SearchDialog newInstance(List items)
        {
            return new SearchDialog();
        }

        public void setListener(ItemPickListener listener)
        {
            this.listener = listener;
        }

        /**
         * Filters the dialog's ArrayAdapter, and a null constraint restores the full list.
         * ArrayAdapter's filter runs off the UI thread and keeps items whose text, or a word in
         * it, starts with the query, ignoring case.
         */
        public boolean onQueryTextChange(String query)
        {
            if (TextUtils.isEmpty(query)) {
                ((ArrayAdapter)CustomSpinner.dropdownList.getAdapter()).getFilter().filter(null);
            } else {
                ((ArrayAdapter)CustomSpinner.dropdownList.getAdapter()).getFilter().filter(query);
            }
            return true;
        }

        /**
         * Returning false leaves submission to the SearchView's default handling.
         */
        public boolean onQueryTextSubmit(String query)
        {
            return false;
        }
        
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // A dialog that Android restores after a configuration change has no spinner to
            // hand a pick to, so it closes; a touch on the new spinner opens a new dialog.
            if (this.listener == null) {
                dismissAllowingStateLoss();
            }
        }
        
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dropdown,null);
            // Retrieve the SearchView and plug it into SearchManager
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) dialogView.findViewById(R.id.search);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(this);

            CustomSpinner.dropdownList = (ListView)dialogView.findViewById(R.id.list_item);
            final ArrayAdapter adapter =
                    new ArrayAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, CustomSpinner.items.toArray());
            CustomSpinner.dropdownList.setAdapter(adapter);
            CustomSpinner.dropdownList.setTextFilterEnabled(true);
            CustomSpinner.dropdownList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // After filtering, position counts in the filtered list; taking the item from
                    // this adapter gives the entry actually shown there.
                    SearchDialog.this.listener.onItemPick(adapter.getItem(position), position);
                    SearchDialog.this.getDialog().dismiss();
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            Dialog dialog = builder.create();

            // The keyboard stays down until the search field is tapped.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            return dialog;
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }
}
