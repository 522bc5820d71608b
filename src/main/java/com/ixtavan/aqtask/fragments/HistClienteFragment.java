/*
 * Shows the history list for the customer of the parte stored in Session.parte, inside a child
 * FragmentList, and filters it locally. Typing in the search box narrows rows by text, and the
 * filter dialog adds a project choice and a from/to date range. Each change rebuilds one Filter
 * from all the stored criteria. Tapping a row hands it to the hosting HistParteActivity.
 */
package com.ixtavan.aqtask.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.HistParteActivity;
import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.Filter;
import com.ixtavan.aqtask.utils.Session;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistClienteFragment extends FragmentResizable {

	/**
	 * Child list; it stays null when no customer code is found, and then no search or filter
	 * control is wired.
	 */
	private FragmentList list;
	private View parentView;
	private String cliente;
	/**
	 * Filter criteria combined by filter(); an empty string or null means that criterion is off.
	 * textfilter is kept trimmed and lowercased.
	 */
	private String textfilter;
	private String proyectofilter;
	private String desdefilter;
	private String hastafilter;

	public HistClienteFragment() { }

	public static HistClienteFragment newInstance() {
		return new HistClienteFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.fragment_hist_cliente, container, false);
		// Reset on every view creation, so a recreated view starts unfiltered.
		proyectofilter = "";
		textfilter = "";
		desdefilter = "";
		hastafilter = "";
		cliente = null;
		// The customer code is read from the "p" object of Session.parte; a missing, null or
		// unreadable value leaves cliente null.
		if (Session.parte != null && Session.parte.has("p") && !Session.parte.isNull("p")) {
			try {
				JSONObject p = Session.parte.getJSONObject("p");
				if (p.has("CustomerCode") && !p.isNull("CustomerCode")) {
					cliente = p.getString("CustomerCode");
				}
			} catch (JSONException e) { }
		}
		if (cliente != null) {
			list = new FragmentList();
			Bundle args = new Bundle();
			args.putInt("i", 8);
			args.putInt("f", -1);
			// The customer code is the list's search key.
			args.putString("search", cliente);
			list.setArguments(args);
			list.setListener(new FragmentList.OnListEvent() {
				@Override
				public void onLoadTable() { }
				@Override
				public void onchange(JSONArray filter) { }
				@Override
				public void onSection(int section, JSONObject parte, boolean allowed) {
					// Only row selection has an effect here; loading, filter changes and add are
					// ignored.
					goToParte(parte);
				}

				@Override
				public void onadd() { }
			});
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.table, list);
			// Allows the replace even after the activity has saved its state. The change is lost
			// if that state is restored.
			// At once, so a list kept from this fragment's previous view goes before it loads again.
			fragmentTransaction.commitNowAllowingStateLoss();
			((EditText) parentView.findViewById(R.id.textsearch)).addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Trimmed and lowercased so it matches the lowercased num and prj values in
					// filter().
					String filter = s.toString().trim().toLowerCase();
					filterText(filter);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void afterTextChanged(Editable s) { }
			});
			parentView.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
				@Override
				synchronized public void onClick(View view) {
					showfilter();
				}
			});
		}
		return parentView;
	}

	@Override
	public void onservice(JSONObject data) { }

	@Override
	public void onimage(byte[][] data) { }

	@Override
	public void onmaterial(JSONObject data) { }

	@Override
	public void onresize(int width, int height) { }

	@SuppressWarnings("ConstantConditions")
	public void showDatePicker(String date, DatePickerDialog.OnDateSetListener callback) {
		final Calendar cal = Calendar.getInstance();
		if (date != null && date.length() > 0) {
			String[] d = date.split("-");
			if (d.length > 2) {
				cal.set(Calendar.YEAR, Integer.parseInt(d[0]));
				cal.set(Calendar.MONTH, Integer.parseInt(d[1]) - 1);
				// The day is followed by the "T00:00:00" that getDateString appends.
				cal.set(Calendar.DATE, Integer.parseInt(d[2].split("T")[0]));
			}
		}
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				callback,
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	/**
	 * Inverse of the parsing in showDatePicker: the picker's zero-based month is made one-based,
	 * and month and day are zero-padded, so month 2, day 7 gives "-03-07T00:00:00" after the year.
	 * The fixed width lets filter() compare these strings in date order.
	 */
	private String getDateString(int year, int monthOfYear, int dayOfMonth) {
		monthOfYear += 1;
		return year + "-" +
				(monthOfYear < 10 ? "0" : "") + monthOfYear + "-" +
				(dayOfMonth < 10 ? "0" : "") + dayOfMonth + "T00:00:00";
	}

	/**
	 * Adds a non-null value that is not already in the list and reports whether that new entry
	 * equals the current project filter. Repeated values return false, but their first occurrence
	 * has already been reported.
	 */
	private boolean addTolist(ArrayList<String> list, JSONObject obj, String name, String proyectofilter) throws JSONException {
		if (obj.has(name) && !obj.isNull(name)) {
			String str = obj.getString(name);
			if (str != null && !list.contains(str)) {
				boolean selected = str.equals(proyectofilter);
				list.add(str);
				return selected;
			}
		}
		return false;
	}

	private void showfilter() {
		if (list == null) { return; }
		int index = -1;
		JSONArray jarr = list.getOriginalList();
		ArrayList<String> proyectos = new ArrayList<>();
		ArrayList<String> clientes = new ArrayList<>();
		if (jarr != null) {
			for (int i = 0; i < jarr.length(); ++i) {
				try {
					JSONObject vals = jarr.getJSONObject(i);
					// Remembers the spinner position of the applied project so the dialog opens
					// with it selected.
					if (addTolist(proyectos, vals, "prj", proyectofilter)) {
						index = proyectos.size() - 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Dialog body: project label, searchable project spinner and the from/to date row, stacked
		// vertically.
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.f, getResources().getDisplayMetrics());

		TextView labelproyecto = new TextView(getActivity());
		labelproyecto.setText(getResources().getString(R.string.selproj));
		labelproyecto.setPadding(pad, 0, 0, 0);
		ll.addView(labelproyecto);

		FrameLayout fl = new FrameLayout(getActivity());
		fl.setPadding(pad, pad, pad, pad);
		final SearchableSpinner spinner = new SearchableSpinner(getActivity());
		spinner.setTitle(getResources().getString(R.string.selproj));
		spinner.setPositiveButton(getResources().getString(R.string.cerrar));
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, proyectos);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (index != -1) { spinner.setSelection(index); }
		fl.addView(spinner);
		ll.addView(fl);

		View date = LayoutInflater.from(getActivity()).inflate(R.layout.rowfilterdate, null, false);
		ll.addView(date);

		final EditText desde = (EditText)date.findViewById(R.id.desde);
		if (desdefilter != null) desde.setText(desdefilter);
		desde.setOnClickListener(new View.OnClickListener() {
			@Override
			synchronized public void onClick(View view) {
				// The picker starts from the last applied from date, not from the text now in the
				// field.
				showDatePicker(desdefilter, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						desde.setText(getDateString(year, monthOfYear, dayOfMonth));
					}
				});
			}
		});
		final EditText hasta = (EditText)date.findViewById(R.id.hasta);
		if (hastafilter != null) hasta.setText(hastafilter);
		hasta.setOnClickListener(new View.OnClickListener() {
			@Override
			synchronized public void onClick(View view) {
				showDatePicker(hastafilter, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						hasta.setText(getDateString(year, monthOfYear, dayOfMonth));
					}
				});
			}
		});

		// The first button applies the spinner choice and both dates; the second clears all three.
		// Either way the typed text filter stays and the list is filtered again.
		list.createDialog(getString(R.string.filter), ll, new DialogInterface.OnClickListener() {
			@Override
			synchronized public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				// Null when the spinner has no projects; filter() then treats the project
				// criterion as off.
				proyectofilter = (String)spinner.getSelectedItem();
				desdefilter = desde.getText().toString();
				hastafilter = hasta.getText().toString();
				filter();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			synchronized public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				proyectofilter = "";
				desdefilter = "";
				hastafilter = "";
				filter();
			}
		});
	}

	@SuppressWarnings("ConstantConditions")
	private void goToParte(final JSONObject data) {
  		((HistParteActivity)getActivity()).goToParte(data);
	}

	private void filterText(String str) {
		textfilter = str;
		filter();
	}

	/**
	 * Only called when list exists, since the text listener and the filter button are only wired
	 * then.
	 */
	private void filter() {
		list.filter(new Filter() {
			@Override
			public boolean check(JSONObject parte) {
				// A row passes when every criterion holds: the text is a substring of num or prj,
				// the project equals prj exactly, and ff lies between the from and to strings
				// inclusive. A null field fails only the criteria that use it, and an exception
				// excludes the row.
				try {
					// Text
					if ((textfilter.length() == 0 ||
						(!parte.isNull("num") && parte.getString("num").toLowerCase().contains(textfilter)) ||
						(!parte.isNull("prj") && parte.getString("prj").toLowerCase().contains(textfilter))) &&
						// Proyecto
						(proyectofilter == null || proyectofilter.length() == 0 ||
						(!parte.isNull("prj") && parte.getString("prj").equals(proyectofilter))) &&
						// Fecha
						((desdefilter == null || desdefilter.length() == 0 ||
						(!parte.isNull("ff") && parte.getString("ff").compareTo(desdefilter) >= 0)) &&
						((hastafilter == null || hastafilter.length() == 0) ||
						(!parte.isNull("ff") && parte.getString("ff").compareTo(hastafilter) <= 0)))) {
						return true;
					}
				} catch (JSONException e) {
					Log.e("e", e.toString());
				} catch (NullPointerException e) {
					Log.e("npe", e.toString());
				}
				return false;
			}
		});
	}
}
