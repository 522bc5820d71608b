/*
 * Shows two kinds of image rows in one list: first the file names in model, whose images are
 * decoded from the app's private files directory, then the integer ids in fs, whose images are
 * fetched through ManagerDITask by a URL. A row's position chooses its view type and its index
 * into the matching list, so every method agrees that local entries come before remote ones. Local
 * rows can be deleted by swiping and confirming. When hasoptions is true, local rows also offer an
 * upload, share or remove dialog. Deleting or uploading removes the name from model, which is the
 * caller's list stored by reference, and then rebinds the rows.
 */
package com.ixtavan.aqtask.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.ImagesDB;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.Colors;
import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.FileUtils;
import com.ixtavan.aqtask.utils.Notifications;
import com.ixtavan.aqtask.utils.image.ManagerDITask;
import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends
        RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
    /**
     * Names of local image files, relative to the files directory. They fill positions 0 to
     * model.size()-1 and are removed from this list in place when a row is deleted or uploaded.
     */
    private ArrayList<String> model;
    private Context context;
    /**
     * Ids of remote images, shown after all local entries, so remote row i sits at position
     * model.size()+i.
     */
    private ArrayList<Integer>fs;
    /**
     * Passed unchanged, with each file name, to ImagesDB.delete and Notifications.intentsend.
     */
    private String parte;
    /**
     * Controls both whether the options button is visible and whether its click listener is set in
     * bind.
     */
    private boolean hasoptions;
    /**
     * Base holder that styles every row with Colors.applyColorComponent; its empty bind is
     * overridden by both row kinds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
            Colors.applyColorComponent(itemView,context);
        }
        public void bind(int position, String fileName) {
        }

    }
    @Override
    public GalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // For example, with 3 local names and 2 remote ids, positions 0–2 get the internal layout
        // and positions 3–4 get the external one.
        if(viewType==1){
            return new ViewHolderInternal(LayoutInflater.from(context)
                    .inflate(R.layout.row_gallery_internal, parent, false));
        }else{
            return new ViewHolderExternal(LayoutInflater.from(context)
                    .inflate(R.layout.row_gallery_external, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Remote rows receive a null file name and work only from their position.
        holder.bind(position, position<model.size()?model.get(position):null);
    }
    @Override
    public int getItemViewType(int position) {
        // 1 for locally stored images, 2 for remote ones
        return position<model.size()?1:2;
    }
    @Override
    public int getItemCount() {
        // Local and remote entries share one index space, so the count is the sum of both list
        // sizes.
        return model.size()+fs.size();
    }
    public GalleryAdapter(Context context,ArrayList<String> model,ArrayList<Integer>fs,String parte,boolean hasoptions) {
        this.model = model;this.context=context;this.fs=fs;this.parte=parte;this.hasoptions=hasoptions;
    }

    public class ViewHolderExternal extends GalleryAdapter.ViewHolder {
        private final View mView;
        private ImageView imageView;
        public ViewHolderExternal(View view) {
            super(view);
            mView = view;
            imageView=view.findViewById(R.id.image);
        }

        @Override
        public void bind(final int position, String fileName) {
            // Shifts past the local entries. For example, with model.size() 3, position 4 gives i
            // = 1 and so fs.get(1).
            int i = position-model.size();
            // Nothing is loaded when i falls outside fs, and the image view keeps whatever it last
            // showed.
            if(i<fs.size())
                ManagerDITask.additem(context,imageView, Ajax.src+"aliquo/getfile.php?id="+fs.get(i));
        }
    }
    public class ViewHolderInternal extends GalleryAdapter.ViewHolder {
        private final View mView;
        private ImageView imageView;
        private View remove,confirmremove,boptions;
        private SwipeLayout swipeLayout;
        public ViewHolderInternal(View view) {
            super(view);
            mView = view;
            imageView=view.findViewById(R.id.image);
            swipeLayout=view.findViewById(R.id.swipelayout);
            remove=view.findViewById(R.id.remove);
            confirmremove=view.findViewById(R.id.borrar);
            // The bottom wrapper holding the delete confirmation is revealed by dragging from the
            // left edge.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottomwrapper));
            boptions=view.findViewById(R.id.options);
            // When hasoptions is false the button is hidden, and bind never gives it a listener.
            boptions.setVisibility(hasoptions?View.VISIBLE:View.GONE);
        }

        @Override
        public void bind(final int position, final String fileName) {
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // Listeners are set again on each bind, so each closure captures the position and file
            // name currently bound to this recycled view.
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View view) {
                    // This only opens the swipe to reveal the confirm button; deletion happens in
                    // the confirmremove listener.
                    swipeLayout.open(true);
                }
            });
            confirmremove.setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View view) {
                    // The record is deleted first. The position was captured at bind time, and the
                    // bounds check keeps model.remove from going past the end of the list.
                    ImagesDB.delete(context,parte,fileName);
                    if(position<model.size()) {
                        model.remove(position);
                        notifyItemRemoved(position);
                    }
                    // This rebinds every row, so the other rows' listeners pick up their shifted
                    // positions after a removal.
                    notifyDataSetChanged();
                }
            });
            // Decodes the image off the main thread from the app's private files directory. If the
            // file is missing or fails to decode, the image view is left empty, and a decode that
            // ends after the row was bound to another file is dropped.
            imageView.setImageDrawable(null);
            // The tag records which file this row now expects, and onPostExecute compares it with
            // the file it decoded.
            imageView.setTag(fileName);
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap bitmap = null;
                    // The name is resolved against getFilesDir. If the file is absent, bitmap
                    // stays null, and decodeFile also yields null for undecodable data.
                    File file=new File(context.getFilesDir(),params[0]);
                    if(file.exists())
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    if(result!=null && fileName.equals(imageView.getTag()))
                        imageView.setImageBitmap(result);
                }
            }.execute(fileName);
            // Without options the button keeps no listener, because it is hidden in the
            // constructor.
            if(hasoptions) {
                boptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public synchronized void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.chooseoption);
                        // The order of these three items fixes the index passed as which: 0
                        // upload, 1 share, 2 remove. The switch below depends on that order.
                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
                        arrayAdapter.add(context.getResources().getString(R.string.upload));
                        arrayAdapter.add(context.getResources().getString(R.string.share));
                        arrayAdapter.add(context.getResources().getString(R.string.remove));
                        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, final int which) {
                                // The chosen label becomes the title of the confirmation dialog.
                                final String strName = arrayAdapter.getItem(which);
                                AlertDialog.Builder builderInner = new AlertDialog.Builder(context);
                                builderInner.setTitle(strName);
                                builderInner.setMessage(R.string.confirmquestion);
                                builderInner.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface confirmdialog, int id) {
                                        confirmdialog.dismiss();
                                        // The file is only read by the share case, which needs its
                                        // existence checked.
                                        File file = new File(context.getFilesDir(), fileName);
                                        switch (which) {
                                            case 0:
                                                // Upload hands the file to Notifications.intentsend
                                                // and drops the row from the list without calling
                                                // ImagesDB.delete.
                                                Notifications.intentsend(context,parte,fileName);
                                                if(position<model.size()) {
                                                    model.remove(position);
                                                    notifyItemRemoved(position);
                                                }
                                                break;
                                            case 1:
                                                // When the file is missing, share does nothing apart
                                                // from the refresh below.
                                                if (file.exists()) {
                                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                                    // A fixed temporary name in external storage; any
                                                    // earlier copy is deleted first.
                                                    File fshare=new File(Environment.getExternalStorageDirectory(), "tmp_parte.jpg");
                                                    if(fshare.exists())fshare.delete();
                                                    // FileProvider.getUriForFile throws
                                                    // IllegalArgumentException unless a provider with
                                                    // this authority covers the file's location.
                                                    Uri tempuri = FileProvider
                                                            .getUriForFile(
                                                                    context,
                                                                    "com.ixtavan.aqtask.provider", fshare);
                                                    // Every activity matching the send intent is granted
                                                    // read and write access to the temporary URI.
                                                    List<ResolveInfo> resInfoList =
                                                            context.getPackageManager()
                                                                    .queryIntentActivities(sharingIntent,
                                                                            PackageManager.MATCH_DEFAULT_ONLY);
                                                    for (ResolveInfo resolveInfo : resInfoList) {
                                                        String packageName = resolveInfo.activityInfo.packageName;
                                                        context.grantUriPermission(packageName, tempuri,
                                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    }
                                                    // If the copy fails, no chooser is shown and the user
                                                    // is told the file could not be prepared.
                                                    try {
                                                        // Copies the image to the same path as fshare, so
                                                        // tempuri points at the fresh copy.
                                                        FileUtils.copy(file, new File(Environment.getExternalStorageDirectory(), "tmp_parte.jpg"));
                                                        sharingIntent.putExtra(Intent.EXTRA_STREAM,
                                                                tempuri);
                                                        sharingIntent
                                                                .setType("image/jpg");
                                                        sharingIntent
                                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                        Intent send = Intent.createChooser(
                                                                sharingIntent,
                                                                context.getResources().getString(R.string.share));
                                                        context.startActivity(send);
                                                    } catch (IOException e) {
                                                        Toast.makeText(context, R.string.errnofile, Toast.LENGTH_LONG).show();
                                                    }

                                                }
                                                break;
                                            case 2:
                                                ImagesDB.delete(context,parte,fileName);
                                                if(position<model.size()) {
                                                    model.remove(position);
                                                    notifyItemRemoved(position);
                                                }
                                                break;
                                        }
                                        // Runs after every choice, including a share that did
                                        // nothing because the file was missing.
                                        notifyDataSetChanged();
                                    }
                                });
                                // Cancelling dismisses only the confirmation; no case of the
                                // switch runs.
                                builderInner.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builderInner.show();
                            }
                        });
                        builder.show();
                    }
                });
            }
        }
    }

    /**
     * Runs a delete on the galseria table for rows whose im column equals the given name, through
     * DataBase.mod, and then closes the database instance.
     */
    private void deleterow(String image){
        DataBase db = DataBase.getInstance(context);
        db.mod("delete from galseria where im='"+image+"'");
        db.close();
    }

}
