/*
 * Collects one expense (a type, a date and an amount) and sends it to the server as a single GET
 * request. The type is chosen either by swiping a four-page pager, whose indicator dots follow the
 * selection, or from a single-choice dialog. Both write the same expenseType field, so whichever
 * was used last decides what is saved. The date starts as today and can be replaced through
 * DatePickerFragment, which writes expenseDate and the shared selectDateField. saveExpenseLog
 * checks the fields, builds the request path from these values off the main thread and reports the
 * outcome in an alert.
 */
package in.pelvolio.app.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import analytics.sdk.core.SessionReporter;

import in.pelvolio.app.R;
import in.pelvolio.app.utility.AlertHelper;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.AssetGroupStore;
import in.pelvolio.app.utility.HttpHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Expense entry screen.
 */
public class FuelActivity extends android.support.v7.app.AppCompatActivity
{
	/**
	 * Order matters: index i names the type for pager page i and for dialog choice i, and
	 * pagerImages follows the same order.
	 */
	String[] expenseTypes =
	{ "Fuel", "DriverSalary", "Maintenance", "Other" };

	/**
	 * Static so that the static nested DatePickerFragment can reach it.
	 */
	static AlertHelper dialogs = new AlertHelper();

	/**
	 * Page indicator dots; onPageSelected marks exactly one of them green to match the selected
	 * page.
	 */
	ImageView dot1, dot2, dot3, dot4;

	/**
	 * Static so DatePickerFragment can write the chosen date into it; it refers to the field of
	 * the most recently created FuelActivity.
	 */
	static EditText selectDateField;

	EditText amountField;

