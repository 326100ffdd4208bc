/*
 * Binds one Expense to an item_expense row as a cell of the jaychang SimpleRecyclerView library,
 * showing amount text, a reformatted date and an icon picked by expense type. Each cell wraps its
 * own Expense, which onBindViewHolder reads back with getItem.
 */
package in.pelvolio.app.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleViewHolder;

import com.fleet.data.model.Expense;
import android.support.v4.content.ContextCompat;
import in.pelvolio.app.R;
import in.pelvolio.app.utility.HttpHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ExpenseAdapter extends SimpleCell<Expense, ExpenseAdapter.ExpenseViewHolder> implements Filterable {

    /**
     * One adapter instance per expense; the cell keeps the data for getItem.
     */
    public ExpenseAdapter(Expense data) {
        super(data);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.item_expense;
    }

    @Override
    protected ExpenseViewHolder onCreateViewHolder(ViewGroup parent, View view) {
        return new ExpenseViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(ExpenseViewHolder holder, int pos, Context context, Object type) {
        Expense expense = getItem();
        holder.amountView.setText(expense.getAmount());
        // Placeholder kept when the stored date does not match the input pattern.
        String date = "---";
        try {
            // Parses the stored text with the pattern yyyy-MM-dd hh:mm:ss and passes the Date with
            // the display pattern EEE, d MMM yyyy to HttpHelper.formatDate; a ParseException
            // leaves the placeholder.
            date = HttpHelper.formatDate(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
                    .parse(expense.getDate()), "EEE, d MMM yyyy");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.dateView.setText(date);
        // Only the four listed type strings choose an icon, matched exactly and case-sensitively;
        // any other value sets none here, so the view keeps what it had from the layout or an
        // earlier bind.
        switch (expense.getType()) {
            case "fuel":
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.fuel_expense));
                break;
            case "maintenance":
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.maintain));
                break;
            case "driversalary":
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.driver));
                break;
            case "other":
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.others));
                break;
        }
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    public class ExpenseViewHolder extends SimpleViewHolder {

        ImageView iconView;
        TextView amountView, dateView;

        public ExpenseViewHolder(View itemView) {
            super(itemView);
            amountView = (TextView) itemView.findViewById(R.id.expense_amount);
            dateView = (TextView) itemView.findViewById(R.id.expense_date);
            iconView = (ImageView) itemView.findViewById(R.id.expense_type_icon);
            ImageButton editButton = (ImageButton) itemView.findViewById(R.id.edit_expense_btn);
            RelativeLayout itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
        }
    }
}
