/*
 * Dialog that displays one remote image in a title-less window, with colours and close-button
 * visibility fixed at creation through newInstance's arguments. onCreateView reads those arguments
 * back, loads the image through the hosting activity's image loader, and wires the button to
 * dismiss. onDismiss then notifies the listener set with setListener, if there is one.
 */
package com.quavaren.wallaby;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;

/**
 * Shows an image ad with a close button in the station's colours. The image loads through the
 * activity's Volley image loader, so the activity must be a VolleyProvider. However the dialog
 * closes, its listener hears of it.
 */
public class PrerollDialogFragment extends DialogFragment {
    public interface PrerollDialogListener {
        void onPrerollDialogClosed();
    }

    /**
     * Held only in a field, not in the arguments, so a dialog re-created by the fragment manager
     * has no listener until setListener is called again.
     */
    private PrerollDialogListener listener;

    public static PrerollDialogFragment newInstance(String imageLink, boolean showCloseButton, int background, int buttonText) {
        PrerollDialogFragment result = new PrerollDialogFragment();
        Bundle args = new Bundle(4);
        args.putString("imageLink", imageLink);
        args.putBoolean("showCloseButton", showCloseButton);
        args.putInt("background", background);
        args.putInt("buttonText", buttonText);
        result.setArguments(args);
        return result;
    }

    public void setListener(PrerollDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        View view = inflater.inflate(R.layout.dialog_preroll, container, false);
        // background and buttonText are colour ints such as 0xFF112233, used as given. An absent
        // key reads as 0, which is transparent.
        view.setBackgroundColor(args.getInt("background"));

        NetworkImageView image = view.findViewById(R.id.prerollImage);
        // The cast throws ClassCastException if the host activity does not implement
        // VolleyProvider.
        image.setImageUrl(args.getString("imageLink"), ((VolleyProvider) requireActivity()).getImageLoader());

        Button close = view.findViewById(R.id.prerollClose);
        close.setTextColor(args.getInt("buttonText"));
        close.setVisibility(args.getBoolean("showCloseButton") ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onPrerollDialogClosed();
        }
    }
}
