/*
 * Lists every file in the suit folder, sorted by path, and binds them into a grid where each cell
 * opens a gallery-or-camera chooser. The real path of the chosen photo goes to CropPage under
 * request code 103. When the crop returns OK, EraserPage.bitmap is handed to EditorPage as its
 * captured bitmap and EditorPage starts. For the camera, a media-store entry is created before the
 * capture; its URI is kept in cameraUri, saved across recreation, and deleted when the capture
 * result is not OK.
 */
package com.mitero.policesuit.page;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

/**
 * Fragment showing the suit images from the suit folder under ImageUtils.dataDirectory as a two-column
 * grid. Picking one stores its index and then asks for a photo from the gallery or the camera.
 */
public class SuitSelectPage extends Fragment {

    /**
     * The media-store entry the camera writes into. It is set just before each capture and read in
     * onActivityResult for request 102.
     */
    Uri cameraUri;
    private Context context;
    private View rootView;

    ArrayList<String> suitPaths;
    RecyclerView recyclerView;
    /**
     * Real file path of the last camera photo, set when a capture returns OK; being static, it
     * outlives this fragment instance.
     */
    public static String capturedPhotoPath;

    /**
     * Builds a fresh list and attaches a new adapter on each call; recyclerView must already be
     * looked up, which onCreateView does first.
     */
    private void loadSuits() {
        suitPaths = new ArrayList<>();

        String externalFolder= ImageUtils.dataDirectory + "/suit";
        File dirs = new File(externalFolder);
        if (dirs.exists()) {
            // Every entry of the folder is added with no extension filter; if the folder does not
            // exist, the grid is empty.
            for (String path : dirs.list()) {
                File f = new File(dirs.getPath() + "/" + path);
                suitPaths.add(f.getPath());
            }
        }

        // Plain string order, so "suit10" sorts before "suit2"; the index stored on a tap is a
        // position in this order.
        Collections.sort(suitPaths, new Comparator<String>() {
            @Override
            public int compare(String path1, String path2) {
                return path1.compareTo(path2);
            }
        });

        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.setAdapter(new SuitAdapter());

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_suit, parent, false);
        // A capture may return to a recreated page, so the entry it writes into is kept in the state
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }
        recyclerView = rootView.findViewById(R.id.rcList);
        loadSuits();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pending capture entry so that onActivityResult can still find it after the
        // page is recreated; a null value is stored as null.
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 101 is a gallery pick, 102 a camera capture and 103 a finished crop; the first two
        // each open CropPage with isMain true and chain on to 103.
        if (resultCode== Activity.RESULT_OK){
            if (requestCode==101){
                Uri uri=data.getData();
                Intent intent=new Intent(context,CropPage.class);
                intent.putExtra("isMain",true);
                // ImageUtils turns the picked content URI into a file path before CropPage
                // receives it.
                intent.putExtra("photo",ImageUtils.getRealPathFromUri(context,uri));
                startActivityForResult(intent,103);
            }else if (requestCode==102){
                Intent intent=new Intent(context,CropPage.class);
                intent.putExtra("isMain",true);
                intent.putExtra("photo",ImageUtils.getRealPathFromUri(context,cameraUri));
                Log.i("_test", "File Path Of VCamera :: " + ImageUtils.getRealPathFromUri(context, this.cameraUri));
                // Besides the photo extra, the path is kept in capturedPhotoPath, and the
                // is_camera extra marks the camera as the source.
                SuitSelectPage.capturedPhotoPath =  ImageUtils.getRealPathFromUri(context,cameraUri);
                intent.putExtra("is_camera", true);
                startActivityForResult(intent,103);
            }else if (requestCode==103){
                // The result bitmap is taken from EraserPage's static field, not from the result
                // intent.
                EditorPage.capturedBitmap=EraserPage.bitmap;
                Intent intent=new Intent(context, EditorPage.class);
                startActivity(intent);
            }
        } else if (requestCode == 102 && cameraUri != null) {
            // No picture was taken, so the empty media-store entry made for it goes
            context.getContentResolver().delete(cameraUri, null, null);
        }
    }

    private class SuitAdapter extends RecyclerView.Adapter<SuitAdapter.SuitViewHolder> {
        /**
         * Full screen width in pixels, read from the display metrics when the adapter is built.
         */
        int itemWidth;

        SuitAdapter() {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            itemWidth = metrics.widthPixels;
        }

        @Override
        public int getItemCount() {
            return suitPaths.size();
        }

        @Override
        public void onBindViewHolder(SuitViewHolder holder, final int position) {
            // Each preview is half the screen width minus 10 px wide and half the screen width
            // tall; a 1080 px wide screen gives 530 by 540.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth / 2 - 10, itemWidth / 2);
            holder.previewImage.setLayoutParams(layoutParams);
            Glide.with(context).load(Uri.parse("file://" + suitPaths.get(position))).into(holder.previewImage);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is stored before the chooser appears, so closing the chooser still
                    // leaves this suit selected.
                    ImageUtils.selectedSuitIndex = position;
                    Dialog dialog = new Dialog(context);
                    dialog.setContentView(R.layout.dialog_select_photo);
                    // Not cancelable, so the dialog closes only through its close, gallery or
                    // camera button.
                    dialog.setCancelable(false);

                    ImageView imgClose = dialog.findViewById(R.id.imgClose);
                    ImageView btnGallery = dialog.findViewById(R.id.btnGallery);
                    ImageView btnCamera = dialog.findViewById(R.id.btnCamera);

                    // One listener serves all three buttons: close matches neither id and only
                    // dismisses. If checkPermissions returns false, nothing launches, but the
                    // dialog still closes.
                    View.OnClickListener buttonListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == btnGallery.getId()) {
                                if (ImageUtils.checkPermissions(SuitSelectPage.this.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101)) {
                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                    intent.setType("image/*");
                                    SuitSelectPage.this.startActivityForResult(intent, 101);
                                }
                            } else if (view.getId() == btnCamera.getId()) {
                                if (ImageUtils.checkPermissions(SuitSelectPage.this.context, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102)) {
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
                                    // A fresh media-store entry is made for each capture. The
                                    // camera writes into it through MediaStore.EXTRA_OUTPUT.
                                    SuitSelectPage.this.cameraUri = SuitSelectPage.this.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, SuitSelectPage.this.cameraUri);
                                    SuitSelectPage.this.startActivityForResult(cameraIntent, 102);
                                }
                            }
                            dialog.dismiss();
                        }
                    };

                    imgClose.setOnClickListener(buttonListener);
                    btnGallery.setOnClickListener(buttonListener);
                    btnCamera.setOnClickListener(buttonListener);

                    dialog.show();
                }
            });

        }

        @Override
        public SuitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A null parent means the layout size attributes on the item's root are not applied.
            return new SuitViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_select_frame, null));
        }

        class SuitViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout container,bottomLayout;
            ImageView previewImage,overlayImage;

             SuitViewHolder(final View v) {
                super(v);
                container = v.findViewById(R.id.llTop);
                previewImage = v.findViewById(R.id.imgFrame2);
                overlayImage = v.findViewById(R.id.imgFrame);
                bottomLayout = v.findViewById(R.id.rl2);

                // Each cell hides the overlay frame and shows the bottom layout.
                overlayImage.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
