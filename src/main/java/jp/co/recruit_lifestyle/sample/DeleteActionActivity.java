/*
 * Adds a single DeleteActionFragment, tagged "delete_action", to the layout's fragment container.
 * It is added only on a fresh start, because after recreation the fragment manager restores the
 * fragment it already holds, and adding it again would stack a duplicate.
 */
package jp.co.recruit_lifestyle.sample;

import app.ui.AlertResIds;
import app.ui.LayoutResources;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.fragment.DeleteActionFragment;

public class DeleteActionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activity_delete_action);
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(AlertResIds.fragment_container, DeleteActionFragment.newInstance(), "delete_action");
            ft.commit();
        }
    }
}
