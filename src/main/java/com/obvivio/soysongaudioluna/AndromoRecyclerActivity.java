/*
 * Base activity that inflates the recycler layout and lays its RecyclerView out as a column grid,
 * with the column count taken from a resource. Subclasses set the adapter through getRecyclerView
 * once super.onCreate has run.
 */
package com.obvivio.soysongaudioluna;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * AppCompat activity that holds a grid of tiles above the ad layout.
 */
abstract
public class AndromoRecyclerActivity extends AppCompatActivity
{
    private RecyclerView recyclerView;

    @Override
    public void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recycler);

        // The view exists only after setContentView, so this lookup must follow it; before
        // onCreate has run, getRecyclerView returns null.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new ColumnGridLayoutManager(this,
                                                                       getResources().getInteger(R.integer.dashboard_columns)));
    }

    /**
     * Names of the app's activities in navigation order, relative to the app package.
     */
    String[]
    getActivityNames()
    {
        return getResources().getStringArray(R.array.activity_names);
    }

    RecyclerView
    getRecyclerView()
    {
        return this.recyclerView;
    }
}
