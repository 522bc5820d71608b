/*
 * Shows machine characteristics as rows of ItemMaquinaAdapter: tipo 0 draws a read-only name and
 * value row, any other tipo an editable row with a checkbox, a searchable spinner of
 * characteristic names and a value field. Edits are written straight into the item objects of the
 * list the caller passed, so that list holds the results. The context, the name and code arrays,
 * the spinner title and the listener are static for the static holder classes to reach; each new
 * adapter overwrites them for every existing one, and the constructor must run before any row
 * binds.
 */
package com.ixtavan.aqtask.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.entitites.ItemMaquinaAdapter;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;

public class MaquinaAdapter extends RecyclerView.Adapter<MaquinaAdapter.MaquinaHolder> {
    private LayoutInflater inflater;
    private ArrayList<ItemMaquinaAdapter> items;
    /**
     * carstext and carscode are parallel arrays: the name shown at index i stands for the code at
     * index i.
     */
    private static Context context;
    private static String[] carstext, carscode;
    private static String textSelname;
    private static Events listener;

    public MaquinaAdapter(Context context, ArrayList<ItemMaquinaAdapter> items, String[] codcar, String[] namecar, Events listener) {
        MaquinaAdapter.context = context;
        this.inflater = LayoutInflater.from(MaquinaAdapter.context);
        this.items = items;
        carstext = namecar;
        carscode = codcar;
        textSelname = MaquinaAdapter.context.getResources().getString(R.string.caracteristica);
        MaquinaAdapter.listener = listener;
    }

    /**
     * Appends an empty editable row (FILA_VAR) and notifies only that insertion at the last index,
     * so existing rows are not rebound.
     */
    public void addItem(){
        items.add(new ItemMaquinaAdapter(MaquinaAdapter.FILA_VAR, null, null, null));
        notifyItemInserted(items.size()-1);
    }

    private static final int FILA_VAR = 1;

    /**
     * The item's own tipo is the view type; onCreateViewHolder treats 0 as fixed and anything else
     * as editable.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).tipo;
    }

    @Override
    public MaquinaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return  viewType == 0 ? new ItemMaquinaHolder(inflater.inflate(R.layout.row_maq_fijo, parent, false)) : new Item2MaquinaHolder(inflater.inflate(R.layout.row_maq_var, parent, false));
    }

    @Override
    public void onBindViewHolder(MaquinaHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class MaquinaHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public MaquinaHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
        /**
         * Does nothing here; subclasses fill their views from the item.
         */
        public void bind(ItemMaquinaAdapter itemMaquinaAdapter){
        }
    }

    public static class ItemMaquinaHolder extends MaquinaHolder {
        private TextView name, value;
        public ItemMaquinaHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.name);
            this.value = itemView.findViewById(R.id.value);
        }
        @Override
        public void bind(ItemMaquinaAdapter item){
            this.name.setText(item.name);
            this.value.setText(item.value);
        }
    }

    public static class Item2MaquinaHolder extends MaquinaHolder {
        private CheckBox check;
        private SearchableSpinner name;
        private EditText value;
        private TextWatcher watcher;
        public Item2MaquinaHolder(View itemView) {
            super(itemView);
            this.check = itemView.findViewById(R.id.check);
            this.name = itemView.findViewById(R.id.name);
            this.value = itemView.findViewById(R.id.value);
        }
        @Override
        public void bind(final ItemMaquinaAdapter item){
            name.setTitle(textSelname);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, carstext);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            name.setAdapter(adapter);
            // A stored code selects its index in carscode, and an unknown code leaves the
            // spinner's default selection. A missing or blank code is set to the first code, so
            // the item holds one even if the user never picks.
            if(item.name != null && item.name.trim().length() > 0) {
                for (int i = 0; i < carscode.length; i++) {
                    if (carscode[i].equals(item.name)){
                        name.setSelection(i);
                        break;
                    }
                }
            }else{
                if(carscode.length > 0)
                    item.name = carscode[0];
            }
            name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selected position maps back to a code through the parallel array.
                    item.name = carscode[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }});
            // The watcher for the item this holder showed before is removed first, since setText
            // fires afterTextChanged and would write this item's text into that old item.
            this.value.removeTextChangedListener(watcher);
            if(item.value != null)
                this.value.setText(item.value);
            this.value.addTextChangedListener(watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    item.value = s.toString();
                }
            });
            // Clearing the listener before setChecked keeps the restored state from reaching the
            // old item's listener; the new one calls oncheck only when the state really differs
            // from item.checked.
            this.check.setOnCheckedChangeListener(null);
            this.check.setChecked(item.checked);
            this.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked != item.checked) {
                        item.checked = isChecked;
                        if (listener != null)
                            listener.oncheck();
                    }
                }
            });
        }
    }

    public interface Events {
        void oncheck();
    }
}
