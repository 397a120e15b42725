package com.calbevex.simpletools.common.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The rows of GestureSelectActivity350's grid: the layout comes from getItemId, the binding from getItemView. */
@RunWith(RobolectricTestRunner.class)
public class SimpleListAdapterTest {

    @Test
    public void inflatesTheRowLayoutGivenByGetItemIdOnlyWhenNothingIsReused() {
        final ArrayList<View> bound = new ArrayList<View>();
        SimpleListAdapter<String> adapter = new SimpleListAdapter<String>(new ArrayList<String>(Arrays.asList("a", "b"))) {
            @Override
            public long getItemId(int position) {
                return android.R.layout.simple_list_item_1;
            }

            @Override
            public View getItemView(int position, View convertView, ViewGroup parent) {
                bound.add(convertView);
                ((TextView) convertView).setText((String) getItem(position));
                return convertView;
            }
        };
        GridView parent = new GridView(RuntimeEnvironment.getApplication());
        assertEquals(2, adapter.getCount());

        View row = adapter.getView(1, null, parent);
        assertTrue(row instanceof TextView);
        assertSame(row, bound.get(0));
        assertEquals("b", ((TextView) row).getText().toString());

        assertSame(row, adapter.getView(0, row, parent));
        assertEquals("a", ((TextView) row).getText().toString());
    }
}
