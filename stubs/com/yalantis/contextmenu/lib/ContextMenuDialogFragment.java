// Replacement for the context menu library, which no registry here serves: only what the app calls.
package com.yalantis.contextmenu.lib;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

/**
 * A dialog with one row per menu object, in list order. A tap on a row reports its position to the
 * listener and closes the dialog.
 */
public class ContextMenuDialogFragment extends DialogFragment {
    public static final String TAG = ContextMenuDialogFragment.class.getSimpleName();
    private MenuParams menuParams;
    private OnMenuItemClickListener itemClickListener;

    public static ContextMenuDialogFragment newInstance(MenuParams menuParams) {
        ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
        fragment.menuParams = menuParams;
        return fragment;
    }

    public void setItemClickListener(OnMenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Rows appear at once and the dialog closes without animation, unlike the library's menu,
     * which animates its items in and out.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(menuParams.closableOutside);
        LinearLayout menu = new LinearLayout(getContext());
        menu.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < menuParams.menuObjects.size(); i++) {
            MenuObject menuObject = menuParams.menuObjects.get(i);
            if (i > 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(ContextCompat.getColor(getContext(), menuObject.dividerColor));
                menu.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            }
            TextView row = new TextView(getContext());
            row.setText(menuObject.title);
            row.setTextColor(Color.WHITE);
            row.setBackgroundColor(menuObject.bgColor);
            row.setCompoundDrawablesWithIntrinsicBounds(menuObject.resource, 0, 0, 0);
            row.setCompoundDrawablePadding(24);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(menuParams.actionBarSize);
            row.setPadding(24, 0, 24, 0);
            final int position = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onMenuItemClick(v, position);
                    dismiss();
                }
            });
            menu.addView(row);
        }
        return menu;
    }
}
