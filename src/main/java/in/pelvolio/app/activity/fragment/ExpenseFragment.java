/*
 * Lets the user pick a group and then a vehicle, and lists that vehicle's expenses under sticky
 * month headers. onCreateView wires both dropdowns, then selects group 0 and vehicle 0. The
 * vehicle choice writes the asset id and name into AssetGroupStore's static fields and calls
 * fetchExpenses. The server reply then passes through fetchExpenses, parseExpenses and
 * bindExpenses, which replaces every cell of the list. Both selectors are search-filtered dialogs
 * that share the selectorDialog field. A group choice must come before a vehicle choice, because
 * it rebuilds the vehicles list that onVehicleSelected indexes into.
 */
package in.pelvolio.app.activity.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tracking.app.model.AssetDetails;
import com.fleet.data.model.Expense;
import com.fleet.data.model.ExpenseGroup;
import com.jaychang.srv.SimpleRecyclerView;

import in.pelvolio.app.R;
import in.pelvolio.app.activity.FuelActivity;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.AssetGroupStore;
import in.pelvolio.app.utility.HttpHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the expenses of one vehicle, grouped into month sections. The chosen vehicle's asset id is
 * kept in AssetGroupStore.expenseAssetId, and fetchExpenses appends that value to the request URL.
 */
public class ExpenseFragment extends Fragment {

    /**
     * The hosting activity, set in onCreateView. Dialogs, toasts and section headers all use it,
     * so it is null until that method has run.
     */
    private Context context;
    private SimpleRecyclerView expenseList;
    private View rootView;
    private TextView groupsDropdown;
    private TextView vehiclesDropdown;
    /**
     * Group names from AssetGroupStore, read once in onCreateView; the position passed to
     * onGroupSelected indexes this list.
     */
    ArrayList groups;
    /**
     * Vehicle names of the selected group, replaced by a fresh copy on each group choice;
     * onVehicleSelected reads names from it by position.
     */
    public ArrayList vehicles;
    in.pelvolio.app.activity.adapter.GroupAdapter groupAdapter;
    in.pelvolio.app.activity.adapter.GroupsAndVehiclesAdapter vehicleAdapter;
    /**
     * Whichever selector dialog was shown last. Both selection handlers dismiss it if it is still
     * open, and it stays null until a selector is first opened.
     */
    AlertDialog selectorDialog;

    FloatingActionButton fab;

    public ExpenseFragment() {
    }


    /**
     * Replaces the list contents with the given expenses. Cells are removed first, so a reload for
     * the same or another vehicle never appends to the old rows.
     */
    private void bindExpenses(ArrayList<Expense> expenses) {
        expenseList.removeAllCells();

        Log.e("Expense_data_bind :", expenses.toString());

        // isSameSection compares section indexes, so ordering by index keeps each month's expenses
        // next to each other. Collections.sort is stable, so each month keeps the order of the
        // reply; indexes 2,0,2,0 become 0,0,2,2 with equal ones in their first order.
        Collections.sort(
                expenses,
                new Comparator<Expense>() {
                    @Override
                    public int compare(Expense lhs, Expense rhs) {
                        // Plain subtraction cannot overflow here, because section indexes are
                        // array positions, small and non-negative.
                        return lhs.getSectionIndex() - rhs.getSectionIndex();
                    }
                });

        List<com.jaychang.srv.SimpleCell> items = new ArrayList<>();

        for (final Expense expense : expenses) {
            com.jaychang.srv.SimpleCell<Expense, in.pelvolio.app.activity.adapter.ExpenseAdapter.ExpenseViewHolder> expenseItem =
                    new in.pelvolio.app.activity.adapter.ExpenseAdapter(expense);

            expenseItem.setOnCellClickListener(new com.jaychang.srv.SimpleCell.OnCellClickListener<in.pelvolio.app.activity.adapter.ExpenseAdapter,
                    in.pelvolio.app.activity.adapter.ExpenseAdapter.ExpenseViewHolder, Expense>() {
                @Override
                public void onCellClicked(in.pelvolio.app.activity.adapter.ExpenseAdapter item, in.pelvolio.app.activity.adapter.ExpenseAdapter.ExpenseViewHolder holder, Expense data) {
                    Toast.makeText(context, data.getLabel(), Toast.LENGTH_SHORT).show();
                }

            });

            expenseItem.setOnCellLongClickListener(new com.jaychang.srv.SimpleCell.OnCellLongClickListener<in.pelvolio.app.activity.adapter.ExpenseAdapter,
                    in.pelvolio.app.activity.adapter.ExpenseAdapter.ExpenseViewHolder, Expense>() {
                @Override
                public void onCellLongClicked(in.pelvolio.app.activity.adapter.ExpenseAdapter item, in.pelvolio.app.activity.adapter.ExpenseAdapter.ExpenseViewHolder holder, Expense data) {
                    Toast.makeText(context, data.getDescription(), Toast.LENGTH_SHORT).show();
                }

            });

            items.add(expenseItem);
        }

        // All cells are added in one call after the loop, in sorted order.
        expenseList.addCells(items);
    }

