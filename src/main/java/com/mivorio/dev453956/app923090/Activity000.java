/*
 * Builds the launcher list: one row per class name from getParentClassNamesArray, titled by
 * ActivityIds.getName for the same position. A tap starts the activity whose class name sits at
 * the tapped row.
 */
package com.mivorio.dev453956.app923090;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** Home screen (launcher): lists the screens of R.array.activity_000_classes by title and opens the tapped one. */
public class Activity000 extends MivorioActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Activity000_activity_title);

        // ActivityIds.getName looks up position id in R.array.activity_000_classes, so titles line
        // up with classNames only while both arrays list the same classes in the same order.
        final String[] classNames = getParentClassNamesArray();
        List<String> titles = new ArrayList<>();
        for (int id = 0; id < classNames.length; id++) {
            titles.add(ActivityIds.getName(this, id));
        }
        ListView list = (ListView) findViewById(R.id.activity_000_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(Activity000.this, classNames[position]));
            }
        });
    }

    /**
     * The layout must hold a ListView with id activity_000_list, which onCreate looks up and
     * casts.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }
}
