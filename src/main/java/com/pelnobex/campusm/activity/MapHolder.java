/*
 * Hosts a TouchMap fragment. onCreate inflates the single-fragment layout and puts a new map into
 * the fvFragment container with a fade transition.
 */
package com.pelnobex.campusm.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnobex.campusm.fragment.TouchMap;
import com.pelnobex.campusm.lsbuni.R;

public class MapHolder extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction t = fm.beginTransaction();

        TouchMap map = new TouchMap();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace removes any fragment already in the container, so each onCreate ends with
        // exactly one fresh map.
        t.replace(R.id.fvFragment, map);
        t.commit();
    }
}
