/*
 * Shows an array of JSON rows in a RecyclerView, either as a table row of weighted cells or as a
 * list card of "name: value" pairs, with columns described by an Item array whose tipo picks how
 * each cell is drawn. Two arrays are kept: list is what is shown and listtotal holds every row;
 * filter() replaces only list, while the constructor and setList point both at one array.
 * getItemViewType picks one of four layouts from the table or list mode and whether the row may be
 * removed, and onCreateViewHolder inflates it. Each holder's bind rebuilds the cell views through
 * printRowTable or printRowList and then wires swipe-to-delete. ncols starts at 0, so table rows
 * hold no positive-weight cell until setNcols gives a width budget.
 */
package com.ixtavan.aqtask.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.Filter;
import com.ixtavan.aqtask.model.Item;
import com.ixtavan.aqtask.model.repositories.Tables;
import com.ixtavan.aqtask.utils.Colors;
import com.ixtavan.aqtask.utils.image.ManagerDITask;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.DefaultHolderList> {
    /**
     * ncols is the total cell weight a table row may hold; numcols is how many columns a list row
     * holds, derived from ncols in setNcols.
     */
    private int ncols, numcols;
    /**
     * list holds the shown, possibly filtered, rows and listtotal every row; both reference the
     * same array until filter() or a delete gives them separate ones.
     */
    private JSONArray list, listtotal;
    private Context context;
    private Item[] items;
    private OnEvent listener;
    /**
     * isTable picks table over list layouts, canremove enables the removable layouts, and hasState
     * records whether any Item is of STATE type, which makes printRowList add a colored left
     * strip.
     */
    private boolean isTable = true, canremove, hasState;

    public ListAdapter(Context context, Item[] items, JSONArray list, boolean remove, OnEvent listener){
        this.context = context;
        this.canremove = remove;
        // A null list becomes an empty array, so getItemCount and the filters always have an array
        // to read.
        if(list == null) list = new JSONArray();
        this.list = list;
        this.listtotal = list;
        this.items = items;
        hasState = false;
        // The scan stops at the first STATE item; items must be non-null here.
        for(int i = 0; i < this.items.length; i++){
            // -6: status item
            if(this.items[i].tipo == Item.STATE){
                hasState = true;
                break;
            }
        }
        this.listener = listener;
    }

    /**
     * Collects the distinct string values of column index across every row, hidden by a filter or
     * not, in first-seen order; rows without the key throw and are skipped. Example: rows {a:x},
     * {a:y}, {a:x}, {} give [x, y].
     */
    public List<String> getUniqueValues(String index) {
        ArrayList<String> vals = new ArrayList<>();
        for (int i = 0; i < listtotal.length(); i++) {
            try {
                String val = listtotal.getJSONObject(i).getString(index);
                if (val != null && !vals.contains(val)) {
                    vals.add(val);
                }
            }catch(JSONException e){
            }
        }
        return vals;
    }

    /**
     * istable switches between table and list view types, and notifyDataSetChanged rebuilds every
     * row in the new layout. Integer division already floors ncols/4, so ncols 10 gives numcols 2
     * and anything under 8 gives 1 after Math.max. Before the first call numcols is 0, which makes
     * printRowList start a new row for every item.
     */
    public void setNcols(int ncols, boolean istable){
        this.ncols = ncols;
        this.numcols = Math.max((int)Math.floor(ncols/4),1);
        this.isTable = istable;
        notifyDataSetChanged();
    }

    /**
     * The row goes into list, and into listtotal too when filter() has replaced list, so the rows
     * the filter hides stay in the original list.
     */
    public void addRow(JSONObject row){
        this.list.put(row);
        if(this.listtotal != list) this.listtotal.put(row);
        notifyDataSetChanged();
    }

    /**
     * Points both fields at the new array, so any filter in effect is dropped and deletes, filters
     * and getUniqueValues work on it.
     */
    public void setList(JSONArray list){
        this.list = list;
        this.listtotal = list;
        notifyDataSetChanged();
    }

    /**
     * Width 0 with the Item's weight lets LinearLayout share the row width in proportion to the
     * weights.
     */
    private FrameLayout cellTable(LinearLayout parent, Item item) {
        FrameLayout cell = new FrameLayout(context);
        parent.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, item.weight));
        return cell;
    }

    /**
     * Builds one list-mode field in a column: an action item gets a bold label followed by the
     * clickable text from printAction, any other item a single TextView whose key part is bold in
     * the dark primary color and whose value part is black. Example: key "Estado: " (8 chars) and
     * text "Ok" give spans over 0..8 and 8..10.
     */
    private void cellList(ViewGroup parent, Item item, int position, JSONObject info){
        // -10: action item
        if(item.tipo == Item.ACTION){
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            TextView keyview = new TextView(context);
            keyview.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            keyview.setTypeface(Typeface.DEFAULT_BOLD);
            keyview.setText(context.getResources().getString(item.name)+": ");
            layout.addView(keyview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            printAction(layout, item, position, info);
            parent.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }else {
            TextView txt = new TextView(context);
            String key = context.getResources().getString(item.name) + ": ";
            String val = item.getText(info);
            SpannableStringBuilder ssb = new SpannableStringBuilder(key + val);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                    , 0, key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)),
                    key.length(), key.length() + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txt.setText(ssb);
            parent.addView(txt, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Hands the ImageView and the cell text to ManagerDITask.additem, then centers the image at
     * the icon dimension's height inside the cell.
     */
    private void printCellImage(FrameLayout cell, Item item, JSONObject info) {
        RelativeLayout center = new RelativeLayout(context);
        ImageView prod = new ImageView(context);
        ManagerDITask.additem(context, prod, item.getText(info));
        RelativeLayout.LayoutParams lpimagen = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, context.getResources().getDimensionPixelSize(R.dimen.icon));
        lpimagen.addRule(RelativeLayout.CENTER_IN_PARENT);
        center.addView(prod, lpimagen);
        cell.addView(center, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void printCellText(FrameLayout cell, Item item, JSONObject info, int alineacion) {
        TextView txt = new TextView(context);
        txt.setGravity(alineacion);
        txt.setText(item.getText(info));
        cell.addView(txt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void printCellTextCursive(ViewGroup cell, Item item, JSONObject info, int alineacion) {
        TextView txt = new TextView(context);
        txt.setGravity(alineacion);
        txt.setText(item.getText(info));
        txt.setTypeface(null, Typeface.ITALIC);
        cell.addView(txt, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rounded rectangle for a state badge: eight radii because each corner takes an x and a y
     * radius, the stroke in stateToColor's first color and the fill in its second, the stroke
     * width rounded up to whole pixels.
     */
    @SuppressWarnings("deprecation")
    private GradientDrawable getBackgroundState(Item item, JSONObject info) {
        float[] cornerRadii = new float[8];
        float pixels = context.getResources().getDimension(R.dimen.radius);
        for (int i = 0; i < cornerRadii.length; i++)
            cornerRadii[i] = pixels;
        int[] colores = item.stateToColor(info);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadii(cornerRadii);
        gd.setColor(colores[1]);
        gd.setStroke((int) Math.ceil(context.getResources().getDimension(R.dimen.border)), colores[0]);
        return gd;
    }

    /**
     * One solid color, used to paint the left strip of a list card.
     */
    @SuppressWarnings("deprecation")
    private GradientDrawable getLeftBackgroundState(int color){
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(color);
        return gd;
    }


    /**
     * setBackground exists from API 16 (JELLY_BEAN); older devices need the deprecated
     * setBackgroundDrawable, which the annotation silences. setTipoState and printState make the
     * same check.
     */
    @SuppressWarnings("deprecation")
    private void setState(LinearLayout layout, Item item, JSONObject info) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackground(getBackgroundState(item, info));
        }else {
            layout.setBackgroundDrawable(getBackgroundState(item, info));
        }
    }

    /**
     * Paints the left strip of a list card in color and centers the item's text on it in bold
     * white.
     */
    @SuppressWarnings("deprecation")
    private void setTipoState(RelativeLayout layout, Item item, JSONObject info, int color){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackground(getLeftBackgroundState(color));
        }else {
            layout.setBackgroundDrawable(getLeftBackgroundState(color));
        }
        String estado = item.getText(info);
        TextView state = new TextView(context);
        state.setText(estado);
        state.setTypeface(null, Typeface.BOLD);
        state.setTextColor(ContextCompat.getColor(context, R.color.white));
        RelativeLayout.LayoutParams lpstate = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpstate.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(state, lpstate);
    }

    /**
     * Table-mode state cell: the text sits in a rounded badge sized to its content plus
     * small_margin and text_margin padding, centered in the cell.
     */
    @SuppressWarnings("deprecation")
    private void printState(FrameLayout cell, Item item, JSONObject info) {
        RelativeLayout center = new RelativeLayout(context);
        String estado = item.getText(info);
        TextView state = new TextView(context);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            state.setBackground(getBackgroundState(item, info));
        }else {
            state.setBackgroundDrawable(getBackgroundState(item, info));
        }
        state.setGravity(Gravity.CENTER);
        state.setText(estado);
        int hpad = context.getResources().getDimensionPixelSize(R.dimen.small_margin);
        int vpad = context.getResources().getDimensionPixelSize(R.dimen.text_margin);
        state.setPadding(hpad, vpad, hpad, vpad);
        RelativeLayout.LayoutParams lpstate = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpstate.addRule(RelativeLayout.CENTER_IN_PARENT);
        center.addView(state, lpstate);
        cell.addView(center, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inflating with cell as parent but attachToRoot false applies cell_action's attributes
     * without attaching; the view is then added with wrap-content params. The whole text is
     * underlined, and a tap calls item.onaction with the position as of this bind.
     */
    private void printAction(ViewGroup cell, final Item item, int position, final JSONObject info) {
        TextView txt = (TextView) LayoutInflater.from(context).inflate(R.layout.cell_action, cell,false);
        SpannableString ss = new SpannableString(item.getText(info));
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        txt.setText(ss);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                item.onaction(context, position, info);
            }
        });
        cell.addView(txt, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rebuilds a table row from scratch, since recycled holders keep the views of their last row.
     * Items are taken in order while their running weight stays within ncols; the first that
     * exceeds it ends the loop through i = items.length, dropping it and all after it. Example:
     * ncols 6 and weights 2, 2, 3 show the first two (sums 2, 4) and stop at 7.
     */
    private void printRowTable(int position, JSONObject object, LinearLayout parent) {
        if (object != null && this.items != null) {
            parent.removeAllViews();
            int color;
            // Odd positions get light gray and even ones white, painted on the parent of the main
            // layout so the stripe covers the whole row.
            if(position % 2 == 1)
                color = R.color.lightgray;
            else
                color = R.color.white;
            ((ViewGroup)parent.getParent()).setBackgroundResource(color);
            int contpeso = 0;
            for (int i = 0; i < items.length; i++) {
                contpeso += items[i].weight;
                if(contpeso > ncols)
                    i = items.length;
                else {
                    FrameLayout cell = cellTable(parent, items[i]);
                    // -2: image, -6: status, -10: action
                    if (items[i].tipo == Item.IMAGE) {
                        printCellImage(cell, items[i], object);
                    } else if (items[i].tipo == Item.STATE) {
                        printState(cell, items[i], object);
                    } else if (items[i].tipo == Item.ACTION) {
                        printAction(cell, items[i], position, object);
                    } else {
                        printCellText(cell, items[i], object, Gravity.CENTER);
                    }
                }
            }
        }
    }

    /**
     * Appends a horizontal row to the vertical container and returns it as the new target for
     * columns.
     */
    private LinearLayout addRowList(LinearLayout lista){
        LinearLayout contenedorrow = new LinearLayout(context);
        contenedorrow.setOrientation(LinearLayout.HORIZONTAL);
        lista.addView(contenedorrow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return contenedorrow;
    }

    /**
     * Weight 1 on every column makes the columns of a row share its width equally; the padding of
     * 12 is in raw pixels.
     */
    private FrameLayout addColList(LinearLayout row){
        FrameLayout fl = new FrameLayout(context);
        LinearLayout.LayoutParams lpparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpparams.weight = 1.0f;
        fl.setPadding(12,0,12,0);
        row.addView(fl, lpparams);
        return fl;
    }

    /**
     * Rebuilds a list card. With a STATE item, parent holds a fixed-width left strip (wstatus) and
     * a vertical container lista; without one, parent itself becomes the vertical container.
     * NO_TITLE_LIST items are drawn first, then the other items flow into rows of numcols columns;
     * image items are not drawn in list mode.
     */
    private void printRowList(int position, JSONObject object, LinearLayout parent) {
        LinearLayout lista = parent;
        parent.removeAllViews();
        // -1 remains when no STATE item is found, and TIPO_STATE then paints nothing; colorstate
        // is set only in the branch that creates tipostatedestino, so the strip exists whenever it
        // is painted.
        int colorstate = -1;
        RelativeLayout tipostatedestino = null;
        if(hasState) {
            for(int i = 0; i < items.length; i++){
                if (items[i].tipo == Item.STATE) {
                    colorstate = items[i].stateToColor(object)[0];
                    break;
                }
            }
            tipostatedestino = new RelativeLayout(context);
            lista = new LinearLayout(context);
            lista.setOrientation(LinearLayout.VERTICAL);
            lista.setPadding(0, 12, 0, 12);
            LinearLayout.LayoutParams lptipostatedestino = new LinearLayout.LayoutParams((int) Math.ceil(context.getResources().getDimension(R.dimen.wstatus)), ViewGroup.LayoutParams.MATCH_PARENT);
            parent.addView(tipostatedestino, lptipostatedestino);
            parent.addView(lista, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }else {
            parent.setOrientation(LinearLayout.VERTICAL);
            parent.setPadding(0, 12, 0, 12);
        }
        // The first row is added before the null checks, so it exists even when object is null.
        LinearLayout contenedorrow = addRowList(lista);
        int contpeso = 0;
        boolean nextrow = false;
        if (object != null && this.items != null) {
            // -8 items are printed first, each on its own row
            for (int i = 0; i < items.length; i++){
                if (items[i].tipo == Item.NO_TITLE_LIST) {
                    contenedorrow.setPadding(12, 0, 12, 0);
                    printCellTextCursive(contenedorrow, items[i], object, Gravity.RIGHT);
                    contenedorrow = addRowList(lista);
                }
            }
            for (int i = 0; i < items.length; i++) {
                if (items[i].tipo != Item.IMAGE) {
                    if (items[i].tipo == Item.STATE) {
                        // The state badge drawable becomes the background of the whole card.
                        setState(parent, items[i], object);
                    } else if (items[i].tipo == Item.TIPO_STATE && colorstate != -1) {
                        setTipoState(tipostatedestino, items[i], object, colorstate);
                    } else if (items[i].tipo == Item.NO_TITLE_LIST) {
                        // already printed above
                    } else {
                        // An XL item adds one extra to the count before the check. Example with
                        // numcols 2: A, B, C put A and B on one row (count 1, then 2) and C on a
                        // new row; an XL first item raises the count to 1, stays on the first row,
                        // leaves it at 2, and the next item starts a new row.
                        if (items[i].weight == Item.XL) contpeso++;
                        // -9 starts a new row and forces the next item onto another one
                        if (contpeso >= numcols || items[i].tipo == Item.SIMPLE_ROW || nextrow) {
                            // Cleared for any other item, so only the item right after a
                            // SIMPLE_ROW is pushed down.
                            nextrow = items[i].tipo == Item.SIMPLE_ROW;
                            contenedorrow = addRowList(lista);
                            contpeso = 0;
                        }
                        FrameLayout fl = addColList(contenedorrow);
                        cellList(fl, items[i], position, object);
                        contpeso++;
                    }
                }
            }
        }
    }

    /**
     * View types: 0 list, 1 table, 2 removable list, 3 removable table. With canremove set, a row
     * is removable unless its _rm is false; a missing _rm counts as removable. A JSONException,
     * such as a non-boolean _rm, leaves result 0, the plain list layout even in table mode.
     */
    @Override
    public int getItemViewType(int position) {
        int result = 0;
        try {
            JSONObject object = list.getJSONObject(position);
            if (isTable) {
                if (canremove) {
                    if (!object.has("_rm") || object.getBoolean("_rm"))
                        result = 3;
                    else
                        result = 1;
                }else
                    result = 1;
            }else {
                if(canremove){
                    if(!object.has("_rm") || object.getBoolean("_rm"))
                        result = 2;
                    else
                        result = 0;
                }else
                    result = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The rm layouts must contain the remove, swipelayout, bottomwrapper and borrar views that the
     * holder looks up when rm is true.
     */
    @Override
    public DefaultHolderList onCreateViewHolder(ViewGroup parent, int viewType) {
        switch(viewType){
            case 0:
                return new ViewHolderList(LayoutInflater.from(context).inflate(R.layout.rowlist, parent, false), false);
            case 1:
                return new ViewHolderTable(LayoutInflater.from(context).inflate(R.layout.row, parent, false), false);
            case 2:
                return new ViewHolderList(LayoutInflater.from(context).inflate(R.layout.rowlistrm, parent, false), true);
            case 3:
                return new ViewHolderTable(LayoutInflater.from(context).inflate(R.layout.rowrm, parent, false), true);
            // Unknown types give null; getItemViewType only yields 0 to 3.
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(DefaultHolderList holder, int position) {
        // A row that is not a JSON object is skipped, leaving a recycled holder showing its
        // previous row.
        try {
            holder.bind(position, list.getJSONObject(position));
        }catch (JSONException e){
        }
    }

    @Override
    public int getItemCount() {
        return list.length();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the live unfiltered array; a later delete replaces the field with a new array, so a
     * reference a caller keeps no longer follows it.
     */
    public JSONArray getOriginalList(){
        return this.listtotal;
    }

    /**
     * Always filters listtotal, so each filter replaces the last one rather than narrowing it;
     * only list is swapped when the result arrives, and listtotal keeps every row for later
     * filters and getUniqueValues.
     */
    public void filter(Filter filtro){
        Tables.filter(listtotal, filtro, new Tables.onChange() {
            @Override
            public void onSearch(JSONArray result) {
                list = result;
                notifyDataSetChanged();
            }
        });

    }

    public interface IHolder {
        void bind(int position, JSONObject info);
    }

    /**
     * onclick receives a tapped row's object; onchange receives the shown list after a delete.
     */
    public interface OnEvent {
        void onclick(JSONObject object);
        void onchange(JSONArray object);
    }

    /**
     * Base holder: when rm is true it wires the swipe-to-delete views, and a tap forwards the
     * bound row to listener.onclick. info is null until the first bind, so earlier taps are
     * ignored.
     */
    public abstract class DefaultHolderList extends RecyclerView.ViewHolder implements IHolder {
        protected final View mView;
        protected SwipeLayout swipeLayout;
        protected View remove;
        protected View bremove;
        protected JSONObject info;
        protected boolean removable;

        public DefaultHolderList(final View view, boolean rm) {
            super(view);
            this.removable = rm;
            mView = view;
            if(removable) {
                remove = view.findViewById(R.id.remove);
                swipeLayout = (SwipeLayout) view.findViewById(R.id.swipelayout);
                View leftView = view.findViewById(R.id.bottomwrapper);
                // The bottom wrapper is dragged out from the left edge and stays in place under
                // the sliding surface (LayDown).
                swipeLayout.addDrag(SwipeLayout.DragEdge.Left, leftView);
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                // Tapping the remove view opens the swipe with animation, exposing the delete
                // button.
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public synchronized void onClick(View v) {
                        swipeLayout.open(true);
                    }
                });
                bremove = view.findViewById(R.id.borrar);
            }
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View v) {
                    if(listener != null && info != null)
                        listener.onclick(info);
                }
            });
            Colors.applyColorComponent(view, context);
        }

        /**
         * position is fixed at bind time. The delete builds new arrays without that row for list
         * and listtotal, so a later filter or getOriginalList no longer holds it. The length
         * guard ignores positions beyond the current list, and notifyDataSetChanged rebinds rows
         * with fresh positions.
         */
        protected void listenremove(final int position){
            if(removable && bremove != null){
                bremove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public synchronized void onClick(View v) {
                        if(position < list.length()) {
                            JSONArray tmplist = new JSONArray();
                            JSONArray tmptotal = new JSONArray();
                            try {
                                for (int i = 0; i < list.length(); i++) {
                                    if (i != position)
                                        tmplist.put(list.getJSONObject(i));
                                }
                                for (int i = 0; i < listtotal.length(); i++) {
                                    // Rows are matched by object identity with the one being
                                    // deleted, so each reference to that object leaves listtotal
                                    // while separate rows with equal content stay.
                                    if (listtotal.get(i) != list.get(position))
                                        tmptotal.put(listtotal.get(i));
                                }
                                listtotal = tmptotal;
                                list = tmplist;
                                // The listener gets the new shown list, which under a filter holds
                                // only the visible rows.
                                if (listener != null)
                                    listener.onchange(list);
                                notifyDataSetChanged();
                            } catch (JSONException e) {
                            }
                        }
                    }
                });
                // On removable layouts the mainlayout view forwards taps to listener.onclick as
                // well.
                mView.findViewById(R.id.mainlayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null && info != null)
                            listener.onclick(info);
                    }
                });
            }
            // Sets the same row tap handler the constructor installed, once per bind.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View v) {
                    if(listener != null && info != null)
                        listener.onclick(info);
                }
            });
        }
    }

    public class ViewHolderTable extends DefaultHolderList {

        public ViewHolderTable(final View view, boolean rm) {
            super(view,rm);
        }

        @Override
        public void bind(final int position, JSONObject info) {
            // info is stored before drawing so taps report this row, then the delete button is
            // rebound to this position.
            this.info = info;
            printRowTable(position, this.info, (LinearLayout)mView.findViewById(R.id.mainlayout));
            listenremove(position);
        }
    }

    public class ViewHolderList extends DefaultHolderList {

        public ViewHolderList(final View view, boolean rm) {
            super(view,rm);
        }

        @Override
        public void bind(final int position, JSONObject info) {
            // Same order as the table holder: store the row, draw it as a list card, then rebind
            // the delete button.
            this.info = info;
            printRowList(position, this.info, (LinearLayout)mView.findViewById(R.id.mainlayout));
            listenremove(position);
        }
    }

}
