/*
 * Shows the jpg and png images saved in a folder named after the app on external storage as a
 * two-column grid, newest first, with a selection mode for deleting several at once. Each resume,
 * once write permission is granted, runs LoadImagesTask. That task scans the folder off the UI
 * thread, then swaps in a new imagePaths list and a selectedFlags list of the same length, sorts
 * the paths and rebuilds the adapter. The select, select-all and delete icons live on HomePage and
 * get their handlers in onCreateView. The adapter reads the static selectionMode, imagePaths and
 * selectedFlags while binding, and entry i of selectedFlags is the checked state of image i in
 * imagePaths.
 */
package com.mitero.policesuit.page;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mitero.policesuit.R;
import com.mitero.policesuit.pack.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyCreationPage extends Fragment {

    /**
     * When true, each bound cell shows its checkbox and a tap toggles that image's flag instead of
     * opening it. It is static, so it outlives any one instance of this fragment.
     */
    public static boolean selectionMode = false;
    /**
     * Picks which runnable the select-all icon posts: false marks every image, true clears them
     * all. Each reload resets it to false.
     */
    boolean allSelected = false;
    /**
     * Filled only by LoadImagesTask; empty until the first load, as when write permission is denied.
     */
    public static ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Must have the same length as imagePaths, because the delete handler and the adapter index
     * both lists by the same position.
     */
    public static ArrayList<Boolean> selectedFlags = new ArrayList<>();
    /**
     * Static, so LoadImagesTask reaches it through the class; it is set in onCreateView.
     */
    public static RecyclerView recyclerView;
    private Context context;
    private View rootView;
    ImageAdapter adapter;

    /**
     * Together with clickGuard, blocks a second FullViewPage from opening after quick repeated
     * taps.
     */
    private long lastClickTime = 0;
    private boolean clickGuard = false;

    @Override
    public void onResume() {
        super.onResume();
        if (ImageUtils.checkPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103)) {
            new LoadImagesTask().execute();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        rootView = inflater.inflate(R.layout.fragment_my_creation, container, false);
        recyclerView = rootView.findViewById(R.id.rcMyCreation);
        emptyText = rootView.findViewById(R.id.txtNotFound);

        // Entering selection mode only rebinds the cells so the checkboxes appear; the existing
        // flags are kept, and the toolbar swaps the select icon for delete and select-all.
        HomePage.selectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectionMode = true;
                if (adapter != null) adapter.notifyDataSetChanged();
                HomePage.selectIcon.setVisibility(View.GONE);
                HomePage.deleteIcon.setVisibility(View.VISIBLE);
                HomePage.selectAllIcon.setVisibility(View.VISIBLE);
            }
        });

        HomePage.selectAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("_test", "imgSelAll");
                // allSelected is read now, at click time, to choose the runnable that runs 100 ms
                // later. With allSelected false, the first tap marks every image and sets it true,
                // so the next tap clears them all.
                new Handler().postDelayed(!allSelected ? new Runnable() {
                    @Override
                    public void run() {
                        // With no images nothing changes, and allSelected keeps its value.
                        if (imagePaths.size() > 0) {
                            selectedFlags.clear();
                            // The new list is sized to imagePaths, so 5 images give 5 true flags
                            // whatever the old list held.
                            selectedFlags = new ArrayList<>();
                            for (int i = 0; i < imagePaths.size(); i++) {
                                selectedFlags.add(true);
                            }
                            selectionMode = true;
                            allSelected = true;
                            adapter.notifyDataSetChanged();
                            HomePage.selectIcon.setVisibility(View.GONE);
                            HomePage.deleteIcon.setVisibility(View.VISIBLE);
                            HomePage.selectAllIcon.setVisibility(View.VISIBLE);
                        }
                    }
                } : new Runnable() {
                    @Override
                    public void run() {
                        // Same as the branch above, but every flag is set false; selection mode
                        // stays on.
                        if (imagePaths.size() > 0) {
                            selectedFlags.clear();
                            selectedFlags = new ArrayList<>();
                            for (int i = 0; i < imagePaths.size(); i++) {
                                selectedFlags.add(false);
                            }
                            selectionMode = true;
                            allSelected = false;
                            adapter.notifyDataSetChanged();
                            HomePage.selectIcon.setVisibility(View.GONE);
                            HomePage.deleteIcon.setVisibility(View.VISIBLE);
                            HomePage.selectAllIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }, 100);
            }
        });

        HomePage.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("_test", "img_delsel");
                // Runs 100 ms after the tap. The selected paths are gathered before the dialog
                // opens, so the set that Yes deletes is fixed when the dialog appears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> selectedPaths = new ArrayList<>();
                        boolean isSelected = false;
                        // Walks selectedFlags by index and reads imagePaths at the same index. For
                        // example, flags [false, true, true] pick paths 1 and 2.
                        for (int i = 0; i < selectedFlags.size(); i++) {
                            if (selectedFlags.get(i)) {
                                selectedPaths.add(imagePaths.get(i));
                                isSelected = true;
                            }
                        }

                        if (isSelected) {
                            // Yes deletes each selected file that still exists and then reloads;
                            // No only closes the dialog.
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            boolean allDeleted = true;
                                            for (int j = 0; j < selectedPaths.size(); j++) {
                                                File file = new File(selectedPaths.get(j));
                                                if (file.exists()) {
                                                    // allDeleted becomes false if any delete call fails,
                                                    // while a file that is already gone is skipped
                                                    // without counting as a failure. With three files
                                                    // where only the second fails, the other two are
                                                    // removed and the toast says "Not deleted".
                                                    allDeleted &= file.delete();
                                                    // Asks the media scanner to rescan the removed path
                                                    // so gallery apps drop it; the completion callback
                                                    // does nothing.
                                                    MediaScannerConnection.scanFile(getActivity(),
                                                            new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                                                @Override
                                                                public void onScanCompleted(String path, Uri uri) {
                                                                }
                                                            });
                                                }
                                            }
                                            Toast.makeText(getActivity(), allDeleted ? "Deleted" : "Not deleted", Toast.LENGTH_SHORT).show();
                                            // The reload resets every flag to false and
                                            // allSelected to false, while selectionMode stays
                                            // true.
                                            new LoadImagesTask().execute();
                                            return;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            dialog.cancel();
                                            return;
                                        default:
                                            return;
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage("Do you want to delete select images ?");
                            builder.setPositiveButton("Yes", onClickListener);
                            builder.setNegativeButton("No", onClickListener);
                            AlertDialog alertDialog = builder.show();
                            // The message and button views are restyled after show(), because an
                            // AlertDialog creates them only when shown.
                            TextView textView = alertDialog.findViewById(android.R.id.message);
                            TextView yesButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            TextView noButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            textView.setTextSize(16.0f);
                            yesButton.setTextSize(15.0f);
                            noButton.setTextSize(15.0f);
                            textView.setAllCaps(false);
                            yesButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                            noButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                            return;
                        }
                        // Reached when no flag is true, including when selectedFlags is empty.
                        Toast.makeText(getActivity(), "Image not selected", Toast.LENGTH_SHORT).show();
                    }
                }, 100);
            }
        });

        return this.rootView;
    }

    /**
     * Scans the app folder on a background thread into local lists, then on the UI thread
     * publishes them, sorts the paths and shows either the grid or the not-found text.
     */
    private class LoadImagesTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Stays null when the host is finishing, so onPostExecute checks for null before
         * dismissing it.
         */
        ProgressDialog progressDialog = null;
        // Built here and put in the static lists only on the UI thread, which the list binds from
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Boolean> flags = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            // The folder is the external storage root joined with the app_name string resource;
            // getResources needs the fragment to be attached.
            String folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name);
            File dirs = new File(folderPath);
            if (dirs.exists()) {
                for (String path : dirs.list()) {
                    File f = new File(dirs.getPath() + "/" + path);
                    // Matches only by case-sensitive name suffix: "photo.png" and a name like
                    // "xjpg" pass, while "IMG.JPG" does not.
                    if (f.getName().endsWith("jpg") || f.getName().endsWith("png")) {
                        paths.add(f.getPath());
                    }
                }
            }
            // One false flag per path found keeps both lists the same length.
            for (int i = 0; i < paths.size(); i++) {
                flags.add(false);
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            // No progress dialog is shown while the host activity is finishing.
            if (!((Activity) MyCreationPage.this.context).isFinishing()) {
                this.progressDialog = new ProgressDialog(MyCreationPage.this.context);
                this.progressDialog.setMessage("Please wait");
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            MyCreationPage.imagePaths = paths;
            MyCreationPage.selectedFlags = flags;
            // All flags are false at this point, so sorting only imagePaths below still leaves
            // each flag matching its path.
            allSelected = false;
            // Sorts newest first by modification time: times 300, 100 and 200 become 300, 200,
            // 100. Equal times compare as 0, and Collections.sort is stable, so such files keep
            // their scan order.
            Collections.sort(MyCreationPage.imagePaths, new Comparator<String>() {
                @Override
                public int compare(String path1, String path2) {
                    File file1 = new File(path1);
                    File file2 = new File(path2);
                    if (file1.lastModified() > file2.lastModified()) {
                        return -1;
                    }
                    return file1.lastModified() < file2.lastModified() ? 1 : 0;
                }
            });
            // Every non-empty reload gets a new grid layout and adapter; with no images the grid
            // is hidden and the not-found text is shown.
            if (MyCreationPage.imagePaths.size() > 0) {
                MyCreationPage.recyclerView.setLayoutManager(new GridLayoutManager(MyCreationPage.this.context, 2));
                MyCreationPage.this.adapter = new ImageAdapter();
                MyCreationPage.recyclerView.setAdapter(MyCreationPage.this.adapter);
                MyCreationPage.recyclerView.setVisibility(View.VISIBLE);
                MyCreationPage.this.emptyText.setVisibility(View.GONE);
                return;
            }
            MyCreationPage.recyclerView.setVisibility(View.GONE);
            MyCreationPage.this.emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds each path to a thumbnail cell with a checkbox, reading the list, the flags and the
     * mode from the page's static fields at bind time.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
        ImageAdapter() {
            DisplayMetrics dismetrics = new DisplayMetrics();
            MyCreationPage.this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dismetrics);
        }

        @Override
        public int getItemCount() {
            // Counts imagePaths as it stands when asked, so a reload that replaces the list
            // changes the count.
            return MyCreationPage.imagePaths.size();
        }

        @Override
        public void onBindViewHolder(final ImageViewHolder holder, final int position) {
            Glide.with(MyCreationPage.this.context).load(Uri.parse("file://" + MyCreationPage.imagePaths.get(position))).into(holder.thumbnail);
            holder.checkBox.setVisibility(MyCreationPage.selectionMode ? View.VISIBLE : View.GONE);

            // The checkbox id is set to the position so that its click listener can get the index
            // back from the clicked view.
            holder.checkBox.setId(position);
            holder.thumbnail.setId(position);

            // A tap anywhere in the checkbox area is forwarded as a click on the checkbox itself.
            holder.checkContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.checkBox.performClick();
                }
            });

            // Flips the flag at the view id, which is this cell's position. The checkbox already
            // toggles its own checked state, so no rebind is needed.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    if (MyCreationPage.selectedFlags.get(id)) {
                        MyCreationPage.selectedFlags.set(id, false);
                    } else {
                        MyCreationPage.selectedFlags.set(id, true);
                    }
                }
            });

            // Restores this position's flag, because a recycled view otherwise keeps the checked
            // state of the cell it last showed.
            holder.checkBox.setChecked(MyCreationPage.selectedFlags.get(position));
            holder.position = position;

            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Outside selection mode a tap opens the image full screen. Inside it, the tap
                    // flips the flag and rebinds every cell so the checkbox follows.
                    if (!MyCreationPage.selectionMode) {
                        // Ignore repeated taps within a second while clickGuard is set
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000 && clickGuard) {
                            return;
                        }
                        // Taps at 5000 ms and 5600 ms of elapsed time open one page, and a third
                        // tap at 6100 ms opens another.
                        lastClickTime = SystemClock.elapsedRealtime();
                        clickGuard = true;

                        Intent intent = new Intent(context, FullViewPage.class);
                        intent.putExtra("path", MyCreationPage.imagePaths.get(position));
                        intent.putExtra("isFromEditor", false);
                        startActivity(intent);
                    } else {
                        if (MyCreationPage.selectedFlags.get(position)) {
                            MyCreationPage.selectedFlags.set(position, false);
                        } else {
                            MyCreationPage.selectedFlags.set(position, true);
                        }
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The item is inflated with a null parent, so the layout size attributes on the item's
            // root are not applied.
            return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.crtdimgitem, null));
        }

        /**
         * Looks up the thumbnail, the checkbox, its tap area and the tap area of the whole cell
         * once for each inflated cell.
         */
        class ImageViewHolder extends RecyclerView.ViewHolder {
            int position;
            ImageView thumbnail;
            RelativeLayout checkContainer, clickArea;
            CheckBox checkBox;

            ImageViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.adptimgitem);
                checkContainer = itemView.findViewById(R.id.lincheckbox);
                checkBox = itemView.findViewById(R.id.imgcheckbox);
                clickArea = itemView.findViewById(R.id.mygeneratemain);
            }
        }
    }
}
