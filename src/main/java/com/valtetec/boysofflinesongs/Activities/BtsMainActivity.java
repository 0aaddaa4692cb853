/*
 * Builds the launch screen: it keeps the support fragment manager in a static field for other
 * classes, refills BtsDataModel's static song lists from the catalogue, and adds BtsMainFragment
 * only on a fresh start, because on recreation the fragment manager restores the fragment it
 * already holds.
 */
package com.valtetec.boysofflinesongs.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.valtetec.boysofflinesongs.Fragments.BtsMainFragment;
import com.valtetec.boysofflinesongs.Models.BtsDataModel;
import com.valtetec.boysofflinesongs.R;

/**
 * The launcher. Loads the song catalogue and shows BtsMainFragment.
 */
public class BtsMainActivity extends AppCompatActivity {
    /**
     * BtsSongAdapter shows its set-as menu on this manager.
     */
    public static FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btsactivity_main);
        // Reassigned on every create, so after a rotation the static field holds the live
        // activity's manager rather than the destroyed one's.
        fragmentManager = getSupportFragmentManager();
        // JsonReader appends, so the lists are cleared first and hold the catalogue once.
        BtsDataModel.ClearDataModel();
        new BtsDataModel(this).JsonReader();
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.fragmentContainer, new BtsMainFragment()).commit();
        }
    }
}