	/**
	 * expenseDate is always held in yyyy-MM-dd form for the request path, while the date field
	 * shows a display form. amountValue is only read from its field when saving.
	 */
	String expenseDate, amountValue, expenseType;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SessionReporter.startSession(getApplication(), "YOUR_APP_ID");
		setContentView(R.layout.fuel_new);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.list);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.abs_layout);

		TextView mytext = (TextView) findViewById(R.id.mytext);
		mytext.setText("Add Expense");

		// build pickers
		selectDateField = (EditText) findViewById(R.id.select_date);
		amountField = (EditText) findViewById(R.id.amount);

		// Starts with today's date in display form, so the empty-date check in saveExpenseLog
		// passes unless the field is emptied; expenseDate, the date saved, holds the same day.
		String formattedCurrentDate = new SimpleDateFormat("EEE, d MMM yyyy")
				.format(Calendar.getInstance().getTime());

		selectDateField.setText(formattedCurrentDate);
		expenseDate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

		// FOR ViewPager//
		ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
		dot1 = (ImageView) findViewById(R.id.dot1);
		dot2 = (ImageView) findViewById(R.id.dot2);
		dot3 = (ImageView) findViewById(R.id.dot3);
		dot4 = (ImageView) findViewById(R.id.dot4);

		// dot1
		dot1.setImageResource(R.drawable.oval_green);
		// The pager opens on page 0, so the first dot and expenseTypes[0] are set up front to
		// match it.
		expenseType = expenseTypes[0];
		// With clipToPadding off and side padding, neighbouring pages stay partly visible on
		// either side of the current one.
		mViewPager.setClipToPadding(false);
		mViewPager.setPadding(
				getResources().getDimensionPixelOffset(R.dimen.pager_left_padding),
				0,
				getResources().getDimensionPixelOffset(R.dimen.pager_right_padding),
				0);
		final int[] pagerImages =
				new int[] { R.drawable.fuel_expense, R.drawable.driver,
						R.drawable.maintain, R.drawable.others };
		// Inflates one pager_item per page, showing the image whose index equals the position.
		// Positions beyond 3 fall back to the last image, though getCount limits them to 0-3.
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				LayoutInflater inflater = (LayoutInflater) FuelActivity.this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.pager_item, container, false);
				ImageView imageView = (ImageView) view.findViewById(R.id.pager_img);
				Log.d("position", String.valueOf(position));
				int imageId;

				switch (position) {
				case 0:
					imageId = pagerImages[0];
					break;
				case 1:
					imageId = pagerImages[1];
					break;
				case 2:
					imageId = pagerImages[2];
					break;
				case 3:
					imageId = pagerImages[3];
					break;
				default:
					imageId = pagerImages[3];
					break;
				}
				imageView.setImageResource(imageId);
				// The view must be added to the container here and returned as the page key.
				// isViewFromObject matches that key by identity, and destroyItem removes the same
				// view.
				container.addView(view);
				return view;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return pagerImages.length;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

		};

		mViewPager.setAdapter(adapter);
		mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				// pages away from the centre are dimmed and shown smaller
				ImageView imageView = (ImageView) view.findViewById(R.id.pager_img);
				// Asks for a new layout pass, which picks up the width written into the layout
				// params below.
				imageView.requestLayout();
				// position is the page's offset from the current page in page widths: 0 is
				// centred, -1 is one page left and 1 is one page right. Only pages strictly
				// between -0.3 and 1.0 get full opacity and the larger width. For example, a page
				// at 0.5 is still full size, while a page at -0.3 is dimmed.
				if (position <= -0.3f || position >= 1.0f) {
					imageView.setAlpha(0.5f);
					imageView.getLayoutParams().width = getResources()
							.getDimensionPixelOffset(R.dimen.image_default_width);
				} else {
					imageView.setAlpha(1.0f);
					imageView.getLayoutParams().width = getResources()
							.getDimensionPixelOffset(R.dimen.image_resize_width);
				}
			}
		});
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// called when a page becomes selected
				Log.d("OnPageSelected", String.valueOf(position));
				// Keeps the dots and expenseType in step with the page. Any other position changes
				// nothing, leaving the previous type selected.
				switch (position) {
				case 0:
					dot1.setImageResource(R.drawable.oval_green);
					dot2.setImageResource(R.drawable.oval);
					dot3.setImageResource(R.drawable.oval);
					dot4.setImageResource(R.drawable.oval);
					expenseType = expenseTypes[0];
					break;
				case 1:
					dot1.setImageResource(R.drawable.oval);
					dot2.setImageResource(R.drawable.oval_green);
					dot3.setImageResource(R.drawable.oval);
					dot4.setImageResource(R.drawable.oval);
					expenseType = expenseTypes[1];
					break;
				case 2:
					dot1.setImageResource(R.drawable.oval);
					dot2.setImageResource(R.drawable.oval);
					dot3.setImageResource(R.drawable.oval_green);
					dot4.setImageResource(R.drawable.oval);
					expenseType = expenseTypes[2];
					break;
				case 3:
					dot1.setImageResource(R.drawable.oval);
					dot2.setImageResource(R.drawable.oval);
					dot3.setImageResource(R.drawable.oval);
					dot4.setImageResource(R.drawable.oval_green);
					expenseType = expenseTypes[3];
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	public void saveExpenseLog(View v)
	{
		// The amount is taken exactly as typed, with no trimming or numeric check, and goes into
		// the URL as is.
		amountValue = amountField.getText().toString();

		// A date field holding only spaces passes this check. The amount check below rejects only
		// a fully empty string. The date actually sent is expenseDate, not this text.
		if (selectDateField.getText().toString().isEmpty()) {
			dialogs.showAlert(
					FuelActivity.this,
					"Date missing",
					"Please select a valid date",
					false);
		} else if (amountField.getText().toString().equals("")) {
			dialogs.showAlert(
					FuelActivity.this,
					"Amount missing",
					"Please enter a valid amount in rupees",
					false);
		} else {

			// Indeterminate and not cancelable, so the screen stays blocked until onPostExecute
			// dismisses it.
			final ProgressDialog progressDialog = ProgressDialog.show(FuelActivity.this, "",
					"Working. Please wait ...", true, false);

			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {

					try {
						// Path segments in order: asset id, expense date, expense type, amount,
						// then two fixed zeros.
						String url = ApiPaths.applicationBaseUrl
								+ ApiPaths.saveExpensePath + AssetGroupStore.expenseAssetId
								+ "/" + expenseDate + "/" + expenseType
								+ "/" + amountValue + "/0/0";

						Log.d("ApiCall", url);
						// An exception skips this return and ends at the null below.
						return HttpHelper.get(url);

					} catch (Exception e) {
						progressDialog.dismiss();

					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					progressDialog.dismiss();
					// A failed request or a refusal answers with no body.
					if (result == null) {
						dialogs.showAlert(FuelActivity.this, "Not Saved",
								"Failed to save the expense. Please try again", false);
						return;
					}
					// Any non-null body counts as success; its content is not inspected.
					dialogs.showAlert(
							FuelActivity.this,
							"Successfully Saved",
							"You can see the expense report by log in into your autoshield portal",
							false);

				}
			}.execute();
		}

	}

	/**
	 * The fragment's onDateSet writes back into its host activity, so it must be shown from a
	 * FuelActivity.
	 */
	public void showDatePickerDialog(View v) {
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	public void showTypePickerDialog(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select expense type");
		// The checked item is always index 0 when the dialog opens, whatever type is currently
		// selected.
		builder.setSingleChoiceItems(expenseTypes, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The button shows the picked type, which is the one saved.
					Button expenseTypeButton = (Button) findViewById(R.id.select_expense_type);
					expenseTypeButton.setText(expenseTypes[which]);
					expenseType = expenseTypes[which];
					// Only index 0 shows fuel_layout and odo_layout; any other type hides them.
					// The pager dots are not updated by this choice.
					if (which == 0) {
						findViewById(R.id.fuel_layout).setVisibility(View.VISIBLE);
						findViewById(R.id.odo_layout).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.fuel_layout).setVisibility(View.GONE);
						findViewById(R.id.odo_layout).setVisibility(View.GONE);
					}
				} catch (Exception e) {
				}
				// Reached whether or not the updates above threw, since the catch swallows any
				// exception.
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/********************** CALENDER CODE FOR DATE PICKER ********************************************************************************************************/
	public static class DatePickerFragment extends DialogFragment
			implements DatePickerDialog.OnDateSetListener
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The picker always opens on today's date, not on the date currently shown in the
			// field.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(),
					this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			try {
				// DatePickerDialog gives a zero-based month, so 1 is added. Month and day are then
				// zero-padded to two digits, so the string parses as yyyy-MM-dd. For example,
				// month index 2 becomes "03" and day 7 becomes "07".
				month = month + 1;
				String monthText = month + "";
				if (month < 10) {
					monthText = "0" + monthText;
				}
				String dayText = day + "";
				if (day < 10) {
					dayText = "0" + dayText;
				}

				Date currentDate = Calendar.getInstance().getTime();
				String dateTime = year + "-" + monthText + "-" + dayText;
				Date selectedDate = new SimpleDateFormat("yyyy-MM-dd").parse(dateTime);
				// The parsed date is midnight of that day, while currentDate carries the current
				// time. So today compares as not after now and is accepted, and only dates from
				// tomorrow on are rejected.
				if (selectedDate.after(currentDate)) {
					dialogs.showAlert(
							getContext(),
							"Please select a valid date",
							"Please select a date on or before today's date",
							false);
				} else {
					// The filter and the date saved are stored as yyyy-MM-dd and the field shows
					// the same day in display form; a rejected date changes none of them.
					AssetGroupStore.setDateFilter(year + "-" + monthText + "-" + dayText);
					((FuelActivity) getActivity()).expenseDate = dateTime;
					// EEE, d MMM yyyy - to display format
					String formattedDate = new SimpleDateFormat("EEE, d MMM yyyy")
							.format(selectedDate);
					selectDateField.setText(formattedDate);
				}
			} catch (Exception e) {
			}
		}
	}
}
