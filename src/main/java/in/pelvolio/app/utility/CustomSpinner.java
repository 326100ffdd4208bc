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

/**
 * Spinner that opens a searchable dialog on touch in place of the native dropdown, then maps the
 * picked object back to a position in this spinner's adapter.
 */
public class CustomSpinner
extends AppCompatSpinner
implements View.OnTouchListener,ItemPickListener
{
    private Context context;
    SearchDialog searchDialog;
    ArrayAdapter adapter;
    /**
     * items and dropdownList are static, so every CustomSpinner instance shares them; an open
     * dialog reads whatever the last touched spinner copied in.
     */
    static List items;
    static ListView dropdownList;

    public CustomSpinner(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
        this.context = paramContext;
        init();
    }

    public CustomSpinner(Context paramContext)
    {
        super(paramContext);
        this.context = paramContext;
        init();
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; returns null for a null context or
     * one with no Activity underneath.
     */
    private Activity findActivity(Context paramContext)
    {
        if (paramContext == null) {
            return null;
        }
        if (paramContext instanceof Activity) {
            return (Activity)paramContext;
        }
        if (paramContext instanceof ContextWrapper) {
            return findActivity(((ContextWrapper)paramContext).getBaseContext());
        }
        return null;
    }

    private void init()
    {
        items = new ArrayList();
        searchDialog = SearchDialog.newInstance(items);
        searchDialog.setListener(this);
        setOnTouchListener(this);
        // Routes the current adapter through the overridden setAdapter, which requires an
        // ArrayAdapter or null.
        this.adapter = (ArrayAdapter)getAdapter();
        setAdapter(this.adapter);
    }

    @Override
    public void onItemPick(Object paramObject, int paramInt)
    {
        // The position comes from items, which mirrors this spinner's adapter order; paramInt is a
        // position in the possibly filtered dialog list, so it is not used.
        setSelection(items.indexOf(paramObject));
    }

    public Object getSelectedItem()
    {
        return super.getSelectedItem();
    }

    public int getSelectedItemPosition()
    {
        return super.getSelectedItemPosition();
    }

    public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
    {
        // The dialog opens on release only.
        if ((paramMotionEvent.getAction() == MotionEvent.ACTION_UP) && (this.adapter != null))
        {
            // items is rebuilt on every tap so the dialog shows the adapter's current contents.
            if (!items.isEmpty()) {
                items.clear();
            }
            for (int i = 0; i < this.adapter.getCount(); i++) {
                items.add(this.adapter.getItem(i));
            }
            // isAdded keeps repeated taps from showing the same fragment twice.
            if (!this.searchDialog.isAdded()) {
                this.searchDialog.show(findActivity(this.context).getFragmentManager(), "searchTag");
            }
        }
        // Consuming every touch event keeps the default spinner popup from opening.
        return true;
    }

    public void setAdapter(SpinnerAdapter paramSpinnerAdapter)
    {
        // A non-ArrayAdapter throws ClassCastException here.
        this.adapter = (ArrayAdapter)paramSpinnerAdapter;
        super.setAdapter(paramSpinnerAdapter);
    }

    public static class SearchDialog
            extends DialogFragment
            implements SearchView.OnQueryTextListener
    {
        ItemPickListener listener;

        /**
         * paramList is not stored; the dialog reads CustomSpinner.items when it builds its view.
         */
        public static SearchDialog newInstance(List paramList)
        {
            return new SearchDialog();
        }

        public void setListener(ItemPickListener paramItemPickListener)
        {
            this.listener = paramItemPickListener;
        }

        /**
         * Empty text passes null, which makes the ArrayAdapter filter show all items again. This
         * depends on dropdownList having been set in onCreateDialog.
         */
        public boolean onQueryTextChange(String paramString)
        {
            if (TextUtils.isEmpty(paramString)) {
                ((ArrayAdapter)CustomSpinner.dropdownList.getAdapter()).getFilter().filter(null);
            } else {
                ((ArrayAdapter)CustomSpinner.dropdownList.getAdapter()).getFilter().filter(paramString);
            }
            return true;
        }

        public boolean onQueryTextSubmit(String paramString)
        {
            return false;
        }
        
        public void onCreate(Bundle paramBundle)
        {
            super.onCreate(paramBundle);
            // A dialog that Android restores after a configuration change has no spinner to
            // hand a pick to, so it closes; a touch on the new spinner opens a new dialog.
            if (this.listener == null) {
                dismissAllowingStateLoss();
            }
        }
        
        public Dialog onCreateDialog(Bundle paramBundle)
        {
            View localView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dropdown,null);
            // Retrieve the SearchView and plug it into SearchManager
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) localView.findViewById(R.id.search);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(this);

            // Each new dialog replaces the static list, so filtering always acts on the latest
            // dialog.
            CustomSpinner.dropdownList = (ListView)localView.findViewById(R.id.list_item);
            final ArrayAdapter adapter =
                    new ArrayAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, CustomSpinner.items.toArray());
            CustomSpinner.dropdownList.setAdapter(adapter);
            CustomSpinner.dropdownList.setTextFilterEnabled(true);
            CustomSpinner.dropdownList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
                {
                    // getItem reads the filtered list, so the object itself is passed back and
                    // looked up again, not the filtered index.
                    SearchDialog.this.listener.onItemPick(adapter.getItem(paramInt), paramInt);
                    SearchDialog.this.getDialog().dismiss();
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(localView);
            Dialog dialog = builder.create();

            // The keyboard stays down until the search field is tapped.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            return dialog;
        }

        public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
        {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            return super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
        }
    }
}