    /**
     * Installs the header provider once, in onCreateView, right after the list view is found;
     * bindExpenses only swaps cells and relies on the provider already being in place.
     */
    private void initSectionHeader() {
        com.jaychang.srv.decoration.SectionHeaderProvider sectionHeader =
                new com.jaychang.srv.decoration.SectionHeaderProvider<Expense>() {
                    @Override
                    public View getSectionHeaderView(Expense expense, int section) {
                        // A new header view is inflated for each section, showing the section
                        // title of that section's expense.
                        View header = LayoutInflater.from(context).inflate(R.layout.header, null, false);
                        final TextView headerText = (TextView) header.findViewById(R.id.headerTxt);
                        headerText.setText(expense.getSectionTitle());
                        return header;
                    }

                    @Override
                    public boolean isSticky() {
                        return true;
                    }

                    @Override
                    public boolean isSameSection(Expense expense, Expense newExpense) {
                        // Sections are told apart by index, not by title: two month objects with
                        // the same month text at positions 0 and 1 still get two headers.
                        return expense.getSectionIndex() == newExpense.getSectionIndex();
                    }

                };
        expenseList.setSectionHeader(sectionHeader);
    }

    /**
     * The request runs off the UI thread, and parsing and binding are posted back to it. A failure
     * empties the list. onPostExecute dismisses the dialog in every case. This is called from
     * onVehicleSelected during onCreateView and again from onResume, so the first display issues
     * the request twice.
     */
    public void fetchExpenses(Context context) {

        final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Working. Please wait ...", true, false);
        // This lets a touch outside close the dialog early; closing it does not stop the task.
        progressDialog.setCanceledOnTouchOutside(true);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The asset id is read when the task runs, so it is whatever value
                    // onVehicleSelected stored last.
                    final String executeUrl = ApiPaths.applicationBaseUrl + ApiPaths.getExpensePath + AssetGroupStore.expenseAssetId;
                    final String response = HttpHelper.request(executeUrl, null);
                    Log.e("GET_EXPENSE_URL", executeUrl);
                    Log.e("GET_EXPENSE_RESPONSE", String.valueOf(response));
                    // Parsing and binding touch views, so they are posted to the main thread.
                    // Example: a null reply becomes the text null, which new JSONArray rejects, so
                    // it takes the failure path in parseExpenses.
                    getActivity()
                            .runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            parseExpenses(String.valueOf(response));
                                        }
                                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                // The screen may be gone by now, and with it the dialog's window.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        };
        task.execute();
    }

    /**
     * Builds a new adapter, dialog view and search field on every call, so earlier filter text is
     * not kept. The adapter also receives this fragment.
     */
    public void showGroupSelector(ArrayList groupsList) {
        groupAdapter = new in.pelvolio.app.activity.adapter.GroupAdapter(context, groupsList, this);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_groups_and_vehicles_selection, null);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.selector_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(groupAdapter);

        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText("Select Group");

        EditText searchEditText = (EditText)dialogView.findViewById(R.id.search_edit_text);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                // Each keystroke refilters the adapter with the whole current text.
                groupAdapter.getFilter().filter(arg0);
            }
        });


        builder.setView(dialogView);
        // Stored so that a selection handler can dismiss it.
        selectorDialog = builder.create();
        selectorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        selectorDialog.show();
    }



    /**
     * Expects a JSON array of month objects, each holding an "expense" array. Every expense gets
     * the position of its month object as its section index and the month as its section title.
     * Example:
     * [{"month":"M1","expense":[a,b]},{"month":"M2","expense":[]},{"month":"M3","expense":[c]}]
     * gives a and b in section 0 and c in section 2. M2 adds nothing, so it gets no header. Fields
     * that are missing become empty strings through optString. A response that is not an array, or
     * a missing "expense" key, throws JSONException, as does a failed request. The list is then
     * emptied, so no other vehicle's expenses stay under this one, and a toast tells why.
     */
    public void parseExpenses(String response) {
        try {

            JSONArray jarrayBase = new JSONArray(response);

            // Built fresh on each call; nothing from an earlier reply is merged in.
            ArrayList<Expense> expenseDataList = new ArrayList<>();

            for(int i=0; i<jarrayBase.length(); i++)
            {
                JSONObject baseExpenseDataObject = jarrayBase.getJSONObject(i);
                Log.e("Expenses_data", baseExpenseDataObject.toString());

                // Unlike the optString reads, getJSONArray throws when the value is not an array.
                // That ends the whole parse in the catch below, and expenses already read from
                // earlier months are dropped.
                JSONArray expenseDataArray = baseExpenseDataObject.getJSONArray("expense");

                Log.e("Expenses_data_month :", baseExpenseDataObject.optString("month")+" : "+expenseDataArray.length());

                if(expenseDataArray.length() > 0)
                {
                    for(int j=0; j<expenseDataArray.length(); j++) {
                        JSONObject expenseDataObject = expenseDataArray.getJSONObject(j);
                        // The month text is passed twice, once as a field of the expense and once
                        // as the group title; both come from the month object, not from the
                        // expense.
                        expenseDataList.add(new Expense(
                                expenseDataObject.optString("expense_type"),
                                expenseDataObject.optString("amount"),
                                expenseDataObject.optString("datetime"),
                                baseExpenseDataObject.optString("month"),
                                new ExpenseGroup(i, baseExpenseDataObject.optString("month")))
                        );
                    }
                }
            }

            Log.e("Expenses_data_size ", ""+expenseDataList.size());


            // Binding happens only after the whole array is parsed, so a reply that fails partway
            // never shows part of its list.
            bindExpenses(expenseDataList);

        } catch (JSONException e) {
            e.printStackTrace();
            bindExpenses(new ArrayList<Expense>());
            Toast.makeText(context, "Expenses could not be loaded. Please try again", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Works like showGroupSelector, but over the given vehicle names. It replaces selectorDialog,
     * so a selection handler can close only the selector opened last.
     */
    public void showVehicleSelector(ArrayList vehiclesList) {
        vehicleAdapter = new in.pelvolio.app.activity.adapter.GroupsAndVehiclesAdapter(context, vehiclesList, this);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_groups_and_vehicles_selection, null);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.selector_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(vehicleAdapter);

        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText("Select Vehicle");

        EditText searchEditText = (EditText)dialogView.findViewById(R.id.search_edit_text);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                vehicleAdapter.getFilter().filter(arg0);
            }
        });


        builder.setView(dialogView);
        selectorDialog = builder.create();
        selectorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        selectorDialog.show();
    }


    /**
     * Only the group label, the selected group and the vehicles list are updated here. The vehicle
     * label and the expense list stay as they were until a vehicle is selected.
     */
    public void onGroupSelected(int position){
        Log.e("CALLED", "GROUP_ITEM_SELECTED");
        // The dialog may be absent, as on the first call from onCreateView, or already closed.
        if(selectorDialog != null) {
            if(selectorDialog.isShowing()) {
                selectorDialog.dismiss();
            }
        }

        groupsDropdown.setText(groups.get(position).toString());
        // The chosen index is stored before getAssetNames is read.
        AssetGroupStore.setSelectedGroupIndex(position);

        Log.e("CALLED", "GROUP_ASSETS : "+AssetGroupStore.getAssetNames().toString());

        // Wrapping the array in a new ArrayList gives a list that the vehicle selector and
        // onVehicleSelected can index, and that the next group choice replaces as a whole.
        vehicles = new ArrayList<>(Arrays.asList(AssetGroupStore.getAssetNames()));
    }

    public void onVehicleSelected(int position){
        if(selectorDialog != null) {
            if(selectorDialog.isShowing()) {
                selectorDialog.dismiss();
            }
        }

        String objectId = "";

        // With no vehicle chosen yet, the first one in the list is taken
        if("".equalsIgnoreCase(AssetGroupStore.expenseVehicleName)){
            AssetDetails assetDetails = AssetGroupStore.findAssetMatch(vehicles.get(0).toString());
            AssetGroupStore.expenseVehicleName = vehicles.get(0).toString();
            objectId = assetDetails.getAssetId();
        } else {
            // Example: with a name already stored and position 2, the third entry of vehicles is
            // looked up and its asset id is used.
            AssetDetails assetDetails = AssetGroupStore.findAssetMatch(vehicles.get(position).toString());
            AssetGroupStore.expenseVehicleName = vehicles.get(position).toString();
            objectId = assetDetails.getAssetId();
        }

        // Must be stored before fetchExpenses, which reads it from AssetGroupStore when building
        // the URL.
        AssetGroupStore.expenseAssetId = objectId;

        vehiclesDropdown.setText(AssetGroupStore.expenseVehicleName);
        // Every selection starts a new request, even when the same vehicle is picked again.
        fetchExpenses(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_expense, container, false);

        // Set before anything below that uses context, including the selection calls at the end.
        context = getActivity();

        expenseList = (SimpleRecyclerView) rootView.findViewById(R.id.expense_recycler_view);
        initSectionHeader();

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab_expense);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Returning from this activity runs onResume, which reloads the list.
                Intent intent = new Intent().setClass(getActivity(), FuelActivity.class);
                startActivity(intent);

            }
        });
        groupsDropdown = (TextView) rootView.findViewById(R.id.groups_dropdown);
        vehiclesDropdown = (TextView) rootView.findViewById(R.id.vehicles_dropdown);
        groups = AssetGroupStore.getGroupNames();
        // Needs at least one group name.
        groupsDropdown.setText(groups.get(0).toString());

        groupsDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("CLICKED", "GROUP_DROPDOWN");
                showGroupSelector(groups);
            }
        });

        vehiclesDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("CLICKED", "VEHICLE_DROPDOWN");
                showVehicleSelector(vehicles);
            }
        });

        // Group 0 is applied first because onVehicleSelected reads from the vehicles list it
        // builds; this pair also makes the first expense request.
        onGroupSelected(0);
        onVehicleSelected(0);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads whenever the fragment returns to the foreground, using the asset id of the last
        // selected vehicle.
        fetchExpenses(getActivity());
    }

}
